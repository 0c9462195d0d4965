/*
 * Maps each screen that the hosting activities show to a factory that builds its fragment. Most
 * entries are plain constructor references. The three photo-picker entries all build
 * PlatformPhotoPicker and set its argPlatform argument through withArgs, so one fragment class
 * serves several photo sources. Activities such as DesktopFeaturesActivity call create on an entry
 * and show the fragment it returns. FontPickerActivity also calls create, but only to read the
 * fragment's class name for EXTRA_SCREEN_FRAGMENT.
 */
package com.dorderio.app

import com.dorderio.app.fragments.UpgradeBusinessAsMemberScreen
import com.dorderio.app.fragments.WebScreen
import com.dorderio.app.fragments.DesktopFeatures
import com.dorderio.app.fragments.businesscard.main.CreateCard
import com.dorderio.app.fragments.create.MediaSourcePicker
import com.dorderio.app.fragments.create.PlatformPhotoPicker
import com.dorderio.app.fragments.create.VideoTransitionPicker
import com.dorderio.core.util.withArgs
import com.dorderio.app.fragments.editor.DeviceAudioPicker
import com.dorderio.app.fragments.editor.MlsListings
import com.dorderio.app.fragments.editor.MlsTextPicker
import com.dorderio.app.fragments.editor.PullOutAiText
import com.dorderio.app.fragments.editor.PullOutFontPicker
import com.dorderio.app.fragments.editor.PullOutMediaLicensePayment
import com.dorderio.app.fragments.editor.PullOutElementPicker
import com.dorderio.app.fragments.editor.PullOutTextPicker
import com.dorderio.app.fragments.editor.PullOutTextEditor
import com.dorderio.app.fragments.editor.ShapePicker
import com.dorderio.app.fragments.editor.StickerPicker
import com.dorderio.app.fragments.editor.TextBannerPicker
import com.dorderio.app.fragments.editor.DevicePhotoPicker
import com.dorderio.app.fragments.editor.FontPicker
import com.dorderio.app.fragments.editor.FormatSelection
import com.dorderio.app.fragments.editor.MlsPhotoPicker
import com.dorderio.app.fragments.library.BrandKit
import com.dorderio.app.fragments.library.BrandKitFolders
import com.dorderio.app.fragments.library.BrandKitIcons
import com.dorderio.app.fragments.library.BrandKitImages
import com.dorderio.app.fragments.library.BrandKitTexts
import com.dorderio.core.fragment.ScreenFragment

/**
 * The app's screens that the hosting activities show; an entry comes with its screen class.
 */
enum class Screen(private val factory: () -> ScreenFragment) {
    WEB(::WebScreen),
    UPGRADE_BUSINESS_AS_MEMBER(::UpgradeBusinessAsMemberScreen),
    DESKTOP_FEATURES(::DesktopFeatures),
    CREATE_CARD(::CreateCard),
    TEXT_BANNER_PICKER(::TextBannerPicker),
    MLS_TEXT_PICKER(::MlsTextPicker),
    STICKER_PICKER(::StickerPicker),
    SHAPE_PICKER(::ShapePicker),
    PULL_OUT_TEXT_EDITOR(::PullOutTextEditor),
    PULL_OUT_AI_TEXT(::PullOutAiText),
    MLS(::MlsListings),
    DEVICE_PHOTO_PICKER(::DevicePhotoPicker),
    MLS_PHOTO_PICKER(::MlsPhotoPicker),
    FORMAT_SELECTION(::FormatSelection),
    DEVICE_AUDIO_PICKER(::DeviceAudioPicker),
    VIDEO_TRANSITION_PICKER(::VideoTransitionPicker),
    FONT_PICKER(::FontPicker),
    /**
     * BRAND_KIT_LOGOS is backed by the BrandKit screen, while the other brand kit entries each
     * have a screen class of their own.
     */
    BRAND_KIT_LOGOS(::BrandKit),
    BRAND_KIT_ICONS(::BrandKitIcons),
    BRAND_KIT_IMAGES(::BrandKitImages),
    BRAND_KIT_FOLDERS(::BrandKitFolders),
    BRAND_KIT_TEXTS(::BrandKitTexts),
    PULL_OUT_FONT_PICKER(::PullOutFontPicker),
    PULL_OUT_MEDIA_LICENSE_PAYMENT(::PullOutMediaLicensePayment),
    PULL_OUT_ELEMENT_PICKER(::PullOutElementPicker),
    PULL_OUT_TEXT_PICKER(::PullOutTextPicker),
    MEDIA_SOURCE_PICKER(::MediaSourcePicker),
    /**
     * This entry and the two below build the same fragment class. Only the argPlatform value
     * passed through withArgs tells the three apart; here it is the string "this".
     */
    PLATFORM_PHOTO_PICKER({ PlatformPhotoPicker().withArgs("argPlatform" to "this") }),
    FACEBOOK_PHOTO_PICKER({ PlatformPhotoPicker().withArgs("argPlatform" to "facebook") }),
    INSTAGRAM_PHOTO_PICKER({ PlatformPhotoPicker().withArgs("argPlatform" to "instagram") });

    /**
     * Runs the entry's factory on each call, so every call returns a new fragment, and the
     * photo-picker entries attach their arguments before it is returned.
     */
    fun create(): ScreenFragment = factory()
}
