/*
 * Checks that getEncoding reads the encoding from the XML prolog and falls back to UTF-8 when
 * there is no prolog, even if an element has an attribute named encoding.
 */
package Telbetix.smeui.uig53.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

public class UtilsTest {

	@Test
	public void encodingComesFromTheXmlPrologElseUtf8() throws Exception {
		assertEquals("ISO-8859-1", Utils.getEncoding("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a/>".getBytes(StandardCharsets.US_ASCII)));
		assertEquals("UTF-8", Utils.getEncoding("<a encoding=\"X\"/>".getBytes(StandardCharsets.US_ASCII)));
	}
}
