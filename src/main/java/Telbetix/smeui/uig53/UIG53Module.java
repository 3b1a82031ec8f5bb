package Telbetix.smeui.uig53;

import Telbetix.smedg.PDFGenerator;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.G53Event;
import Telbetix.smeui.uimainmodule.session.SessionManager;

import java.io.File;

/**
 * Modulo G53: esegue la FUN e ne scrive il documento PDF.
 */
public class UIG53Module {

	private final UIFunInputStructure iFun;
	private final String iServerSessionID;
	private final String iOutputFolder;
	private final boolean iPreview;
	private boolean iSerialExecution;
	private G53Event iGuiEvent;
	private File iOutputFile;

	/**
	 * @param aParent componente da cui parte il modulo (null: nessuno)
	 * @param aOutputFolder dove scrivere il documento; null: la cartella di lavoro della sessione
	 * @param aPreview anteprima del documento, che senza finestra non c'e'
	 */
	public UIG53Module(Object aParent, UIFunInputStructure aFun, String aOutputFolder, boolean aPreview,
			boolean aSerialExecution) {
		this(aParent, aFun, null, aOutputFolder, aPreview, aSerialExecution);
	}

	public UIG53Module(Object aParent, UIFunInputStructure aFun, String aServerSessionID, String aOutputFolder,
			boolean aPreview, boolean aSerialExecution) {
		iFun = aFun;
		iServerSessionID = aServerSessionID;
		iOutputFolder = aOutputFolder;
		iPreview = aPreview;
		iSerialExecution = aSerialExecution;
	}

	/**
	 * Gira nel thread chiamante, che trova il documento pronto al ritorno.
	 */
	public void work() throws Exception {
		String vXml = UIXmlService.getXml(iFun);
		File vFolder = SessionManager.getInstance().getWorkFolder(iOutputFolder);
		iOutputFile = File.createTempFile("G53_", ".pdf", vFolder);
		PDFGenerator.generate(vXml, iOutputFile);
		if (iGuiEvent != null) {
			iGuiEvent.getGeneratedFiles().add(iOutputFile);
		}
	}

	/**
	 * Null prima di work.
	 */
	public File getOutputFile() {
		return iOutputFile;
	}

	public boolean isSerialExecution() {
		return iSerialExecution;
	}

	public void setSerialExecution(boolean aSerialExecution) {
		iSerialExecution = aSerialExecution;
	}

	/**
	 * L'evento a cui aggiungere il documento prodotto.
	 */
	public void setGuiEvent(G53Event aGuiEvent) {
		iGuiEvent = aGuiEvent;
	}
}
