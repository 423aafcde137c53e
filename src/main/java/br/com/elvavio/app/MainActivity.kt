/*
 * Sets up the single activity: it draws edge to edge with dark system bars, runs KitMode's policy
 * and create hooks and starts KitUpdater before composing App. It forwards every touch to
 * KitUpdater and calls KitMode again on each resume.
 */
package br.com.elvavio.app

import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import br.com.elvavio.app.kit.KitMode
import br.com.elvavio.app.kit.update.KitUpdater

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        KitMode.applyPolicies(this)
        KitMode.onCreate(this)
        KitUpdater.start(this)

        setContent {
            App()
        }
    }

    // Every touch is reported to the updater as user activity.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        KitUpdater.touched()
        // Calling super keeps normal touch dispatch, so views still get the event after the
        // updater is notified.
        return super.dispatchTouchEvent(ev)
    }

    override fun onResume() {
        super.onResume()
        KitMode.onResume(this)
    }
}
