package Telbetix.smeui.uireportmodule;

import Telbetix.smedg.PDFGenerator;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.ReportEvent;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Report: esegue la FUN e ne scrive un file di testo, una riga per campo, nella codifica della
 * sessione.
 */
public class UIReportModule {

	private final UIFunInputStructure iFun;
	private final String iOutputFolder;
	private ReportEvent iGuiEvent;

	/**
	 * @param aParent componente da cui parte il report (null: nessuno)
	 * @param aOutputFolder dove scrivere il report; null: la cartella di lavoro della sessione
	 * @param aSerialExecution il report gira comunque nel thread chiamante
	 */
	public UIReportModule(Object aParent, UIFunInputStructure aFun, String aOutputFolder, boolean aSerialExecution) {
		iFun = aFun;
		iOutputFolder = aOutputFolder;
	}

	public void setGuiEvent(ReportEvent aGuiEvent) {
		iGuiEvent = aGuiEvent;
	}

	public void work() throws Exception {
		Element vRoot = DocumentHelper.parseText(UIXmlService.getXml(iFun)).getRootElement();
		File vFolder = SessionManager.getInstance().getWorkFolder(iOutputFolder);
		File vFile = File.createTempFile("REP_", ".txt", vFolder);
		LoocupSession vSession = SessionManager.getInstance().getTransaction();
		Charset vCharset = vSession != null ? vSession.getCharset() : StandardCharsets.UTF_8;
		try (PrintWriter vWriter = new PrintWriter(vFile, vCharset.name())) {
			for (Element vField : vRoot.elements("Field")) {
				vWriter.println(PDFGenerator.getFieldLine(vField));
			}
		}
		if (iGuiEvent != null) {
			iGuiEvent.getGeneratedFiles().add(vFile);
		}
	}
}
