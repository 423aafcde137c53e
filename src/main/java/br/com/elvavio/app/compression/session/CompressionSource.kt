package br.com.elvavio.app.compression.session

/** Origem da sessão: simulação interna ou dispositivo real. */
enum class CompressionSource { SIMULATION, DEVICE }
