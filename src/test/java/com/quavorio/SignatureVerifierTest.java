/*
 * Checks SignatureVerifier.verifyPurchase against a fresh RSA pair made on each run. JSON signed
 * with SHA1withRSA by the private key must pass with the matching Base64 public key, and every
 * altered input must give false rather than throw.
 */
package com.quavorio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {
    @Test
    public void acceptsOnlyDataSignedWithTheKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        // A second pair from the same generator gives a valid key that did not sign the data.
        String otherKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        String data = "{\"orderId\":\"order-1\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());

        assertTrue(SignatureVerifier.verifyPurchase(publicKey, data, signature));
        // replace turns order-1 into order-2, so the signature no longer covers the data.
        assertFalse(SignatureVerifier.verifyPurchase(publicKey, data.replace('1', '2'), signature));
        assertFalse(SignatureVerifier.verifyPurchase(otherKey, data, signature));
        assertFalse(SignatureVerifier.verifyPurchase("not a key", data, signature));
        // An empty signature must give false, not throw.
        assertFalse(SignatureVerifier.verifyPurchase(publicKey, data, ""));
    }
}
