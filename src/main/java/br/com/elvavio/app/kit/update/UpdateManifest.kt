package br.com.elvavio.app.kit.update

/** Descrição da versão remota, lida do manifest.json. */
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val url: String,          // URL absoluta do APK (resolvida contra a base)
    val sha256: String,       // hex minúsculo do APK
    val notes: String,        // mudanças desta versão
)
