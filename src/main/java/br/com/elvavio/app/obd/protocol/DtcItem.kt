package br.com.elvavio.app.obd.protocol

/** Um código de falha (DTC) com seu tipo e a ECU que o reportou. */
data class DtcItem(val code: String, val kind: DtcKind, val ecu: String)
