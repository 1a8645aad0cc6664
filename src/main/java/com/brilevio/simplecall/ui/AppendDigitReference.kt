/*
 * Function object that passes each digit string it receives to CallViewModel.appendDigit.
 */
package com.brilevio.simplecall.ui

internal class AppendDigitReference(
    private val viewModel: CallViewModel
) : (String) -> Unit {
    override fun invoke(digit: String) {
        viewModel.appendDigit(digit)
    }
}
