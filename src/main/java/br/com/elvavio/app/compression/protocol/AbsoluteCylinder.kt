package br.com.elvavio.app.compression.protocol

/** One captured cylinder from the absolute-mode results (bar). */
data class AbsoluteCylinder(val n: Int, val saved: Boolean, val bar: Double, val psi: Double, val diff: Double)
