/*
 * The site's API errors: the exception for a non-zero code, and the envelope check that throws it.
 */
package com.dorvinia.bilitools.data

import java.io.IOException

/** The site's API answered with a non-zero code. */
class BiliApiException(val code: Int, message: String?) : IOException(message)

/** An API envelope's [field] once its code says success; a non-zero code throws [BiliApiException]. */
@Suppress("UNCHECKED_CAST")
internal fun Map<String, Any?>.envelopeField(field: String = "data"): Map<String, Any?>? {
    val code = (this["code"] as Number).toInt()
    if (code != 0) throw BiliApiException(code, this["message"] as String?)
    return this[field] as Map<String, Any?>?
}
