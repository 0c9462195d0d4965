/*
 * Shows one centred line of large text that tells the user how many AI credits a confirmed
 * referral earned. The line is built in code rather than from a layout.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dorderio.core.base.getFormattedString
import com.dorderio.logos.R

/**
 * Tells the user the AI credits a confirmed referral earned ("item").
 */
class CreditRewardActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            id = R.id.tvBadge
            gravity = Gravity.CENTER
            textSize = 24f
            // A missing "item" extra gives 0, so the line then shows zero credits; an extra of 25
            // formats R.string.plus_d_credits with 25.
            text = getFormattedString(R.string.plus_d_credits, intent.getIntExtra("item", 0))
        })
    }
}
