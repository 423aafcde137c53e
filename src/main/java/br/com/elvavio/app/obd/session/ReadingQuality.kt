package br.com.elvavio.app.obd.session

/** Qualidade da leitura atual. */
enum class ReadingQuality { LIVE, NO_DATA, VEHICLE_OFFLINE, PAUSED, SCANNER_SILENT }
