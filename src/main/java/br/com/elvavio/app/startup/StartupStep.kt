package br.com.elvavio.app.startup

/** Passo de inicialização: rótulo e resultado. */
internal data class StartupStep(
    val label: String,
    val result: String,
)
