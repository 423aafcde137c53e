/*
 * Starts the app on this machine: Robolectric stands in for the Android host and starts MainActivity
 * from its launcher intent, as Android does, while the device stand-ins of this folder run on their
 * ports (scanner 81, compression 80) and rr.equipment.host points the app at them. It waits until
 * Home shows, prints the texts on screen and writes a screenshot to target/start.png.
 * Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package br.com.elvavio.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.elvavio.app.MainActivity
import java.io.File
import kotlin.math.roundToInt
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class StartApp {

    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        System.setProperty("rr.equipment.host", "127.0.0.1")
        ScannerStandIn(81).apply { start() }.use { _ ->
            CompressionStandIn(80).apply { start() }.use { _ ->
                val context = ApplicationProvider.getApplicationContext<android.content.Context>()
                val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
                    ?: Intent(context, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
                ActivityScenario.launch<MainActivity>(launch).use { scenario ->
                    rule.waitUntil(20_000) { rule.onAllNodesWithText("RR OBD PRO").fetchSemanticsNodes().isNotEmpty() }
                    rule.waitForIdle()
                    val root = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()
                    val texts = mutableListOf<String>()
                    fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
                        n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                        n.children.forEach(::walk)
                    }
                    walk(root)
                    println("== Na tela ==")
                    texts.forEach(::println)
                    scenario.onActivity { activity ->
                        val b = root.boundsInWindow
                        val rect = android.graphics.Rect(b.left.roundToInt(), b.top.roundToInt(), b.right.roundToInt(), b.bottom.roundToInt())
                        val bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                        var result = -1
                        PixelCopy.request(activity.window, rect, bitmap, { result = it }, Handler(Looper.getMainLooper()))
                        ShadowLooper.idleMainLooper()
                        check(result == PixelCopy.SUCCESS) { "PixelCopy falhou: $result" }
                        val png = File("target/start.png")
                        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("Captura: ${png.absolutePath}")
                    }
                }
            }
        }
    }
}
