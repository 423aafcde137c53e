/*
 * Builds Chrome's managed configuration for kit mode and sends it through DevicePolicyManager as
 * the device admin. toBundle turns the values map into typed Bundle entries. apply sends that
 * bundle to the Chrome package and then denies Chrome's notification permission. clear sends an
 * empty bundle and resets that permission to its default state. Every policy call swallows its own
 * failure.
 */
package br.com.elvavio.app.kit

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Build
import android.os.Bundle

/**
 * ChromePolicy — políticas do Chrome em modo kit.
 *
 * Aplicadas pelo device-owner através de [DevicePolicyManager.setApplicationRestrictions]:
 * todas as URLs bloqueadas, exceto os hosts de [ALLOWED_SITES].
 */
object ChromePolicy {

    /**
     * Package name that every restriction and permission call targets.
     */
    const val PACKAGE = "com.android.chrome"

    /** Hosts que o Chrome aceita em modo kit. */
    val ALLOWED_SITES: Array<String> = arrayOf(
        "primary-site.example",
        "secondary-site.example",
        "company-site.example",
        "hosting-app.example",
        "hosting-web.example",
        // Desafios (captcha) da Cloudflare.
        "challenges.cloudflare.com",
        // Mercado Pago / Mercado Livre entram domínio a domínio.
        "mercadopago.com.br",
        "mercadopago.com",
        "mercadolivre.com.br",
        "mercadolibre.com",
        // WhatsApp.
        "wa.me",
        "whatsapp.com",
    )

    /**
     * Only Int, Boolean, String and Array values reach the bundle; an entry of any other type is
     * skipped by toBundle. URLBlocklist "*" blocks every URL, and URLAllowlist reopens only the
     * listed hosts.
     */
    val values: Map<String, Any> = mapOf(
        // Sem diálogo de termos de uso.
        "TosDialogBehavior" to 2,
        // Desliga login no navegador.
        "BrowserSignin" to 0,                     // Disabled
        "SyncDisabled" to true,
        "MetricsReportingEnabled" to false,
        // Deny-all primeiro, allowlist depois.
        "URLBlocklist" to arrayOf("*"),
        "URLAllowlist" to ALLOWED_SITES,
    )

    fun toBundle(): Bundle {
        val bundle = Bundle()
        for ((key, value) in values) {
            // Array elements are converted with toString, so arrayOf("*") becomes a one-element
            // string array and ALLOWED_SITES keeps its hosts in order.
            when (value) {
                is Int -> bundle.putInt(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is String -> bundle.putString(key, value)
                is Array<*> -> bundle.putStringArray(key, value.map { it.toString() }.toTypedArray())
            }
        }
        return bundle
    }

    fun apply(dpm: DevicePolicyManager, admin: ComponentName) {
        // A failure here is discarded, so the notification step still runs.
        runCatching { dpm.setApplicationRestrictions(admin, PACKAGE, toBundle()) }
        // Nega POST_NOTIFICATIONS ao Chrome (API 33+).
        setNotifications(dpm, admin, DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED)
    }

    private fun setNotifications(dpm: DevicePolicyManager, admin: ComponentName, state: Int) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        runCatching {
            dpm.setPermissionGrantState(admin, PACKAGE, Manifest.permission.POST_NOTIFICATIONS, state)
        }
    }

    /**
     * Esvazia as restrições do Chrome e devolve POST_NOTIFICATIONS ao estado padrão
     * (não para GRANTED).
     */
    fun clear(dpm: DevicePolicyManager, admin: ComponentName) {
        runCatching { dpm.setApplicationRestrictions(admin, PACKAGE, Bundle()) }
        setNotifications(dpm, admin, DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT)
    }
}
