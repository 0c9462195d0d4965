package com.dorderio.app.model

import com.dorderio.app.utilities.userId
import org.json.JSONObject

/**
 * A project (a design, or a PDF the user brought in) as the API returns it: its state for the
 * signed-in user, its pages and its format.
 */
class Project(val data: JSONObject) {
    val id: String get() = data.optString("id")

    /**
     * The project as JSON, as it is passed to another screen.
     */
    fun json(): String = data.toString()

    /**
     * False while the project is still being processed, or once it is gone.
     */
    val isAvailable: Boolean get() = data.optBoolean("available")

    /**
     * The signed-in user made the project; the others are shared with the user.
     */
    val isOwner: Boolean get() = data.optString("owner_id").let { it.isNotEmpty() && it == userId }

    val isLocked: Boolean get() = data.optBoolean("locked")

    val isPdf: Boolean get() = data.optString("type") == "pdf"

    val isReadOnly: Boolean get() = data.optBoolean("read_only")

    val isPublished: Boolean get() = data.optBoolean("published")

    val isShareable: Boolean get() = data.optBoolean("shareable")

    /**
     * Whether prints of the project can be ordered; null when the API does not say.
     */
    val printable: Boolean? get() = if (data.isNull("printable")) null else data.optBoolean("printable")

    val pages: List<Page> get() = data.optJSONArray("pages")?.let { list -> List(list.length()) { Page(list.getJSONObject(it)) } }.orEmpty()

    /**
     * The number of pages, also where the API does not list them (a PDF's pages).
     */
    val pageCount: Int get() = data.optInt("page_count", pages.size)

    /**
     * The size the project is made in, null when the API does not give one.
     */
    val format: SizeRepository.Preset? get() = data.optJSONObject("format")?.let(SizeRepository::Preset)

    /**
     * Page images of this project are not to be cached, as they may change under the same address.
     */
    fun skipsImageCache(): Boolean = data.optBoolean("skip_image_cache")
}
