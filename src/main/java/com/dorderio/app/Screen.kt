package com.dorderio.app

import com.dorderio.app.fragments.UpgradeBusinessAsMemberScreen
import com.dorderio.app.fragments.WebScreen
import com.dorderio.core.fragment.ScreenFragment

/**
 * The app's screens that the hosting activities show; an entry comes with its screen class.
 */
enum class Screen(private val factory: () -> ScreenFragment) {
    WEB(::WebScreen),
    UPGRADE_BUSINESS_AS_MEMBER(::UpgradeBusinessAsMemberScreen);

    fun create(): ScreenFragment = factory()
}
