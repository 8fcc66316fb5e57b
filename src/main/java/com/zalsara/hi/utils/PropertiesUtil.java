/*
 * Loads properties from a classpath resource or an absolute file path at construction, and makes
 * plain lookups strict: reading a missing key without a default throws instead of returning null.
 * The two-file constructor loads a base file and then an override file, so a key found in both
 * keeps the override's value. getPropertyAsList relies on the strict lookup and splits the value
 * on commas.
 */
package com.zalsara.hi.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class PropertiesUtil extends Properties {
	private static final Logger logger = Logger.getLogger(PropertiesUtil.class);
	private static final long serialVersionUID = -8910438155413807833L;

	protected PropertiesUtil(String filename) throws IOException {
		loadFile(filename);
	}

	protected PropertiesUtil(String filename, Boolean isAbsolutePath) throws IOException {
		loadFile(filename, isAbsolutePath);
	}

	protected PropertiesUtil(String filename, String overrideFilename) throws IOException {
		this(filename);
		loadFile(overrideFilename);
	}

	protected void loadFile(String filename, Boolean isAbsolutePath) throws IOException {
		// The flag is unboxed, so a null value throws NullPointerException; false falls back to
		// the classpath lookup.
		if (!isAbsolutePath) {
			loadFile(filename);
		} else {
			File file = new File(filename);
			try (FileInputStream fin = new FileInputStream(file)) {
				load(fin);
			}
		}
	}

	protected void loadFile(String filename) throws IOException {
		InputStream in = null;
		try {
			// The leading slash makes the name resolve from the classpath root rather than from
			// this class's package.
			final String path = MessageFormat.format("/{0}", filename);
			final URL resourceUrl = PropertiesUtil.class.getResource(path);
			// The URL is only logged; the properties are loaded from the stream opened on the next
			// line.
			logger.debug("Loading properties file: {0}", resourceUrl);
			in = PropertiesUtil.class.getResourceAsStream(path);
			if (in == null) {
				throw new IllegalStateException(MessageFormat.format(
						"loadFile: Unable to find the properties file named {0}.  Please make sure it is on the CLASSPATH.",
						filename));
			}
			load(in);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	public static PropertiesUtil newInstance(String filename, Boolean isAbsolutePath)
			throws FileNotFoundException, IOException {
		return new PropertiesUtil(filename, isAbsolutePath);
	}
	public static PropertiesUtil newInstance(String filename) throws FileNotFoundException, IOException {
		return new PropertiesUtil(filename);
	}

	/**
	 * Get list value using key.
	 * It splits the property values by a comma ",".
	 * @param key
	 * @return List
	 */
	public List<String> getPropertyAsList(String key) {
		if(key == null) {
			throw new NullPointerException("getPropertyAsList: was passed a null key.");
		}
		String prop = getProperty(key);
		if (prop != null) {
			if (prop.contains(",")) {
			    // Parts are not trimmed and trailing empty parts are dropped, so "a, b,," gives
			    // ["a", " b"]. The list is fixed-size, so add or remove throws.
			    return Arrays.asList(prop.split(","));
			} else {
				return Arrays.asList(new String[] { prop });
			}
		} else {
			throw new IllegalStateException(MessageFormat.format("getPropertyAsList: key ({0}) not found.", key));
		}
	}

	// This method returns defaultValue if key doesn't exists in super.
	@Override
	public String getProperty(String key, String defaultValue) {
		if (!this.containsKey(key)) {
			return defaultValue;
		}
		return super.getProperty(key);
	}

	// Overriding to prevent getting property that doesn't exist without defaults.
	@Override
	public String getProperty(String key) {
		// getPropertyAsList depends on this check, so a missing key there fails with this message.
		if (!this.containsKey(key)) {
			throw new IllegalStateException(
					MessageFormat.format("Expected property {0} to exist but it wasn't found.", key));
		}
		return super.getProperty(key);
	}
}
