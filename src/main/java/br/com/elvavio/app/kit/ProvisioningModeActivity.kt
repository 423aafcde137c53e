/*
 * Answers the provisioning mode request by choosing the fully managed mode in the result intent,
 * which makes the app the device owner. It shows no UI and finishes at once.
 */
package br.com.elvavio.app.kit

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle

/**
 * Responde ao provisionamento escolhendo o modo de dispositivo totalmente
 * gerenciado (Device Owner).
 */
class ProvisioningModeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(
            RESULT_OK,
            Intent().putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            ),
        )
        finish()
    }
}
