/*
 * Builds the settings screen for the teleprompter preview, where sliders, spinners and the logo
 * area read and write state in a view model shared with the activity. onCreateView first starts
 * the collectors in observeViewModel, then seeds each control from the current uiState value
 * before attaching its listener, so the seeding itself sends nothing back. Listener changes go to
 * the view model, and the collected uiState then redraws only the text size, scroll position or
 * logo that changed. A coroutine loop scrolls the preview, while a debounce job throttles text
 * size changes. The view model's progress events drive the overlay, and its unlock events redraw
 * the logo options.
 */
package com.tormetor.videocreator.presentation.ui.settings

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.dorderio.core.base.colorIconActive
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getStringResource
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.launchFlowOnStarted
import com.dorderio.core.util.ViewProperty
import com.dorderio.core.util.into
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.picassoRequest
import com.google.android.material.slider.Slider
import com.tormetor.videocreator.R
import com.tormetor.videocreator.component.domain.model.Color
import com.tormetor.videocreator.component.domain.model.LogoOption
import com.tormetor.videocreator.component.domain.model.Position
import com.tormetor.videocreator.presentation.viewmodel.MainUiState
import com.tormetor.videocreator.presentation.viewmodel.SettingsEvent
import com.tormetor.videocreator.presentation.viewmodel.SharedSettingsViewModel
import com.tormetor.videocreator.util.ProManager
import com.tormetor.videocreator.util.createSolidDrawable
import com.tormetor.videocreator.util.replaceImageSize
import geometry.Size
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.activityViewModel

/**
 * Must be hosted by an activity that can supply the shared view model through Koin, because every
 * control reads its initial value from that view model.
 */
class FragmentSettings : ScreenFragment() {
    private val viewModel: SharedSettingsViewModel by activityViewModel()

    override val layoutId get() = R.layout.fragment_settings

    private val sliderSpeed: Slider by ViewProperty(this, R.id.slSpeed)
    private val sliderTextSize: Slider by ViewProperty(this, R.id.slTextSize)
    private val sliderOpacity: Slider by ViewProperty(this, R.id.slOpacity)
    private val svTeleprompt: ScrollView by ViewProperty(this, R.id.svTeleprompt)
    private val tvTeleprompt: TextView by ViewProperty(this, R.id.tvTeleprompt)
    private val ivShadowBottom: ImageView by ViewProperty(this, R.id.shadowBottom)
    private val ivScript: ImageView by ViewProperty(this, R.id.ivScript)
    private val toolbar: Toolbar by ViewProperty(this, R.id.toolbar)
    private val colorSpinner: Spinner by ViewProperty(this, R.id.sColor)
    private val positionSpinner: Spinner by ViewProperty(this, R.id.sPosition)
    private val logoSpinner: Spinner by ViewProperty(this, R.id.sLogo)
    private val addButton: View by ViewProperty(this, R.id.bAdd)

    // Logo section
    private val ivLogo: ImageView by ViewProperty(this, R.id.ivLogo)
    private val addLogoView: View by ViewProperty(this, R.id.vAddLogo)
    private val ivRemove: View by ViewProperty(this, R.id.ivRemove)
    private val ivAdd: View by ViewProperty(this, R.id.ivAdd)
    private val tvName: TextView by ViewProperty(this, R.id.tvName)
    private val ivImage: ImageView? by ViewProperty(this, R.id.ivImage, true)

    // Progress
    private val progressContainer: View by ViewProperty(this, R.id.flProgress)
    private val progressBar: ProgressBar by ViewProperty(this, R.id.progressBar)

    /**
     * Last state applied by the uiState collector; it stays null until the first emission, so that
     * first emission applies text size, scroll reset and logo all at once.
     */
    private var settingsState: MainUiState? = null
    /**
     * Handle of the running auto-scroll loop; it is replaced whenever the speed changes and is
     * cancelled on text size changes and view destruction.
     */
    private var scrollJob: Job? = null
    /**
     * Pending debounced text size update; only the newest slider value survives the 100 ms wait.
     */
    private var sliderJob: Job? = null

