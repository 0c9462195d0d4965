/*
 * Maps each screen that activities show as a dialog or sheet to a factory for its fragment.
 * Callers pick an entry and call create to get a fragment they can show.
 */
package com.dorderio.app

import com.dorderio.app.fragments.create.ImageViewer
import com.dorderio.app.fragments.editor.FontSources
import com.dorderio.app.fragments.tour.SetupPlaceholdersColors
import com.dorderio.app.fragments.tour.SetupPlaceholdersFonts
import com.dorderio.app.utilities.Referral
import com.dorderio.app.widget.TransferProject
import com.dorderio.core.fragment.DialogScreenFragment

/**
 * The screens that activities show as dialogs or sheets.
 */
enum class DialogScreen(private val factory: () -> DialogScreenFragment) {
    TRANSFER_PROJECT(::TransferProject),
    SETUP_PLACEHOLDERS_COLORS(::SetupPlaceholdersColors),
    SETUP_PLACEHOLDERS_FONTS(::SetupPlaceholdersFonts),
    FONT_SOURCES(::FontSources),
    IMAGE_VIEWER(::ImageViewer),
    REFERRAL(::Referral);

    /**
     * Runs the factory on each call, so every call returns a new fragment. The entries use
     * constructor references that take no arguments.
     */
    fun create(): DialogScreenFragment = factory()
}
