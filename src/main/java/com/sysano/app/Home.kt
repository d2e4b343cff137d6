/*
 * Holds one saved home: an id, a display name and an added value.
 */
package com.sysano.app

data class Home(val id: String, val name: String, val added: Long)
