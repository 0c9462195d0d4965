package com.dorderio.app.fragments.tour

import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.RecyclerScreenFragment

abstract class AccountSetupRecyclerScreen<T> : RecyclerScreenFragment<T>(), AccountSetupHost {

    /**
     * Read lazily once, so the interface default is computed on first use and then stays fixed for
     * this fragment.
     */
    private val reasonLazy = lazy { super<AccountSetupHost>.reason }
    override val reason: String
        get() = reasonLazy.value

    override var showDropOutDialog = true

    override val hostActivity: ToolbarActivity?
        get() = innerHostActivity

    // Idle only when both the recycler and the account setup flow are idle
    override val isIdle: Boolean
        get() = super<RecyclerScreenFragment>.isIdle && super<AccountSetupHost>.isIdle
}
