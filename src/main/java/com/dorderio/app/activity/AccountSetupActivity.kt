package com.dorderio.app.activity

import android.os.Bundle
import com.dorderio.app.AppConfig
import com.dorderio.app.fragments.WebScreen

/**
 * The account setup of the web app, where a personal account makes a workspace of its own
 * (argCreateWorkspaceFlow); argReason tells why it was opened.
 */
class AccountSetupActivity : WebContainerActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        intent.putExtra(WebScreen.ARG_URL, "${AppConfig.editorUrl.trimEnd('/')}/account/setup?create_workspace=${intent.getBooleanExtra("argCreateWorkspaceFlow", false)}")
        super.onCreate(savedInstanceState)
    }
}
