/*
 * Keeps this kit build up to date over the air by fetching a published manifest, downloading a
 * newer APK, verifying it and committing it through a PackageInstaller session. Two loops started
 * once by start drive the work: one runs check on a timer, the other polls for a Ready state and
 * calls install when UpdateLogic.canInstallNow agrees. check and install share one Mutex, so a
 * download, its verification and an install never overlap. Progress lives in a single StateFlow
 * whose value also steers the timers, and the last check time and last result text persist in
 * SharedPreferences.
 */
package br.com.elvavio.app.kit.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import br.com.elvavio.app.BuildConfig
import br.com.elvavio.app.core.link.ActiveLink
import br.com.elvavio.app.kit.KitMode
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Atualização OTA do app no modo kit: checa o manifesto, baixa e verifica o APK e o instala
 * via PackageInstaller.
 */
object KitUpdater {

    /** Manifesto da versão publicada; a propriedade rr.update.url aponta para outro servidor. */
    private val MANIFEST_URL get() = System.getProperty("rr.update.url") ?: BuildConfig.UPDATE_URL
    /**
     * One fixed file name, so every download overwrites the previous one and cleanup, verify and
     * install all find it through apkFile.
     */
    private const val APK_NAME = "atualizacao.apk"
    /** Intervalo entre checagens (6 h). */
    private const val CHECK_EVERY_MS = 6L * 60 * 60 * 1000
    /**
     * Delay before the first check after start.
     */
    private const val FIRST_CHECK_DELAY_MS = 30_000L
    /** Janela de inatividade antes de auto-instalar. */
    private const val IDLE_INSTALL_WINDOW_MS = BuildConfig.UPDATE_IDLE_MINUTES * 60L * 1000
    /** Após falha, nova checagem depois deste tempo. */
    private const val RETRY_AFTER_FAILURE_MS = 15L * 60 * 1000
    /**
     * SharedPreferences file holding the last_check and last_result keys.
     */
    private const val PREFS = "rr_update"

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the other loop; the IO dispatcher
     * suits the blocking network and file calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set only after the kit check passes, so a second start call in the same process returns
     * without adding loops.
     */
    private val started = AtomicBoolean(false)
    /** Um download/instalação por vez; checagem concorrente espera na fila. */
    private val lock = Mutex()

    /**
     * Blocking client shared by the manifest and APK requests; each call runs on the IO
     * dispatcher.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Besides reporting progress, the value decides the next check delay and whether the install
     * loop acts.
     */
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /** Informado de fora; entra na decisão de auto-instalar. */
    @Volatile
    var atHome: Boolean = false

    /** Registra o instante da última interação. */
    fun touched() {
        // elapsedRealtime is monotonic, so idle time is unaffected by wall-clock changes.
        lastTouch = SystemClock.elapsedRealtime()
    }
    /** Último instante (elapsedRealtime) de interação. */
    @Volatile
    private var lastTouch = SystemClock.elapsedRealtime()

    /**
     * noBackupFilesDir keeps the downloaded APK out of backups.
     */
    private fun apkFile(c: Context): File = File(c.noBackupFilesDir, APK_NAME)
    /**
     * Version code of the installed app, compared with both the manifest and the downloaded
     * archive.
     */
    fun currentVersionCode(c: Context): Long =
        packageInfo(c).longVersionCompat()
    fun currentVersionName(c: Context): String =
        packageInfo(c).versionName ?: "?"

    /** Texto do último resultado salvo. */
    fun lastResult(c: Context): String? =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("last_result", null)

    /**
     * Wall-clock millis of the last successful manifest fetch, or 0 if none was saved.
     */
    fun lastCheck(c: Context): Long =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("last_check", 0L)

    /**
     * apply writes asynchronously; the text is read back by lastResult.
     */
    internal fun saveResult(c: Context, text: String) =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("last_result", text).apply()

