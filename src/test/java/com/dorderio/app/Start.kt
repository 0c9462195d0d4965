/*
 * Runs the app against a backend on port 8765 as a one-off Robolectric test, using native graphics
 * and a 400 by 860 dp xhdpi screen. It fetches the remote config, launches AppDiscontinuedActivity
 * with the package's launch intent, prints each visible non-empty TextView, and writes a PNG of
 * the whole window. The backend is stopped in finally, even when a step throws.
 */
package com.dorderio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorderio.backend.Backend
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: starts the backend stand-in at the app's api_url, lets the app fetch
 * its remote config, launches the launcher activity as Android would, prints what the screen shows and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class Start {
    @Test
    fun start() {
        val backend = Backend(8765).start()
        try {
            val app = RuntimeEnvironment.getApplication()
            // The config is fetched before the activity is built, so the screen is created with
            // it.
            runBlocking { Dorderio.configRepository.fetchRemoteConfig() }
            val activity = Robolectric.buildActivity(AppDiscontinuedActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
            val root = activity.window.decorView
            println("${activity.javaClass.simpleName} shows:")
            // Depth-first walk; a hidden view returns before its children, so a whole hidden
            // subtree is skipped.
            fun print(view: View) {
                if (view.visibility != View.VISIBLE) return
                if (view is TextView && view.text.isNotEmpty())
                    // Views without an id (View.NO_ID is -1) are labelled "text" instead of by
                    // resource entry name.
                    println("  ${if (view.id > 0) view.resources.getResourceEntryName(view.id) else "text"}: ${view.text}")
                if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
            }
            print(root)
            // Sized from the decor view that setup() laid out; at xhdpi (2x) the 400 dp width
            // comes to 800 pixels.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The path is relative to the working directory; PNG is lossless, so the quality of
            // 100 has no effect.
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/start.png")
        } finally {
            backend.stop()
        }
    }
}
