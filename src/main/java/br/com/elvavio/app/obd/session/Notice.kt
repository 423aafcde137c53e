package br.com.elvavio.app.obd.session

/**
 * Um aviso com resultado (sucesso ou erro) e a mensagem a exibir.
 */
data class Notice(val ok: Boolean, val message: String)
