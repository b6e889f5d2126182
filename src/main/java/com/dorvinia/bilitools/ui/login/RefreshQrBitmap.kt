/*
 * Renders the QR login URL into a Bitmap through QrCodeGenerator, always passing 520.
 */
package com.dorvinia.bilitools.ui.login

import android.graphics.Bitmap
import com.dorvinia.bilitools.data.model.QrLoginInfo

internal suspend fun refreshQrBitmap(qrInfo: QrLoginInfo): Bitmap {
    return QrCodeGenerator.generate(qrInfo.qrUrl, 520)
}
