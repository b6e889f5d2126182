/*
 * What a media download writes: video with audio, video only, or audio only.
 */
package com.dorvinia.bilitools.data.model

enum class OutputType {
    AudioVideo,
    VideoOnly,
    AudioOnly,
}