    /** Liga o ciclo de atualização (idempotente). Só roda no kit. */
    fun start(context: Context) {
        val app = context.applicationContext
        // A non-kit call returns before touching started, so it never blocks a later start.
        if (!KitMode.isKit(app) || !started.compareAndSet(false, true)) return
        // Limpeza do download anterior.
        apkFile(app).takeIf { it.exists() }?.delete()
        // Primeira checagem após 30 s; depois a cada 6 h (ou 15 min se a última falhou).
        scope.launch {
            // The first check runs 30 s after start.
            delay(FIRST_CHECK_DELAY_MS)
            check(app)
            while (true) {
                // Example: a check ending in Failed makes the next one run after 15 minutes;
                // UpToDate, Ready or Installing wait 6 hours.
                delay(if (_state.value is UpdateState.Failed) RETRY_AFTER_FAILURE_MS else CHECK_EVERY_MS)
                check(app)
            }
        }
        // Loop de instalação automática (a cada 15 s): instala a versão pronta quando UpdateLogic.canInstallNow permite.
        scope.launch {
            // The install loop polls every 15 s.
            delay(15_000L)
            while (true) {
                if (_state.value is UpdateState.Ready) {
                    // Example: last touch 10 minutes ago gives idleMs 600000, measured against the
                    // 300000 window.
                    val idleMs = SystemClock.elapsedRealtime() - lastTouch
                    // Inputs are atHome, whether ActiveLink.current is set, the idle time and the
                    // window; the rule itself lives in UpdateLogic.
                    val shouldInstall = UpdateLogic.canInstallNow(atHome, ActiveLink.current != null, idleMs, IDLE_INSTALL_WINDOW_MS)
                    if (shouldInstall) {
                        install(app)
                    }
                }
                delay(15_000L)
            }
        }
    }

    /** Instala a versão baixada e verificada. */
    fun installNow(context: Context) {
        val app = context.applicationContext
        // Returns at once; the lock in install serializes this with any running check.
        scope.launch { install(app) }
    }

    fun checkNow(context: Context) {
        val app = context.applicationContext
        // Queues behind any download or install holding the lock.
        scope.launch { check(app) }
    }

    /** Consulta o manifesto; se há versão maior, assegura o download verificado. */
    private suspend fun check(c: Context) = lock.withLock {
        // Ready means a verified file is waiting, and Installing means a commit is under way;
        // re-downloading would overwrite that file.
        if (_state.value is UpdateState.Ready || _state.value is UpdateState.Installing) return@withLock
        _state.value = UpdateState.Checking
        try {
            // A non-2xx reply throws through error and ends in the catch below.
            val body = http.newCall(Request.Builder().url(MANIFEST_URL).build()).execute().use { r ->
                if (!r.isSuccessful) error("servidor respondeu ${r.code}")
                r.body.string()
            }
            val manifest = UpdateLogic.parse(body, MANIFEST_URL)
            // Saved only after the manifest was fetched and parsed.
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong("last_check", System.currentTimeMillis()).apply()

            // Not newer leaves no file on disk and reports UpToDate.
            if (!UpdateLogic.isNewer(currentVersionCode(c), manifest)) {
                _state.value = UpdateState.UpToDate(System.currentTimeMillis())
                return@withLock
            }
            downloadWithRetry(c, manifest)
            verify(c, manifest)
            _state.value = UpdateState.Ready(manifest)
        } catch (t: Throwable) {
            Log.w(TAG, "atualização falhou", t)
            // Removes a partial or rejected download; whatever failed, the state becomes Failed
            // and the next check comes after 15 minutes.
            apkFile(c).delete()
            _state.value = UpdateState.Failed(t.message ?: t.javaClass.simpleName)
        }
    }

    private suspend fun downloadWithRetry(c: Context, m: UpdateManifest) {
        // At most three tries with 5 s pauses; only IOException is retried, so an HTTP error
        // status from error fails at once.
        var attempt = 0
        while (true) {
            try {
                download(c, m)
                return
            } catch (e: IOException) {
                attempt++
                Log.w(TAG, "download falhou (tentativa $attempt)", e)
                if (attempt >= 3) throw e
                delay(5_000L)
            }
        }
    }

