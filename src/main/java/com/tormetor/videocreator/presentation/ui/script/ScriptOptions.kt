/*
 * The script picker's options: the company's scripts, the user's own, scripts for inspiration,
 * and a new script; their labels name the company.
 */
package com.tormetor.videocreator.presentation.ui.script

import androidx.annotation.StringRes
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getStringResource
import com.dorderio.core.fragment.OptionItem
import com.tormetor.videocreator.R

enum class ScriptOptions : OptionItem {
    SUGGESTED_BY_COMPANY,
    MY_SCRIPTS,
    FOR_INSPIRATION,
    CREATE_NEW;

    fun getLabel(companyName: String): String = when (this) {
        SUGGESTED_BY_COMPANY -> getFormattedString(R.string.suggested_by_s, companyName)
        MY_SCRIPTS -> getStringResource(R.string.my_scripts)
        FOR_INSPIRATION -> getStringResource(R.string.for_inspiration)
        CREATE_NEW -> getStringResource(R.string.create_new)
    }

    /**
     * The title of the option's script list.
     */
    fun titleFor(companyName: String): String = getLabel(companyName)

    @StringRes
    fun descriptionRes(): Int? = when (this) {
        SUGGESTED_BY_COMPANY -> R.string.scripts_suggested_by_company_description
        FOR_INSPIRATION -> R.string.scripts_for_inspiration_description
        else -> null
    }

    companion object {
        fun all(): List<ScriptOptions> = entries
    }
}
