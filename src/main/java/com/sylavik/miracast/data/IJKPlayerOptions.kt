/*
 * Collects option name strings for a media player in two groups: general settings, and tuning for
 * live streams to cut latency. The object holds only the keys; the values applied with them are
 * set elsewhere.
 */
package com.sylavik.miracast.data

object IJKPlayerOptions {

    /**----------基本配置---------------------------------*/
    const val ANALYZEDURATION = "analyzeduration"     //缩小ANALYZEDURATION参数值，可以减少一些meta信息的获取时间

    const val ANALYZEMAXDURATION = "analyzemaxduration"   //缩小探测视频时长，减少首屏等待时间

    const val PROBESIZE = "probesize"     //缩小探测大小，减少一些meta信息的获取时间

    const val FLUSH_PACKETS = "flush_packets";        //指示ffmpeg尽可能快地将数据写入输出，可以减少一定的延时

    const val BUFFER_SIZE = "buffer_size";            //底层接收数据的buffer大小，增大可以避免造成因网络性能造成延时偏大的情况

    const val PACKET_BUFFERING = "packet-buffering";  //是否开禁用视频缓存

    const val MAX_CACHED_DURATION = "max_cached_duration";    //最大缓存时长，配合PACKET_BUFFERING开/禁用视频缓存才有效

    const val INFBUF = "infbuf";                      //不限制输入buffer大小

    const val START_ON_PREPARED = "start-on-prepared";  //是否在准备好后自动播放,0 为禁止，1为开启，这里开了之后，那么就不需要ffPlayer.start()

    const val DNS_CACHE_CLEAR = "dns_cache_clear";  //清除DNS,有时因为IP的改变，但是还是去访问原来的IP,服务就会连接不上

    const val MAX_FPS = "max-fps";  //最大fps,部分手机如果fps过高可能会导致花屏问题的优化

    const val MIN_FRAMES = "min-frames";  //最小帧数，当缓存=达到这个值第一次渲染，随后立即开始播放

    const val MAX_BUFFER_SIZE = "max-buffer-size";     //最大缓冲大小,当达到这个值的数据时将停止下载以限制内存使用，当达到低水位线的时候将恢复下载,单位字节

    /**
     * Key for hardware decoding of AVC (H.264) streams; MEDIA_CODEC_HEVC below is the same switch
     * for HEVC.
     */
    const val MEDIA_CODEC = "mediacodec-avc"

    const val MEDIA_CODEC_HEVC = "mediacodec-hevc"

    const val MEDIACODEC_AUTO_ROTATE = "mediacodec-auto-rotate"    //媒体编解码器自动旋转

    const val MEDIACODEC_HANDLE_RESOLUTION_CHANGE = "mediacodec-handle-resolution-change"    //媒体编解码器分辨率改变

    const val OPENSLES = "opensles"   //音频使用opensles

    /**
     * Key that picks the pixel format used for the video overlay.
     */
    const val OVERLAY_FORMAT = "overlay-format";

    const val HTTP_DETECT_RANGE_SUPPORT = "http-detect-range-support"      //禁用range探测


    /**----------直播优化---------------------------------*/
    const val FFLAGS = "fflags"       //为0可以减少一些延时

    const val FRAME_DROP = "framedrop"    //丢帧设置

    const val FPS = "fps"         //帧率大小，如果源文件帧率较大，可适当降低fps输出

    const val SKIP_FRAME = "skip_frame"    //跳过无用的帧数(非参考帧)

    const val SKIP_LOOP_FILTER = "skip_loop_filter"       //去除多余的循环滤波器，增大该值能对视频优化解码速度

    /**
     * RTSP keys: one for the transport choice, one for RTSP flags.
     */
    const val RTSP_TRANSPORT = "rtsp_transport"

    const val NOBUFFER = "nobuffer"

    const val RTSP_FLAGS = "rtsp_flags"

    /**
     * NOBUFFER and FAST are plain flag words, kept next to the keys they are used with.
     */
    const val FAST = "fast"
}
