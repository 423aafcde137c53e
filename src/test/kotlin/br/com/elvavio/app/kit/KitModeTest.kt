/*
 * Kit mode from MainActivity with the device owner set as `dpm set-device-owner` would (through
 * Robolectric's DevicePolicyManager): policies and kiosk at start, the maintenance gate and menu,
 * the common install, the provisioning activities; plus the rules of KitPin and ChromePolicy.
 */
package br.com.elvavio.app.kit

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.elvavio.app.MainActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.util.ReflectionHelpers

/**
 * Runs on a landscape 1280 by 800 dp screen set by the Config qualifiers. KitMode.kioskPaused is
 * static and outlives each test, which is why reset puts it back.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class KitModeTest {
    /**
     * An empty compose rule launches nothing itself: each test starts MainActivity or another
     * activity through ActivityScenario, and the rule finds nodes only after that launch.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)
    private val admin = ComponentName(app, RrDeviceAdminReceiver::class.java)
    /**
     * KitHome is named by its class name; the tests check its enabled state and whether it is the
     * persistent Home target.
     */
    private val home = ComponentName(app.packageName, "${app.packageName}.kit.KitHome")

    /**
     * Read fresh on each call, so a check after a menu action sees the lock task mode in effect at
     * that moment.
     */
    private fun lockTaskState() = app.getSystemService(ActivityManager::class.java).lockTaskModeState
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String) = rule.waitUntil(10_000) { shown(text) }

    /** Starts the app as the launcher does (the kit is device owner when [kit]) and waits for Home. */
    private fun start(kit: Boolean = true) {
        // The update manifest URL points at a loopback address before launch, so any update check
        // the app makes stays on this machine.
        System.setProperty("rr.update.url", "http://127.0.0.1:9/atualizacao.json")
        // Without the device owner the app starts as a common install, which
        // commonInstallShowsOnlyState relies on.
        if (kit) shadowOf(dpm).setDeviceOwner(admin)
        // The tablet starts behind its (insecure) lock screen, which the kit dismisses.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        ActivityScenario.launch(MainActivity::class.java)
        // Waits up to 10 s for a node tagged home; each test's later steps assume Home is showing.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("home").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun click(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick()

    /** Seven taps on the version, then the PIN. */
    private fun openMaintenance(pin: String) {
        // Seven taps open the PIN gate, and the PIN is typed and submitted. waitForIdle lets the
        // gate's answer settle before the caller checks for the wrong-PIN text or the menu.
        repeat(7) { rule.onNodeWithTag("versao").performClick() }
        rule.onNodeWithTag("pin_campo").performTextInput(pin)
        rule.onNodeWithTag("pin_entrar").performClick()
        rule.waitForIdle()
    }

    /**
     * maintenanceMenu leaves kioskPaused true. Resetting it after every test keeps the next one
     * from starting with the kiosk paused.
     */
    @After fun reset() { KitMode.kioskPaused = false }

    @Test fun startAppliesPoliciesAndKiosk() {
        start()
        // Lock task is allowed for exactly these three packages, in this order, with the app
        // first.
        assertArrayEquals(
            arrayOf(app.packageName, "com.android.chrome", "com.android.settings"),
            dpm.getLockTaskPackages(admin),
        )
        val chrome = dpm.getApplicationRestrictions(admin, ChromePolicy.PACKAGE)
        // The Chrome restriction bundle blocks every URL with the single pattern *.
        assertArrayEquals(arrayOf("*"), chrome.getStringArray("URLBlocklist"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(home))
        val filters = mutableListOf<IntentFilter>(); val targets = mutableListOf<ComponentName>()
        // Robolectric fills both lists with the persistent preferred activities the app set.
        // Exactly one, for a Home intent filter, must point at KitHome.
        shadowOf(app.packageManager).getPersistentPreferredActivities(filters, targets, app.packageName)
        assertEquals(listOf(home), targets)
        assertTrue(filters.single().hasCategory(Intent.CATEGORY_HOME))
        // Any lock task mode other than NONE counts as the kiosk running.
        assertNotEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState())
        rule.onNodeWithText("Kit profissional RR").assertExists()
    }

    @Test fun maintenanceMenu() {
        start()
        // 0000 is refused first. Then 1357 is accepted, and the menu reports it as the default PIN
        // still in use.
        openMaintenance("0000")
        rule.onNodeWithText("PIN incorreto.").assertExists()
        rule.onNodeWithTag("pin_campo").performTextClearance()
        rule.onNodeWithTag("pin_campo").performTextInput("1357")
        rule.onNodeWithTag("pin_entrar").performClick()
        waitText("Kit Acme ativo")
        rule.onNodeWithText("Quiosque ativo").assertExists()
        rule.onNodeWithText("PIN padrão em uso: troque na entrega").assertExists()

        click("mnt_pausar")
        waitText("Quiosque pausado")
        // Pausing must leave lock task mode entirely, and mnt_voltar must bring it back.
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState())
        click("mnt_voltar")
        waitText("Quiosque ativo")
        assertNotEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState())

        // Reapply restores a policy changed behind the app's back.
        dpm.setLockTaskPackages(admin, emptyArray())
        // Reapply must set the three lock task packages again after the test emptied the list
        // directly through the DevicePolicyManager.
        click("mnt_reaplicar")
        rule.waitForIdle()
        assertEquals(3, dpm.getLockTaskPackages(admin).size)

        // Android settings: the kiosk pauses first.
        click("mnt_android")
        waitText("Quiosque pausado")
        // The system settings screen is started only after the pause shows. kioskPaused is left
        // true, and reset clears it afterwards.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertTrue(KitMode.kioskPaused)
    }

    /** Android's side of clearDeviceOwnerApp, which Robolectric's DevicePolicyManager leaves out. */
    @Implements(DevicePolicyManager::class)
    class OwnerClearingDpm : ShadowDevicePolicyManager() {
        /**
         * Clears the device owner that ShadowDevicePolicyManager keeps in its static field named
         * deviceOwner. If that field were renamed, the reflective set would throw and the disable
         * step would fail.
         */
        @Implementation
        protected fun clearDeviceOwnerApp(packageName: String) =
            ReflectionHelpers.setStaticField(ShadowDevicePolicyManager::class.java, "deviceOwner", null)
    }

    /**
     * The shadow applies to this test only, so the disable flow can drop the device owner as
     * Android would.
     */
    @Config(shadows = [OwnerClearingDpm::class])
    @Test fun changePinThenDisableKit() {
        start()
        openMaintenance("1357")
        click("mnt_pin")
        // The new PIN field is found as the only node that accepts text. A second text field on
        // this screen would make onNode fail.
        val pinField = rule.onNode(hasSetTextAction())
        pinField.assert(hasText("Novo PIN (4 a 8 dígitos)"))
        val save = rule.onNodeWithText("Salvar")
        // 246 has three digits, below the minimum of four, so Save stays disabled; adding 8 makes
        // 2468 and enables it.
        pinField.performTextInput("246")
        save.assertIsNotEnabled()
        pinField.performTextInput("8")
        save.assertIsEnabled().performClick()
        // The default-PIN warning disappearing is the sign that the new PIN has been stored.
        rule.waitUntil(5_000) { !shown("PIN padrão em uso: troque na entrega") }
        // Only the new PIN opens the gate now.
        rule.onNodeWithTag("btn_back").performClick()
        // The old PIN 1357 is now refused, and only 2468 opens the menu.
        openMaintenance("1357")
        rule.onNodeWithText("PIN incorreto.").assertExists()
        rule.onNodeWithTag("pin_campo").performTextClearance()
        rule.onNodeWithTag("pin_campo").performTextInput("2468")
        rule.onNodeWithTag("pin_entrar").performClick()
        waitText("Kit Acme ativo")

        click("mnt_desativar")
        rule.onNodeWithText("Desativar o kit?").assertExists()
        // The dialog's confirm button is found by its text, Desativar.
        rule.onNodeWithText("Desativar").performClick()
        // Each kit policy checked here must be undone: no lock task mode, the app no longer
        // permitted for it, Chrome's restrictions empty, KitHome disabled and no persistent Home
        // target left.
        waitText("Instalação comum (não é kit)")
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState())
        assertFalse(dpm.isLockTaskPermitted(app.packageName))
        assertTrue(shadowOf(dpm).getApplicationRestrictions(ChromePolicy.PACKAGE).isEmpty)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(home))
        val targets = mutableListOf<ComponentName>()
        shadowOf(app.packageManager).getPersistentPreferredActivities(mutableListOf(), targets, app.packageName)
        assertTrue(targets.isEmpty())
    }

    @Test fun commonInstallShowsOnlyState() {
        start(kit = false)
        // The common install label shows on Home when no device owner is set.
        rule.onNodeWithText("Instalação comum").assertExists()
        // The gate still accepts 1357 without a device owner. The menu shows only the state and
        // the provisioning command, with no pause or disable controls.
        openMaintenance("1357")
        waitText("Kit não provisionado")
        rule.onNodeWithText("Instalação comum (não é kit)").assertExists()
        rule.onNodeWithText("Como transformar este tablet em kit").assertExists()
        rule.onNodeWithTag("cmd_provisionar")
            .assertTextEquals("adb shell dpm set-device-owner br.com.elvavio.app/.kit.RrDeviceAdminReceiver")
        assertEquals(0, rule.onAllNodesWithTag("mnt_pausar").fetchSemanticsNodes().size)
        assertEquals(0, rule.onAllNodesWithTag("mnt_desativar").fetchSemanticsNodes().size)
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState())
    }

    @Test fun provisioningActivities() {
        // launchActivityForResult waits until the activity finishes and returns its result, which
        // must request a fully managed device.
        val mode = ActivityScenario.launchActivityForResult(ProvisioningModeActivity::class.java).result
        assertEquals(Activity.RESULT_OK, mode.resultCode)
        assertEquals(
            DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            mode.resultData.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1),
        )
        // The compliance step runs after the device owner is set. It must apply the same three
        // lock task packages and enable KitHome, as a normal start does.
        shadowOf(dpm).setDeviceOwner(admin)
        val compliance = ActivityScenario.launchActivityForResult(PolicyComplianceActivity::class.java).result
        assertEquals(Activity.RESULT_OK, compliance.resultCode)
        assertEquals(3, dpm.getLockTaskPackages(admin).size)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(home))
    }

    @Test fun pinAndChromeRules() {
        // The hash is 64 lowercase hex characters, and matches accepts only the PIN it was made
        // from.
        val h = KitPin.hash("1357")
        assertEquals(64, h.length)
        assertTrue(h.all { it in "0123456789abcdef" })
        assertTrue(KitPin.matches("1357", h))
        assertFalse(KitPin.matches("1358", h))
        // isValid accepts 4 to 8 digits only. 123 and 123456789 fall outside that length, 12a4
        // contains a letter, and the empty string is rejected.
        assertEquals(listOf(false, true, true, false, false, false),
            listOf("123", "1234", "12345678", "123456789", "12a4", "").map(KitPin::isValid))

        // The bundle has exactly six keys. MetricsReportingEnabled is read with a default of true,
        // so a missing key fails the check instead of passing as false.
        val b = ChromePolicy.toBundle()
        assertEquals(2, b.getInt("TosDialogBehavior"))
        assertEquals(0, b.getInt("BrowserSignin"))
        assertTrue(b.getBoolean("SyncDisabled"))
        assertFalse(b.getBoolean("MetricsReportingEnabled", true))
        assertArrayEquals(arrayOf("*"), b.getStringArray("URLBlocklist"))
        assertArrayEquals(ChromePolicy.ALLOWED_SITES, b.getStringArray("URLAllowlist"))
        assertEquals(6, b.size())
    }
}
