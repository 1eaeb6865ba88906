package ws.alnodex.nodes.cloud.azure.storage.httpheaders;

import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.sas.BlobContainerSasPermission;
import com.azure.storage.blob.sas.BlobServiceSasSignatureValues;
import com.azure.storage.common.StorageSharedKeyCredential;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Azurite's blob service (Microsoft's storage emulator, from {@code stubs/azurite}) over HTTPS on
 * 127.0.0.1 and a free port, in memory, with {@code --oauth basic}. A self-signed certificate for
 * 127.0.0.1/localhost is made once per JVM and set as the JVM's trust store, so start Azurite before
 * the first HTTPS client of the JVM is built.
 */
final class Azurite implements AutoCloseable {

	/** Azurite's documented development account (its README). */
	static final String ACCOUNT_NAME = "devstoreaccount1";
	/**
	 * Key of that account. Shared-key requests and the SAS signatures from serviceClient use it.
	 */
	static final String ACCOUNT_KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

	/**
	 * One password covers the PKCS12 store and its key, Azurite's --pwd, and the JVM trust-store
	 * password.
	 */
	private static final String PASSWORD = "azurite";
	/**
	 * Set once and reused by every instance for the life of the JVM.
	 */
	private static Path keyStore;

	private final Process process;
	private final Path workDir;
	private final int port;

	/** Starts Azurite and waits until it listens. */
	Azurite() throws IOException, InterruptedException {
		// The path is resolved against the working directory, so tests must run from the folder
		// that holds stubs/azurite.
		final Path bin = Path.of(System.getProperty("user.dir"), "stubs/azurite/node_modules/.bin/azurite-blob");
		if (!Files.isExecutable(bin)) {
			throw new IOException(bin + " is missing: run 'npm ci' in stubs/azurite");
		}
		final Path store = trustedKeyStore();
		workDir = Files.createTempDirectory("azurite");
		final File log = workDir.resolve("azurite.log").toFile();
		// Port 0 makes Azurite choose a free port, which is then read back from its log.
		process = new ProcessBuilder(bin.toString(), "--blobHost", "127.0.0.1", "--blobPort", "0",
				"--cert", store.toString(), "--pwd", PASSWORD, "--oauth", "basic", "--skipApiVersionCheck",
				"--inMemoryPersistence", "--silent", "--loose", "--disableTelemetry")
				.directory(workDir.toFile()).redirectErrorStream(true).redirectOutput(log).start();
		// The bound port is taken from the listening line Azurite writes to the log.
		final Pattern listening = Pattern.compile("successfully listens on https://127\\.0\\.0\\.1:(\\d+)");
		// Polls the log every 100 ms for up to 60 seconds. Errors are merged into the same log, so
		// a failed start shows them in the exception.
		for (final long end = System.nanoTime() + Duration.ofSeconds(60).toNanos(); ; Thread.sleep(100)) {
			final String out = Files.readString(log.toPath());
			final Matcher m = listening.matcher(out);
			if (m.find()) {
				port = Integer.parseInt(m.group(1));
				return;
			}
			// Checked after reading the log, so a listening line written just before exit is still
			// found. close also removes the work folder.
			if (!process.isAlive() || System.nanoTime() > end) {
				close();
				throw new IOException("Azurite did not start:\n" + out);
			}
		}
	}

	/** Makes the certificate once per JVM (the HTTPS client reads the trust store only once). */
	private static synchronized Path trustedKeyStore() throws IOException, InterruptedException {
		if (keyStore == null) {
			final Path dir = Files.createTempDirectory("azurite-tls");
			dir.toFile().deleteOnExit(); // deleted after the store, which is registered later
			final Path store = dir.resolve("azurite.p12");
			final Process keytool = new ProcessBuilder(
					Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias",
					"azurite", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7", "-dname", "CN=127.0.0.1",
					"-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", store.toString(),
					"-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
			// The output is read before waitFor, so a full pipe cannot block keytool.
			final String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed: " + out);
			}
			store.toFile().deleteOnExit();
			// The JDK trusts the certificate of a key entry in a trust store.
			System.setProperty("javax.net.ssl.trustStore", store.toString());
			System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
			// Set last, so a failed keytool leaves it null and the next call tries again.
			keyStore = store;
		}
		return keyStore;
	}

	/** @return the blob endpoint, {@code https://127.0.0.1:<port>/devstoreaccount1} */
	String endpoint() {
		return "https://127.0.0.1:" + port + "/" + ACCOUNT_NAME;
	}

	/** @return a client with the account's shared key, for setting up and checking data */
	BlobServiceClient serviceClient() {
		return new BlobServiceClientBuilder().endpoint(endpoint())
				.credential(new StorageSharedKeyCredential(ACCOUNT_NAME, ACCOUNT_KEY)).buildClient();
	}

	/** @return the container's URL with a SAS query (read, add, create, write, delete, list; one hour) */
	String sasUrl(final String container) {
		final BlobContainerSasPermission permissions = BlobContainerSasPermission.parse("racwdl");
		final String sas = serviceClient().getBlobContainerClient(container)
				.generateSas(new BlobServiceSasSignatureValues(OffsetDateTime.now().plusHours(1), permissions));
		return endpoint() + "/" + container + "?" + sas;
	}

	/**
	 * @return an unsigned JWT that {@code --oauth basic} accepts (issuer under https://sts.windows.net/,
	 *         audience https://storage.azure.com, iat/nbf a minute ago), expiring after the given time
	 */
	static String jwt(final Duration validity) {
		// iat and nbf are a minute in the past, so the token is accepted at once even if the
		// clocks differ slightly.
		final long now = Instant.now().getEpochSecond();
		final String claims = String.format("{\"aud\":\"https://storage.azure.com\",\"iss\":\"https://sts.windows.net/%s/\","
				+ "\"iat\":%d,\"nbf\":%d,\"exp\":%d}", UUID.randomUUID(), now - 60, now - 60,
				now + validity.toSeconds());
		// JWT parts are base64url without padding. With "alg" none the signature part is empty,
		// which leaves the trailing dot.
		final Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
	}

	/** Stops Azurite (data is lost) and removes its working folder. */
	@Override
	public void close() throws IOException {
		// Asks the process to stop first, and forces it only after waiting 10 seconds.
		process.destroy();
		try {
			if (!process.waitFor(10, TimeUnit.SECONDS)) {
				process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			}
		} catch (final InterruptedException e) {
			// On interrupt it still kills the process, then restores the interrupt flag for the
			// caller.
			process.destroyForcibly();
			Thread.currentThread().interrupt();
		}
		try (var files = Files.walk(workDir)) {
			// Reverse order deletes children before their folder, so each folder is empty when its
			// turn comes. Failed deletes are ignored.
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
