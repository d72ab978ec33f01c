/*
 * Static helpers with no shared state. They turn hex text into bytes or one-character-per-byte
 * strings and back, and read, write, create, hide or remove files and folders through
 * java.nio.file.
 */
package br.com.selranix.repo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Funcoes auxiliares de conversao hexadecimal e de arquivos e pastas.
 */
public class Utils
{

	/**
	 * Cada par de digitos hexadecimais vira um caractere.
	 */
	public static String convertHexToStr(String hex)
	{
		StringBuilder str = new StringBuilder();
		for (byte b : convertHexToByteArray(hex))
		{
			// Masking with 0xff keeps bytes above 0x7f from going negative, so "ff" gives char 255
			// and not a sign-extended value.
			str.append((char) (b & 0xff));
		}
		return str.toString();
	}

	/**
	 * Cada par de digitos hexadecimais vira um byte.
	 */
	public static byte[] convertHexToByteArray(String hex)
	{
		// An odd length drops the last digit, so "abc" gives the one byte 0xab; a pair that is not
		// hex makes parseInt throw NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			// The cast keeps the low 8 bits, so "ff" parses to 255 and is stored as -1.
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	public static String asHex(byte[] b)
	{
		StringBuilder hex = new StringBuilder();
		for (byte x : b)
		{
			// %02x pads to two lowercase digits and prints a negative byte as unsigned, so 10
			// gives "0a" and -1 gives "ff", which undoes convertHexToByteArray.
			hex.append(String.format("%02x", x));
		}
		return hex.toString();
	}

	public static byte[] getBytesFromFile(File f) throws IOException
	{
		return Files.readAllBytes(f.toPath());
	}

	public static String ReadTextFromFile(String path) throws IOException
	{
		// The bytes are decoded with the platform default charset.
		return new String(Files.readAllBytes(Paths.get(path)));
	}

	public static void saveFile(File f, byte[] data) throws IOException
	{
		Files.write(f.toPath(), data);
	}

	public static void verifyDirectory(String path) throws IOException
	{
		// Missing parents are created too, and a folder that already exists is not an error.
		Files.createDirectories(Paths.get(path));
	}

	public static void hideDirectory(String path) throws IOException
	{
		// The dos view exists only on DOS-compatible file stores; elsewhere setAttribute throws.
		Files.setAttribute(Paths.get(path), "dos:hidden", true);
	}

	/**
	 * Remove a pasta com todo o seu conteudo; uma pasta inexistente nao e erro.
	 */
	public static void deleteDirectory(String path) throws IOException
	{
		Path dir = Paths.get(path);
		if (!Files.exists(dir))
		{
			return;
		}
		try (Stream<Path> paths = Files.walk(dir))
		{
			// A parent path sorts before its children, so the reversed order deletes files and
			// subfolders before the folder that holds them.
			for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
			{
				Files.delete(p);
			}
		}
	}

	/**
	 * A pasta da variavel de ambiente APPDATA, ou null quando ela nao existe.
	 */
	public static String getFixedAppDataDir()
	{
		return System.getenv("APPDATA");
	}
}
