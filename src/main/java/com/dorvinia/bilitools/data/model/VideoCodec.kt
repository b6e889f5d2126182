/*
 * The video codecs that the site's streams come in.
 */
package com.dorvinia.bilitools.data.model

enum class VideoCodec {
    Avc,
    Hevc,
    Av1,
}
