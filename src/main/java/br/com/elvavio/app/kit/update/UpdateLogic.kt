/*
 * Pure update rules that use no Android APIs, only org.json, URI and MessageDigest. parse turns
 * manifest JSON into an UpdateManifest or throws. isNewer compares its versionCode with the
 * installed one. sha256Hex digests a stream into the same lowercase hex form that parse normalizes
 * sha256 to. canInstallNow gates background installation on being at home, having no equipment
 * connected and a minimum idle time.
 */
package br.com.elvavio.app.kit.update

import java.io.InputStream
import java.net.URI
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Regras da atualização, isoladas do Android: validar o manifesto remoto, comparar
 * versão, calcular o sha256 do instalador e decidir se a instalação em segundo plano
 * é segura.
 */
object UpdateLogic {

    /**
     * The pattern is anchored and accepts lowercase only, so 63 or 65 characters fail. parse
     * lowercases first, so uppercase hex in the manifest still passes.
     */
    private val HEX64 = Regex("^[0-9a-f]{64}$")

    /** Interpreta o manifest.json. Lança IllegalArgumentException se estiver incompleto/inválido. */
    fun parse(json: String, baseUrl: String): UpdateManifest {
        val obj = JSONObject(json)
        // optInt gives -1 when the key is missing or not numeric, and require also rejects 0 and
        // negatives.
        val versionCode = obj.optInt("versionCode", -1).also {
            require(it > 0) { "versionCode ausente" }
        }
        val rawUrl = obj.optString("url").trim().also { require(it.isNotEmpty()) { "url ausente" } }
        // pode vir relativa — resolve contra baseUrl
        val url = URI(baseUrl).resolve(rawUrl).toString().also {
            require(it.startsWith("https://") || it.startsWith("http://")) { "url inválida" }
        }
        val sha256 = obj.optString("sha256").trim().lowercase().also {
            require(HEX64.matches(it)) { "sha256 inválido" }
        }
        return UpdateManifest(
            versionCode = versionCode,
            versionName = obj.optString("versionName", versionCode.toString()),
            url = url,
            sha256 = sha256,
            notes = obj.optString("notes"),
        )
    }

    /** Só atualiza se a build remota for estritamente mais nova que a instalada. */
    fun isNewer(currentVersionCode: Long, m: UpdateManifest): Boolean =
        m.versionCode > currentVersionCode

    /** sha256 em hex minúsculo de um fluxo de bytes. */
    fun sha256Hex(input: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        while (true) {
            // read returns -1 only at end of stream, and a short read updates just the n bytes
            // filled.
            val n = input.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
        // Each byte becomes two hex digits; %02x on a Byte adds 256 to negatives, so -1 prints
        // "ff" and the result is always 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Instalação em segundo plano só na tela inicial, sem equipamento conectado e após um tempo mínimo ocioso. */
    fun canInstallNow(atHome: Boolean, equipmentConnected: Boolean, idleMs: Long, minIdleMs: Long): Boolean =
        atHome && !equipmentConnected && idleMs >= minIdleMs
}
