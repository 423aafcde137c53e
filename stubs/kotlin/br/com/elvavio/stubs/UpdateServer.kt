/*
 * Stand-in for the kit's update server (the host behind KitUpdater's manifest URL). It serves the
 * update manifest as JSON, with the fields that UpdateLogic.parse reads, at /atualizacao.json, and
 * the APK that the manifest names at /app.apk. The APK is made here, never committed: Debian's aapt
 * packages a manifest of the given package and version, and the JDK's jarsigner signs it with a key
 * made for this server. Point the app at it with -Drr.update.url=<manifestUrl>.
 */
package br.com.elvavio.stubs

import java.io.Closeable
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.Certificate
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.json.JSONObject

class UpdateServer(private val dir: File, port: Int = 0) : Closeable {

    private val server = MockWebServer()
    private val keystore = File(dir, "update-key.p12")

    /** What the manifest says and the bytes of the APK it names. */
    @Volatile private var manifest: String = "{}"
    @Volatile private var apk: ByteArray = ByteArray(0)

    /** When set, every request is answered with this HTTP status. */
    @Volatile var failWith: Int? = null

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                failWith?.let { return MockResponse.Builder().code(it).build() }
                return when (request.url.encodedPath) {
                    "/atualizacao.json" -> MockResponse.Builder().body(manifest).build()
                    "/app.apk" -> MockResponse.Builder().body(Buffer().write(apk)).build()
                    else -> MockResponse.Builder().code(404).build()
                }
            }
        }
        server.start(port)
    }

    val manifestUrl: String get() = server.url("/atualizacao.json").toString()

    /** The certificate that signs every APK of this server. */
    val certificate: Certificate
        get() = KeyStore.getInstance("PKCS12").run {
            keystore.inputStream().use { load(it, PASSWORD.toCharArray()) }
            getCertificate(ALIAS)
        }

    /**
     * Publishes a version: builds and signs its APK, then serves a manifest naming it. [sha256]
     * replaces the file's real digest in the manifest when given.
     */
    fun publish(
        versionCode: Int,
        versionName: String,
        notes: String = "",
        packageName: String = "br.com.elvavio.app",
        apkVersionCode: Int = versionCode,
        sha256: String? = null,
    ) {
        apk = buildApk(packageName, apkVersionCode, versionName)
        val digest = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        manifest = JSONObject()
            .put("versionCode", versionCode)
            .put("versionName", versionName)
            .put("url", "app.apk")
            .put("sha256", sha256 ?: digest)
            .put("notes", notes)
            .toString()
    }

    private fun buildApk(packageName: String, versionCode: Int, versionName: String): ByteArray {
        val manifestFile = File(dir, "AndroidManifest.xml")
        manifestFile.writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName"
              |    android:versionCode="$versionCode" android:versionName="$versionName">
              |  <uses-sdk android:minSdkVersion="24"/>
              |  <application android:label="RR"/>
              |</manifest>""".trimMargin(),
        )
        val out = File(dir, "app.apk").also { it.delete() }
        run("aapt", "package", "-f", "-M", manifestFile.path, "-I", FRAMEWORK_RES, "-F", out.path)
        if (!keystore.exists()) {
            run(
                "keytool", "-genkeypair", "-keystore", keystore.path, "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD, "-alias", ALIAS, "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=RR Kit Teste",
            )
        }
        run("jarsigner", "-keystore", keystore.path, "-storepass", PASSWORD, "-digestalg", "SHA-256", out.path, ALIAS)
        return out.readBytes()
    }

    private fun run(vararg command: String) {
        val tool = File(System.getProperty("java.home"), "bin/${command[0]}").takeIf { it.exists() }?.path ?: command[0]
        val p = ProcessBuilder(tool, *command.drop(1).toTypedArray()).redirectErrorStream(true).start()
        val output = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "${command[0]} falhou: $output" }
    }

    override fun close() = server.close()

    private companion object {
        const val FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
        const val PASSWORD = "rr-kit-teste"
        const val ALIAS = "rr"
    }
}
