/*
 * Checks the signed update manifests that Updates fetches. A manifest body is JSON of the form
 * {"payload": "<the manifest JSON text>", "sig": "<hex Ed25519 signature of the payload's UTF-8
 * bytes>"}; verifyManifest gives the payload's fields only when the signature verifies against
 * the given public key.
 */
package com.sysano.app

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

object UpdateCrypto {
    /** "0aff" gives the bytes 0x0a, 0xff. */
    fun hex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /** Lowercase hex, two digits a byte. */
    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    /**
     * The manifest's fields, integers as Long, or null for a body that is not JSON, has no
     * signature or is not signed by publicKey.
     */
    fun verifyManifest(body: ByteArray, publicKey: ByteArray): Map<String, Any?>? = try {
        val outer = JSONObject(String(body, Charsets.UTF_8))
        val payload = outer.getString("payload")
        val signer = Ed25519Signer()
        signer.init(false, Ed25519PublicKeyParameters(publicKey, 0))
        val bytes = payload.toByteArray(Charsets.UTF_8)
        signer.update(bytes, 0, bytes.size)
        if (!signer.verifySignature(hex(outer.getString("sig")))) null
        else JSONObject(payload).let { m ->
            m.keys().asSequence().associateWith { k ->
                when (val v = m.get(k)) {
                    JSONObject.NULL -> null
                    is Int -> v.toLong()
                    else -> v
                }
            }
        }
    } catch (e: Exception) {
        null
    }
}
