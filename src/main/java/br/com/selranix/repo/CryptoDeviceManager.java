package br.com.selranix.repo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

/**
 * Classe que gerencia a manipulação do repositorio de chaves, tendo as funcionalidades de
 * gravar e ler o repositorio bem com a de converter um repositorio JKS para o novo formato.
 */
public class CryptoDeviceManager 
{
	
	/**
	 * 
	 *  Realiza a leitura do keystore
	 *  
	 * @param keystoreRepositoryFile caminho do arquivo no formato JKS
	 * @param hexaPassword senha do keystore em hexadecimal
	 * @return keystore KeyStore carregado, ou null se o arquivo nao existir
	 * @throws Exception
	 */
	public KeyStore loadRepository(String keystoreRepositoryFile, String hexaPassword) throws Exception
	{
		String keystorePassword = Utils.convertHexToStr(hexaPassword);
		KeyStore keystore = KeyStore.getInstance("jks");
		File file = new File(keystoreRepositoryFile);
		if(!file.exists()){
			/*Nao possui o repositorio, retornar null*/
			return null;
		} 
		// Three readings are tried in order, each re-reading the file. A failure, including a
		// short password, falls through to the next one, and only the third one's exception
		// reaches the caller.
		try {
			// 1 Estrategia, chave em bytes e senha em base 64
			loadRepositoryRepo(keystore,Utils.convertHexToByteArray(hexaPassword),file);
		} catch (Exception key1e) {
			try {
				// A 2a Estrategia, senha convertida do hexadecimal
				loadRepositoryRepo(keystore,keystorePassword,file);			
			} catch (Exception key2e) {
				//A 3a Estrategia de Leitura, senha padrao \0
				loadRepositoryRepo(keystore,Utils.convertHexToStr("00000000000000000000000000000000"),file);
			}//end catch			
		}//end catch
		// If a fallback loaded the file, the keystore is returned but the file stays in its old
		// format.
		return keystore;
	}
	
	private static void loadRepositoryRepo(KeyStore keystore,String keystorePassword,File file) throws IOException, Exception, NoSuchAlgorithmException, CertificateException{
		byte[] dec = Utils.getBytesFromFile(file);
		// The first 16 characters become the AES key, so the password must have at least 16
		// characters. Single-byte characters give a 16-byte key.
		byte[] keyAsBytes = keystorePassword.substring(0, 16).getBytes();
		SecretKeySpec key = new SecretKeySpec(keyAsBytes, "AES");
	    AESEncrypter encrypter = new AESEncrypter(key);
		ByteArrayInputStream is = new ByteArrayInputStream(encrypter.decrypt(dec));
		keystore.load(is, keystorePassword.toCharArray());
		is.close();
	}
	
	private static void loadRepositoryRepo(KeyStore keystore,byte[] keyAsBytes,File file) throws IOException, Exception, NoSuchAlgorithmException, CertificateException{
		byte[] dec = Utils.getBytesFromFile(file);
		SecretKeySpec key = new SecretKeySpec(keyAsBytes, "AES");
	    AESEncrypter encrypter = new AESEncrypter(key);
		ByteArrayInputStream is = new ByteArrayInputStream(encrypter.decrypt(dec));
		// The keystore password is the Base64 of the raw key bytes. It must match what
		// saveRepositoryInNewFormat stores. For example, 32 hex chars give 16 bytes, which encode
		// to 24 Base64 chars.
		String keystorePassword = Base64.getEncoder().encodeToString(keyAsBytes);
		keystore.load(is, keystorePassword.toCharArray());
		is.close();
	}
	
	
	/**
	 * 
	 * Salva o repositorio cifrado no novo formato
	 * 
	 * @param ks KeyStore do java
	 * @param keystoreRepositoryFile caminho do formato JKS
	 * @param hexaPassword senha do keystore em hexadecimal
	 * @throws Exception
	 */
	public void saveRepositoryInNewFormat(KeyStore ks, String keystoreRepositoryFile, String hexaPassword) throws Exception
	{
		
		byte[] keyAsBytes = Utils.convertHexToByteArray(hexaPassword);
		SecretKeySpec key = new SecretKeySpec(keyAsBytes, "AES");
	    AESEncrypter encrypter = new AESEncrypter(key);
	    // save keystore to temp
	    File tmp = File.createTempFile("_TMP_", "_REP_");
	    FileOutputStream fos = new FileOutputStream(tmp);
		String keystorePassword = Base64.getEncoder().encodeToString(keyAsBytes);
	    // This uses the same Base64 password as the first read strategy, so the saved file reopens
	    // on the first try.
	    ks.store(fos, keystorePassword.toCharArray());
	    fos.close();
	    // encrypt to new file
	    InputStream fis = new FileInputStream(tmp);
	    // The encrypted copy is written beside the keystore and moved over it only when complete, so
	    // a failure leaves the old file whole. The unencrypted copy in the temp file is removed only
	    // after both streams are closed.
	    File enc = new File(keystoreRepositoryFile + ".tmp");
	    OutputStream fos2 = new FileOutputStream(enc);
	    encrypter.encrypt(fis, fos2);
	    fis.close();
	    fos2.close();
	    Files.move(enc.toPath(), Paths.get(keystoreRepositoryFile), StandardCopyOption.REPLACE_EXISTING);
	    tmp.delete();
	}
	
	public static final void main(String[] args) 
    {
		CryptoDeviceManager cryptoDeviceManager = new CryptoDeviceManager();
		try {
		    LocalPathKey localPathKey = new LocalPathKey();
		    String hexaPassword = localPathKey.getRepositoryPath();
		    // Only a 32-hex-char key (16 bytes) is accepted. The empty string returned on a read
		    // error also stops here.
		    if(hexaPassword.length() != 32){
		    	return;
		    }
		    String keystoreRepositoryFile = System.getProperty("user.home")+File.separator+".Selranix"+File.separator+"repo.jks";
			KeyStore keystore = cryptoDeviceManager.loadRepository(keystoreRepositoryFile,hexaPassword);
			if(keystore!=null){
				// The file is rewritten in place with the first strategy's format.
				cryptoDeviceManager.saveRepositoryInNewFormat(keystore, keystoreRepositoryFile, hexaPassword);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
