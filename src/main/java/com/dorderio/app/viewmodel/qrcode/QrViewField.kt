package com.dorderio.app.viewmodel.qrcode

/**
 * The image fields of a card, each with the size variant of the image it shows (a path segment the
 * image server takes before the file name).
 */
enum class QrViewField(val variant: String) {
    AddCardImage("/card/"),
    AddPhoto("/avatar/")
}
