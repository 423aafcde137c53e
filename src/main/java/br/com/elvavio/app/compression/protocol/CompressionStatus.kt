package br.com.elvavio.app.compression.protocol

/** Estado do teste de compressão recebido do dispositivo. */
data class CompressionStatus(
    val firmware: String,
    val adsConnected: Boolean,

    // absoluta
    val mode: Int,
    val absRunning: Boolean,
    val absHasCapture: Boolean,
    val absStable: Boolean,
    val absAllDone: Boolean,
    val absStop: String,
    val bar: Double?,
    val psi: Double?,
    val maxBar: Double?,
    val maxPsi: Double?,
    val sensorV: Double?,
    val sensorFault: Boolean,
    val pressurePeaks: Int,
    val cylinder: Int,
    val total: Int,
    val absTime: Double?,

    // relativa
    val relRunning: Boolean,
    val relFinished: Boolean,
    val relReady: Boolean,
    val relCode: String,
    val relInitialReady: Boolean,
    val cranking: Boolean,
    val battery: Double?,
    val batteryMin: Double?,
    val batteryMax: Double?,
    val relInitial: Double?,
    val relRpm: Double?,
    val relTime: Double?,

    val liveSps: Double?,
)
