package com.jalvolix.baptismcommunion

import android.text.TextUtils
import android.util.Base64
import android.util.Log
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks that a Play Billing purchase was signed by Google Play with the app's licence key.
 */
object Security {
    private const val TAG = "IABUtil/Security"
    private const val KEY_FACTORY_ALGORITHM = "RSA"
    /**
     * Must match how Play signed the purchase data. Any other algorithm makes every check return
     * false.
     */
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    // The app's base64 X.509 RSA public key from the Play Console (Monetisation setup, Licensing)
    // belongs here. It is not in this repository: the placeholder is no key, so every purchase is
    // refused until the real key is put in.
    private const val BASE_64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY"

    /**
     * Returns true only when signature is a valid SHA1withRSA signature of signedData (the
     * purchase's original JSON) under the app's key. Empty data, an empty signature, an unusable
     * key or a bad signature all give false.
     */
    fun verifyPurchase(signedData: String, signature: String): Boolean {
        // Only emptiness needs checking, because both parameters are non-null Strings.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data or signature.")
            return false
        }
        // The key is decoded again on every call; nothing is cached.
        val key = generatePublicKey(BASE_64_ENCODED_PUBLIC_KEY) ?: return false
        return verify(key, signedData, signature)
    }

    /** Decodes the base64 X.509 key, or returns null when it is not a usable RSA key. */
    private fun generatePublicKey(encodedPublicKey: String): PublicKey? {
        return try {
            // android.util.Base64.decode throws IllegalArgumentException on bad input, which is
            // caught below.
            val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
            // X509EncodedKeySpec expects DER SubjectPublicKeyInfo bytes. Anything else throws
            // InvalidKeySpecException, a GeneralSecurityException.
            KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                .generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "The public key is not valid base64.")
            null
        } catch (e: GeneralSecurityException) {
            Log.w(TAG, "The public key is not a usable RSA key.")
            null
        }
    }

    private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        return try {
            val signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM)
            signatureAlgorithm.initVerify(publicKey)
            // Kotlin's toByteArray() is UTF-8. The bytes must equal what was signed, so the JSON
            // must reach here unchanged.
            signatureAlgorithm.update(signedData.toByteArray())
            // A signature of the wrong length may throw SignatureException instead of returning
            // false. It is caught below as a GeneralSecurityException.
            val valid = signatureAlgorithm.verify(Base64.decode(signature, Base64.DEFAULT))
            if (!valid) {
                Log.w(TAG, "Signature verification failed.")
            }
            valid
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "The signature is not valid base64.")
            false
        } catch (e: GeneralSecurityException) {
            Log.w(TAG, "The signature could not be checked.")
            false
        }
    }
}
