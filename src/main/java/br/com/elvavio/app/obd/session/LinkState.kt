/*
 * Names the high-level states a session's link can be in.
 */
package br.com.elvavio.app.obd.session

/**
 * Estado de alto nível da sessão.
 */
enum class LinkState {
    CONNECTING,
    CONNECTED,
    NO_RESPONSE,
    INCOMPATIBLE,
    CLOSED,
    FAILED,
}
