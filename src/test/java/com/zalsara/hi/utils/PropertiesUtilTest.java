/*
 * Loads test.properties from the classpath and a file written to a temp directory, and checks list
 * values, defaults and the failures for missing keys and files.
 */
package com.zalsara.hi.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesUtilTest {

	@Test
	void loadsFromClasspathAndAbsolutePath(@TempDir Path dir) throws Exception {
		PropertiesUtil props = PropertiesUtil.newInstance("test.properties");
		// A multi-value entry splits into three items, and a single value gives a one-item list.
		assertEquals(List.of("a", "b", "c"), props.getPropertyAsList("list"));
		assertEquals(List.of("value"), props.getPropertyAsList("name"));

		Path file = dir.resolve("abs.properties");
		Files.writeString(file, "key=absolute\n");
		// The true flag makes the name a file path instead of a classpath resource.
		assertEquals("absolute", PropertiesUtil.newInstance(file.toString(), true).getProperty("key"));
	}

	@Test
	void missingKeysAndFiles() throws Exception {
		PropertiesUtil props = PropertiesUtil.newInstance("test.properties");
		// A missing key with no default throws IllegalStateException. With a default, the default
		// is returned.
		assertThrows(IllegalStateException.class, () -> props.getProperty("missing"));
		assertEquals("default", props.getProperty("missing", "default"));
		assertThrows(IllegalStateException.class, () -> PropertiesUtil.newInstance("absent.properties"));
	}
}
