/*
 * From MainActivity: the info and the settings icons of the home open the settings, which
 * show the version, the installation kind and the connected device (ConnectedDevice) or none.
 */
package br.com.elvavio.app.settings

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.elvavio.app.MainActivity
import br.com.elvavio.app.core.device.ConnectedDevice
import br.com.elvavio.app.core.device.DeviceIdentity
import br.com.elvavio.app.waitForHome
import br.com.elvavio.app.waitForTag
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Drives the settings screen from MainActivity's home through both of its buttons. The info button
 * is tried first, with no device connected, and the settings button after a device identity is
 * published through the shared ConnectedDevice holder. Text lookups check the version, the
 * installation kind, the empty-device message, and then the device's model and serial.
 */
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * ConnectedDevice is static state that outlives the activity, so clearing it after each test
     * stops the identity set below from reaching other tests.
     */
    @After fun reset() = ConnectedDevice.set(null)

    @Test fun infoAndSettingsIconsOpenSettings() {
        rule.waitForHome()
        rule.onNodeWithTag("btn_info").performClick()
        rule.waitForTag("settings")
        rule.onNodeWithText("0.3.0 (3)").assertExists()
        rule.onNodeWithText("Comum (celular ou tablet)").assertExists()
        // performScrollTo fails when no node has this text, so it checks that the empty-device
        // message is present as well as bringing it into view.
        rule.onNodeWithText("Nenhum equipamento conectado.").performScrollTo()
        rule.onNodeWithTag("btn_back").performClick()
        rule.waitForHome()

        // This is set while home is showing and before the settings open again, so the screen
        // built on the second opening shows this model and serial in place of the empty message.
        ConnectedDevice.set(DeviceIdentity(model = "RR OBD PRO V15", serial = "SN42"))
        rule.onNodeWithTag("btn_settings").performClick()
        rule.waitForTag("settings")
        rule.onNodeWithText("SN42").performScrollTo()
        rule.onNodeWithText("RR OBD PRO V15").assertExists()
    }
}
