/*
 * Exercises KCDSA with 1024-bit DSA domain parameters made once per class by the JDK: key setup,
 * repeatable signTest results, and sign and verify round trips. Every signing or verifying pass
 * calls init and then msg before sign, signTest or verify, which feed does.
 */
package org.fenronex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

import org.junit.BeforeClass;
import org.junit.Test;

public class KCDSATest {

	private static BigInteger p, q, g;

	@BeforeClass
	public static void domainParameters() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
		generator.initialize(1024);
		DSAParams params = ((DSAPublicKey) generator.generateKeyPair().getPublic()).getParams();
		p = params.getP();
		q = params.getQ();
		g = params.getG();
	}

	@Test
	public void keysNeedDomainParameters() {
		KCDSA kcdsa = new KCDSA();
		// A missing p makes setParams return 0, so genKeyPair fails with 0 and no public key
		// exists.
		assertEquals(0, kcdsa.setParams(null, q, g, BigInteger.TEN, KCDSA.KCDSA_SIGN));
		assertEquals(0, kcdsa.genKeyPair());
		assertNull(kcdsa.getPublicKey());

		KCDSA signer = signer();
		KCDSA fromPrivateKey = new KCDSA();
		// Passing the private key to setParams yields the same public key that genKeyPair made.
		assertEquals(1, fromPrivateKey.setParams(p, q, g, signer.getPrivateKey(), KCDSA.KCDSA_SIGN));
		assertEquals(signer.getPublicKey(), fromPrivateKey.getPublicKey());
		// Raising the public key to the private key mod p gives back g.
		assertEquals(g, signer.getPublicKey().modPow(signer.getPrivateKey(), p));
	}

	@Test
	public void signTestIsRepeatableAndVerifies() {
		KCDSA signer = signer();
		feed(signer, true, "message");
		// The first result is cloned so it can be compared with the result of a second pass over
		// the same message.
		BigInteger[] signature = signer.signTest().clone();
		feed(signer, true, "message");
		assertArrayEquals(signature, signer.signTest());

		KCDSA verifier = verifier(signer.getPublicKey());
		feed(verifier, false, "message");
		assertEquals(1, verifier.verify(signature[0], signature[1]));
		// One changed letter must make the same signature fail.
		feed(verifier, false, "massage");
		assertEquals(0, verifier.verify(signature[0], signature[1]));
		feed(verifier, false, "message");
		// An s equal to q must be rejected.
		assertEquals(0, verifier.verify(signature[0], q));
	}

	@Test
	public void signVerifiesWhateverTheLengthOfR() {
		KCDSA signer = signer();
		KCDSA verifier = verifier(signer.getPublicKey());
		boolean shortR = false;
		// Signs and verifies again and again until r has a minimal byte encoding shorter than 20
		// bytes, so a short r must verify too.
		while (!shortR) {
			feed(signer, true, "message");
			BigInteger[] signature = signer.sign();
			feed(verifier, false, "message");
			assertEquals(1, verifier.verify(signature[0], signature[1]));
			shortR = signature[0].toByteArray().length < 20;
		}
	}

	private static KCDSA signer() {
		KCDSA signer = new KCDSA();
		assertEquals(1, signer.setParams(p, q, g, null, KCDSA.KCDSA_SIGN));
		assertEquals(1, signer.genKeyPair());
		return signer;
	}

	private static KCDSA verifier(BigInteger publicKey) {
		KCDSA verifier = new KCDSA();
		// setParams' result is not checked here; feed later asserts that init returns 1.
		verifier.setParams(p, q, g, publicKey, KCDSA.KCDSA_VERIFY);
		return verifier;
	}

	private static void feed(KCDSA kcdsa, boolean sign, String message) {
		assertEquals(1, kcdsa.init(sign));
		kcdsa.msg(message.getBytes(), message.length());
	}
}
