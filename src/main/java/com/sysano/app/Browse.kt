package com.sysano.app

/**
 * Target of a share browse: the home and share ids, the share's name, the permission on it and the path inside it.
 */
data class Browse(
    val homeId: String,
    val shareId: String,
    val shareName: String,
    val perm: String,
    val path: String,
)
