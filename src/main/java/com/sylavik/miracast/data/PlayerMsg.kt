package com.sylavik.miracast.data

/**
 * Codes run from 51 to 62 with no gaps, so a new code must not reuse an existing value.
 */
object PlayerMsg {

    /**---------- 播放控制消息 ------------**/
    const val Msg_Stop = 51       // 停止播放

    const val Msg_Teardown = 52    // 关闭连接

    const val Msg_Video_Seek = 53    // 拖动到指定位置

    const val Msg_Video_Pause = 54    // 暂停播放

    const val Msg_Video_Resume = 55    // 恢复播放

    /**---------- UI控制消息 ------------**/
    const val Msg_Refresh_Pos = 56    // 刷新时间轴

    const val Msg_Hide_Tool = 57    // 隐藏控制按钮

    const val Msg_Fast_Forward = 58    // 快进

    const val Msg_Fast_Backward = 59    // 快退

    const val Msg_Finish = 60    // 播放完毕

    /**---------- 其它 ------------**/
    const val Msg_Showhint = 61    // 显示提示框

    const val Msg_Refresh_Speed = 62    // 显示网络速度

}
