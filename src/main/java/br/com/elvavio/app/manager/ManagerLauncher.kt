/*
 * Opens a fixed web page, first in a Custom Tab with dark styling and then, if no Custom Tab
 * handler exists, through a plain view intent. The Boolean result says whether either launch
 * started.
 */
package br.com.elvavio.app.manager

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Abre o gerenciador em um Custom Tab.
 * Tenta o Custom Tab; se nenhum navegador estiver disponível, cai no
 * [Intent.ACTION_VIEW] padrão. Retorna `true` se alguma opção abriu.
 */
fun openRrManager(context: Context): Boolean {
    val uri = Uri.parse("https://painel.example/entrar")
    // The hex literals are too large for Int, so they are Long; toInt() keeps the low 32 bits as
    // an ARGB Int.
    val colors = CustomTabColorSchemeParams.Builder()
        .setToolbarColor(0xFF002449.toInt())
        .setNavigationBarColor(0xFF07111F.toInt())
        .build()
    val intent = CustomTabsIntent.Builder()
        .setDefaultColorSchemeParams(colors)
        .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
        .setShowTitle(true)
        .build()
    return try {
        intent.launchUrl(context, uri)
        true
    } catch (_: ActivityNotFoundException) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }
}
