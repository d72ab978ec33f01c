/*
 * Each test runs with os.name set to Windows 10 and user.home inside a temporary folder, so the
 * repository file lives at home/.Selranix/repo.jks. setUp saves both properties and tearDown puts
 * them back. testKeystore loads a JKS resource holding the alias "test", and saveOldFormat writes
 * it the way older files were written. The tests then check CryptoDeviceManager's save and load,
 * LocalPathKey's storage of the key in hidden folders, and main's rewrite of the file.
 */
package br.com.selranix.repo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Testa a gravacao e a leitura da chave e do repositorio, e a conversao feita pelo main.
 * APPDATA vem do surefire; user.home e os.name sao trocados em cada teste.
 */
public class RepositoryTest
{

	// A chave em texto e em hexadecimal; o texto tem caracteres de um byte, como pede a 2a leitura
	private static final String PLAIN = "1234567890abcdef";
	/**
	 * Thirty-two hex digits; dropping the first two leaves 30 digits, the 15-byte key the first
	 * test expects to fail.
	 */
	private static final String KEY = "31323334353637383930616263646566";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds the JVM-wide value from before the test so tearDown can put it back for later tests.
	 */
	private String osName;
	private String userHome;
	private File repo;

	@Before
	public void setUp() throws Exception
	{
		osName = System.getProperty("os.name");
		userHome = System.getProperty("user.home");
		File home = tmp.newFolder("home");
		System.setProperty("os.name", "Windows 10");
		System.setProperty("user.home", home.getPath());
		repo = new File(home, ".Selranix/repo.jks");
		// Creates .Selranix so saveOldFormat and Files.write never hit a missing parent folder.
		repo.getParentFile().mkdirs();
	}

	@After
	public void tearDown()
	{
		System.setProperty("os.name", osName);
		System.setProperty("user.home", userHome);
	}

	private KeyStore testKeystore() throws Exception
	{
		KeyStore ks = KeyStore.getInstance("jks");
		try (InputStream in = getClass().getResourceAsStream("/test.jks"))
		{
			// If the resource is missing, the stream is null and load makes an empty store, so the
			// containsAlias checks fail.
			ks.load(in, "changeit".toCharArray());
		}
		return ks;
	}

	// Grava como o programa antigo: o keystore com a senha, cifrado com os bytes dos seus 16 primeiros caracteres
	private void saveOldFormat(String password) throws Exception
	{
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		// One string gives both the keystore password and the AES key; for PLAIN the key is its 16
		// ASCII bytes, an AES-128 key.
		testKeystore().store(plain, password.toCharArray());
		try (OutputStream out = new FileOutputStream(repo))
		{
			SecretKeySpec key = new SecretKeySpec(password.substring(0, 16).getBytes(), "AES");
			new AESEncrypter(key).encrypt(new ByteArrayInputStream(plain.toByteArray()), out);
		}
	}

	@Test
	public void savedRepositoryReopensWithItsEntries() throws Exception
	{
		CryptoDeviceManager manager = new CryptoDeviceManager();
		manager.saveRepositoryInNewFormat(testKeystore(), repo.getPath(), KEY);
		// uma chave de 15 bytes nao cifra: o arquivo salvo antes continua inteiro
		assertThrows(Exception.class, () -> manager.saveRepositoryInNewFormat(testKeystore(), repo.getPath(), KEY.substring(2)));
		// Loading after the failed save shows the file from the first save is still readable.
		KeyStore ks = manager.loadRepository(repo.getPath(), KEY);
		assertTrue(ks.containsAlias("test"));
	}

	@Test
	public void secondAndThirdReadingsOpenOldFiles() throws Exception
	{
		CryptoDeviceManager manager = new CryptoDeviceManager();
		saveOldFormat(PLAIN);
		// loadRepository opens both old files with the same KEY even though each was written with
		// a different password and key.
		assertTrue(manager.loadRepository(repo.getPath(), KEY).containsAlias("test"));
		saveOldFormat("\0".repeat(16));
		assertTrue(manager.loadRepository(repo.getPath(), KEY).containsAlias("test"));
	}

