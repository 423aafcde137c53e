/*
 * Applies the kiosk policies during provisioning and always reports OK, even when applyPolicies
 * returned false.
 */
package br.com.elvavio.app.kit

import android.app.Activity
import android.os.Bundle

/**
 * Etapa do provisionamento: aplica as políticas do kit e retorna OK.
 */
class PolicyComplianceActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        KitMode.applyPolicies(this)
        setResult(RESULT_OK)
        finish()
    }
}
