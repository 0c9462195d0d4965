/*
 * Base for Compose UI tests. show places content in a ComposeView that fills a new
 * ContainerActivity's content container, then waits until the semantics tree has more than its
 * root. nodes, node and clickables read the merged semantics tree, and click and longClick invoke
 * semantics actions, as accessibility services do, then idle the main looper. Each show call
 * replaces activity and view, so the helpers read only the last shown content.
 */
package com.dorderio.app.ui.compose

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.dorderio.app.AppTest
import com.dorderio.core.activity.ContainerActivity
import org.robolectric.Robolectric

/**
 * Shows composables in a ComposeView in the app's ContainerActivity, and reads and taps them
 * through their semantics, as accessibility services do.
 */
abstract class ComposeHost : AppTest() {
    lateinit var activity: ContainerActivity
    lateinit var view: ComposeView

    fun show(content: @Composable () -> Unit): ComposeView {
        activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
        view = ComposeView(activity).apply { setContent(content) }
        activity.contentContainer()!!.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // More than one node, because the root node exists before the content has been composed.
        waitFor { view.childCount > 0 && nodes().size > 1 }
        return view
    }

    /**
     * The ComposeView's first child is its Compose root, which implements ViewRootForTest; true
     * asks for the merged tree.
     */
    fun nodes(): List<SemanticsNode> = (view.getChildAt(0) as ViewRootForTest).semanticsOwner.getAllSemanticsNodes(true)

    val SemanticsNode.text: String
        get() = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty()

    fun clickables() = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }

    /**
     * Matches the exact text and throws NoSuchElementException when no node has it.
     */
    fun node(text: String) = nodes().first { it.text == text }

    fun SemanticsNode.click() {
        // The get throws if the node has no OnClick action, and !! fails if the action is null.
        config[SemanticsActions.OnClick].action!!()
        idle()
    }

    fun SemanticsNode.longClick() {
        config[SemanticsActions.OnLongClick].action!!()
        idle()
    }

    /**
     * Five steps of 20 ms give 100 ms of main-looper time, so work posted in turn by earlier work
     * also runs.
     */
    fun idle() = repeat(5) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)) }

    /**
     * The views of this type in the tree under the view, as the composables' AndroidViews made them.
     */
    fun <T : View> views(type: Class<T>, root: View = view): List<T> =
        (if (root is ViewGroup) (0 until root.childCount).flatMap { views(type, root.getChildAt(it)) } else emptyList()) +
            listOfNotNull(root.takeIf { type.isInstance(it) }?.let(type::cast))
}
