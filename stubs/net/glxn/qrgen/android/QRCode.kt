/*
 * Stand-in for QRGen's Android QRCode (net.glxn.qrgen.android, not served here), written on zxing's
 * encoder (com.google.zxing:core), with only the members QRGenerator uses: from(text), the size
 * (withSize, 125 by 125 pixels unless set), encoding hints (withHint), and the code as a Bitmap
 * (bitmap), a PNG stream (stream) or a PNG file (file).
 */
package net.glxn.qrgen.android

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.io.File

class QRCode private constructor(private val text: String) {
    private var width = 125
    private var height = 125

    /** The encoder's hints, such as the margin. */
    private val hints = HashMap<EncodeHintType, Any>()

    fun withSize(width: Int, height: Int) = apply {
        this.width = width
        this.height = height
    }

    fun withHint(hintType: EncodeHintType, value: Any) = apply { hints[hintType] = value }

    /**
     * The code, black on white.
     */
    fun bitmap(): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints)
        val pixels = IntArray(matrix.width * matrix.height) { if (matrix[it % matrix.width, it / matrix.width]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    fun stream(): ByteArrayOutputStream = ByteArrayOutputStream().also { bitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }

    fun file(): File = File.createTempFile("QRCode", ".png").also { file -> file.outputStream().use { stream().writeTo(it) } }

    companion object {
        @JvmStatic
        fun from(text: String) = QRCode(text)
    }
}
