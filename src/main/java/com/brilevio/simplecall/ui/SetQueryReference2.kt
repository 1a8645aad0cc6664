package com.brilevio.simplecall.ui

internal class SetQueryReference2(
    private val viewModel: CallViewModel
) : (String) -> Unit {
    /**
     * Every query, including an empty string, is forwarded unchanged.
     */
    override fun invoke(query: String) {
        viewModel.setQuery(query)
    }
}
