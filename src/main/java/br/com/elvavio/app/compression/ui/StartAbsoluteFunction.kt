/*
 * Wraps a CompressionSessionViewModel as a no-argument callback that calls its startAbsolute
 * method.
 */
package br.com.elvavio.app.compression.ui

import br.com.elvavio.app.compression.session.CompressionSessionViewModel

internal class StartAbsoluteFunction(
    private val receiver: CompressionSessionViewModel
) : Function0<Unit> {
  override fun invoke() {
    receiver.startAbsolute()
  }
}
