/*
 * Started from the launcher activity: the startup screen (logo, three checked steps) hands over to
 * the home with its four product cards. Also holds the small waits the other MainActivity tests share.
 */
package br.com.elvavio.app

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Waits (on the test clock) until a node with [tag] is in the tree. */
internal fun AndroidComposeTestRule<*, *>.waitForTag(tag: String) =
    waitUntil(10_000) { onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

/** Waits until only the home is on screen (the startup or the previous screen has left). */
internal fun AndroidComposeTestRule<*, *>.waitForHome() = waitUntil(10_000) {
    onAllNodesWithText("RR OBD PRO").fetchSemanticsNodes().isNotEmpty() &&
        onAllNodesWithTag("btn_back").fetchSemanticsNodes().isEmpty() &&
        onAllNodesWithTag("startup").fetchSemanticsNodes().isEmpty()
}

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startupLeadsToHomeWithFourProducts() {
        rule.onNodeWithTag("startup").assertExists()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("concluído").fetchSemanticsNodes().size == 3 }
        rule.onNodeWithText("Preparando módulos").assertExists()
        rule.waitForHome()
        listOf("RR OBD PRO", "RR COMPRESSION PRO", "RR TPMS", "RR MANAGER").forEach {
            rule.onNodeWithText(it).assertExists()
        }
        rule.onNodeWithText("Instalação comum").assertExists()
    }
}
