package com.sysano.app

/**
 * One tracked file transfer, as persisted by [Transfers].
 */
data class Transfer(
    val id: Long,
    val name: String,
    val homeId: String,
    val size: Long,
    var state: String,
    var err: String,
    val time: Long,
    val uri: String,
    val kind: String = "inbox",
    val share: String = "",
    val path: String = "",
    var local: String = "",
    val then: String = "",
    val folder: String = "",
    var finalName: String = "",
)
