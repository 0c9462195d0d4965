package com.dorderio.logos

import android.view.LayoutInflater
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatEditText
import org.robolectric.RuntimeEnvironment
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The AAR step: the app's layout, with Material and AppCompat widgets, inflates under the app's AppCompat theme. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun inflatesMaterialAndAppCompatWidgets() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val layout = LayoutInflater.from(context).inflate(R.layout.dialog_email_validation_code, null)
        val password = layout.findViewById<TextInputLayout>(R.id.tilPassword)
        assertTrue(layout.findViewById<AppCompatEditText>(R.id.etCode) is AppCompatEditText)
        assertEquals("Password", password.hint.toString())
    }
}
