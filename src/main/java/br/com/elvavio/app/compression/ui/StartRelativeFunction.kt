/*
 * Wraps a CompressionSessionViewModel as a no-argument callback that calls its startRelative
 * method.
 */
package br.com.elvavio.app.compression.ui

import br.com.elvavio.app.compression.session.CompressionSessionViewModel

internal class StartRelativeFunction(
    private val receiver: CompressionSessionViewModel
) : Function0<Unit> {
  override fun invoke() {
    receiver.startRelative()
  }
}
