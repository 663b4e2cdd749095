/*
 * Reads the public.xml that aapt wrote, at the path in the aapt.public.xml system property, and
 * fails at once if any <public> entry follows its PRIVATE SECTION marker. It then checks each
 * pinned type, name and id against the static int of the same name in the matching nested R class.
 * Every mismatch or missing field is collected before asserting, so one run reports all of them.
 */
package com.meltavex.qixunproject;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** Every resource that aapt packaged is pinned in res/values/public.xml to its value in the committed R. */
public class PinnedIdsTest {
	@Test
	public void everyResourceIsPinnedAndMatchesR() throws Exception {
		String text = Files.readString(new File(System.getProperty("aapt.public.xml")).toPath());
		int priv = text.indexOf("PRIVATE SECTION");
		if (priv >= 0 && text.substring(priv).contains("<public ")) {
			fail("resources without a <public> id in res/values/public.xml:\n" + text.substring(priv));
		}
		Matcher m = Pattern.compile("<public type=\"(\\w+)\" name=\"([\\w.]+)\" id=\"0x([0-9a-f]+)\"").matcher(text);
		List<String> errors = new ArrayList<>();
		int n = 0;
		while (m.find()) {
			n++;
			// R field names cannot hold dots, so a resource name such as Theme.App is looked up as
			// R$style.Theme_App.
			String type = m.group(1), name = m.group(2).replace('.', '_');
			// Parsed as a long and then narrowed, because Integer.parseInt would reject any id
			// with the top bit set; 0x80000000, for example, becomes Integer.MIN_VALUE here
			// instead of throwing.
			int id = (int) Long.parseLong(m.group(3), 16);
			try {
				Field f = Class.forName("com.meltavex.qixunproject.R$" + type).getField(name);
				if (f.getInt(null) != id) {
					errors.add(type + "/" + name + ": R=0x" + Integer.toHexString(f.getInt(null)) + " aapt=0x" + Integer.toHexString(id));
				}
			} catch (ClassNotFoundException | NoSuchFieldException e) {
				errors.add(type + "/" + name + " missing from R");
			}
		}
		// Guards against a pattern that matches nothing, which would leave errors empty and let
		// the test pass.
		assertTrue("nothing parsed", n > 0);
		assertEquals(List.of(), errors);
	}
}
