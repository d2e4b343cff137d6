/*
 * Holds one chat message; delivery state and error may change.
 */
package com.sysano.app

data class Msg(val id: Long, val homeId: String, val text: String, val time: Long, var state: String, var err: String = "")
