package br.com.elvavio.app.core.config

/**
 * Links publicos usados pelo app.
 */
object RrLinks {
    // Login na area de gerenciamento da conta.
    const val RR_MANAGER_LOGIN = "https://portal.example/entrar"
}
