/*
 * Exercises the G53 print service through the published webapp, its plain-text errors, and the G53
 * module run directly on a session connected to the stub. print asks the stub for fresh tokens on
 * every call, so each request is authenticated on its own.
 */
package Telbetix.smeui.uig53.service;

import static Telbetix.smeui.uig53.service.H53TestServers.request;
import static Telbetix.smeui.uig53.service.H53TestServers.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.uig53.UIG53ModuleCustom;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

/**
 * Documenti G53: print del servizio, i suoi errori e il modulo su una sessione diretta.
 */
public class PrintTest {

	/**
	 * The amount uses Italian separators and must come back rewritten in each request locale.
	 * File(allegato.pdf) names the attachment that the first test saves into the stub's file
	 * folder.
	 */
	private static final String FUN = "F(G53;X1SER_37;H53.PDF) 1(MB;SCP_G53;X1_NSPE) P(Nam(Nota spese) TOTSPE(1.234,50) File(allegato.pdf))";

	private static HttpRequest.Builder print(String aFun, String aLanguageTag) throws Exception {
		FUNConnector vTokens = H53TestServers.authenticate(H53TestServers.FUN_PROVIDER);
		// The fun is URL-encoded because it holds spaces, parentheses and semicolons. The
		// authorization header travels as sessionId and the refresh code as refreshId.
		return request("/service/print?fun=" + URLEncoder.encode(aFun, StandardCharsets.UTF_8))
				.header("funProviderUrl", H53TestServers.FUN_PROVIDER).header("sessionId", vTokens.getAuthorizationHeader())
				.header("refreshId", vTokens.getRefreshCode()).header("languageTag", aLanguageTag);
	}

	private static String text(PDDocument aPdf) throws Exception {
		return new PDFTextStripper().getText(aPdf);
	}

	@Test
	public void printAnswersThePdfInTheRequestLocale() throws Exception {
		H53TestServers.startWebapp();
		try (PDDocument vAttachment = new PDDocument()) {
			PDPage vPage = new PDPage();
			vAttachment.addPage(vPage);
			try (PDPageContentStream vStream = new PDPageContentStream(vAttachment, vPage)) {
				vStream.beginText();
				vStream.setFont(PDType1Font.HELVETICA, 12);
				vStream.showText("Pagina allegata");
				vStream.endText();
			}
			// The one-page attachment is saved where the stub serves files, so the printed PDF
			// must have two pages: the document and this page.
			vAttachment.save(new File(H53TestServers.FILES, "allegato.pdf"));
		}
		// Each case pairs a language tag with the expected amount line: 1.234,50 from the fun
		// becomes 1,234.50 for en-US and stays 1.234,50 for de-DE.
		for (String[] vCase : new String[][] { { "en-US", "TOTSPE: 1,234.50" }, { "de-DE", "TOTSPE: 1.234,50" } }) {
			HttpResponse<byte[]> vResponse = send(print(FUN, vCase[0]));
			assertEquals(200, vResponse.statusCode());
			assertTrue(vResponse.headers().firstValue("Content-Disposition").get().startsWith("attachment"));
			try (PDDocument vPdf = PDDocument.load(vResponse.body())) {
				String vText = text(vPdf);
				assertTrue(vText.contains("Nam: Nota spese") && vText.contains(vCase[1]), vText);
				assertEquals(2, vPdf.getNumberOfPages());
				assertTrue(vText.contains("Pagina allegata"));
				assertTrue(vPdf.getPage(0).getResources().getXObjectNames().iterator().hasNext(), "immagine dell'oggetto");
			}
		}
	}

	@Test
	public void printAndDownloadErrors() throws Exception {
		String[][] vMissing = { { "funProviderUrl", "fun provider header param, missing or empty" },
				{ "sessionId", "session code header param, missing or empty" } };
		for (String[] vCase : vMissing) {
			HttpRequest.Builder vRequest = print(FUN, "it-IT");
			// setHeader replaces the header set by print, so an empty value must be refused like a
			// missing one, with its own 400 message as the body.
			vRequest.setHeader(vCase[0], "");
			HttpResponse<byte[]> vResponse = send(vRequest);
			assertEquals(400, vResponse.statusCode());
			assertEquals(vCase[1], new String(vResponse.body()));
		}
		assertEquals("fun query param, missing or empty", new String(send(print("", "it-IT")).body()));

		// Rewriting the configuration with no extra lines drops imageServiceUrl, so the next print
		// must fail with 500 and name that key. The finally block puts the line back so later
		// tests still find the image service.
		H53TestServers.writeConfig("");
		try {
			HttpResponse<byte[]> vResponse = send(print(FUN, "it-IT"));
			assertEquals(500, vResponse.statusCode());
			assertTrue(new String(vResponse.body()).contains("imageServiceUrl"));
		} finally {
			H53TestServers.writeConfig("imageServiceUrl=http://localhost:9999/image\n");
		}

		// The path was never produced by session "x", so the download must be refused.
		HttpResponse<byte[]> vDownload = send(request("/service/download?filePath=pom.xml").header("sessionId", "x"));
		assertTrue(new String(vDownload.body()).contains("not created by your session"));
	}

	@Test
	public void demoModuleWritesTheDocumentOverADirectSession() throws Exception {
		H53TestServers.startStub();
		LoocupSession vSession = SessionManager.getInstance().createSession("localhost", "DEMUSR", "<password>", "GES_DEMO", false, null);
		// The transaction is opened first so that the module, and getWorkFolder with its null
		// output folder, find this session on the thread. The assertion below checks that the
		// output therefore lands in the session's work folder.
		SessionManager.getInstance().openTransaction(vSession.getClientSessionID());
		try {
			vSession.connect(false);
			vSession.initEnvironment(true);
			UIG53ModuleCustom vModule = new UIG53ModuleCustom(null,
					UIFunInputStructure.getFunInputStructure("F(G53;X1SER_37;H53.PDF) P(NOME(DEMUSR) Mese(06))", false), null, false, true);
			vModule.work();
			assertEquals(vSession.getWorkFolder(), vModule.getOutputFile().getParentFile());
			try (PDDocument vPdf = PDDocument.load(vModule.getOutputFile())) {
				assertTrue(text(vPdf).contains("NOME: DEMUSR"));
			}
		} finally {
			// The transaction is closed before disconnect. disconnect must also delete the
			// session's work folder, which the last assertion checks once the PDF has been read.
			SessionManager.getInstance().closeTransaction();
			SessionManager.getInstance().disconnect(vSession.getClientSessionID());
		}
		assertTrue(!vSession.getWorkFolder().exists(), "disconnect toglie i file della sessione");
	}
}
