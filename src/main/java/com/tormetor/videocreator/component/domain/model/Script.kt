/*
 * Holds a script entry that can be serialized, parcelled and marked as selected, and gives its
 * name and text filled through fillUserAndCompany.
 */
package com.tormetor.videocreator.component.domain.model

import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.tormetor.videocreator.util.fillUserAndCompany
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * The SerializedName keys only affect Gson; kotlinx serialization reads communicationStyles and
 * videoGoals by their property names.
 */
@Serializable
@Keep
@Parcelize
data class Script(
    val id: Long = 0,
    var name: String?,
    var script: String?,
    var isSelected: Boolean = false,
    val category: String? = null,
    @SerializedName("communication_styles")
    var communicationStyles: List<String>? = null,
    @SerializedName("video_goals")
    var videoGoals: List<String>? = null,
    ) : Parcelable {
    /**
     * A null name yields null without calling fillUserAndCompany.
     */
    fun getFormattedName(userName: String, companyName: String): String? {
        return name?.let {
            it.fillUserAndCompany(userName, companyName)
        }
    }

    /**
     * Works like getFormattedName, but on the script text.
     */
    fun getFormattedScript(userName: String, companyName: String): String? {
        return script?.let {
            it.fillUserAndCompany(userName, companyName)
        }
    }
}
