/*
 * Turns the app into a kiosk when it is the device owner. applyPolicies allows lock task, disables
 * the keyguard, applies the Chrome policies, makes the HOME alias the persistent launcher and
 * paints the wallpaper once. The main activity's onCreate and onResume then pin the task and
 * dismiss an insecure lock screen. The shared kioskPaused flag lets pauseKiosk release lock task
 * without onResume pinning it again, until resumeKiosk clears the flag. disableKit undoes the
 * policies before dropping device ownership, and the PIN hash and wallpaper flag share one private
 * preferences file.
 */
package br.com.elvavio.app.kit

import android.app.Activity
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.WallpaperManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import br.com.elvavio.app.R
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

/**
 * Kit de bolso: modo quiosque (Device Owner + Lock Task).
 *
 * Sem Device Owner, as políticas do quiosque não são aplicadas.
 */
object KitMode {

    /**
     * One preferences file holds both the PIN hash and the wallpaper flag.
     */
    private const val PREFS = "rr_kit"
    private const val KEY_PIN_HASH = "pin_hash"
    private const val KEY_WALLPAPER_DONE = "wallpaper_v1"
    /**
     * Used while no PIN hash is stored; checkPin hashes it on every call.
     */
    const val DEFAULT_PIN = "1357"

    // Apps liberados no Lock Task além do próprio app.
    private val ALLOWED_PACKAGES = arrayOf(
        ChromePolicy.PACKAGE,
        "com.android.settings",
    )

    private fun dpm(c: Context): DevicePolicyManager =
        c.getSystemService(DevicePolicyManager::class.java)

    fun admin(c: Context) = ComponentName(c, RrDeviceAdminReceiver::class.java)

    // Alias "KitHome": habilitado como tela inicial enquanto o kit está ativo.
    private fun homeAlias(c: Context) =
        ComponentName(c.packageName, "${c.packageName}.kit.KitHome")

    /** Verdadeiro quando este app é o Device Owner (kit ativo). */
    fun isKit(c: Context): Boolean = dpm(c).isDeviceOwnerApp(c.packageName)

    /**
     * Aplica as políticas do quiosque. Sem Device Owner, não faz nada e
     * retorna false.
     */
    fun applyPolicies(c: Context): Boolean {
        if (!isKit(c)) return false
        val dpm = dpm(c)
        val admin = admin(c)

        // The app's own package must be in this list or startLockTask cannot enter the locked
        // mode; each call replaces the previous list, so repeated calls give the same result.
        dpm.setLockTaskPackages(admin, arrayOf(c.packageName) + ALLOWED_PACKAGES)

        // setLockTaskFeatures exists only from API 28; older versions keep the platform's default
        // lock-task features.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Só o menu de energia e as informações de sistema ficam liberados.
            dpm.setLockTaskFeatures(
                admin,
                DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS or
                    DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO,
            )
        }

        // Sem tela de bloqueio.
        dpm.setKeyguardDisabled(admin, true)

        // Políticas do Chrome.
        ChromePolicy.apply(dpm, admin)

        // Tela sempre ligada enquanto na tomada.
        try {
            // The value is the plug-type bitmask written as a decimal string, so AC, USB or
            // wireless charging each keep the screen on.
            dpm.setGlobalSetting(
                admin,
                Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                (BatteryManager.BATTERY_PLUGGED_AC or
                    BatteryManager.BATTERY_PLUGGED_USB or
                    BatteryManager.BATTERY_PLUGGED_WIRELESS).toString(),
            )
        } catch (_: Throwable) {
            // Falha ao gravar a configuração: segue sem tela sempre ligada.
        }

        // RR é o launcher: habilita o alias e fixa HOME nele como
        // preferência persistente.
        c.packageManager.setComponentEnabledSetting(
            homeAlias(c),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP,
        )
        // Clearing first leaves a single HOME preference for this package when applyPolicies runs
        // again.
        dpm.clearPackagePersistentPreferredActivities(admin, c.packageName)
        val filter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        // The alias was enabled just above, so it can serve as the target of HOME.
        dpm.addPersistentPreferredActivity(admin, filter, homeAlias(c))

