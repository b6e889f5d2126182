/*
 * A QR sign-in: the link its code carries, and the key its state is polled with.
 */
package com.dorvinia.bilitools.data.model

data class QrLoginInfo(val qrUrl: String, val key: String)
