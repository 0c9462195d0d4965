/*
 * What the video creator lays over the video: templates shown as tiles over the camera preview
 * (images; text templates show nothing) and the logo overlay, an image placed at a position.
 * Size is the geometry package's size, Coordinates a touch point, under the names the overlay code
 * uses.
 */
package overlay

import com.tormetor.videocreator.component.domain.model.Position

typealias Size = geometry.Size

typealias Coordinates = geometry.TouchPoint

sealed interface Template

/**
 * An image tile: its url (a sized image url), the original image's url, and its size in pixels.
 */
open class ImageItem(val url: String?, val originalUrl: String?, val size: Size) : Template

class TextTemplate(val text: String) : Template

/**
 * An offset from the overlay's position, in dp.
 */
data class Offset(val x: Int = 0, val y: Int = 0)

/**
 * The logo overlay: the logo's url and a fallback url, at the position and offset given.
 */
class Overlay(val position: Position, val offset: Offset, url: String?, fallback: String?) :
    ImageItem(url, fallback, Size(LOGO_SIZE, LOGO_SIZE)) {
    companion object {
        const val LOGO_SIZE = 240
    }
}
