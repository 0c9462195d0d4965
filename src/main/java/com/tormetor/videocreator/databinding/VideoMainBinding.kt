/*
 * The video creator host's layout (video_main): the navigation host of its screens.
 */
package com.tormetor.videocreator.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.tormetor.videocreator.R

class VideoMainBinding private constructor(val root: View) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            VideoMainBinding(inflater.inflate(R.layout.video_main, parent, attachToParent))
    }
}
