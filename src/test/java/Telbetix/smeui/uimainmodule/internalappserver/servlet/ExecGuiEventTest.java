/*
 * Runs graphic events through ExecGuiEvent without a window, in one session opened on localhost,
 * and checks the XML answer each kind of FUN gets. G53 and REP functions link a produced file, and
 * FLU returns the host answer as fields. The batch graphic mode returns a message, and an unknown
 * component raises an error.
 */
package Telbetix.smeui.uimainmodule.internalappserver.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.uig53.service.H53TestServers;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;

import java.io.File;
import java.nio.file.Files;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Eventi grafici eseguiti senza finestra in una sessione collegata al server sostitutivo.
 */
public class ExecGuiEventTest {

	/**
	 * Client session ID of the shared session, which every test passes to ExecGuiEvent, so connect
	 * must run first.
	 */
	private static String codConn;

	@BeforeAll
	public static void connect() throws Exception {
		H53TestServers.startStub();
		// The server is started before the session is created, connected and given its
		// environment; only after these steps is the client session ID read.
		LoocupSession vSession = SessionManager.getInstance().createSession("localhost", "DEMUSR", "<password>", "GES_DEMO", false, null);
		vSession.connect(false);
		vSession.initEnvironment(true);
		codConn = vSession.getClientSessionID();
	}

	private static Element exec(String aFun) throws Exception {
		// Parses the FUN non-strictly and returns the root element of the XML answer.
		String vXml = new ExecGuiEvent("test").execGuiEvent(UIFunInputStructure.getFunInputStructure(aFun, false), codConn);
		return DocumentHelper.parseText(vXml).getRootElement();
	}

	private static File link(Element aRoot) {
		// Takes the URL attribute of the first Link under Links as a local file path; a missing
		// element gives a NullPointerException.
		return new File(aRoot.element("Links").element("Link").attributeValue("URL"));
	}

	@Test
	public void g53EventLinksTheProducedPdf() throws Exception {
		File vPdf = link(exec("F(G53;X1SER_37;H53.PDF) P(NOME(DEMUSR))"));
		assertTrue(vPdf.getName().endsWith(".pdf") && vPdf.length() > 0);
	}

	@Test
	public void reportEventLinksTheReportFile() throws Exception {
		File vReport = link(exec("F(REP;SER;R1) P(NOME(DEMUSR) Mese(06))"));
		// Carriage returns are removed so the expected report text matches whatever line separator
		// the file uses.
		assertEquals("NOME: DEMUSR\nMese: 06\n", Files.readString(vReport.toPath()).replace("\r", ""));
	}

	@Test
	public void flowEventAnswersTheHostAnswer() throws Exception {
		Element vFlow = exec("F(FLU;SER;F1) P(Passo(2))");
		assertEquals("F(FLU;SER;F1) P(Passo(2))", vFlow.attributeValue("Fun"));
		assertEquals("2", vFlow.element("Field").getText());
	}

	@Test
	public void batchModeAnswersTheBatchMessage() throws Exception {
		String vBatch = "F(G53;SER;B1) SS(CGr(BCH))";
		assertEquals("Eseguita funzione batch " + vBatch, exec(vBatch).element("Message").attributeValue("Text"));
	}

	@Test
	public void externalFunctionEndsInError() {
		RuntimeException vError = assertThrows(RuntimeException.class, () -> exec("F(XYZ;SER;E1)"));
		assertTrue(vError.getMessage().contains("Unsopported Function : F(XYZ;SER;E1)"));
	}
}
