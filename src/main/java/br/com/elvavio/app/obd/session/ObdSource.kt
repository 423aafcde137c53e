package br.com.elvavio.app.obd.session

/** De onde vêm os dados desta sessão. */
enum class ObdSource { SIMULATION, DEVICE }