        // Wallpaper: uma vez por install (isDeviceOwnerApp já garantido acima).
        val prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The flag is written only after a successful write, so a failed attempt is tried again on
        // the next applyPolicies call.
        if (!prefs.getBoolean(KEY_WALLPAPER_DONE, false)) {
            // Decoding and drawing a full-screen bitmap runs off the calling thread, so
            // applyPolicies returns without waiting; runCatching captures any Throwable.
            Thread {
                // Em caso de falha, tenta de novo na próxima chamada.
                if (runCatching { setWallpaper(c) }.isSuccess) {
                    prefs.edit().putBoolean(KEY_WALLPAPER_DONE, true).apply()
                }
            }.start()
        }
        // True means only that the policies were applied; the wallpaper may still be pending.
        return true
    }

    /**
     * onCreate da tela principal: com o kit ativo, exibe sobre a tela de
     * bloqueio, liga a tela e pede para dispensar o keyguard.
     */
    fun onCreate(activity: Activity) {
        // Without device ownership the activity is not shown over the lock screen.
        if (!isKit(activity)) return
        activity.setShowWhenLocked(true)
        activity.setTurnScreenOn(true)
        activity.getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(activity, null)
    }

    /**
     * Entra em modo quiosque se estiver ativo Device Owner, o quiosque não
     * estiver pausado e nenhum lock task já estiver iniciado.
     */
    fun onResume(activity: Activity) {
        if (!isKit(activity)) return
        // Dispensa a tela de bloqueio se ela estiver ativa e sem senha.
        val km = activity.getSystemService(KeyguardManager::class.java)
        // A secure keyguard (PIN, pattern or password) is left alone, and only an insecure one is
        // dismissed.
        if (km?.isKeyguardLocked == true && !km.isDeviceSecure) {
            km.requestDismissKeyguard(activity, null)
        }
        // While paused, the keyguard is still handled and only the re-pinning is skipped.
        if (kioskPaused) return
        val am = activity.getSystemService(ActivityManager::class.java)
        // Starting only when no lock task is active avoids restarting it on every resume;
        // runCatching swallows any exception so resume continues.
        if (am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) {
            runCatching { activity.startLockTask() }
        }
    }

    /**
     * Quiosque pausado: enquanto verdadeiro, onResume não volta a fixar o
     * Lock Task (até resumeKiosk).
     */
    @Volatile
    var kioskPaused = false

    fun pauseKiosk(activity: Activity) {
        // The flag is set before stopping, so an onResume that runs meanwhile does not pin the
        // task again.
        kioskPaused = true
        runCatching { activity.stopLockTask() }
    }

    fun resumeKiosk(activity: Activity) {
        kioskPaused = false
        // onResume pins again only if the app is still device owner and no lock task is running.
        onResume(activity)
    }

    /** O app está dentro do modo Lock Task (quiosque grudado)? */
    fun isInKiosk(c: Context): Boolean =
        c.getSystemService(ActivityManager::class.java).lockTaskModeState !=
            ActivityManager.LOCK_TASK_MODE_NONE

    /**
     * Desativa o modo kit: libera lock task/keyguard, remove a preferência
     * de HOME e apaga o Device Owner.
     */
    fun disableKit(activity: Activity) {
        // Every DevicePolicyManager call below needs device ownership, so clearDeviceOwnerApp must
        // come last.
        if (!isKit(activity)) return
        val dpm = dpm(activity)
        val admin = admin(activity)
        runCatching { activity.stopLockTask() }
        dpm.clearPackagePersistentPreferredActivities(admin, activity.packageName)
        // An empty list leaves no package allowed to start lock task.
        dpm.setLockTaskPackages(admin, emptyArray())
        dpm.setKeyguardDisabled(admin, false)
        ChromePolicy.clear(dpm, admin)
        activity.packageManager.setComponentEnabledSetting(
            homeAlias(activity),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
        // After this, isKit returns false and applyPolicies, onCreate, onResume and disableKit
        // return early.
        dpm.clearDeviceOwnerApp(activity.packageName)
    }

    // ----- PIN do quiosque -------------------------------------------------

    fun checkPin(c: Context, pin: String): Boolean {
        // With no stored hash the default PIN's hash is the reference, so the default PIN works
        // until setPin is called.
        val stored = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PIN_HASH, null) ?: KitPin.hash(DEFAULT_PIN)
        return KitPin.matches(pin, stored)
    }

    fun setPin(c: Context, pin: String) {
        // Only the hash is stored, and the PIN's format is not checked here; KitPin.isValid is a
        // separate check.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_PIN_HASH, KitPin.hash(pin)).apply()
    }

    /**
     * True until the first setPin, since setPin is the only code that writes this key.
     */
    fun usesDefaultPin(c: Context): Boolean =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PIN_HASH, null) == null

    // ----- wallpaper -------------------------------------------------------

    @Throws(IOException::class)
    private fun setWallpaper(c: Context) {
        val wm = WallpaperManager.getInstance(c)
        // The size is clamped between a floor and 3200; a desired width of 1080 gives 1920, and
        // 4000 gives 3200. Height works the same way with a floor of 1200.
        val w = max(wm.desiredMinimumWidth, 1920).coerceAtMost(3200)
        val h = max(wm.desiredMinimumHeight, 1200).coerceAtMost(3200)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(0xFF002449.toInt())
        val logo = BitmapFactory.decodeResource(c.resources, R.drawable.rr_logo_automotive)
        // The logo is 55% of the shorter side: 1920x1200 gives 660. The height keeps the aspect
        // ratio, so a 400x200 logo gives 330.
        val lw = (min(w, h) * 0.55f).toInt()
        val lh = lw * logo.height / logo.width
        // This centers the logo: on 1920x1200 a 660x330 logo gets left 630 and top 435.
        val left = (w - lw) / 2
        val top = (h - lh) / 2
        canvas.drawBitmap(logo, null, Rect(left, top, left + lw, top + lh), null)
        // The same bitmap goes to the home and lock screens, with backup allowed; an IOException
        // reaches runCatching in applyPolicies.
        wm.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK)
    }
}
