package com.ixtatia.broadcast.claim

/**
 * Screen states of the claim camera page, one active at a time.
 */
enum class CameraMode {
    TAKE_PHOTO,    // 拍摄状态
    RE_TAKE,       // 重拍状态
    CONFIRM,       // 确认页
    VIEW,          // 查看已保存图片
    NONE           // 初始/无状态
}
