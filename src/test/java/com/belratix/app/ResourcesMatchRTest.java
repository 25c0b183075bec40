package com.belratix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * aapt's own R (target/aapt-r, never compiled) against com.belratix.app.R, which the code inlines:
 * every resource the apk declares must have the same value there, so a resource that res/values/public.xml
 * doesn't pin fails here.
 */
public class ResourcesMatchRTest {
	/**
	 * Matches each nested class up to a closing brace indented four spaces, as aapt writes R.java.
	 * Other indentation finds no class, and count stays 0.
	 */
	private static final Pattern CLASS = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL);
	/**
	 * Only plain int fields, in hex or decimal. int[] arrays don't match and go unchecked.
	 */
	private static final Pattern FIELD = Pattern.compile("public static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);");

	@Test
	public void everyPackagedResourceHasItsValueInR() throws Exception {
		// Debian's aapt writes R.java straight into the -J directory; others under the manifest package
		File aaptR = new File("target/aapt-r/com/misavik/restaurantstory24/R.java");
		if (!aaptR.isFile()) {
			aaptR = new File("target/aapt-r/R.java");
		}
		String source = new String(Files.readAllBytes(aaptR.toPath()), "UTF-8");
		int count = 0;
		Matcher type = CLASS.matcher(source);
		while (type.find()) {
			Matcher field = FIELD.matcher(type.group(2));
			while (field.find()) {
				String name = type.group(1) + "." + field.group(1);
				Class<?> rType = Class.forName("com.belratix.app.R$" + type.group(1));
				// Long.decode then a cast, so a hex value above 0x7fffffff wraps to the same
				// negative int R holds instead of failing to parse.
				assertEquals(name, (int) Long.decode(field.group(2)).longValue(), rType.getField(field.group(1)).getInt(null));
				count++;
			}
		}
		// Keeps a run that checked nothing, say when the patterns stop matching, from passing.
		assertTrue("no resources in " + aaptR, count > 0);
	}
}
