/*
 * Builds a new digital business card and previews it once it exists. setUpViews sizes a shimmer
 * placeholder and the card, and starts two collectors before anything else. createCard is the
 * single entry to creation, and it is reached when the screen becomes visible, on a continue tap
 * or on a pro-unlocked command. When the card state first carries a new card, the fragment hides
 * the shimmer and fills in the cover, photo, logo, text fields and a QR code. Login events from
 * the shared CardLoginViewModel handle activation and errors. The cardCreating flag links these
 * paths by blocking repeat requests and back presses while a request is running.
 */
package com.dorderio.app.fragments.businesscard.main

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.model.CardItemType
import com.dorderio.app.model.DigitalCard
import com.dorderio.app.model.Event
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.QRGenerator
import com.dorderio.app.utilities.badgeHidden
import com.dorderio.app.utilities.cardActivationRequired
import com.dorderio.app.utilities.sendReport
import com.dorderio.app.utilities.coverPlaceholder
import com.dorderio.app.utilities.setImageUrl
import com.dorderio.app.utilities.startUpgradeFlow
import com.dorderio.app.utilities.useRedCardColor
import com.dorderio.app.utilities.variantFor
import com.dorderio.app.utilities.withVariant
import com.dorderio.app.viewmodel.businesscard.CardEvent
import com.dorderio.app.viewmodel.businesscard.CardLoginViewModel
import com.dorderio.app.viewmodel.businesscard.DigitalCardViewModel
import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.core.base.color
import com.dorderio.core.base.colorToHexRgb
import com.dorderio.core.base.dimenPx
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.put
import com.dorderio.core.base.sharedPrefs
import com.dorderio.core.base.themeColor
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ViewProperty
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.loadInto
import com.dorderio.core.util.picassoRequest
import com.dorderio.core.util.placeholderFrom
import com.dorderio.core.util.setTextResource
import com.dorderio.core.util.toast
import com.dorderio.logos.R
import kotlinx.coroutines.flow.collectLatest

class CreateCard : ScreenFragment() {
    override val screen = Screen.CREATE_CARD

    private val shimmerView by ViewProperty<View>(this, R.id.vShimmer)
    private val cardView by ViewProperty<View>(this, R.id.vCard)
    private val continueButton by ViewProperty<TextView>(this, R.id.bContinue)

    private val logoImage by ViewProperty<ImageView>(this, R.id.ivLogo)
    private val logoCardView by ViewProperty<View>(this, R.id.cvLogo)
    private val coverImage by ViewProperty<ImageView>(this, R.id.ivCover)
    private val profileImage by ViewProperty<ImageView>(this, R.id.ivProfile)
    private val nameText by ViewProperty<TextView>(this, R.id.tvName)
    private val jobTitleText by ViewProperty<TextView>(this, R.id.tvJobTitle)
    private val companyNameText by ViewProperty<TextView>(this, R.id.tvCompanyName)
    private val previewStubImage by ViewProperty<ImageView>(this, R.id.ivPreviewStub)
    private val emailText by ViewProperty<TextView>(this, R.id.tvEmail)
    private val phoneText by ViewProperty<TextView>(this, R.id.tvPhone)
    private val websiteText by ViewProperty<TextView>(this, R.id.tvWebsite)
    private val qrLoadingView by ViewProperty<View>(this, R.id.flQrLoading)
    private val fluerBadgeView by ViewProperty<View>(this, R.id.ivFluerBadge)

    private val cardLoginViewModel: CardLoginViewModel by activityViewModels()
    private val digitalCardViewModel: DigitalCardViewModel by activityViewModels()

    /**
     * Last card rendered. A new state is drawn only when its card differs from this one, so
     * re-emitting the same card does not repeat the analytics event, the toast or the image loads.
     */
    private var digitalCard: DigitalCard? = null

    /**
     * Set by createCard and cleared when a card arrives, on Activate or on Error. While it is
     * true, further createCard calls do nothing and back presses are consumed.
     */
    private var cardCreating = false

    /**
     * Card width in dp, based on the screen's width in portrait and its height in landscape. A
     * 400dp-wide phone in portrait gives 340dp. A 1000dp-wide tablet gives min(600, 480) = 480dp.
     */
    private fun getCardWidth(): Float {
        return when {
            isLandscape -> {
                when {
                    isTablet -> minOf(getScreenHeight() * 0.6f, 480f)
                    else -> getScreenHeight() * 0.85f
                }
            }
            else -> {
                when {
                    isTablet -> minOf(getScreenWidth() * 0.6f, 480f)
                    else -> getScreenWidth() * 0.85f
                }
            }
        }
    }
    private fun getCardHeight(): Float {
        // Height is 1.6 times the width, so the card is portrait; a 340dp width gives 544dp.
        val widthRatio = 1.6f

        return (getCardWidth() * widthRatio)
    }

    /**
     * Converts pixels to dp by dividing by density; 2400px at density 3 is 800dp.
     */
    private fun getScreenHeight(): Float {
        return resources.displayMetrics.let { it.heightPixels / it.density }
    }

    private fun getScreenWidth(): Float {
        return resources.displayMetrics.let { it.widthPixels / it.density }
    }

