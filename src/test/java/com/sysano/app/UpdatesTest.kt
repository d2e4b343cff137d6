/*
 * Drives the in-app updater through the running UI and through direct calls: a manual check that
 * reaches no host, the stored update interval, the signed-manifest check and the handling of
 * package-installer results. Manifest bodies are signed here with a fresh Ed25519 key pair, and
 * each rejected case changes one thing from the accepted body. The install-result test sends its
 * results one after another to one launched screen, so each result replaces the state the previous
 * one left.
 */
package com.sysano.app

import android.content.Intent
import android.content.pm.PackageInstaller
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.SecureRandom

/** The in-app updater: the settings card, the manifest signature and the install results. */
class UpdatesTest : AppTest() {
    /**
     * Each call makes a new random key pair, so a second call gives a public key that did not sign
     * any earlier body.
     */
    private fun keys() = Ed25519KeyPairGenerator().apply { init(Ed25519KeyGenerationParameters(SecureRandom())) }.generateKeyPair()

    private fun signed(payload: String, key: Ed25519PrivateKeyParameters): ByteArray {
        // Signs the payload's own UTF-8 bytes, so verification has to check the payload text
        // exactly as it appears in the body.
        val sig = Ed25519Signer().apply { init(true, key); payload.toByteArray().let { update(it, 0, it.size) } }.generateSignature()
        // The body is a JSON object with the payload as a string and the signature as hex text.
        return JSONObject().put("payload", payload).put("sig", UpdateCrypto.hex(sig)).toString().toByteArray()
    }

    @Test fun checkNowWithoutReachableHostsEndsUnreachable() {
        launch("remote"); bottomBar().selectedItemId = 3; settle()
        // Before the check, either text is accepted; after it, only the unreachable text is.
        assertTrue(texts().contains(s(R.string.upd_never)) || texts().contains(s(R.string.upd_unreachable)))
        tap("update_check")
        // Polls until the check has stopped and reachable compares equal to false, which rules out
        // both true and null.
        until("check ended", 20000) { Updates.reachable == false && !Updates.checking }
        pass()
        assertTrue(texts().contains(s(R.string.upd_unreachable)))
    }

    @Test fun theIntervalChoiceIsStoredAndShown() {
        launch("host"); bottomBar().selectedItemId = 3; settle()
        tap("update_interval")
        // Position 2 is the third list entry, which is expected to be stored as "24h" and shown
        // with the 24-hour label.
        dialog().listView.let { it.performItemClick(it, 2, 0) }; settle()
        assertEquals("24h", Updates.every(app))
        assertTrue(texts().contains(s(R.string.upd_every_24h)))
    }

    @Test fun aManifestIsAcceptedOnlyWithItsOwnKeysSignature() {
        val k = keys()
        val pub = (k.public as Ed25519PublicKeyParameters).encoded
        val payload = """{"package":"com.sysano.app","version_code":7,"version":"1.7"}"""
        val body = signed(payload, k.private as Ed25519PrivateKeyParameters)
        val m = UpdateCrypto.verifyManifest(body, pub)!!
        // The integer from the payload must come back equal to the Long 7, not to an Int.
        assertEquals(7L, m["version_code"])
        assertEquals("1.7", m["version"])
        // The signature hex has no '.', so only the payload's version text changes and the old
        // signature no longer matches it.
        val changed = String(body).replace("1.7", "1.8").toByteArray()
        assertNull(UpdateCrypto.verifyManifest(changed, pub))
        assertNull(UpdateCrypto.verifyManifest(body, (keys().public as Ed25519PublicKeyParameters).encoded))
        // A wrapper with no signature field is refused.
        assertNull(UpdateCrypto.verifyManifest(JSONObject().put("payload", payload).toString().toByteArray(), pub))
        // A bare payload, with no wrapper around it, is refused.
        assertNull(UpdateCrypto.verifyManifest(payload.toByteArray(), pub))
    }

    @Test fun eachInstallResultGivesItsStateAndBanner() {
        launch("remote")
        // Builds the status intent the receiver is given, with the confirm intent attached only
        // when one is passed, then renders again so the banner shows the new state.
        fun result(status: Int, confirm: Intent? = null) {
            UpdateResultReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .apply { if (confirm != null) putExtra(Intent.EXTRA_INTENT, confirm) })
            act.render(true); settle()
        }
        result(PackageInstaller.STATUS_PENDING_USER_ACTION, Intent("android.content.pm.action.CONFIRM_INSTALL"))
        assertEquals(Updates.St.CONFIRM, Updates.st)
        assertTrue(texts().contains(s(R.string.upd_confirm_title)))
        result(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals(Updates.St.ERROR, Updates.st)
        assertTrue(texts().contains(s(R.string.upd_err_body, s(R.string.upd_err_cancel))))
        // The state is still ERROR from the abort, so only the reason inside the error text tells
        // the two failures apart.
        result(PackageInstaller.STATUS_FAILURE)
        assertTrue(texts().contains(s(R.string.upd_err_body, s(R.string.upd_err_install))))
        // Success goes back to IDLE, and the banner is then removed.
        result(PackageInstaller.STATUS_SUCCESS)
        assertEquals(Updates.St.IDLE, Updates.st)
        assertNull(find("update_banner"))
    }
}