    /**
     * Collectors start before the widgets are configured, but they only run once the lifecycle
     * reaches STARTED, so the spinners and sliders below are set up by the time the first state
     * arrives.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        observeViewModel()

        toolbar.title = getStringResource(R.string.settings)

        // The arrow drawable is tinted with the active icon colour, using SRC_ATOP so that only
        // its opaque pixels take the colour.
        requireContext().getDrawable(R.drawable.ic_arrow_left).apply {
            colorFilter = PorterDuffColorFilter(requireContext().colorIconActive, PorterDuff.Mode.SRC_ATOP)
        }.let(toolbar::setNavigationIcon)

        toolbar.setNavigationOnClickListener { findNavController().navigateUp() }

        toolbar.setTitleTextAppearance(context, R.style.TextAppearance_Dynamic_Medium_Title)

        setupPositionSpinner()

        setupColorSpinner()

        setupLogoSpinner()

        // The value is assigned before the listener is added, so restoring the saved opacity does
        // not call setBgOpacity again.
        sliderOpacity.apply {
            value = viewModel.uiState.value.backgroundOpacity
            addOnChangeListener { _, value, _ -> viewModel.setBgOpacity(value) }
        }

        sliderSpeed.apply {
            value = viewModel.uiState.value.scrollSpeed.toFloat()
            // Each speed change restarts the scroll loop from the top, so the preview shows the
            // new pace from the beginning of the script.
            addOnChangeListener { _, value, _ ->
                createScrollJob()
                viewModel.setScrollSpeed(value.toLong())
            }
        }

        // The script icon and bottom shadow are hidden here, because in settings the teleprompter
        // view acts only as a preview.
        ivScript.isVisible = false
        ivShadowBottom.isVisible = false

        tvTeleprompt.setPadding(0, 10.dpToPx(), 0, 0)

        // The slider and the preview text both start at the stored size, so they match before the
        // first uiState emission arrives.
        sliderTextSize.apply {
            value = viewModel.uiState.value.textSize.toFloat()
            tvTeleprompt.textSize = viewModel.uiState.value.textSize.toFloat()

            addOnChangeListener { _, value, _ ->
                sliderJob?.cancel()
                // This is a debounce: a burst of slider moves within 100 ms cancels the earlier
                // jobs, so only the final value stops scrolling, rewinds to the top and reaches
                // setTextSize.
                sliderJob = viewLifecycleOwner.lifecycleScope.launch {
                    delay(100L)
                    stopScrollJob()
                    svTeleprompt.scrollTo(0, 0)
                    viewModel.setTextSize(value.toInt())
                }
            }
        }

        // If there is no script, or the formatted script is null or blank, the preview shows the
        // pick-a-script prompt instead.
        tvTeleprompt.run {
            text = viewModel.uiState.value.chosenScript?.getFormattedScript(viewModel.userName, viewModel.companyName)
                .takeUnless { it.isNullOrBlank() }
                ?: getStringResource(R.string.pick_a_script_or_create_your_own_etc)
        }


        addButton.isVisible = false


        // The bundled asset logo shows right away; when the view model has a logo URL, a second
        // load replaces it and falls back to logo_placeholder on error.
        picassoRequest("file:///android_asset/fluer_logo.png").fit().into(ivLogo)
        viewModel.getLogoUrl()?.let { logoUrl ->
            picassoRequest(logoUrl)
                .fit()
                .centerInside()
                .error(R.drawable.logo_placeholder)
                .into(ivLogo)
        }
    }

    private fun observeViewModel() {
        launchFlowOnStarted {
            // collectLatest drops handling of an older state when a newer one arrives, and each
            // branch compares against settingsState so unchanged fields cause no redraw.
            viewModel.uiState.collectLatest { state ->
                if (settingsState?.textSize != state.textSize) {
                    tvTeleprompt.setTextSize(state.textSize.toFloat())
                }
                // Any scroll speed change rewinds the preview to the top; the running loop picks
                // up the new speed on its next step.
                if (settingsState?.scrollSpeed != state.scrollSpeed) {
                    svTeleprompt.scrollTo(0, 0)
                }
                if (settingsState?.logoUrl != state.logoUrl) {
                    applyLogo(state.logoUrl)
                }
                settingsState = state
            }
        }

        // Only ProgressEvent items on this flow affect the overlay; other SettingsEvent types are
        // ignored here.
        launchFlowOnStarted {
            viewModel.progressFlow.collectLatest { event ->
                if (event is SettingsEvent.ProgressEvent) {
                    updateProgress(event.progress)
                }
            }
        }

        // After an unlock, the logo options are redrawn so the crown badges disappear for users
        // who are no longer free.
        launchFlowOnStarted {
            viewModel.unlockFlow.collectLatest {
                refreshLogoSpinner()
            }
        }
    }

    /**
     * If there is no activity, the function returns before setting the selection or listener,
     * leaving the spinner without an adapter.
     */
    private fun setupColorSpinner() = colorSpinner.run {
        adapter = activity?.let { ctx ->
            ArrayAdapter(
                ctx,
                R.layout.item_spinner,
                Color.getActiveColors().map { getStringResource(it.resourceId) }
            ).apply {
                setDropDownViewResource(R.layout.item_spinner_dropdown)
            }
        } ?: return@run

        // The selection comes from the stored colorId, or falls back to the first entry when no
        // active colour matches.
        setSelection(
            Color.getActiveColors().firstOrNull { it.colorId == viewModel.uiState.value.backgroundColor }?.ordinal ?: 0
        )

        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position is looked up in the same getActiveColors list that built the
                // labels, so label order and colour order line up.
                val color = Color.getActiveColors()[position]
                viewModel.setBgColor(color.colorId)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    /**
     * Both the add-logo area and the add icon open the payment screen; the remove icon clears the
     * logo URL in the view model.
     */
    private fun setupLogoSection() {
        tvName.text = getStringResource(R.string.add_logo)
        addLogoView.setOnClickListener { ProManager.instance?.showPaymentActivity() }
        ivRemove.setOnClickListener { viewModel.setLogoUrl(null) }
        ivAdd.setOnClickListener { ProManager.instance?.showPaymentActivity() }

        // Draws the current logo straight away, because the uiState collector only redraws the
        // logo when logoUrl changes.
        applyLogo(viewModel.uiState.value.logoUrl)
    }

    /**
     * A null logoUrl shows the add icon and the name label, clears the image and hides the remove
     * icon; a non-null one does the opposite and loads the image.
     */
    private fun applyLogo(logoUrl: String?) {
        // Declared lazy, so the placeholder bitmap is only created when a load actually uses it.
        val logoPlaceholderDrawable by lazy { createLogoPlaceholder() }

        val hasLogo = logoUrl != null
        ivAdd.visibility = if (!hasLogo) View.VISIBLE else View.GONE
        ivRemove.visibility = if (hasLogo) View.VISIBLE else View.GONE
        tvName.visibility = if (!hasLogo) View.VISIBLE else View.GONE

        // Loading is skipped when the fragment is detached or the layout has no ivImage view, and
        // the image is not cleared in that case either.
        if (hasLogo && isAlive && ivImage != null) {
            // For example, a failed thumbnail load retries with logoUrl itself when it differs
            // from thumbUrl; if they are equal, it retries with the original-size URL instead.
            val thumbUrl = logoUrl?.replaceImageSize("/thumb/")
            val imageUrl = logoUrl?.replaceImageSize("/original/")
            picassoRequest(thumbUrl)
                .fit()
                .centerInside()
                .placeholder(logoPlaceholderDrawable)
                .into(ivImage ?: return, this) { success ->
                    // Fall back to the full url, then to the original size, when the thumbnail fails
                    if (!success && logoUrl != thumbUrl) {
                        picassoRequest(logoUrl)
                            .fit()
                            .centerInside()
                            .placeholder(logoPlaceholderDrawable)
                            .into(ivImage ?: return@into)
                    } else if (!success) {
                        picassoRequest(imageUrl)
                            .fit()
                            .centerInside()
                            .placeholder(logoPlaceholderDrawable)
                            .into(ivImage ?: return@into)
                    }
                }
        } else {
            ivImage?.setImageDrawable(null)
        }
    }

    /**
     * Builds a 100 dp by 100 dp solid bitmap, converted to pixels, with activity as the receiver
     * for createSolidDrawableWithDefaults.
     */
    private fun createLogoPlaceholder(): BitmapDrawable =
        activity
            .run {
                createSolidDrawable(
                    this, Size(
                        100.dpToPx(),
                        100.dpToPx()
                    )
                )!!
            }

    /**
     * The scroll loop is stopped before super.onDestroyView, while the view lifecycle owner used
     * by stopScrollJob can still be reached.
     */
    override fun onDestroyView() {
        stopScrollJob()
        super.onDestroyView()
    }

    private fun setupLogoSpinner() {
        // Wires the logo section first, so its views have handlers even when the missing activity
        // makes this function return before an adapter is set.
        setupLogoSection()

        logoSpinner.adapter = activity?.let {
            LogoOptionAdapter(it).apply {
                setDropDownViewResource(R.layout.item_spinner_dropdown)
            }
        } ?: return

        logoSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position indexes getLogoOptions, the same list that gives the adapter its
                // labels.
                val logoOption = LogoOption.getLogoOptions()[position]

                // Free users may not pick CUSTOM, NONE or COMPANY_LOGO: the upgrade prompt is
                // shown, the selection returns to index 0, and setLogoOption is not called for
                // that choice.
                val selectedOption = if ((
                            logoOption == LogoOption.CUSTOM || logoOption == LogoOption.NONE || logoOption == LogoOption.COMPANY_LOGO
                                ) && isFreeUser()
                ) {
                    ProManager.instance?.showProUpgrade()
                    logoSpinner.setSelection(0)
                    return
                } else logoOption

                // Branded and company logos show the ivLogo preview, custom shows the add-logo
                // area, and none hides both.
                when (selectedOption) {
                    LogoOption.FLUER_BRANDING -> {
                        ivLogo.isVisible = true
                        addLogoView.isVisible = false
                    }

                    LogoOption.COMPANY_LOGO -> {
                        ivLogo.isVisible = true
                        addLogoView.isVisible = false
                    }

                    LogoOption.CUSTOM -> {
                        ivLogo.isVisible = false
                        addLogoView.isVisible = true
                    }

                    LogoOption.NONE -> {
                        ivLogo.isVisible = false
                        addLogoView.isVisible = false
                    }
                }

                // Only options that pass the free-user check are stored in the view model.
                viewModel.setLogoOption(selectedOption)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        // Set initial selection
        LogoOption.getLogoOptions()
            .firstOrNull { it == viewModel.uiState.value.logoOption }
            ?.ordinal
            ?.let { logoSpinner.setSelection(it) }
            ?: logoSpinner.setSelection(0)
    }

    /**
     * Gives false when there is no ProManager instance, so a missing manager counts as a paying
     * user.
     */
    private fun isFreeUser() = ProManager.instance?.isFree() == true

    /**
     * With an existing LogoOptionAdapter, the rows are redrawn and the selection is kept. Without
     * one, the whole spinner is built again and keeps the stored option.
     */
    private fun refreshLogoSpinner() {
        (logoSpinner.adapter as? LogoOptionAdapter)?.notifyDataSetChanged() ?: run {
            setupLogoSpinner()
            return
        }
    }

    /**
     * Follows the same pattern as the colour spinner: labels come from getPositions, the initial
     * position is matched from uiState, and selections go to setLogoPosition.
     */
    private fun setupPositionSpinner() {
        positionSpinner.adapter = activity?.let { ctx ->
            ArrayAdapter(
                ctx,
                R.layout.item_spinner,
                Position.getPositions().map { getStringResource(it.stringResourceId) }).apply {
                setDropDownViewResource(R.layout.item_spinner_dropdown)
            }
        } ?: return

        positionSpinner.setSelection(
            Position.getPositions().firstOrNull { it == viewModel.uiState.value.logoPosition }?.ordinal ?: 0
        )

        positionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selectedPosition = Position.getPositions()[position]
                viewModel.setLogoPosition(selectedPosition)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    /**
     * The old loop is cancelled first, and the new one starts 10 ms later, after rewinding to the
     * top.
     */
    private fun createScrollJob() {
        stopScrollJob()

        scrollJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(10L)
            svTeleprompt.scrollTo(0, 0)

            // Each step scrolls one pixel, then waits 100 minus the current scrollSpeed
            // milliseconds. For example, a speed of 70 waits 30 ms, about 33 px per second. A
            // speed of 100 or more gives a non-positive delay, which returns at once.
            launch {
                while (isActive) {
                    svTeleprompt.smoothScrollBy(0, 1)
                    // Higher speed values shorten the pause between scroll steps
                    val scrollValue = 100 - viewModel.uiState.value.scrollSpeed
                    delay(scrollValue)
                }
            }
        }
    }

    /**
     * Cancelling and clearing scrollJob stops the auto-scroll; the view stays wherever it last
     * scrolled to.
     */
    private fun stopScrollJob() {
        scrollJob?.cancel()
        scrollJob = null
        viewLifecycleOwner.lifecycleScope.launch {
            delay(50L)
        }
    }

    /**
     * A negative progress hides the overlay and sets the bar to 0. A value from 0 to 100 is shown
     * as it is. Exactly 100 switches the bar to indeterminate, for example while waiting after the
     * upload part finishes.
     */
    private fun updateProgress(progress: Int) = with(progressContainer) {
        visibility = if (progress > -1) View.VISIBLE else View.GONE
        if (progress in 0..100) {
            progressBar.progress = progress
        } else {
            progressBar.progress = maxOf(0, progress)
        }
        progressBar.isIndeterminate = progress == 100
    }

    /**
     * An inner class, so it can read the view model's productName for the labels and use
     * isFreeUser for the badges.
     */
    private inner class LogoOptionAdapter(context: Context) : ArrayAdapter<String>(
        context,
        R.layout.item_spinner,
        LogoOption.getLogoOptions().map { it.displayName(viewModel.productName) }
    ) {

        // Runs for both the collapsed view and the dropdown rows, because both go through the same
        // text1 view.
        private fun updateItemStyle(view: View, position: Int) {
            val textView = view.findViewById<TextView>(android.R.id.text1)
            val logoOption = LogoOption.getLogoOptions()[position]

            if (logoOption.isProFeature && isFreeUser()) {
                // setCompoundDrawables draws nothing without bounds, so the crown is given its
                // intrinsic size first.
                val crownDrawable = view.context.getDrawable(R.drawable.crown_circle)
                crownDrawable.apply {
                    setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                }
                textView.setCompoundDrawables(
                    crownDrawable,
                    null,
                    null,
                    null
                )
                textView.compoundDrawablePadding = 8.dpToPx()
            } else {
                // The badge is cleared explicitly, because a recycled convertView may still carry
                // a crown from a pro row.
                textView.setCompoundDrawables(null, null, null, null)
            }
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getDropDownView(position, convertView, parent)
            updateItemStyle(view, position)
            return view
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            updateItemStyle(view, position)
            return view
        }
    }
}
