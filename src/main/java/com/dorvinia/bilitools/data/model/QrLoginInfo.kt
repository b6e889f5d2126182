package com.dorvinia.bilitools.data.model

/** A QR sign-in: the link its code carries, and the key its state is polled with. */
data class QrLoginInfo(val qrUrl: String, val key: String)
