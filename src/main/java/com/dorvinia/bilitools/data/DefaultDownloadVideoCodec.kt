/*
 * The video codec that the default download quality prefers.
 */
package com.dorvinia.bilitools.data

enum class DefaultDownloadVideoCodec {
    Avc,
    Hevc,
    Av1,
}
