package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.CommandEvent
import de.greenrobot.event.EventBus

/**
 * Opens the upgrade screen, and runs onUpgraded once the user has bought the plan there
 * (cmdNotifyProUnlocked).
 */
fun Activity.withActivityUpgrade(onUpgraded: () -> Unit) {
    EventBus.getDefault().register(object {
        fun onEventMainThread(event: CommandEvent) {
            if (event.command != "cmdNotifyProUnlocked") return
            EventBus.getDefault().unregister(this)
            onUpgraded()
        }
    })
    startActivity(Intent(this, UpgradeActivity::class.java))
}

/**
 * Opens the upgrade screen for the reason (what the user wanted to do), from the fragment when one
 * is given; with forceUpgrade the screen offers no way around buying.
 */
fun Activity?.startUpgradeFlow(reason: String, forceUpgrade: Boolean = false, fragment: Fragment? = null) {
    val intent = Intent(this ?: return, UpgradeActivity::class.java).putExtra("argReason", reason).putExtra("argForceUpgrade", forceUpgrade)
    if (fragment != null) fragment.startActivity(intent) else startActivity(intent)
}

/**
 * Opens the upgrade screen for the reason, offering credits when offerCredits is set; unlockId names
 * what a credit purchase unlocks, handed back to the fragment (or activity) with request code 1122.
 */
fun Activity?.upgrade(reason: String, offerCredits: Boolean = false, unlockId: String? = null, fragment: Fragment? = null) {
    val intent = Intent(this ?: return, UpgradeActivity::class.java)
        .putExtra("argReason", reason)
        .putExtra("argOfferCredits", offerCredits)
        .putExtra("UNLOCK_ID_VIA_FLUER", unlockId)
    if (fragment != null) fragment.startActivityForResult(intent, 1122) else startActivityForResult(intent, 1122)
}