    private fun download(c: Context, m: UpdateManifest) {
        val target = apkFile(c)
        // Progress restarts at 0 on each retry.
        _state.value = UpdateState.Downloading(m.versionName, 0)
        // outputStream truncates the target, so a retry never appends to an earlier partial file.
        http.newCall(Request.Builder().url(m.url).build()).execute().use { resp ->
            if (!resp.isSuccessful) error("download respondeu ${resp.code}")
            // contentLength is -1 when the size is unknown; progress then stays at 0 until the
            // download ends.
            val total = resp.body.contentLength()
            resp.body.byteStream().use { input ->
                target.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        if (total > 0) {
                            // Long arithmetic avoids overflow; example: done 5242880 of total
                            // 10485760 gives 50.
                            _state.value = UpdateState.Downloading(m.versionName, (done * 100 / total).toInt())
                        }
                    }
                }
            }
        }
    }

    /**
     * Três camadas de verificação antes de instalar:
     * 1) SHA-256 do arquivo bate com o do manifesto;
     * 2) APK parseável, mesmo pacote e versionCode do manifesto, e MAIOR que a instalada;
     * 3) assinatura do APK baixado == assinatura do app instalado (API 28+).
     */
    private fun verify(c: Context, m: UpdateManifest) {
        // These check calls are Kotlin's check(Boolean, message), not this object's
        // check(Context); each failure throws IllegalStateException, which check(Context) turns
        // into Failed.
        val target = apkFile(c)
        val digest = target.inputStream().use { UpdateLogic.sha256Hex(it) }
        check(digest == m.sha256) { "arquivo corrompido ou diferente do publicado (SHA-256 não confere)" }

        val pm = c.packageManager
        // Signing certificates are requested only where the signature comparison below runs.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else 0
        @Suppress("DEPRECATION")
        val parsed = pm.getPackageArchiveInfo(target.path, flags) ?: error("arquivo não é um app Android")
        check(parsed.packageName == c.packageName) { "arquivo é de outro app (${parsed.packageName})" }
        // Ties the archive to the manifest, so the file cannot be another build with a matching
        // hash claim.
        check(parsed.longVersionCompat() == m.versionCode.toLong()) { "versão do arquivo não bate com a publicada" }
        // Re-checked against the installed app, apart from the manifest comparison in check.
        check(parsed.longVersionCompat() > currentVersionCode(c)) { "versão não é mais nova que a instalada" }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Compares sets of signer certificate strings; a null installed set fails the check.
            // Below API 28 this layer is not run.
            val installed = packageInfo(c, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
                ?.apkContentsSigners?.map { it.toCharsString() }?.toSet()
            val downloaded = parsed.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet()
            check(installed != null && installed == downloaded) { "assinatura diferente da do app RR instalado" }
        }
    }

    /** Instala via PackageInstaller em sessão. */
    private suspend fun install(c: Context) = lock.withLock {
        // Nothing happens unless a verified download is Ready when the lock is taken.
        val ready = _state.value as? UpdateState.Ready ?: return@withLock
        val file = apkFile(c)
        // A Failed state here makes the check loop look again after 15 minutes.
        if (!file.exists()) {
            _state.value = UpdateState.Failed("arquivo da atualização sumiu; procurando de novo")
            return@withLock
        }
        // Installing blocks check; in this object only onInstallFailed changes it after a commit.
        _state.value = UpdateState.Installing(ready.manifest.versionName)
        saveResult(c, "Instalando ${ready.manifest.versionName}…")
        var created: Int? = null
        try {
            val installer = c.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(c.packageName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Pede instalação sem confirmação do usuário quando o sistema permitir.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            // The session id also serves as the PendingIntent request code, keeping each session's
            // callback distinct.
            val sessionId = installer.createSession(params).also { created = it }
            installer.openSession(sessionId).use { session ->
                session.openWrite("app.apk", 0, file.length()).use { out ->
                    file.inputStream().use { input -> input.copyTo(out) }
                    // fsync flushes the written bytes to disk before commit.
                    session.fsync(out)
                }
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                val receiver = PendingIntent.getBroadcast(
                    c, sessionId,
                    Intent(c, UpdateResultReceiver::class.java)
                        .putExtra(UpdateResultReceiver.EXTRA_VERSION, ready.manifest.versionName),
                    flags,
                )
                // The result arrives asynchronously at UpdateResultReceiver, carrying the version
                // name in rr_version.
                session.commit(receiver.intentSender)
            }
        } catch (t: Throwable) {
            // A session the failure left open is abandoned, so failed attempts leave none behind.
            created?.let { id -> runCatching { c.packageManager.packageInstaller.abandonSession(id) } }
            // The APK is kept; a Failed state lets the next check fetch again after 15 minutes.
            _state.value = UpdateState.Failed("não instalou: ${t.message}")
            saveResult(c, "Falhou ao instalar ${ready.manifest.versionName}: ${t.message}")
        }
    }

    /** Registra uma falha reportada pela instalação. */
    internal fun onInstallFailed(c: Context, message: String) {
        // Deleting the file forces the next check to download and verify afresh.
        apkFile(c).delete()
        _state.value = UpdateState.Failed(message)
        saveResult(c, message)
    }

    // --- PackageInfo compatível entre níveis de API ---

    private fun packageInfo(c: Context, flags: Int = 0): PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // From API 33 the flags go through PackageInfoFlags instead of the int overload.
        c.packageManager.getPackageInfo(c.packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        @Suppress("DEPRECATION") c.packageManager.getPackageInfo(c.packageName, flags)
    }

    /**
     * Below API 28 only the int versionCode exists, widened to Long so comparisons use one type.
     */
    private fun PackageInfo.longVersionCompat(): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode
        else @Suppress("DEPRECATION") versionCode.toLong()

    private const val TAG = "RrUpdate"
}