	@Test
	public void missingFileGivesNullAndUnreadableFileThrows() throws Exception
	{
		CryptoDeviceManager manager = new CryptoDeviceManager();
		// No file has been written yet, and that gives null, not an exception.
		assertNull(manager.loadRepository(repo.getPath(), KEY));
		Files.write(repo.toPath(), new byte[32]);
		// Thirty-two bytes are two AES blocks but not an encrypted keystore, so every way of
		// reading fails and the error reaches the caller.
		assertThrows(Exception.class, () -> manager.loadRepository(repo.getPath(), KEY));
	}

	@Test
	public void storedKeyIsSplitIntoHiddenFoldersAndReadBack() throws Exception
	{
		LocalPathKey localPathKey = new LocalPathKey();
		localPathKey.addRepositoryPath("abcd");
		assertEquals("abcd", localPathKey.getRepositoryPath());
		// A later call replaces the earlier value, whatever its length.
		localPathKey.addRepositoryPath("0123456789");
		assertEquals("0123456789", localPathKey.getRepositoryPath());
		localPathKey.addRepositoryPath(KEY);
		// A new instance returns the value, so it comes from the files and not from the first
		// object.
		assertEquals(KEY, new LocalPathKey().getRepositoryPath());
		String appdata = System.getenv("APPDATA") + "\\Selranix";
		String home = System.getProperty("user.home") + "\\{71192FE0-B7F9-4B0D-762B-0FC432265431}";
		String[] names = { "504752455050", "504752455053", "504752455054", "504752455051" };
		for (int i = 0; i < 4; i++)
		{
			// The 32 characters are split into four files of 8 characters each: parts 0 and 1
			// under APPDATA, and parts 2 and 3 under the folder in user.home.
			String part = new String(Files.readAllBytes(Paths.get(i < 2 ? appdata : home, names[i])));
			assertEquals(KEY.substring(i * 8, i * 8 + 8), part);
		}
		assertEquals(true, Files.getAttribute(Paths.get(appdata), "dos:hidden"));
		assertEquals(true, Files.getAttribute(Paths.get(home), "dos:hidden"));
	}

	@Test
	public void nothingStoredGivesEmptyKeyAndFailedStoreThrows() throws Exception
	{
		// Nothing is stored under this test's new user.home, and the result is an empty string,
		// not null.
		assertEquals("", new LocalPathKey().getRepositoryPath());
		// a pasta da chave nao pode ser criada dentro de um arquivo
		System.setProperty("user.home", tmp.newFile().getPath() + "/home");
		assertThrows(IOException.class, () -> new LocalPathKey().addRepositoryPath(KEY));
	}

	@Test
	public void mainRewritesRepositoryInFirstReadingFormat() throws Exception
	{
		new LocalPathKey().addRepositoryPath(KEY);
		saveOldFormat(PLAIN);
		// main finds the stored key, opens the old file and writes it back.
		CryptoDeviceManager.main(new String[0]);
		// In the rewritten file the AES key is the 16 bytes of PLAIN.
		byte[] key = PLAIN.getBytes();
		byte[] dec = new AESEncrypter(new SecretKeySpec(key, "AES")).decrypt(Files.readAllBytes(repo.toPath()));
		KeyStore ks = KeyStore.getInstance("jks");
		// The keystore password is the Base64 text of those bytes: 16 bytes give 24 characters
		// ending in "==".
		ks.load(new ByteArrayInputStream(dec), Base64.getEncoder().encodeToString(key).toCharArray());
		assertTrue(ks.containsAlias("test"));
	}

	@Test
	public void mainWithoutKeyLeavesRepository() throws Exception
	{
		saveOldFormat(PLAIN);
		byte[] before = Files.readAllBytes(repo.toPath());
		// With no key stored, main leaves the file exactly as it was, byte for byte.
		CryptoDeviceManager.main(new String[0]);
		assertArrayEquals(before, Files.readAllBytes(repo.toPath()));
	}
}
