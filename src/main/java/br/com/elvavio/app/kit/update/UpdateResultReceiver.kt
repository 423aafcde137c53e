/*
 * Receives the status broadcast of a background install and records it. Success is stored through
 * KitUpdater.saveResult. A pending user confirmation, or any other status, goes to
 * KitUpdater.onInstallFailed with a message naming the version.
 */
package br.com.elvavio.app.kit.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** Recebe o resultado da instalação em segundo plano e o registra. */
class UpdateResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE and so lands in the failure branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        // Shows "?" when the sender did not put EXTRA_VERSION on the intent.
        val version = intent.getStringExtra(EXTRA_VERSION) ?: "?"
        // The generic failure text uses the system's status message, or "código N" with the raw
        // status when no message is given.
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> KitUpdater.saveResult(context, "Atualizado para $version")
            PackageInstaller.STATUS_PENDING_USER_ACTION ->
                // a instalação exigiria confirmação do usuário
                KitUpdater.onInstallFailed(context, "O Android pediu confirmação para instalar $version (este tablet é kit?)")
            else ->
                KitUpdater.onInstallFailed(
                    context,
                    "Falhou ao instalar $version: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "código $status"}",
                )
        }
    }

    companion object {
        /**
         * This key must match the one the sender puts on the result intent.
         */
        const val EXTRA_VERSION = "rr_version"
    }
}
