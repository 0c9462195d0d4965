package com.dorderio.app.model

/**
 * A picked or fetched image, video or audio: a file on the device (typeAsset), an online URL, a
 * YouTube video, a social network photo, or nothing (typeEmpty). Passed between screens as JSON.
 */
open class Media(var type: String = typeEmpty) : EditableMedia() {
    var selected = false

    /**
     * The id the source gave: the device's media id, a file name or a YouTube id.
     */
    var assetId: String? = null

    /**
     * The name of the brand kit asset the media came from.
     */
    var assetName: String? = null

    /**
     * When the media was taken or last changed, in milliseconds.
     */
    var epochDate: Long = 0L

    var mediaId: String? = null

    /**
     * The media's file on the device, as a path or URI.
     */
    var fileUrl: String? = null

    var size = Size(0, 0)

    /**
     * The size as first read, before any change to size.
     */
    var originalSize: Size? = null

    var orientation = 0
    var flippedHorizontally = false
    var flippedVertically = false

    /**
     * Whether orientation, flips, size and date were read from the file's EXIF data.
     */
    var checkedExif = false

    /**
     * The file's extension when known for sure, such as "svg" or "gif".
     */
    var confirmedExtension: String? = null

    /**
     * Whether the media was just added to the design, so the editor still has to place it.
     */
    var justCreated = false

    /**
     * The id of the SVG element the media is to replace once uploaded.
     */
    var willReplaceSvgId: String? = null

    /**
     * The sizes of a social network photo, as the network's JSON ("small", "big" and others, each
     * with url, width and height).
     */
    var platformPhotoSizes: String = "{}"

    /**
     * Only a file of the device has to be uploaded before use; online media is used from its URL.
     */
    val isUploadable: Boolean get() = type == typeAsset

    companion object {
        const val typeEmpty = "empty"
        const val typeAsset = "asset"
        const val typeOnlineUrl = "online_url"
        const val typeYouTubeVideo = "youtube_video"
        const val typeInstagram = "instagram"
    }
}