    private fun observeViewModel() {

        // Digital Card
        launchSafely(lifecycleScope) {
            digitalCardViewModel.cardState.collectLatest { state ->
                val card = state.card ?: return@collectLatest

                if (digitalCard != state.card) {
                    Analytics.track("Digital Card Created")
                    digitalCard = state.card
                    // Tells the login view model that a card now exists.
                    cardLoginViewModel.setCardReady(true)

                    cardCreating = false
                    toast(R.string.card_was_successfully_created)
                    shimmerView.isVisible = false

                    // The label depends on cardActivationRequired and is shown together with the
                    // card.
                    continueButton.setTextResource(
                        if (cardActivationRequired) R.string.activate_my_digital_card
                        else R.string.action_continue
                    )

                    continueButton.isVisible = true
                    cardView.isVisible = true

                    // Stays visible until showQrCode receives the generated bitmap.
                    qrLoadingView.isVisible = true
                    fluerBadgeView.isVisible = !badgeHidden

                    val logoCard = card.coverUrl
                    val addCardImageUrl = logoCard.variantFor(QrViewField.AddCardImage)
                    // The thumbnail variant of the cover loads first. Its callback chains to the
                    // AddCardImage variant and then to the full cover URL, and each stage uses the
                    // previous image as its placeholder.
                    picassoRequest(logoCard?.withVariant("/thumb/")).apply {
                        if (!logoCard.isNullOrEmpty()) {
                            val cardCoverHeight = dimenPx(R.dimen.card_cover_height)
                            // The placeholder is 11/5 of the cover height in width. A height of
                            // 200 gives 440 by 200.
                            val size = Size(cardCoverHeight * 11 / 5, cardCoverHeight)
                            val loadingDrawable = activity.coverPlaceholder(size, color(R.color.card_background))

                            placeholder(loadingDrawable)
                        } else placeholder(R.drawable.shimmer_card_bg)
                    }.loadInto(coverImage, this@CreateCard) { path, invalidated ->
                        loadLogoImage(logoCard, addCardImageUrl, path, invalidated)
                    }

                    val photoUrl = card.photoUrl
                    val userProfileUrl = photoUrl.variantFor(QrViewField.AddPhoto)
                    picassoRequest(photoUrl
                        ?.withVariant(userProfileUrl)
                    ).apply {
                        // The placeholder is chosen by whether the cover URL is set, not the photo
                        // URL.
                        if (!logoCard.isNullOrEmpty()) {
                            dimenPx(R.dimen.card_photo_height)
                            val placeholderDrawable = requireContext().getDrawable(R.drawable.shimmer_avatar)
                            placeholderFrom(placeholderDrawable, true)
                        } else placeholder(R.drawable.shimmer_avatar)
                    }.loadInto(profileImage, this@CreateCard) { path, invalidated ->
                        loadProfileImage(photoUrl, path, invalidated)
                    }
                    val logoUrl = card.logoUrl
                    // The logo frame is shown only when a logo URL exists.
                    if (!logoUrl.isNullOrEmpty()) {
                        logoImage.setImageUrl(logoUrl, this@CreateCard)
                        logoCardView.isVisible = true
                    } else logoCardView.isVisible = false
                    nameText.text = card.name
                    // Each optional field is hidden when its value is null or empty.
                    jobTitleText.isVisible = !card.fieldValue(CardItemType.JOB_TITLE).isNullOrEmpty()
                    jobTitleText.text = card.fieldValue(CardItemType.JOB_TITLE)
                    companyNameText.isVisible = !card.fieldValue(CardItemType.COMPANY).isNullOrEmpty()
                    companyNameText.text = card.fieldValue(CardItemType.COMPANY)

                    // Generated asynchronously in the fragment's lifecycle scope from the card id
                    // and URL. The result is delivered to showQrCode.
                    QRGenerator.getOrCreateQrBitmap(
                        lifecycleScope,
                        card.id,
                        card.url
                    ) { response ->
                        showQrCode(response)
                    }

                    emailText.text = card.fieldValue(CardItemType.EMAIL)
                    emailText.isVisible = !card.fieldValue(CardItemType.EMAIL).isNullOrEmpty()
                    phoneText.text = card.fieldValue(CardItemType.PHONE)
                    phoneText.isVisible = !card.fieldValue(CardItemType.PHONE).isNullOrEmpty()
                    websiteText.text = card.fieldValue(CardItemType.COMPANY_WEBSITE)
                    websiteText.isVisible = !card.fieldValue(CardItemType.COMPANY_WEBSITE).isNullOrEmpty()

                }
            }
        }

        // Card login events
        launchSafely(lifecycleScope) {
            // collectLatest cancels handling of an earlier event when a newer one arrives.
            cardLoginViewModel.events.collectLatest { call ->
                when (call) {
                    // Creation stopped because activation is needed. The button is relabelled and
                    // the upgrade flow is forced.
                    CardEvent.Activate -> {
                        cardCreating = false
                        continueButton.setTextResource(R.string.activate_my_digital_card)
                        continueButton.isVisible = true

                        activity.startUpgradeFlow("Add digital card", forceUpgrade = true, fragment = this@CreateCard)
                    }
                    is CardEvent.Error -> {
                        // A message that contains the support address string opens contact support
                        // with the error details. Any other message is shown as a toast.
                        if (call.message.contains(getStringResource(R.string.support_address))) {
                            activity?.sendReport(call.details)
                        } else {
                            toast(call.message)
                        }
                        cardCreating = false
                        // The button becomes a retry, and tapping it runs createCard again.
                        continueButton.setTextResource(R.string.retry)
                        continueButton.isVisible = true
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Second stage of the cover chain, run from the thumbnail load's callback. It loads the
     * AddCardImage variant over the currently shown drawable and does nothing if the cover URL is
     * null or the thumbnail load was invalidated.
     */
    private fun loadLogoImage(
        logoCard: String?,
        addCardImageUrl: String?,
        path: CreateCard,
        invalidated: Boolean,
    ) {
        if (invalidated) return
        if (logoCard != null) {
            picassoRequest(logoCard.withVariant(addCardImageUrl))
                .placeholderFrom(path.coverImage.drawable, false)
                .loadInto(path.coverImage, path) { fragment, invalidated ->
                    loadCoverImage(logoCard, fragment, invalidated)
                }
        }
    }

    private fun loadCoverImage(
        logoCard: String?,
        path: CreateCard,
        invalidated: Boolean,
    ) {
        // An invalidated load ends the chain, so the full cover is not requested.
        if (invalidated) return
        // Final stage: the full cover URL, drawn over the variant already shown.
        picassoRequest(logoCard)
            .placeholderFrom(path.coverImage.drawable, false)
            .into(path.coverImage)
    }

    private fun loadProfileImage(
        photoUrl: String?,
        path: CreateCard,
        invalidated: Boolean,
    ) {
        // The full photo loads only for a non-null URL and a load that is still valid.
        if (photoUrl == null || invalidated) return
        picassoRequest(photoUrl)
            .placeholderFrom(path.profileImage.drawable, false)
            .into(path.profileImage)
    }

    /**
     * A null bitmap clears the preview, and the loading view is hidden in either case.
     */
    private fun showQrCode(bmp: Bitmap?) {
        previewStubImage.setImageBitmap(bmp)
        qrLoadingView.isVisible = false
    }

    private fun createCard() {
        // Runs only when no login is showing, no request is in flight and the view model has no
        // card yet. Calls from several triggers therefore start creation at most once.
        if (!cardLoginViewModel.isShowingLogin() &&
            !cardCreating &&
            digitalCardViewModel.cardState.value.card == null
        ) {
            // Without an attached activity nothing happens, and cardCreating stays false.
            activity?.let { activity ->
                cardCreating = true
                continueButton.isVisible = false
                toast(R.string.creating_card_ellipsis)

                digitalCardViewModel.createCard(
                    activity,
                    (if (useRedCardColor) color(R.color.kw_red) else themeColor()).colorToHexRgb(),
                    cardLoginViewModel
                )
            }
        }
    }

    override val layoutId: Int
        get() = R.layout.fragment_card_creation

    override fun onCreateView(inState: Bundle?) {
        // Collectors start before the layout is sized, so a card already in the state is drawn
        // straight away.
        observeViewModel()
        // Layout sizes are set in pixels from the dp values, and the shimmer gets the same size as
        // the card.
        cardView.layoutParams.width = dpToPx(getCardWidth()).toInt()
        cardView.layoutParams.height = dpToPx(getCardHeight()).toInt()
        shimmerView.layoutParams.width = dpToPx(getCardWidth()).toInt()
        shimmerView.layoutParams.height = dpToPx(getCardHeight()).toInt()
        requireView().findViewById<View>(R.id.llActionButtons).isVisible = false

        // Starting state is shimmer only. The card and button appear when the card or an event
        // arrives.
        shimmerView.isVisible = true
        continueButton.isVisible = false
        cardView.isVisible = false
        // While login is shown the button dismisses it. Otherwise it calls createCard, which does
        // nothing once a card exists.
        continueButton.setOnClickListener {
            if (cardLoginViewModel.isShowingLogin()) {
                cardLoginViewModel.hideLogin(true)
            } else {
                createCard()
            }
        }
    }

    override fun onVisibleToUserChanged(visibleToUser: Boolean) {
        if (visibleToUser) {
            // Each time the screen becomes visible, creation is attempted, subject to createCard's
            // guards.
            createCard()
        }
    }

    override fun onBackPressed(): Boolean = when {
        // Back is swallowed during creation. A showing login is hidden rather than leaving the
        // screen.
        cardCreating -> true
        cardLoginViewModel.isShowingLogin() -> {
            cardLoginViewModel.hideLogin(true)
            true
        }
        else -> super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // For request code 1122, any result other than RESULT_OK stores false under
            // "first_run".
            1122 -> if (resultCode != Activity.RESULT_OK) sharedPrefs().put("first_run", false)
        }
    }

    @Suppress("unused")
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdNotifyProUnlocked" -> {
                createCard()
            }
        }
    }

}
