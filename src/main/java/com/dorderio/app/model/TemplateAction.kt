package com.dorderio.app.model

import androidx.annotation.StringRes
import com.dorderio.core.fragment.OptionItem
import com.dorderio.logos.R

/**
 * What can be done with a template, as the rows of its options sheet; a row with a badge shows it
 * beside its title.
 */
enum class TemplateAction(@StringRes override val titleRes: Int, @StringRes val badge: Int? = null) : OptionItem {
    AUTOMATION(R.string.template_action_automation, R.string.template_action_badge_new),
    AUTOMATION_ALL(R.string.template_action_automation_all, R.string.template_action_badge_new),
    EDITOR(R.string.template_action_editor),
    VIEW(R.string.template_action_view),
    MANAGE(R.string.template_action_manage)
}
