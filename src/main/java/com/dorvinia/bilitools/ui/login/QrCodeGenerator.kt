/*
 * Draws a link as a square QR code; and the states of the tile that shows it.
 */
package com.dorvinia.bilitools.ui.login

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object QrCodeGenerator {
    suspend fun generate(content: String, sizePx: Int): Bitmap = withContext(Dispatchers.Default) {
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, mapOf(EncodeHintType.MARGIN to 1))
        val pixels = IntArray(sizePx * sizePx) { if (matrix[it % sizePx, it / sizePx]) Color.BLACK else Color.WHITE }
        Bitmap.createBitmap(pixels, sizePx, sizePx, Bitmap.Config.ARGB_8888)
    }
}

/** The QR tile: the code being made, shown, scanned and waiting for confirmation, or expired. */
internal enum class QrTileState { Generating, Ready, Confirming, NeedsRefresh }
