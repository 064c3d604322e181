package org.fenronex;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

// Signs the message given on the command line with KCDSA, verifies it with the public key alone,
// then verifies a changed message: prints 1 for a valid signature, 0 for an invalid one.
public class KCDSAExample {

	public static void main(String[] args) throws Exception {
		byte[] message = String.join(" ", args).getBytes();

		KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
		generator.initialize(1024);
		DSAParams params = ((DSAPublicKey) generator.generateKeyPair().getPublic()).getParams();

		KCDSA signer = new KCDSA();
		signer.setParams(params.getP(), params.getQ(), params.getG(), null, KCDSA.KCDSA_SIGN);
		signer.genKeyPair();
		signer.init(true);
		signer.msg(message, message.length);
		BigInteger[] signature = signer.sign();

		KCDSA verifier = new KCDSA();
		verifier.setParams(params.getP(), params.getQ(), params.getG(), signer.getPublicKey(), KCDSA.KCDSA_VERIFY);
		verifier.init(false);
		verifier.msg(message, message.length);
		System.out.println("signed message:  " + verifier.verify(signature[0], signature[1]));

		byte[] changed = (new String(message) + "!").getBytes();
		verifier.init(false);
		verifier.msg(changed, changed.length);
		System.out.println("changed message: " + verifier.verify(signature[0], signature[1]));
	}
}
