/*
 * Handles the broadcast sent after this app's own package is replaced. It saves a result message
 * naming the version that is now installed. Only when KitMode reports a kit device does it
 * relaunch MainActivity.
 */
package br.com.elvavio.app.kit.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import br.com.elvavio.app.MainActivity
import br.com.elvavio.app.kit.KitMode

/**
 * Recebe MY_PACKAGE_REPLACED depois que o próprio app é atualizado: registra o resultado
 * e, em kit, reabre o app.
 */
class PackageReplacedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action returns at once, so nothing is saved for it.
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        KitUpdater.saveResult(context, "Atualizado para ${KitUpdater.currentVersionName(context)}")
        // Em kit, volta sozinho pro app depois da atualização; em cliente fica quieto
        if (KitMode.isKit(context)) {
            // runCatching swallows any exception from the launch, so a refused start never crashes
            // onReceive, and the saved result is kept.
            runCatching {
                // NEW_TASK is needed because a receiver's Context is not an Activity.
                context.startActivity(
                    Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
    }
}
