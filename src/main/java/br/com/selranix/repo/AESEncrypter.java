/*
 * Wraps one AES key and builds a new Cipher for every call, so no cipher state is shared between
 * calls. decrypt works on a whole array, while encrypt reads the entire input stream into memory
 * and writes the ciphertext in one write.
 */
package br.com.selranix.repo;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifra e decifra o repositorio com AES (modo padrao do provedor: ECB com PKCS5Padding).
 */
public class AESEncrypter
{

	private SecretKeySpec key;

	public AESEncrypter(SecretKeySpec key)
	{
		this.key = key;
	}

	public byte[] decrypt(byte[] data) throws Exception
	{
		// doFinal throws when the data is not a whole number of blocks or its padding does not
		// check out.
		return cipher(Cipher.DECRYPT_MODE).doFinal(data);
	}

	/**
	 * Le a entrada ate o fim e grava o texto cifrado na saida.
	 */
	public void encrypt(InputStream in, OutputStream out) throws Exception
	{
		out.write(cipher(Cipher.ENCRYPT_MODE).doFinal(in.readAllBytes()));
	}

	private Cipher cipher(int mode) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(mode, key);
		return cipher;
	}
}
