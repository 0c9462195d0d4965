/*
 * Base fragment for account setup screens: caches the host's reason on first read, returns itself
 * as fragment, and reports idleness from AccountSetupHost alone.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.core.fragment.ScreenFragment

abstract class AccountSetupScreen : ScreenFragment(), AccountSetupHost {

    private val reasonLazy = lazy { super<AccountSetupHost>.reason }
    override val reason: String
        get() = reasonLazy.value

    override val fragment: ScreenFragment
        get() = this

    override var showDropOutDialog = true

    override val isIdle: Boolean
        get() = super<AccountSetupHost>.isIdle
}
