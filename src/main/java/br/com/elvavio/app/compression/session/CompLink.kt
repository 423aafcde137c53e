package br.com.elvavio.app.compression.session

/** Estado do vínculo com o dispositivo. */
enum class CompLink { CONNECTING, CONNECTED, NO_RESPONSE, INCOMPATIBLE, CLOSED }
