/*
 * Gives a progress bar or image view an animated vector drawable that restarts itself each time it
 * ends. The drawable is built from the resource id in ProgressBarDefaults. It becomes the
 * indeterminate drawable and gets an end callback that posts a new start on the view. The
 * constructors run this setup, and the companion functions also work on any platform ProgressBar
 * or ImageView.
 */
package com.dorderio.core.view

import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.dorderio.core.base.ProgressBarDefaults
import com.dorderio.core.util.logException
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

/**
 * An indeterminate progress bar that uses an [AnimatedVectorDrawableCompat] when one is configured.
 */
open class AnimatedVectorProgressBar : ProgressBar {

    companion object {

        /**
         * Returns null when the configured resource id is 0, so callers keep the drawable they
         * already have.
         */
        fun createIndeterminateDrawable(context: Context): AnimatedVectorDrawableCompat? =
            if (ProgressBarDefaults.indeterminateDrawableRes != 0)
                AnimatedVectorDrawableCompat.create(context, ProgressBarDefaults.indeterminateDrawableRes)
            else
                null

        /**
         * Returns the drawable cast to Animatable, or null if it is not one; only an Animatable
         * gets the end callback. The callback holds the view weakly, so the drawable never keeps
         * the view alive, and the loop stops once the view is collected.
         */
        fun Drawable.registerAnimationCallback(view: View) =
            (this as? Animatable)?.also {
                try {
                    val weakRef = WeakReference(view)

                    // The compat drawable takes the callback directly; any other Animatable goes
                    // through the static compat helper.
                    if (this is AnimatedVectorDrawableCompat)
                        this.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                            override fun onAnimationEnd(drawable: Drawable?) {
                                // Restart the animation while the view is still around
                                weakRef.get()?.post { (drawable as? Animatable)?.start() }
                            }
                        })
                    else
                        AnimatedVectorDrawableCompat.registerAnimationCallback(
                            this,
                            object : Animatable2Compat.AnimationCallback() {
                                override fun onAnimationEnd(drawable: Drawable?) {
                                    // Restart the animation while the view is still around
                                    weakRef.get()?.post { (drawable as? Animatable)?.start() }
                                }
                            }
                        )
                } catch (t: Throwable) {
                    // Cancellation is rethrown so coroutine cancellation still propagates. Any
                    // other failure is logged, and the Animatable is still returned.
                    if (t is CancellationException) throw t
                    logException(Log.ERROR, t)
                }
            }

        /**
         * With a context, a configured drawable replaces the current one and its tint is cleared
         * so the drawable's own colours show. Without a context, the existing indeterminate
         * drawable only gets the loop callback.
         */
        fun android.widget.ProgressBar.setupIndeterminate(context: Context? = null) {
            if (context != null) {
                createIndeterminateDrawable(context)?.let { drawable ->
                    indeterminateDrawable = drawable
                    indeterminateTintList = null
                    drawable.registerAnimationCallback(this)
                }
            } else {
                indeterminateDrawable?.let { it.registerAnimationCallback(this) }
            }
        }

        /**
         * Null when the view, its drawable or the Animatable cast is missing.
         */
        fun getAnimatable(imageView: ImageView?) =
            imageView?.drawable?.let { drawable -> drawable.registerAnimationCallback(imageView) }
    }

    /**
     * Every constructor runs the setup after the super constructor, so a configured drawable
     * replaces whatever that constructor set.
     */
    constructor(context: Context) : super(context) {
        setupIndeterminate(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setupIndeterminate(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setupIndeterminate(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes) {
        setupIndeterminate(context)
    }
}
