/*
 * Extracts the displayed picture size from an H.264 Annex-B stream. findSps finds the first NAL
 * unit of type 7 after a 00 00 01 start code and copies it out. unescape strips its
 * emulation-prevention bytes. parse then reads the SPS fields in order through a BitReader,
 * keeping only the macroblock counts, the frame/field flag and the cropping offsets. A truncated
 * or malformed SPS shows up as IndexOutOfBoundsException from the reader, which getSizeFromSps
 * turns into [0, 0].
 */
package com.sylavik.miracast.utils

/**
 * Reads the picture size from the H.264 sequence parameter set (NAL type 7) in an Annex-B buffer.
 */
object H264SpsParser {

    /** Profiles whose SPS carries chroma format, bit depths and scaling lists. */
    private val HIGH_PROFILES = intArrayOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)

    /**
     * Returns [width, height] in pixels after cropping, or [0, 0] when [data] holds no SPS or a
     * broken one.
     */
    fun getSizeFromSps(data: ByteArray): IntArray {
        val sps = findSps(data) ?: return intArrayOf(0, 0)
        return try {
            // unescape must run before the reader, because each 03 byte inserted into the stream
            // would otherwise shift every later field by eight bits.
            parse(BitReader(unescape(sps)))
        } catch (e: IndexOutOfBoundsException) {
            intArrayOf(0, 0)
        }
    }

    /** The SPS NAL unit (header byte first) up to the next start code, or null. */
    private fun findSps(data: ByteArray): ByteArray? {
        var i = 0
        while (i + 3 < data.size) {
            // A four-byte start code 00 00 00 01 is found one position later, since its last three
            // bytes match this pattern.
            if (data[i].toInt() == 0 && data[i + 1].toInt() == 0 && data[i + 2].toInt() == 1) {
                val start = i + 3
                // The low five bits of the byte after the start code are the NAL type, so a header
                // byte of 0x67 gives 0x67 and 0x1f = 7.
                if (data[start].toInt() and 0x1f == 7) {
                    var end = start + 1
                    // The unit ends where 00 00 01 or 00 00 00 begins, which covers both three-
                    // and four-byte start codes of the next unit.
                    while (end + 2 < data.size && !(data[end].toInt() == 0 && data[end + 1].toInt() == 0 &&
                                (data[end + 2].toInt() == 1 || data[end + 2].toInt() == 0))) {
                        end++
                    }
                    // With no further start code, the SPS runs to the end of the buffer, including
                    // the last two bytes the loop could not test.
                    if (end + 2 >= data.size) end = data.size
                    return data.copyOfRange(start, end)
                }
                i = start
            } else {
                i++
            }
        }
        return null
    }

    /** Drops the emulation-prevention byte of each 00 00 03 sequence. */
    private fun unescape(nal: ByteArray): ByteArray {
        val out = ByteArray(nal.size)
        var n = 0
        var zeros = 0
        for (b in nal) {
            val v = b.toInt() and 0xff
            // Two zeros followed by 03 drop the 03 and reset the count. So 00 00 03 00 00 03 loses
            // both 03 bytes, while 00 00 03 03 keeps the second 03.
            if (zeros >= 2 && v == 3) {
                zeros = 0
                continue
            }
            out[n++] = b
            zeros = if (v == 0) zeros + 1 else 0
        }
        return out.copyOf(n)
    }

    private fun parse(r: BitReader): IntArray {
        r.bits(8) // NAL header
        val profileIdc = r.bits(8)
        r.bits(16) // constraint flags, level_idc
        r.ue() // seq_parameter_set_id
        var chromaFormatIdc = 1
        var separateColourPlane = 0
        // Only these profiles carry chroma_format_idc and its companions here. For all others,
        // chroma stays at the 4:2:0 default of 1.
        if (profileIdc in HIGH_PROFILES) {
            chromaFormatIdc = r.ue()
            if (chromaFormatIdc == 3) separateColourPlane = r.bits(1)
            r.ue() // bit_depth_luma_minus8
            r.ue() // bit_depth_chroma_minus8
            r.bits(1) // qpprime_y_zero_transform_bypass_flag
            if (r.bits(1) == 1) { // seq_scaling_matrix_present_flag
                // There are six 4x4 lists plus two 8x8 lists, or six 8x8 lists for 4:4:4. An index
                // below 6 selects 16 coefficients, any other 64.
                val lists = if (chromaFormatIdc != 3) 8 else 12
                for (i in 0 until lists) {
                    if (r.bits(1) == 1) skipScalingList(r, if (i < 6) 16 else 64)
                }
            }
        }
        r.ue() // log2_max_frame_num_minus4
        when (r.ue()) { // pic_order_cnt_type
            0 -> r.ue() // log2_max_pic_order_cnt_lsb_minus4
            1 -> {
                r.bits(1) // delta_pic_order_always_zero_flag
                r.se() // offset_for_non_ref_pic
                r.se() // offset_for_top_to_bottom_field
                // The count read by ue() sets how many signed offsets follow.
                repeat(r.ue()) { r.se() } // offset_for_ref_frame[]
            }
        }
        r.ue() // max_num_ref_frames
        r.bits(1) // gaps_in_frame_num_value_allowed_flag
        val widthInMbs = r.ue() + 1
        // Without frame_mbs_only this counts map units of two macroblock rows each, hence the (2 -
        // frameMbsOnly) factor below.
        val heightInMapUnits = r.ue() + 1
        val frameMbsOnly = r.bits(1)
        if (frameMbsOnly == 0) r.bits(1) // mb_adaptive_frame_field_flag
        r.bits(1) // direct_8x8_inference_flag
        var cropLeft = 0
        var cropRight = 0
        var cropTop = 0
        var cropBottom = 0
        if (r.bits(1) == 1) {
            cropLeft = r.ue()
            cropRight = r.ue()
            cropTop = r.ue()
            cropBottom = r.ue()
        }
        val chromaArrayType = if (separateColourPlane == 1) 0 else chromaFormatIdc
        val cropUnitX = if (chromaArrayType == 0 || chromaArrayType == 3) 1 else 2
        // Example, 1920x1080 progressive 4:2:0: widthInMbs is 120, heightInMapUnits 68,
        // frameMbsOnly 1 and cropBottom 4. Then cropUnitY = 2 * 1 = 2, width = 120 * 16 = 1920 and
        // height = 68 * 16 - 2 * 4 = 1080.
        val cropUnitY = (if (chromaArrayType == 1) 2 else 1) * (2 - frameMbsOnly)
        val width = widthInMbs * 16 - cropUnitX * (cropLeft + cropRight)
        val height = (2 - frameMbsOnly) * heightInMapUnits * 16 - cropUnitY * (cropTop + cropBottom)
        // Cropping that exceeds the coded size gives a zero or negative dimension, which is
        // reported like a missing SPS.
        if (width <= 0 || height <= 0) return intArrayOf(0, 0)
        return intArrayOf(width, height)
    }

    private fun skipScalingList(r: BitReader, size: Int) {
        var lastScale = 8
        var nextScale = 8
        for (j in 0 until size) {
            // Deltas are read until nextScale becomes zero; after that no more bits are consumed
            // for this list. Adding 256 keeps the remainder non-negative for any delta of at least
            // -264.
            if (nextScale != 0) nextScale = (lastScale + r.se() + 256) % 256
            if (nextScale != 0) lastScale = nextScale
        }
    }

    /** MSB-first bit reader with exp-Golomb codes; reading past the end throws. */
    private class BitReader(private val buf: ByteArray) {
        private var pos = 0

        fun bits(n: Int): Int {
            var v = 0
            repeat(n) {
                if (pos >= buf.size * 8) throw IndexOutOfBoundsException("SPS ends early")
                // Bit pos lives in byte pos shr 3, counted from the most significant bit. For
                // example, pos 10 reads bit 7 - 2 = 5 of byte 1.
                v = (v shl 1) or ((buf[pos shr 3].toInt() shr (7 - (pos and 7))) and 1)
                pos++
            }
            return v
        }

        fun ue(): Int {
            var zeros = 0
            while (bits(1) == 0) {
                // More than 31 leading zeros cannot fit an Int, so the code is reported like a
                // truncated stream and caught by getSizeFromSps.
                if (++zeros > 31) throw IndexOutOfBoundsException("bad exp-Golomb code")
            }
            // The value is 2^zeros - 1 plus the zeros-bit suffix: code 00111 has two zeros and
            // suffix 3, giving 3 + 3 = 6. Long arithmetic avoids overflow at zeros = 31 before
            // narrowing to Int.
            return ((1L shl zeros) - 1 + bits(zeros).toLong().and(0xffffffffL)).toInt()
        }

        fun se(): Int {
            val k = ue()
            // Maps k = 1, 2, 3, 4 to 1, -1, 2, -2: odd k becomes (k + 1) / 2 and even k becomes
            // -(k / 2).
            return if (k and 1 == 1) (k + 1) / 2 else -(k / 2)
        }
    }
}
