/*
 * Exposes ObdSessionViewModel.readDtc as a no-argument function value for callbacks.
 */
package br.com.elvavio.app.obd.ui

import br.com.elvavio.app.obd.session.ObdSessionViewModel

internal class ReadDtcAction(
    private val viewModel: ObdSessionViewModel
) : () -> Unit {
    override fun invoke() { viewModel.readDtc() }
}
