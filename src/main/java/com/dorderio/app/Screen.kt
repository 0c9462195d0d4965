package com.dorderio.app

import com.dorderio.app.fragments.UpgradeBusinessAsMemberScreen
import com.dorderio.app.fragments.WebScreen
import com.dorderio.app.fragments.DesktopFeatures
import com.dorderio.app.fragments.businesscard.main.CreateCard
import com.dorderio.app.fragments.create.VideoTransitionPicker
import com.dorderio.app.fragments.editor.DeviceAudioPicker
import com.dorderio.app.fragments.editor.DevicePhotoPicker
import com.dorderio.app.fragments.editor.FontPicker
import com.dorderio.app.fragments.editor.FormatSelection
import com.dorderio.app.fragments.editor.MlsPhotoPicker
import com.dorderio.app.fragments.library.BrandKit
import com.dorderio.app.fragments.library.BrandKitFolders
import com.dorderio.app.fragments.library.BrandKitIcons
import com.dorderio.app.fragments.library.BrandKitImages
import com.dorderio.core.fragment.ScreenFragment

/**
 * The app's screens that the hosting activities show; an entry comes with its screen class.
 */
enum class Screen(private val factory: () -> ScreenFragment) {
    WEB(::WebScreen),
    UPGRADE_BUSINESS_AS_MEMBER(::UpgradeBusinessAsMemberScreen),
    DESKTOP_FEATURES(::DesktopFeatures),
    CREATE_CARD(::CreateCard),
    DEVICE_PHOTO_PICKER(::DevicePhotoPicker),
    MLS_PHOTO_PICKER(::MlsPhotoPicker),
    FORMAT_SELECTION(::FormatSelection),
    DEVICE_AUDIO_PICKER(::DeviceAudioPicker),
    VIDEO_TRANSITION_PICKER(::VideoTransitionPicker),
    FONT_PICKER(::FontPicker),
    BRAND_KIT_LOGOS(::BrandKit),
    BRAND_KIT_ICONS(::BrandKitIcons),
    BRAND_KIT_IMAGES(::BrandKitImages),
    BRAND_KIT_FOLDERS(::BrandKitFolders);

    fun create(): ScreenFragment = factory()
}
