/*
 * The kit's self-update from MainActivity → maintenance → the update card, against the update server
 * stand-in; the host's side (device owner, the installed app's signature, the installer's outcome)
 * is set through Robolectric's shadows. Plus the rules of UpdateLogic.
 */
package br.com.elvavio.app.kit.update

import android.app.Application
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.app.PendingIntent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.elvavio.app.MainActivity
import br.com.elvavio.app.kit.RrDeviceAdminReceiver
import br.com.elvavio.stubs.UpdateServer
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowSystemClock

/**
 * JUnit makes a new instance for each test, so each test gets its own update server in a new temp
 * directory. KitUpdater is one object shared by all tests, and newProcess resets it.
 */
@RunWith(AndroidJUnit4::class)
class KitUpdaterTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = UpdateServer(Files.createTempDirectory("rr-update").toFile())

    /**
     * Publishes a version and tells the host what Android's parser reads from its APK (Robolectric
     * parses no archive): its package, version code and the server's signing certificate.
     */
    private fun publish(versionCode: Int, name: String, notes: String = "", pkg: String = app.packageName,
                        apkVersionCode: Int = versionCode, sha256: String? = null) {
        // The server serves the manifest and the file. The package manager shadow then answers for
        // the downloaded archive.
        server.publish(versionCode, name, notes, pkg, apkVersionCode, sha256)
        val info = PackageInfo().apply {
            packageName = pkg
            longVersionCode = apkVersionCode.toLong()
            signingInfo = signedBy(server.certificate.encoded)
        }
        // The archive info is registered for the path noBackupFilesDir/atualizacao.apk. The
        // updater must save its download at exactly that path for its package, version code and
        // signer checks to see these values. Each publish replaces the info at that path.
        shadowOf(app.packageManager).setPackageArchiveInfo(app.noBackupFilesDir.resolve("atualizacao.apk").path, info)
    }

    /**
     * Builds a SigningInfo through Robolectric and sets its single signature from the given
     * certificate bytes.
     */
    private fun signedBy(cert: ByteArray) = Shadow.newInstanceOf(SigningInfo::class.java).also {
        (Shadow.extract(it) as ShadowSigningInfo).setSignatures(arrayOf(Signature(cert)))
    }

    /**
     * Matches substrings, so a card can be checked by part of its text, e.g. Problema: followed by
     * the reason.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String) = rule.waitUntil(20_000) { shown(text) }

    /** Kit device, installed app signed with the server's key; MainActivity → maintenance. */
    private fun openUpdateCard(): ActivityScenario<MainActivity> {
        // The manifest URL is set before launch so the app checks this test's server.
        System.setProperty("rr.update.url", server.manifestUrl)
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        shadowOf(dpm).setDeviceOwner(ComponentName(app, RrDeviceAdminReceiver::class.java))
        // The installed package gets the same signer as the archives the server publishes, so the
        // two can be compared as matching.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            signedBy(server.certificate.encoded)
        // The tablet starts behind its (insecure) lock screen, which the kit dismisses.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("home").fetchSemanticsNodes().isNotEmpty() }
        // Seven taps on the version open the PIN gate, where 1357 opens maintenance with the
        // update card.
        repeat(7) { rule.onNodeWithTag("versao").performClick() }
        rule.onNodeWithTag("pin_campo").performTextInput("1357")
        rule.onNodeWithTag("pin_entrar").performClick()
        rule.waitForIdle()
        return scenario
    }

    /**
     * "Instalar agora", then the package installer reports the session's outcome to the status
     * receiver that the app committed it with, as Android does. (Robolectric's installer finishes
     * each commit at once with no status, which the app reads as a failure; the real outcome
     * follows it.)
     */
    private fun installAndReport(status: Int, message: String? = null) {
        // Set on the main looper by the session callback to the id of the session that finished.
        var finishedSession: Int? = null
        app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            override fun onFinished(sessionId: Int, success: Boolean) { finishedSession = sessionId }
        }, Handler(Looper.getMainLooper()))
        click("upd_instalar")
        // Each pass idles the main looper so calls posted from the updater's thread run. The wait
        // ends only once a session has finished and the updater has already read Robolectric's
        // status-less report as Failed, so the outcome sent next is the last one it sees.
        rule.waitUntil(20_000) {
            ShadowLooper.idleMainLooper() // the installer's calls from the updater's thread run there
            finishedSession != null && KitUpdater.state.value is UpdateState.Failed // Robolectric's own report has landed
        }
        // With FLAG_NO_CREATE this returns only the PendingIntent the app made for
        // UpdateResultReceiver with the session id as its request code. If none matches, it
        // returns null and the next line fails.
        val receiver = PendingIntent.getBroadcast(
            app, finishedSession!!, Intent(app, UpdateResultReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
        )
        // Sends the installer's status and message extras, then idles the main looper so the
        // receiver runs before the caller checks the result.
        receiver.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message))
        ShadowLooper.idleMainLooper()
    }

    private fun click(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick()

    private fun check() {
        // Waits up to 20 s for the check button to be in the tree, then scrolls to it and clicks.
        rule.waitUntil(20_000) { rule.onAllNodesWithTag("upd_procurar").fetchSemanticsNodes().isNotEmpty() }
        click("upd_procurar")
    }

    /**
     * KitUpdater lives as long as the app's process, and here all tests share one: before and after
     * each, its loops are stopped and it is idle and not started, as in a new process.
     */
    @Before @After fun newProcess() {
        // Reads a private field of the KitUpdater object by name. The names scope, started and
        // _state must match its declarations, or getDeclaredField throws. Running before and after
        // each test leaves no loop running between tests.
        fun field(name: String) = KitUpdater::class.java.getDeclaredField(name).apply { isAccessible = true }.get(KitUpdater)
        (field("scope") as CoroutineScope).coroutineContext.cancelChildren()
        (field("started") as AtomicBoolean).set(false)
        @Suppress("UNCHECKED_CAST")
        (field("_state") as MutableStateFlow<UpdateState>).value = UpdateState.Idle
    }

    @After fun close() {
        // The server is closed and the manifest URL cleared, so no later test reads this test's
        // URL.
        server.close()
        System.clearProperty("rr.update.url")
    }

    @Test fun upToDateThenNewerVersionInstalls() {
        // Version code 3 is reported as the newest, so it is not newer than the installed build,
        // while 4 later is.
        publish(3, "0.3.0")
        openUpdateCard()
        check()
        waitText("Está na versão mais nova.")
        assertTrue(shown("Última consulta:"))

        // Publishing again on the same server replaces the manifest, so the second check finds
        // 0.4.0 with its notes.
        publish(4, "0.4.0", notes = "Correções do quiosque")
        check()
        waitText("Versão 0.4.0 pronta")
        assertTrue(shown("Correções do quiosque"))
        installAndReport(PackageInstaller.STATUS_SUCCESS)
        // A success report is recorded as the last result, with the new version name.
        assertEquals("Atualizado para 0.4.0", KitUpdater.lastResult(app))
    }

    @Test fun installsByItselfWhenIdleAtHome() {
        publish(8, "0.8.0")
        val scenario = openUpdateCard()
        check()
        waitText("Versão 0.8.0 pronta")
        rule.onNodeWithTag("btn_back").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("home").fetchSemanticsNodes().isNotEmpty() }
        // A touch on the screen, then four idle minutes: the install loop (every 15 s) waits.
        scenario.onActivity { it.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)) }
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4))
        Thread.sleep(16_000)
        assertTrue(KitUpdater.state.value is UpdateState.Ready)
        // The fifth idle minute at Home with no equipment: it installs by itself.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        rule.waitUntil(20_000) { KitUpdater.state.value is UpdateState.Installing }
    }

    @Test fun installerFailureIsShownAndFileDeleted() {
        publish(5, "0.5.0")
        openUpdateCard()
        check()
        waitText("Versão 0.5.0 pronta")
        // The installer's failure message is appended to the problem text, and the downloaded file
        // must be gone afterwards.
        installAndReport(PackageInstaller.STATUS_FAILURE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE")
        waitText("Problema: Falhou ao instalar 0.5.0: INSTALL_FAILED_UPDATE_INCOMPATIBLE")
        assertFalse(app.noBackupFilesDir.resolve("atualizacao.apk").exists())
    }

    @Test fun rejectedDownloadsAndServerErrors() {
        // The declared digest does not match the file served, so the download is rejected. Each
        // later publish keeps version 6 and adds one fault: another package name, then an archive
        // version code of 7 against a published 6, then a server answering 500.
        publish(6, "0.6.0", sha256 = "0".repeat(64))
        openUpdateCard()
        check()
        waitText("Problema: arquivo corrompido ou diferente do publicado (SHA-256 não confere)")
        publish(6, "0.6.0", pkg = "com.outro.app")
        check()
        waitText("Problema: arquivo é de outro app (com.outro.app)")
        publish(6, "0.6.0", apkVersionCode = 7)
        check()
        waitText("Problema: versão do arquivo não bate com a publicada")
        server.failWith = 500
        check()
        waitText("Problema: servidor respondeu 500")
    }

    @Test fun packageReplacedRecordsVersionAndReopensInKit() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        shadowOf(dpm).setDeviceOwner(ComponentName(app, RrDeviceAdminReceiver::class.java))
        // With a device owner set, the package-replaced broadcast records the installed version as
        // the last result and starts MainActivity again.
        PackageReplacedReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals("Atualizado para 0.3.0", KitUpdater.lastResult(app))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test fun updateLogicRules() {
        val base = "https://servidor/app/atualizacao.json"
        val sha = "AB".repeat(32)
        // The relative url is resolved against the manifest's directory, the upper-case digest is
        // stored in lower case, and the missing version name falls back to the version code as
        // text.
        val m = UpdateLogic.parse("""{"versionCode":4,"url":"rr.apk","sha256":"$sha"}""", base)
        assertEquals("https://servidor/app/rr.apk", m.url)
        assertEquals("ab".repeat(32), m.sha256)
        assertEquals("4", m.versionName)
        // Each manifest here must throw IllegalArgumentException: one with no versionCode, a
        // versionCode of 0, no url, an ftp url, and a three-character digest.
        listOf(
            """{"url":"a.apk","sha256":"$sha"}""",
            """{"versionCode":0,"url":"a.apk","sha256":"$sha"}""",
            """{"versionCode":4,"sha256":"$sha"}""",
            """{"versionCode":4,"url":"ftp://x/a.apk","sha256":"$sha"}""",
            """{"versionCode":4,"url":"a.apk","sha256":"abc"}""",
        ).forEach { bad -> assertThrows(IllegalArgumentException::class.java) { UpdateLogic.parse(bad, base) } }

        // isNewer is strict: installed 3 is older than 4, while installed 4 equals it and is not
        // older.
        assertTrue(UpdateLogic.isNewer(3, m))
        assertFalse(UpdateLogic.isNewer(4, m))
        // The expected value is the lowercase hex SHA-256 of the three bytes abc, read from a
        // stream.
        assertEquals(
            "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            UpdateLogic.sha256Hex(ByteArrayInputStream("abc".toByteArray())),
        )

        // 5 × 60 000 ms is 300 000 ms, five minutes. canInstallNow holds only when the first flag
        // is true, the second is false and the third value has reached the fourth; one millisecond
        // short, 299 999, fails.
        val window = 5 * 60_000L
        assertTrue(UpdateLogic.canInstallNow(true, false, window, window))
        assertFalse(UpdateLogic.canInstallNow(false, false, window, window))
        assertFalse(UpdateLogic.canInstallNow(true, true, window, window))
        assertFalse(UpdateLogic.canInstallNow(true, false, window - 1, window))
    }
}
