/*
 * Function object with no arguments that calls CallViewModel.backspace each time it is invoked.
 */
package com.brilevio.simplecall.ui

internal class BackspaceReference(
    private val viewModel: CallViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.backspace()
    }
}
