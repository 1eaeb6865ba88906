package ws.alnodex.nodes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator of the plug-in, and the licence check that the nodes run before they execute.
 * <p>
 * The licence is a UTF-8 text file, read from the path in the system property
 * {@value #LICENSE_PROPERTY}, or else from {@code .alnodex/license} in the user's home directory.
 * It has exactly two lines:
 *
 * <pre>
 * licensee=Example Ltd
 * signature=&lt;Base64 SHA256withRSA signature&gt;
 * </pre>
 *
 * Each value is the text after the first {@code =}, without surrounding whitespace; blank lines are
 * ignored. The signature is over the licensee value in UTF-8 and must verify with the RSA public
 * key held in this class.
 */
public class AlnodexPluginActivator implements BundleActivator {
	/** The system property naming the licence file. */
	public static final String LICENSE_PROPERTY = "alnodex.license";

	/** The RSA public key (2048 bit, Base64 X.509) that licences are verified with. */
	private static final String PUBLIC_KEY =
		"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqeeuP2h59X9kFR0ymWeIX28pftRBN0TLhBmVWsWEPqOE"
		+ "E7tBvdtJiKII5aw0wB0EfNnNIun8kwiAlrhcTteX9478BBfRmHKergLd/QhtONVZZBDwEMpEhab29nJw0CnrEWxi"
		+ "DTx6blTYIShvtSBhL8w+C0uTnVQ3+hhZKtfdd0R392afOsa14CNuuxiGaYCzGFpNw+MQQlPTHgeCICJCx7O21yZL"
		+ "d5SVn2kySn4Ge0VAW91hUI8hUNVEvTf1/aSB4f+GcNCPWzlrUCIeMfEBJjzw4Jr34sx8DgNndMMXTBEQdEf8AQQM"
		+ "Qu8zkKne+OuXUuoR0IB+/ZFCCmkhvZcZZQIDAQAB";

	@Override
	public void start(BundleContext context) {
		// Nothing to set up.
	}

	@Override
	public void stop(BundleContext context) {
		// Nothing to release.
	}

	/**
	 * Checks that a valid licence is installed.
	 *
	 * @throws Exception If the licence is missing, unreadable, malformed or wrongly signed; the
	 *         message says which, and where the licence was looked for.
	 */
	public static void checkLicense() throws Exception {
		// The system property wins; only when it is unset is the path .alnodex/license under
		// user.home used.
		Path path = Paths.get(System.getProperty(LICENSE_PROPERTY,
			Paths.get(System.getProperty("user.home"), ".alnodex", "license").toString()));
		String text;
		try {
			text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
		} catch (NoSuchFileException e) {
			throw new Exception("No licence found at " + path + ": the file does not exist (set the system property "
				+ LICENSE_PROPERTY + " to use another path)", e);
		} catch (IOException e) {
			throw new Exception("The licence at " + path + " could not be read: " + e, e);
		}
		String invalid = "The licence at " + path + " is not valid: ";

		Map<String, String> fields = new HashMap<>();
		// \R matches any line break, including \r\n and a lone \r, so files with Windows line
		// endings parse the same way.
		for (String line : text.split("\\R")) {
			if (line.isBlank()) {
				continue;
			}
			int eq = line.indexOf('=');
			// A line without '=' gets an empty key, which the next check rejects like any unknown
			// key.
			String key = eq < 0 ? "" : line.substring(0, eq).trim();
			// put returns the earlier value for a repeated key, so a second licensee or signature
			// line fails here even when both values are equal.
			if (!(key.equals("licensee") || key.equals("signature")) || fields.put(key, line.substring(eq + 1).trim()) != null) {
				throw new Exception(invalid + "expected the two lines 'licensee=...' and 'signature=...'");
			}
		}
		String licensee = fields.get("licensee");
		String signature = fields.get("signature");
		// An empty value counts as missing, so a file with only one of the two lines fails here.
		if (licensee == null || licensee.isEmpty() || signature == null || signature.isEmpty()) {
			throw new Exception(invalid + "expected the two lines 'licensee=...' and 'signature=...'");
		}

		try {
			// The key is decoded and built anew on every call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(key);
			verifier.update(licensee.getBytes(StandardCharsets.UTF_8));
			if (!verifier.verify(Base64.getDecoder().decode(signature))) {
				// This exception is neither IllegalArgumentException nor GeneralSecurityException,
				// so it leaves the try block unchanged.
				throw new Exception(invalid + "the signature does not match the licensee '" + licensee + "'");
			}
		} catch (IllegalArgumentException e) {
			// Base64 decoding throws IllegalArgumentException on text that is not Base64.
			throw new Exception(invalid + "the signature is not Base64", e);
		} catch (GeneralSecurityException e) {
			throw new Exception(invalid + "the signature could not be verified: " + e.getMessage(), e);
		}
	}
}
