/*
 * Panel message: text, color and a busy flag.
 */
package br.com.elvavio.app.wifi

import androidx.compose.ui.graphics.Color

data class WifiMsg(val text: String, val color: Color, val busy: Boolean = false)
