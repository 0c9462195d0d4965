/*
 * Container activity that shows the upgrade-business-as-member screen when it is first created.
 * When it finishes and the company is premium, it hands off to the settings screen.
 */
package com.dorderio.app.activity

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.SettingsActivity
import com.dorderio.app.utilities.isCompanyPremium
import com.dorderio.core.util.createIntent

class UpgradeBusinessAsMemberActivity : SkippableContainerActivity() {

    override fun finish() {
        if (isCompanyPremium) {
            // super.finish is passed as the block to run once settings has been started, instead
            // of being called directly.
            startActivityThen(createIntent(SettingsActivity::class.java)) {
                super.finish()
            }
        } else
            super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen is shown only on a fresh start, so recreating the activity does not show it a
        // second time.
        if (savedInstanceState == null)
            showScreen(Screen.UPGRADE_BUSINESS_AS_MEMBER)
    }
}
