package monitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.List;

import javax.swing.filechooser.FileFilter;

import monitor.misc.FileExtensionFilter;
import monitor.misc.NumberFormat;
import monitor.ui.components.FileChooser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Static helper methods for number conversion, files and lists.
 */
public final class Util
{
	private Util()
	{
	}
	
	/**
	 * Reverses the byte order of a value of a given size.
	 * 
	 * @param value
	 *            the value.
	 * @param size
	 *            the size of the value (in bytes).
	 * @return the value with its bytes in reverse order.
	 */
	public static BigInteger flipBytes(BigInteger value, int size)
	{
		BigInteger result = BigInteger.ZERO;
		for (int i = 0; i < size; i++)
		{
			BigInteger b = value.shiftRight(i * 8).and(BigInteger.valueOf(0xFF));
			result = result.or(b.shiftLeft((size - 1 - i) * 8));
		}
		return result;
	}
	
	/**
	 * Converts a value of a given size (in bytes) to a string.
	 * 
	 * @param value
	 *            the value (taken as unsigned).
	 * @param size
	 *            the size of the value (in bytes).
	 * @param format
	 *            the number format.
	 * @param pad
	 *            if leading zeros pad the string to the width of the size.
	 * @param prefix
	 *            if the format's prefix ("0x" for hex) is added.
	 * @return the string.
	 */
	public static String convertToString(BigInteger value, int size,
			NumberFormat format, boolean pad, boolean prefix)
	{
		BigInteger mask = BigInteger.ONE.shiftLeft(size * 8).subtract(BigInteger.ONE);
		BigInteger unsigned = value.and(mask);
		String digits = unsigned.toString(format.getRadix());
		if (format == NumberFormat.HEX)
		{
			digits = digits.toUpperCase();
		}
		if (pad)
		{
			int width = mask.toString(format.getRadix()).length();
			StringBuilder padded = new StringBuilder();
			for (int i = digits.length(); i < width; i++)
			{
				padded.append('0');
			}
			digits = padded.append(digits).toString();
		}
		return (prefix ? format.getPrefix() : "") + digits;
	}
	
	/**
	 * Converts a string to a value of a given size (in bytes).
	 * 
	 * <p>
	 * A hex string may carry the "0x" prefix. A negative decimal string gives
	 * its two's complement within the size.
	 * </p>
	 * 
	 * @param str
	 *            the string.
	 * @param size
	 *            the size of the value (in bytes).
	 * @param format
	 *            the number format of the string.
	 * @return the value.
	 * 
	 * @throws NumberFormatException
	 *             if the string is not a number of the format or does not fit
	 *             in the size.
	 */
	public static BigInteger convertFromString(String str, int size,
			NumberFormat format) throws NumberFormatException
	{
		String s = str.trim();
		String prefix = format.getPrefix();
		if (prefix.length() > 0 && s.toLowerCase().startsWith(prefix))
		{
			s = s.substring(prefix.length());
		}
		BigInteger value = new BigInteger(s, format.getRadix());
		BigInteger limit = BigInteger.ONE.shiftLeft(size * 8);
		if (value.signum() < 0)
		{
			if (value.negate().compareTo(limit.shiftRight(1)) > 0)
			{
				throw new NumberFormatException("Value out of range: " + str);
			}
			value = value.add(limit);
		}
		if (value.compareTo(limit) >= 0)
		{
			throw new NumberFormatException("Value out of range: " + str);
		}
		return value;
	}
	
	/**
	 * Converts a long to an upper-case hex string without prefix.
	 * 
	 * @param value
	 *            the value.
	 * @param minDigits
	 *            the minimum number of digits (padded with zeros).
	 * @return the hex string.
	 */
	public static String longToHex(long value, int minDigits)
	{
		StringBuilder hex = new StringBuilder(Long.toHexString(value).toUpperCase());
		while (hex.length() < minDigits)
		{
			hex.insert(0, '0');
		}
		return hex.toString();
	}
	
	/**
	 * Converts a hex string without prefix to a long.
	 * 
	 * @throws NumberFormatException
	 *             if the string is not hex.
	 */
	public static long hexToLong(String hex) throws NumberFormatException
	{
		return Long.parseUnsignedLong(hex.trim(), 16);
	}
	
	/**
	 * Checks if a file name names an existing file.
	 */
	public static boolean isFile(String fileName)
	{
		return fileName != null && fileName.length() > 0 && new File(fileName).isFile();
	}
	
	/**
	 * Computes the MD5 hash of a file.
	 * 
	 * @return the hash as lower-case hex, or <code>null</code> on error.
	 */
	public static String computeFileMD5(String fileName)
	{
		try (InputStream in = new FileInputStream(fileName))
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				md5.update(buffer, 0, n);
			}
			return String.format("%032x", new BigInteger(1, md5.digest()));
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Copies a file, replacing the destination.
	 */
	public static void copyFile(String from, String to) throws IOException
	{
		Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
	}
	
	/**
	 * Rewrites the file paths of an XML document.
	 * 
	 * <p>
	 * Every element whose name ends in "_file" holds a path. Saving turns
	 * those paths relative to the project folder; loading turns relative paths
	 * back to absolute ones.
	 * </p>
	 * 
	 * @param doc
	 *            the document.
	 * @param projectDir
	 *            the project folder.
	 * @param makeRelative
	 *            <code>true</code> to make paths relative,
	 *            <code>false</code> to make them absolute.
	 */
	public static void processXMLDocFilePaths(Document doc, String projectDir,
			boolean makeRelative)
	{
		Path base = Paths.get(projectDir).toAbsolutePath().normalize();
		NodeList elements = doc.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++)
		{
			Element element = (Element) elements.item(i);
			String path = element.getTextContent().trim();
			if (!element.getTagName().endsWith("_file") || path.length() == 0)
			{
				continue;
			}
			Path file = Paths.get(path);
			if (makeRelative && file.isAbsolute() && file.getRoot().equals(base.getRoot()))
			{
				element.setTextContent(base.relativize(file.normalize()).toString());
			}
			else if (!makeRelative && !file.isAbsolute())
			{
				element.setTextContent(base.resolve(file).normalize().toString());
			}
		}
	}
	
	/**
	 * Finds an object in a list by identity.
	 * 
	 * @return the object, or <code>null</code> if it is not in the list.
	 */
	public static Object findObjectInList(List<?> list, Object object)
	{
		for (Object item : list)
		{
			if (item == object)
			{
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Adds the first extension of the chooser's selected filter to a file name
	 * that has no extension.
	 */
	public static String processFileChooserFilename(String fileName,
			FileChooser fileChooser)
	{
		String name = new File(fileName).getName();
		FileFilter filter = fileChooser.getFileFilter();
		if (name.indexOf('.') == -1 && filter instanceof FileExtensionFilter)
		{
			return fileName + "." + ((FileExtensionFilter) filter).getFileExtensions()[0];
		}
		return fileName;
	}
}
