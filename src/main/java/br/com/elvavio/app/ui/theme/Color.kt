/*
 * Brand palette as opaque ARGB constants, read by the theme's color scheme and directly by
 * components such as the status chip.
 */
package br.com.elvavio.app.ui.theme

import androidx.compose.ui.graphics.Color

// Paleta RR Automotive.
val RrAzul = Color(0xFF002449)
val RrCreme = Color(0xFFF4E8B5)
val RrFundo = Color(0xFF07111F)
val RrSuperficie = Color(0xFF0D1B2F)
val RrSuperficie2 = Color(0xFF12243C)
val RrSuperficie3 = Color(0xFF182F4D)
val RrTexto = Color(0xFFEDF3FB)
val RrTextoSuave = Color(0xFF91A3BA)
val RrDourado = Color(0xFFD7A63A)
val RrDouradoClaro = Color(0xFFF1C75B)
val RrSucesso = Color(0xFF4FD1A1)
val RrAtencao = Color(0xFFF5B14C)
val RrErro = Color(0xFFEF6262)
val RrCianoObd = Color(0xFF1E9FE0)
val RrCianoObdClaro = Color(0xFF5CC4F2)

// RR Compression: valor absoluto e pressão relativa.
val RrCompressionAbsoluto = Color(0xFF4C8FDC)
val RrCompressionRelativo = Color(0xFFF0913A)

/**
 * Alias of RrDourado, so it follows any change there; RrTpms below is its own constant, merely
 * equal in value to RrSucesso.
 */
val RrManagerDourado = RrDourado
val RrTpms = Color(0xFF4FD1A1)
