/*
 * Stand-in for the QR library the app's QRGenerator was built against, which ships under an
 * obfuscated name (we.e_2) and is not served here; it is written on zxing's encoder (com.google.zxing:core),
 * with only the members QRGenerator uses: the text, the size (c by d pixels), the encoding hints (a),
 * and the code as a Bitmap (k), a PNG stream (h) or a PNG file (d).
 */
package we

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.io.File

class e_2(private val text: String) {
    /** Width in pixels. */
    var c = 125

    /** Height in pixels. */
    var d = 125

    /** The encoder's hints, such as the margin. */
    val a = HashMap<EncodeHintType, Any>()

    /**
     * The code, black on white.
     */
    fun k(): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, c, d, a)
        val pixels = IntArray(matrix.width * matrix.height) { if (matrix[it % matrix.width, it / matrix.width]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    fun h(): ByteArrayOutputStream = ByteArrayOutputStream().also { k().compress(Bitmap.CompressFormat.PNG, 100, it) }

    fun d(): File = File.createTempFile("QRCode", ".png").also { file -> file.outputStream().use { h().writeTo(it) } }
}
