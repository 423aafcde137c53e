/*
 * From MainActivity: RR Manager's access button opens the manager's page in a custom tab
 * when the default network has validated internet; offline it shows the warning dialog (Wi-Fi or
 * try anyway); when nothing can open the page, the error dialog shows.
 */
package br.com.elvavio.app.manager

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.elvavio.app.MainActivity
import br.com.elvavio.app.waitForHome
import br.com.elvavio.app.waitForTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(AndroidJUnit4::class)
class ManagerTest {
    /**
     * The rule launches MainActivity and drives its Compose UI.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * This is Robolectric's shadow of the Application. Each read of nextStartedActivity takes the
     * next intent the app started.
     */
    private val app get() = shadowOf(ApplicationProvider.getApplicationContext<Application>())

    /** Opens RR Manager from the home, the default network validated or not, and taps access. */
    private fun access(online: Boolean) {
        // When online is true, the active network gets INTERNET and VALIDATED capabilities. When
        // it is false, the shadow network is left as it is, and the module shows it as offline
        // (see the text checked below).
        if (online) {
            val cm = rule.activity.getSystemService(ConnectivityManager::class.java)
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // The capabilities are set before moving from the home screen to the module.
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
        rule.waitForHome()
        rule.onNodeWithTag("card_manager").performScrollTo().performClick()
        rule.waitForTag("module_manager")
        // Before tapping access, this confirms which network state the module shows.
        rule.onNodeWithText(if (online) "Internet disponível" else "Sem internet: o acesso precisa de internet").assertExists()
        rule.onNodeWithTag("btn_acessar_manager").performScrollTo().performClick()
        // Waits until the click's effects have settled, so the asserts that follow see any started
        // activity or dialog.
        rule.waitForIdle()
    }

    /**
     * The intent must carry the manager's sign-in URL and the EXTRA_SESSION extra, which
     * CustomTabsIntent puts on the intents it builds; a plain browser intent would not have it.
     */
    private fun assertCustomTab(intent: Intent) {
        assertEquals("https://painel.example/entrar", intent.dataString)
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION))
    }

    @Test fun onlineAccessOpensCustomTab() {
        access(online = true)
        assertCustomTab(app.nextStartedActivity)
    }

    @Test fun offlineDialogOpensWifiOrTriesAnyway() {
        access(online = false)
        rule.onNodeWithTag("dialog_offline").assertExists()
        // "Abrir Wi-Fi" starts the Wi-Fi settings screen and closes the dialog.
        rule.onNodeWithText("Abrir Wi-Fi").performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, app.nextStartedActivity.action)
        assertTrue(rule.onAllNodesWithTag("dialog_offline").fetchSemanticsNodes().isEmpty())

        // The network is still offline, so access opens the dialog again. "Tentar assim mesmo"
        // then opens the custom tab anyway.
        rule.onNodeWithTag("btn_acessar_manager").performClick()
        rule.onNodeWithText("Tentar assim mesmo").performClick()
        assertCustomTab(app.nextStartedActivity)
    }

    @Test fun errorDialogWhenNothingOpensThePage() {
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity resolves an intent. None is registered for the page, so opening it fails.
        app.checkActivities(true)
        access(online = true)
        rule.onNodeWithText("Não foi possível abrir").assertExists()
        // OK closes the error dialog.
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Não foi possível abrir").assertDoesNotExist()
    }
}
