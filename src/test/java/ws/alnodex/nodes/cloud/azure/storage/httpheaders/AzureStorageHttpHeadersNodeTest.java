/*
 * Runs the Azure Storage HTTP-headers node end to end against one local Azurite blob service
 * shared by the class. Each test uploads blobs with known headers through a shared-key client,
 * executes the node through the host with a credential and a settings change, then compares the
 * output rows as text and reads the blobs' properties back. A row string is the row key followed
 * by each cell: name, content language, content type, cache control, content disposition, content
 * encoding, and whether the blob was changed, with "?" for a missing cell.
 */
package ws.alnodex.nodes.cloud.azure.storage.httpheaders;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.azure.core.util.BinaryData;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.models.BlobHttpHeaders;
import com.azure.storage.blob.models.BlobProperties;
import com.azure.storage.blob.options.BlobParallelUploadOptions;

import java.io.IOException;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.Host;
import org.knime.core.node.NodeSettings;
import org.knime.credentials.base.Credential;
import org.knime.credentials.base.CredentialPortObject;
import org.knime.credentials.base.oauth.api.JWTCredential;
import org.knime.ext.microsoft.authentication.credential.AzureStorageSasUrlCredential;
import org.knime.ext.microsoft.authentication.credential.AzureStorageSharedKeyCredential;

class AzureStorageHttpHeadersNodeTest {

	/**
	 * Shared by all tests, so each test uses its own container name to keep its blobs apart.
	 */
	private static Azurite azurite;

	@BeforeAll
	static void start() throws Exception {
		// Started before any test builds an HTTPS client, because Azurite sets the JVM's trust
		// store on its first start.
		azurite = new Azurite();
	}

	@AfterAll
	static void stop() throws IOException {
		// Stopping Azurite discards its in-memory data and its working folder.
		azurite.close();
	}

	@Test
	void setsActiveHeadersOnMatchingBlobsOnceAndKeepsTheRest() throws Exception {
		final BlobContainerClient container = container("job");
		// The MD5 is kept to check later that changing headers leaves the stored content hash as
		// it was.
		final byte[] md5 = upload(container, "a.txt", new BlobHttpHeaders().setContentLanguage("de"));
		upload(container, "b.csv", new BlobHttpHeaders().setContentLanguage("de"));
		upload(container, "c.txt", new BlobHttpHeaders());
		// "[ac].*" must match the whole name: a search within it would also take "b.csv"
		final Consumer<AzureStorageHttpHeadersNodeSettings> config = s -> {
			s.fileNamePattern.setStringValue("[ac].*");
			set(s.contentLanguage, "en");
			set(s.cacheControl, "max-age=60");
		};
		// a.txt and c.txt match and b.csv does not, so the keys skip Row1; the last cell is true
		// because the headers were changed.
		assertEquals(List.of("Row0|a.txt|en|text/plain|max-age=60|?|?|true",
				"Row2|c.txt|en|text/plain|max-age=60|?|?|true"), run(sharedKey(), "job", config));
		// The same run again reports false for both blobs, because their headers already hold
		// these values.
		assertEquals(List.of("Row0|a.txt|en|text/plain|max-age=60|?|?|false",
				"Row2|c.txt|en|text/plain|max-age=60|?|?|false"), run(sharedKey(), "job", config));

		// The content type and MD5 were not part of the settings, so the test expects the node to
		// keep them instead of replacing the whole header set.
		final BlobProperties a = container.getBlobClient("a.txt").getProperties();
		assertEquals("en", a.getContentLanguage());
		assertEquals("max-age=60", a.getCacheControl());
		assertEquals("text/plain", a.getContentType());
		assertArrayEquals(md5, a.getContentMd5());
		// b.csv did not match, so its old language stays and it still has no cache control.
		final BlobProperties b = container.getBlobClient("b.csv").getProperties();
		assertEquals("de", b.getContentLanguage());
		assertNull(b.getCacheControl());
	}

	/**
	 * The two credentials other than the shared key: a SAS URL for one container and an unsigned
	 * JWT for Azurite's basic OAuth mode; each takes the container name, which the SAS URL needs.
	 */
	static Stream<Function<String, Credential>> credentials() {
		return Stream.of(c -> new AzureStorageSasUrlCredential(azurite.sasUrl(c)),
				c -> new JWTCredential(Azurite.jwt(Duration.ofHours(1)), azurite.endpoint()));
	}

	@ParameterizedTest
	@MethodSource("credentials")
	void writesWithSasUrlAndTokenCredentials(final Function<String, Credential> credential) throws Exception {
		// A fresh container per parameter, since with a shared one the second run would find x.txt
		// already inline and report false.
		final String name = "cred" + System.nanoTime();
		final BlobContainerClient container = container(name);
		upload(container, "x.txt", new BlobHttpHeaders());
		// Only content disposition is active, so the other cells show the blob's own headers: no
		// language, text/plain from the upload.
		assertEquals(List.of("Row0|x.txt|?|text/plain|?|inline|?|true"),
				run(credential.apply(name), name, s -> set(s.contentDisposition, "inline")));
		assertEquals("inline", container.getBlobClient("x.txt").getProperties().getContentDisposition());
	}

