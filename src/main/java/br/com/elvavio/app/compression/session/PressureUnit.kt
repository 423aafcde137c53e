package br.com.elvavio.app.compression.session

/** Unidade de exibição de pressão. */
enum class PressureUnit { BAR, PSI }
