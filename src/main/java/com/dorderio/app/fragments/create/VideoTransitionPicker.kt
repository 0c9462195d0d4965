/*
 * Shows the video part types that count as transitions in a list and sends the tapped one out as
 * an event. The list has no paging and no network refresh at start. The flow is read from the
 * fragment arguments in onCreate, before any tap. It decides whether the host activity is finished
 * and how long the event waits.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.fragments.editor.LockableRecyclerScreenFragment
import com.dorderio.app.model.Event
import com.dorderio.app.model.VideoPart
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.applyText
import com.dorderio.core.util.args
import com.dorderio.logos.R
import kotlin.LazyThreadSafetyMode

class VideoTransitionPicker : LockableRecyclerScreenFragment<VideoPart.Type>() {
    override val screen = Screen.VIDEO_TRANSITION_PICKER

    override val paginated: Boolean
        get() = false

    /**
     * Keeps enum declaration order, dropping entries whose isTransition() is false.
     */
    override fun loadItems(): List<VideoPart.Type> = VideoPart.Type.values().filter { it.isTransition() }

    override val doInitialRefreshFromNetwork: Boolean
        get() = false

    override fun getItemLayoutId(viewType: Int) = R.layout.item_transition

    override val layoutId: Int
        get() = R.layout.fragment_media_source_picker

    inner class ViewHolder(v: View) : ItemViewHolder(v) {
        private val tvName: TextView by lazy(LazyThreadSafetyMode.NONE) {
            itemView.findViewById(R.id.tvName)
        }

        override fun bind(position: Int, data: VideoPart.Type) {
            tvName.applyText(data.label())
        }
    }

    override fun createViewHolder(v: View, viewType: Int) = ViewHolder(v)

    override fun onItemClick(clicked: View, position: Int) {
        // The position indexes items directly, so it must lie within the loaded list.
        selectTransition(items[position])
    }

    /**
     * Stays EDITOR_VIDEO unless the arguments carry a flow name.
     */
    private var flow = MediaPickingFlow.EDITOR_VIDEO

    private fun selectTransition(transition: VideoPart.Type) {
        val isEditor = flow == MediaPickingFlow.EDITOR_VIDEO

        // Outside the editor flow, or when not hosted directly by the editor, close the picker
        if (!isEditor || activity !is EditorActivity || activity is ContainerActivity) {
            activity?.finish()
        }

        // The editor flow passes 0L to send, while other flows pass 500L after the host was asked
        // to finish.
        Event("cmdTransitionSelected", obj = transition, flow = flow)
            .send(if (isEditor) 0L else 500L)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (args.containsKey("argMediaPickingFlow"))
            // The !! throws if the key holds null, and valueOf throws IllegalArgumentException for
            // a name with no matching constant.
            flow = MediaPickingFlow.valueOf(args.getString("argMediaPickingFlow")!!)
    }
}
