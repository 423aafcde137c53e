/*
 * Adapts ObdSessionViewModel.select to a plain (ObdView) -> Unit, so callers can pass it as a
 * lambda.
 */
package br.com.elvavio.app.obd.ui

import br.com.elvavio.app.obd.session.ObdSessionViewModel
import br.com.elvavio.app.obd.session.ObdView

internal class SelectObdViewAction(
    private val viewModel: ObdSessionViewModel
) : (ObdView) -> Unit {
    override fun invoke(obdView: ObdView) = viewModel.select(obdView)
}
