/*
 * Four verdict levels, each carrying the Portuguese label shown to users.
 */
package br.com.elvavio.app.compression.protocol

/** Veredito com rótulo de exibição. */
enum class Verdict(val label: String) {
    GOOD("ÓTIMO"), OK("OK"), WARN("ATENÇÃO"), CHECK("VERIFICAR"),
}
