@file:OptIn(InternalResourceApi::class)

package dorderio.multiplatform.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * The kit's resources, as the Compose resources plugin makes the accessor: each entry names its
 * file under the app's assets (composeResources/dorderio.multiplatform.generated.resources); a
 * string is one line of values/strings.commonMain.cvr, found by its byte offset and size.
 */
object Res {
    object string

    object drawable
}

private const val DIR = "composeResources/dorderio.multiplatform.generated.resources/"

private fun string(key: String, offset: Long, size: Long) =
    StringResource("string:$key", key, setOf(ResourceItem(setOf(), "${DIR}values/strings.commonMain.cvr", offset, size)))

private fun drawable(key: String) =
    DrawableResource("drawable:$key", setOf(ResourceItem(setOf(), "${DIR}drawable/$key.xml", -1, -1)))

val Res.string.add: StringResource by lazy { string("add", 0, 15) }

val Res.string.aspect_ratio: StringResource by lazy { string("aspect_ratio", 16, 36) }

val Res.string.no_style: StringResource by lazy { string("no_style", 53, 24) }

val Res.string.optional: StringResource by lazy { string("optional", 78, 32) }

val Res.string.style_picker_title: StringResource by lazy { string("style_picker_title", 111, 34) }

val Res.drawable.close: DrawableResource by lazy { drawable("close") }

val Res.drawable.icon: DrawableResource by lazy { drawable("icon") }

val Res.drawable.image_error: DrawableResource by lazy { drawable("image_error") }

val Res.drawable.ic_no_style: DrawableResource by lazy { drawable("ic_no_style") }