	@Test
	void failsWithoutAStorageCredential() {
		// The endpoint lookup rejects the credential before the node's own "Unsupported credential type"
		final Exception e = assertThrows(IOException.class, () -> run(() -> "Other", "none", s -> {
		}));
		assertEquals("No Azure storage endpoint in a credential of type Other", e.getMessage());
		// Without any credential the failure is a NoSuchElementException, not the IOException
		// above.
		assertThrows(NoSuchElementException.class, () -> run(null, "none", s -> {
		}));
	}

	@Test
	void emptyActiveValueClearsAndInactiveHeaderIsKept() throws Exception {
		final BlobContainerClient container = container("rules");
		upload(container, "x", new BlobHttpHeaders().setContentLanguage("de").setContentEncoding("gzip"));
		upload(container, "y", new BlobHttpHeaders().setContentEncoding("gzip"));
		// x reports true because the active empty language clears its "de"; y reports false
		// because it has no language to clear; both keep gzip.
		assertEquals(List.of("Row0|x|?|text/plain|?|?|gzip|true", "Row1|y|?|text/plain|?|?|gzip|false"),
				run(sharedKey(), "rules", s -> {
					set(s.contentLanguage, "");
					// Sets the value without switching the header on, unlike set, so "br" is never
					// written.
					s.contentEncoding.value.setStringValue("br");
				}));
		final BlobProperties x = container.getBlobClient("x").getProperties();
		// An active empty value removes the header rather than storing an empty string.
		assertNull(x.getContentLanguage());
		assertEquals("gzip", x.getContentEncoding());
		assertEquals("text/plain", x.getContentType());
	}

	private static Credential sharedKey() {
		return new AzureStorageSharedKeyCredential(azurite.endpoint(), Azurite.ACCOUNT_NAME, Azurite.ACCOUNT_KEY);
	}

	/**
	 * Creates the container or returns the existing one, so a name used twice is harmless.
	 */
	private static BlobContainerClient container(final String name) {
		return azurite.serviceClient().createBlobContainerIfNotExists(name);
	}

	/** Uploads a small text blob with the headers (Content-Type text/plain unless set) and its MD5. */
	private static byte[] upload(final BlobContainerClient container, final String name, final BlobHttpHeaders headers)
			throws Exception {
		final byte[] data = ("content of " + name).getBytes();
		final byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
		// Blobs uploaded without a content type get text/plain, which the expected rows rely on.
		if (headers.getContentType() == null) {
			headers.setContentType("text/plain");
		}
		// The MD5 is sent with the headers so the blob stores it as its content hash; the two
		// nulls are the timeout and the request context.
		container.getBlobClient(name).uploadWithResponse(
				new BlobParallelUploadOptions(BinaryData.fromBytes(data)).setHeaders(headers.setContentMd5(md5)), null,
				null);
		return md5;
	}

	private static void set(final AzureStorageHttpHeadersNodeSettings.SettingsPair pair, final String value) {
		// A header is written only when its switch is on, so both the switch and the value are
		// set.
		pair.active.setBooleanValue(true);
		pair.value.setStringValue(value);
	}

	/** Executes the node through the host; returns the rows as "key|cell|...". */
	private static List<String> run(final Credential credential, final String container,
			final Consumer<AzureStorageHttpHeadersNodeSettings> config) throws Exception {
		// The settings are saved under a "model" child of the root, the same layout the OAuth
		// tests read back with getNodeSettings("model").
		final AzureStorageHttpHeadersNodeSettings settings = new AzureStorageHttpHeadersNodeSettings();
		settings.blobContainerName.setStringValue(container);
		config.accept(settings);
		final NodeSettings root = new NodeSettings("settings");
		settings.saveSettingsTo(root.addNodeSettings("model"));
		// The credential goes in as the node's input port object, and the first output is the
		// table of changed blobs.
		final BufferedDataTable table = (BufferedDataTable) Host.execute(new AzureStorageHttpHeadersNodeFactory(), root,
				new CredentialPortObject(credential), List.of()).outputs()[0];
		final List<String> rows = new ArrayList<>();
		for (final DataRow row : table) {
			final StringBuilder line = new StringBuilder(row.getKey().getString());
			for (int i = 0; i < row.getNumCells(); i++) {
				// Each cell is rendered with its toString, which is where "?" for missing cells
				// comes from.
				line.append('|').append(row.getCell(i));
			}
			rows.add(line.toString());
		}
		return rows;
	}
}
