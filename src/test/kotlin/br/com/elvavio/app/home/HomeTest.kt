/*
 * From MainActivity: product cards open their module screens, an unknown module id
 * returns home, back and home buttons return, the Wi-Fi icon asks for the system Wi-Fi settings,
 * and seven quick taps on the version text open maintenance.
 */
package br.com.elvavio.app.home

import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.elvavio.app.MainActivity
import br.com.elvavio.app.navigation.RrNavHost
import br.com.elvavio.app.ui.theme.RrTheme
import br.com.elvavio.app.waitForHome
import br.com.elvavio.app.waitForTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Opens a product card by its tag card_<name> after scrolling it into view, then waits until
     * the matching module_<name> screen shows. Later steps assume that screen is up.
     */
    private fun open(card: String) {
        rule.onNodeWithTag("card_$card").performScrollTo().performClick()
        rule.waitForTag("module_$card")
    }

    private fun tap(tag: String) {
        // Only btn_home is scrolled into view before the click; every other tag is clicked where
        // it lies. Either way the step then waits for Home, so a button that does not return home
        // stalls the test here.
        rule.onNodeWithTag(tag).run { if (tag == "btn_home") performScrollTo() else this }.performClick()
        rule.waitForHome()
    }

    @Test fun cardsOpenTheirModules() {
        rule.waitForHome()
        // Each of the four cards is opened and closed with back in turn, so a card that fails to
        // return home stops the loop at that card.
        listOf("obd", "compression", "tpms", "manager").forEach { open(it); tap("btn_back") }
        open("obd")
        rule.onNodeWithTag("btn_conectar").assertExists()
        rule.onNodeWithTag("btn_simulacao").assertExists()
    }

    @Test fun backAndHomeButtonsReturnHome() {
        rule.waitForHome()
        open("tpms"); tap("btn_home_top")
        open("compression"); tap("btn_home")
        open("manager"); tap("btn_home_top")
    }

    @Test fun unknownModuleIdGoesHome() {
        lateinit var nav: NavHostController
        // Replaces the activity's content with a new nav host built from a controller the test
        // keeps, so it can navigate by route directly.
        rule.activity.setContent { RrTheme { RrNavHost(rememberNavController().also { nav = it }) } }
        rule.waitForHome()
        rule.runOnUiThread { nav.navigate("module/nada") }
        rule.waitForHome()
        assertEquals("home", nav.currentDestination?.route)
        // A null previous entry means home is the only entry left on the back stack, not home with
        // the unknown module under it.
        assertNull(nav.previousBackStackEntry)
    }

    @Test fun wifiIconOnCommonInstallOpensSystemSettings() {
        rule.waitForHome()
        rule.onNodeWithTag("btn_wifi").performClick()
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        assertEquals(Settings.ACTION_WIFI_SETTINGS, app.nextStartedActivity.action)
    }

    @Test fun sevenVersionTapsOpenMaintenance() {
        rule.waitForHome()
        // Six taps must not open maintenance: after idling, no node tagged manutencao exists. The
        // seventh tap then opens it with its PIN field.
        repeat(6) { rule.onNodeWithTag("versao").performClick() }
        rule.waitForIdle()
        assertEquals(0, rule.onAllNodesWithTag("manutencao").fetchSemanticsNodes().size)
        rule.onNodeWithTag("versao").performClick()
        rule.waitForTag("manutencao")
        rule.onNodeWithTag("pin_campo").assertExists()
    }
}
