package com.dorderio.app.activity.main

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.dorderio.app.utilities.toHexColor
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.logos.R

/**
 * Picks a colour by its hex code, starting from the colour in "item" if any, and returns it in
 * "item" (an Int).
 */
class ColorPickerActivity : ToolbarActivity() {
    override fun layoutId(): Int = R.layout.activity_color_picker

    override fun setupViews(savedInstanceState: Bundle?) {
        val etHex = findViewById<EditText>(R.id.etHex)
        (intent.extras?.get("item") as? Int)?.let { etHex.setText(it.toHexColor()) }
        findViewById<View>(R.id.bDone).setOnClickListener {
            val color = runCatching { Color.parseColor(etHex.text.toString().trim()) }.getOrNull()
            if (color == null) {
                etHex.error = getString(R.string.not_a_colour)
            } else {
                setResult(Activity.RESULT_OK, Intent().putExtra("item", color))
                finish()
            }
        }
    }
}
