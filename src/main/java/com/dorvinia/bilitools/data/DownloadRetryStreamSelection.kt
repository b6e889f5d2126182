/*
 * Finds, in a fresh stream list, the stream that matches a retried download's earlier choice,
 * taking the highest bandwidth among matches; null when nothing matches.
 */
package com.dorvinia.bilitools.data

import com.dorvinia.bilitools.data.model.AudioStream
import com.dorvinia.bilitools.data.model.StreamFormat
import com.dorvinia.bilitools.data.model.VideoCodec
import com.dorvinia.bilitools.data.model.VideoStream

fun selectRetryVideoStream(
    streams: List<VideoStream>,
    resolutionId: Int,
    codec: VideoCodec?
): VideoStream? {
    // For example, DASH streams with id 80 and codec Hevc at bandwidth 2000 and 3000 yield the
    // 3000 one. A null codec matches no DASH stream, and missing bandwidth counts as 0.
    return streams
        .filter { stream ->
            stream.id == resolutionId &&
                if (stream.format == StreamFormat.Dash) {
                    // DASH 流必须命中同一编码。
                    codec != null && stream.codec == codec
                } else {
                    // 其他格式缺少编码时按 AVC 比较。
                    (stream.codec ?: VideoCodec.Avc) == (codec ?: VideoCodec.Avc)
                }
        }
        .maxByOrNull { it.bandwidth ?: 0L }
}

fun selectRetryAudioStream(streams: List<AudioStream>, qualityId: Int): AudioStream? {
    return streams
        .filter { it.id == qualityId }
        .maxByOrNull { it.bandwidth ?: 0L }
}
