package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent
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
