package com.zalsara.hi.utils;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

/**
 * Static helpers drawing from one shared SecureRandom.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value = { "WMI_WRONG_MAP_ITERATOR", "DM_DEFAULT_ENCODING" },
        justification="WMI_WRONG_MAP_ITERATOR: We need to print the keys as well as the entries,"
                + "DM_DEFAULT_ENCODING: Falling back to the default platform encoding is suitable.")
public final class RandomUtil {
	private static final SecureRandom rand;
	private static final String validChars = "WXaM1NbSTcdA453BCefyzDVwxIYZEFghijkRUlmG78HnopPQqrsKLtFu90vDEJO26+_)(*^%$#@!";

	static {
		// The extra seed material is the current time followed by every environment variable's
		// name and value.
		StringBuilder sb = new StringBuilder(String.valueOf(System.currentTimeMillis()));
		Map<String, String> env = System.getenv();
		for(String name : env.keySet()){
			sb.append(MessageFormat.format("{0}{1}", name, env.get(name)));
		}
		byte[] bytes = null;
		try {
			// Use UTF-8 for platform independent security
			bytes = sb.toString().getBytes(Charset.forName("UTF-8"));
		} catch (UnsupportedCharsetException e) {
			// Fall back to the platform default encoding
			bytes = sb.toString().getBytes();
		}
		rand = new SecureRandom();
		// Let the generator seed itself first so the extra bytes only supplement its entropy
		rand.nextBytes(new byte[8]);
		rand.setSeed(bytes);
	}

	RandomUtil() {
		throw new IllegalStateException("This class is not intended to be instantiated.");
	}

	/**
	 * Generates a random string using the characters in RandomUtil.validChars
	 * @param length (integer)
	 * @return String
	 */
	public static String getRandomString(int length) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < length; i++) {
			sb.append(validChars.charAt(rand.nextInt(validChars.length())));
		}
		return sb.toString();
	}

	/**
	 * Generates a random string of length length using the set of characters defined in validChars
	 * @param length (integer)
	 * @param validChars (String of character to use to generate string)
	 * @return String
	 */
	public static String getRandomString(int length, String validChars) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < length; i++) {
			sb.append(validChars.charAt(rand.nextInt(validChars.length())));
		}
		return sb.toString();
	}

	/**
	 * Return a random item from the list.
	 *
	 * @return an item from the list, or null if the list is empty.
	 */
	public static <T> T getRandomItem(List<T> list) {
		synchronized (list) {
	        if(list.isEmpty()) {
	            return null;
	        }
	        return list.get(rand.nextInt(list.size()));
		}
	}
}
