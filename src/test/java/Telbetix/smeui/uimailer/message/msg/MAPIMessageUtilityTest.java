/*
 * Tests MAPIMessageUtility in four ways: its main run in a child JVM on a hand-built .msg file and
 * on failing inputs, the grouping of header rows, the refusal of an attachment name that leaves
 * its folder, and plain-text extraction of the body. msg builds a MAPIMessage whose headers and
 * body are given directly, so those tests need no file.
 */
package Telbetix.smeui.uimailer.message.msg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MAPIMessageUtilityTest {

	@TempDir
	Path tmp;

	static void str(DirectoryEntry d, String id, String v) throws IOException {
		// Stores one string property as a UTF-16LE stream, its name built from the id between a
		// fixed prefix and suffix.
		d.createDocument("__substg1.0_" + id + "001F", new ByteArrayInputStream(v.getBytes(StandardCharsets.UTF_16LE)));
	}

	@Test
	void mainPrintsMessageAttachmentsAndHeaders() throws Exception {
		Path dir = tmp.toRealPath(), msg = dir.resolve("m.msg"), bad = Files.writeString(dir.resolve("bad.msg"), "no");
		try (POIFSFileSystem fs = new POIFSFileSystem(); OutputStream out = Files.newOutputStream(msg)) {
			DirectoryEntry r = fs.getRoot();
			str(r, "0037", "Oggetto prova");
			str(r, "0C1A", "Mario Rossi");
			str(r, "0E04", "Anna Bianchi");
			str(r, "0E03", "Carlo Verdi");
			str(r, "0E02", "Dario Neri");
			str(r, "1000", "Corpo del messaggio");
			str(r, "007D", "X-Uno: primo\r\nReceived: from a\r\n\tby b\r\n");
			DirectoryEntry a = r.createDirectory("__attach_version1.0_#00000000");
			str(a, "3704", "a.txt"); // nome corto: senza, getAttachmentsMap va in NPE
			str(a, "3707", "a.txt");
			a.createDocument("__substg1.0_37010102", new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
			fs.writeFilesystem(out);
		}
		// The arguments mix a file that is not a .msg, a missing one, the valid message and a file
		// holding only "no". Each failing argument must give its own "Could not process" line on
		// stderr while the valid message is still printed. The child runs in dir, so a relative
		// output folder lands there.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), MAPIMessageUtility.class.getName(), "x.txt", "gone.msg", msg.toString(),
				bad.toString()).directory(dir.toFile()).start();
		String out = new String(p.getInputStream().readAllBytes()), err = new String(p.getErrorStream().readAllBytes());
		p.waitFor();
		// The attachment is expected under "c:\temp" resolved against dir. Where backslash is an
		// ordinary character this is a relative name inside dir; where it is a separator it is an
		// absolute path.
		Path saved = dir.resolve("c:\\temp").resolve("a.txt");
		for (String s : new String[] { "****Subject\nOggetto prova\n", "****From\nMario Rossi\n", "****To\nAnna Bianchi\n",
				"****Cc\nCarlo Verdi\n", "****Bcc\nDario Neri\n", "****Body\nCorpo del messaggio\n",
				"****Attach\na.txt: " + saved + "\n", "Received\n\tfrom a\n\tby b\n", "X-Uno\n\tprimo\n" })
			assertTrue(out.contains(s), s + " in:\n" + out + err);
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(saved));
		for (String f : new String[] { "x.txt", "gone.msg", bad.toString() })
			assertTrue(err.contains("Could not process " + f), err);
	}

	static MAPIMessage msg(String body, String... headers) {
		return new MAPIMessage() {
			@Override
			public String[] getHeaders() {
				return headers;
			}

			@Override
			public String getTextBody() {
				return body;
			}
		};
	}

	@Test
	void headersMapGroupsRows() throws Exception {
		// "  by b" and "\tx" start with whitespace, so each continues the previous header. Subject
		// is split at its first colon only, and the repeated Received appends to the same list.
		// The empty value of X-Tag adds no entry, which leaves three keys.
		TreeMap<String, ArrayList<String>> m = MAPIMessageUtility.getHeadersMap(msg(null, "Received: from a", "  by b",
				"Subject: a: b", "Received: from c", "X-Tag:", "\tx"));
		assertEquals(List.of("from a", "by b", "from c"), m.get("Received"));
		assertEquals(List.of("a: b"), m.get("Subject"));
		assertEquals(List.of("x"), m.get("X-Tag"));
		assertEquals(3, m.size());
	}

	@Test
	void extractAttachmentRefusesEscapingName() throws Exception {
		File d = tmp.resolve("d").toFile();
		d.mkdir();
		// "../evil.txt" would resolve into tmp, outside d, so extraction must throw before any
		// file appears there.
		assertThrows(IOException.class, () -> MAPIMessageUtility.extractAttachment(d, "../evil.txt",
				new ByteArrayInputStream(new byte[] { 1 })));
		assertFalse(Files.exists(tmp.resolve("evil.txt")));
	}

	@Test
	void messageTextRawStripsHtml() throws Exception {
		// A body with no html markup comes back unchanged, bare < and &amp; included. An html body
		// loses its tags, &amp; becomes &, and <br> becomes a line break.
		assertEquals("1 < 2 &amp; x", MAPIMessageUtility.getMessageTextRaw(msg("1 < 2 &amp; x")));
		assertEquals("a & b\nc", MAPIMessageUtility.getMessageTextRaw(msg("<html><body>a &amp; b<br>c</body></html>")));
	}
}
