package br.com.elvavio.app.compression.protocol

/** Outcome of a command endpoint ({ok} / {msg}). */
data class CommandResult(val ok: Boolean, val message: String?)
