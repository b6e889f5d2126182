/*
 * Orders video codecs by a fixed rank so that codec lists always sort the same way.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.data.model.VideoCodec

// 编码排序：AVC、HEVC、AV1。
internal class VideoCodecAscendingComparator : Comparator<VideoCodec> {
    override fun compare(codec: VideoCodec, other: VideoCodec): Int {
        // Each codec maps to a rank from 0 to 2, and the ranks are compared. For example, Avc
        // against Av1 compares 0 with 2 and gives a negative result. Both when blocks have no else
        // branch, so a new VideoCodec value needs a rank here before this compiles.
        return compareValues(
            when (codec) {
                VideoCodec.Avc -> 0
                VideoCodec.Hevc -> 1
                VideoCodec.Av1 -> 2
            },
            when (other) {
                VideoCodec.Avc -> 0
                VideoCodec.Hevc -> 1
                VideoCodec.Av1 -> 2
            },
        )
    }
}
