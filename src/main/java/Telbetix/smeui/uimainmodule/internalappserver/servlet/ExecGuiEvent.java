/*
 * Runs a UI function described by a UIFunInputStructure and turns its outcome into an XML string.
 * The function runs on the GUI through the session transaction, or on a background thread when
 * there is no main frame. In batch mode the call returns at once with a confirmation document.
 * Otherwise the caller marks the function as locked in ServletLockController for its connection
 * code, starts the event with this object registered as the finished listener, and waits on the
 * lock object. onFinishedGuiEvent stores the finished event and response in fields, clears the
 * lock and notifies, and the stored event's type then decides which XML is built.
 */
package Telbetix.smeui.uimainmodule.internalappserver.servlet;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uiflow.UIFlowManager;
import Telbetix.smeui.uig53.UIG53Module;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.ErrorEvent;
import Telbetix.smeui.uimainmodule.events.ExternalEvent;
import Telbetix.smeui.uimainmodule.events.FlowEvent;
import Telbetix.smeui.uimainmodule.events.FunctionToGuiEventDecoder;
import Telbetix.smeui.uimainmodule.events.G53Event;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.GuiEventFinishedListener;
import Telbetix.smeui.uimainmodule.events.PdfFormEvent;
import Telbetix.smeui.uimainmodule.events.ReportEvent;
import Telbetix.smeui.uimainmodule.internalappserver.ServletLockController;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uireportmodule.UIReportModule;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;

public class ExecGuiEvent implements GuiEventFinishedListener {

	/**
	 * Handed over by onFinishedGuiEvent and read by execGuiEvent after its wait; it is written
	 * while holding the lock object's monitor.
	 */
	private GenericGuiEvent iFinishedEvent;
	private String iResponse;
	/**
	 * Label used only in log messages, to tell callers apart.
	 */
	private String parentName;

	public ExecGuiEvent(String aParentName) {
		parentName = aParentName;
	}

	/**
	 * Utilizzato per chiamare funzioni grafiche dalle sessioni headless.
	 * L'evento viene eseguito in un thread separato.
	 * 
	 * @param aGuiEvent Evento
	 */
	private void execGuiEventAsFun(final GenericGuiEvent aGuiEvent, final String codConn) {

		// Avvio un thread.
		Thread t = new Thread() {

			@Override
			public void run() {
				ErrorEvent errorEvent = null;
				try {
					// Opens the transaction for codConn on this new thread; the finally block
					// closes it on every path, errors included.
					SessionManager.getInstance().openTransaction(codConn);
					UIFunInputStructure vFun = aGuiEvent.getFunInputStructure();
					// Dispatch by event type: G53 and report modules run work() to completion, and
					// flows start through startFlow. An external event cannot run headless, so it
					// becomes an exception, and any other type does nothing and is reported as
					// finished.
					if (aGuiEvent instanceof G53Event) {
						UIG53Module vModule = new UIG53Module(null, vFun,
								SessionManager.getInstance().getTransaction().getServerSessionID(), null, false, true);

						vModule.setSerialExecution(true);
						vModule.setGuiEvent((G53Event) aGuiEvent);
						// Attendi termine lavorazione.
						vModule.work();
					} else if (aGuiEvent instanceof ReportEvent) {
						UIReportModule vModule = new UIReportModule(null, vFun, null, true);
						vModule.setGuiEvent((ReportEvent) aGuiEvent);
						vModule.work();
					} else if (aGuiEvent instanceof FlowEvent) {
						UIFlowManager vFlowManager = new UIFlowManager(null, vFun, null);
						vFlowManager.setGuiEvent((FlowEvent) aGuiEvent);
						// Avvia flusso.
						vFlowManager.startFlow();
					} else if (aGuiEvent instanceof ExternalEvent) {
						throw new HeadlessException("Unsopported Function : " + vFun.toString());
					}
				} catch (Throwable e) {
					// Se qualcuno e' registrato all'ascolto della fine
					// dell'evento, lo avverto dell'errore verificatosi.
					if (!aGuiEvent.getGuiEventFinishedListenerList().isEmpty()) {
						// The ErrorEvent is built only when someone is listening, so that the
						// finally block can pass listeners the error in place of the original
						// event.
						String errorMessage = e.getMessage();
						errorEvent = new ErrorEvent(aGuiEvent.getSource(), errorMessage, null, e);
						errorEvent.setFunInput(aGuiEvent.getFunInputStructure());
					}
					LogManager.error(e);
				} finally {
					// Each listener is told once, with a null response: it gets the error event if
					// one was built, and the original event otherwise.
					if (!aGuiEvent.getGuiEventFinishedListenerList().isEmpty()) {
						for (GuiEventFinishedListener finishedListener : aGuiEvent
								.getGuiEventFinishedListenerList())
						{
							if (errorEvent != null) {
								finishedListener.onFinishedGuiEvent(errorEvent, null);
							} else {
								finishedListener.onFinishedGuiEvent(aGuiEvent, null);
							}
						}
					}
					SessionManager.getInstance().closeTransaction();
				}
			}
		};
		// Returns at once, so the outcome reaches callers only through the listeners.
		t.start();
	}

	/**
	 * Returns the XML for the function's outcome. In non-batch mode it blocks the calling thread
	 * until onFinishedGuiEvent releases the lock, and it throws RuntimeException when the outcome
	 * is an ErrorEvent.
	 */
	public String execGuiEvent(UIFunInputStructure aFun, String codConn) throws IOException {
		String vXml = null;
		Object source;

		// The event source is the main frame when one exists, and otherwise this object, which is
		// the headless case.
		if (MainGuiFrame.getFramePrincipale() == null) {
			source = this;
		} else {
			source = MainGuiFrame.getFramePrincipale();
		}
		FunctionToGuiEventDecoder vDecoder = new FunctionToGuiEventDecoder(source);

		GenericGuiEvent vEvt = null;

		// Occorre distinguere tra modalita' grafica e modalita' batch.
		if (UIFunInputStructure.GRAPH_MODE_BCH.equalsIgnoreCase(aFun.getModoGrafico())) {
			// Modalita' Batch.
			vEvt = vDecoder.getGuiEvent(aFun);

			// Esegui.
			if (MainGuiFrame.getFramePrincipale() != null) {
				// Batch functions report no result back, so the event is handed on without waiting
				// and only a confirmation document is built.
				SessionManager.getInstance().getTransaction().guiActionRequested(vEvt);
			} else // Se l'applicazione gira in modalita' headless.
			{
				// Eseguo funzione.
				execGuiEventAsFun(vEvt, codConn);
			}

			// Costruisci documento di esito. Funzione senza esito !
			Document vDoc = UIXmlUtilities.buildLoocupDocument("UITelbetix", aFun);

			// Aggiungi messaggio.
			UIXmlUtilities.addMessage(20,
					LangManager.getMsgDef("MSG.1046", "Eseguita funzione batch %0", aFun.toString()), vDoc);

			try {
				vXml = UIXmlUtilities.writeToStringFromDocument(vDoc);
			} catch (Exception exc) {
				LogManager.error("Eccezione controllata.", exc);
				vXml = null;
			}

		} else {
			// Modalita' grafica.
			if ("EXC".equals(aFun.getProgramma())) {
				// Program EXC is switched to batch mode before decoding, but it still takes the
				// waiting path below.
				aFun.setModoGrafico(UIFunInputStructure.GRAPH_MODE_BCH);
			}

			vEvt = vDecoder.getGuiEvent(aFun);
			// Registering this object is what lets onFinishedGuiEvent receive the outcome that
			// ends the wait below.
			vEvt.addGuiEventFinishedListener(this);

			if (vEvt instanceof ExternalEvent) {
				vEvt.setPopupRequested(false);
			}

			// Lock, prima di eseguire: l'evento puo' finire prima che si arrivi all'attesa.
			ServletLockController.setLocked(aFun, codConn, true);

			// Esegui.
			if (MainGuiFrame.getFramePrincipale() != null) {
				SessionManager.getInstance().getTransaction().guiActionRequested(vEvt);
			} else // Se l'applicazione gira in modalita' headless.
			{
				// Eseguo funzione.
				execGuiEventAsFun(vEvt, codConn);
			}

			try {
				// isLocked is checked under the same monitor that onFinishedGuiEvent holds, so a
				// finish that has already happened is seen and the wait is skipped. An interrupt
				// ends the wait, and the code goes on with whatever the fields hold.
				synchronized (ServletLockController.getLockObj(aFun, codConn)) {
					if (ServletLockController.isLocked(aFun, codConn)) {
						log(LogManager.LEVEL.INFO, "********* Locked in " + parentName + " ******** ");
						ServletLockController.getLockObj(aFun, codConn).wait();
					}
				}
			} catch (InterruptedException exc) {
				LogManager.error("Eccezione controllata", exc);
			}

			// From here the reply document is shaped by the type of iFinishedEvent.
			Document vDoc = UIXmlUtilities.buildLoocupDocument(aFun);
			if (iFinishedEvent instanceof G53Event) {
				ArrayList<File> generatedFileList = ((G53Event) iFinishedEvent).getGeneratedFiles();
				Element vLinks = vDoc.getRootElement().addElement("Links");
				Iterator<File> iterator = generatedFileList.iterator();
				// Only the first generated file becomes a Link; for example, three files give one
				// Link carrying the first file's absolute path.
				if (iterator.hasNext()) {
					File file = iterator.next();
					vLinks.addElement("Link").addAttribute("URL", file.getAbsolutePath());
				}
				vXml = UIXmlUtilities.writeToStringFromDocument(vDoc);
			} else if (iFinishedEvent instanceof ReportEvent) {
				LogManager.info(LogManager.LOGGER.SERVICEPROVIDER, "Report Event - " + (iResponse == null ? "" : iResponse));

				ArrayList<File> generatedFileList = ((ReportEvent) iFinishedEvent).getGeneratedFiles();
				// When there is a file list the reply carries links; when there is none, the
				// listener's response string goes into a RESPONSE element.
				if (generatedFileList != null) {
					Element vLinks = vDoc.getRootElement().addElement("Links");
					Iterator<File> iterator = generatedFileList.iterator();
					if (iterator.hasNext()) {
						File file = iterator.next();
						vLinks.addElement("Link").addAttribute("URL", file.getAbsolutePath());
					}
				} else
					vDoc.getRootElement().addElement("RESPONSE").setText(iResponse);

				vXml = UIXmlUtilities.writeToStringFromDocument(vDoc);
			} else if (iFinishedEvent instanceof ExternalEvent) {
				LogManager.info(LogManager.LOGGER.SERVICEPROVIDER, "External Event - " + (iResponse == null ? "" : iResponse));
				vDoc.getRootElement().addElement("RESPONSE").setText(iResponse);
				vXml = UIXmlUtilities.writeToStringFromDocument(vDoc);
			} else if (iFinishedEvent instanceof PdfFormEvent) {
				LogManager.info(LogManager.LOGGER.SERVICEPROVIDER, "PdfForm Event - " + (iResponse == null ? "" : iResponse));

				ArrayList<File> generatedFileList = ((PdfFormEvent) iFinishedEvent).getGeneratedFiles();
				if (generatedFileList != null) {
					Element vLinks = vDoc.getRootElement().addElement("Links");
					Iterator<File> iterator = generatedFileList.iterator();
					if (iterator.hasNext()) {
						File file = iterator.next();
						vLinks.addElement("Link").addAttribute("URL", file.getAbsolutePath());
					}
				} else
					vDoc.getRootElement().addElement("RESPONSE").setText(iResponse);

				vXml = UIXmlUtilities.writeToStringFromDocument(vDoc);
			} else if (iFinishedEvent instanceof ErrorEvent) {
				ErrorEvent errorEvent = (ErrorEvent) iFinishedEvent;
				LogManager.error(LogManager.LOGGER.SERVICEPROVIDER, "Errore: " + errorEvent.getErrorMessage()
						+ " Respone: " + (iResponse == null ? "" : iResponse));

				// An error outcome is not turned into XML; it is rethrown, with the original cause
				// when there is one.
				if (errorEvent.getException() != null)
					throw new RuntimeException(errorEvent.getErrorMessage(), errorEvent.getException());
				else
					throw new RuntimeException(errorEvent.getErrorMessage());
			} else {
				// Any other event type supplies its own result string.
				vXml = iFinishedEvent.getOriginatedResult();
			}

			log(LogManager.LEVEL.INFO, parentName + " - SUPERATO LOCK");
		}

		return vXml;
	}

	/**
	 * Called when the event finishes, possibly on another thread, and releases the execGuiEvent
	 * that is waiting for the same function and connection code.
	 */
	@Override
	public void onFinishedGuiEvent(GenericGuiEvent aFinishedEvent, String aResponse) {
		LogManager.log(LogManager.LOGGER.SERVICEPROVIDER, 2,
				parentName + " - onFinishedGuiEvent. finischedEvent.getFunInput():"
						+ aFinishedEvent.getFunInputStructure().toString());
		LogManager.log(LogManager.LOGGER.SERVICEPROVIDER, 2,
				parentName + " - onFinishedGuiEvent. restituito:" + aResponse);

		// Ottieni il client
		String codConn = SessionManager.getInstance().getTransaction().getClientSessionID();

		// Se la funzione chiamante è in stato di lock
		if (ServletLockController.isLocked(aFinishedEvent.getFunInputStructure(), codConn)) {

			// Ottieni l'oggetto di lock
			synchronized (ServletLockController.getLockObj(aFinishedEvent.getFunInputStructure(), codConn)) {

				// Reached only when the function is locked for this client's connection code;
				// otherwise the outcome is not stored and no waiter is woken.
				iFinishedEvent = aFinishedEvent;
				iResponse = aResponse;

				// Unlocka, dopo aver registrato l'esito che la richiesta legge
				ServletLockController.setLocked(aFinishedEvent.getFunInputStructure(), codConn, false);

				// Risveglia l'oggetto di lock
				ServletLockController.getLockObj(aFinishedEvent.getFunInputStructure(), codConn).notify();
				LogManager.log(LogManager.LOGGER.SERVICEPROVIDER, 2,
						"---------- UNLOCKED  " + parentName + " ---------");
			}
		}

	}

	/**
	 * Shortcut for logging without a throwable.
	 */
	protected void log(LogManager.LEVEL level, String message) {
		log(level, message, null);
	}

	protected void log(LogManager.LEVEL level, String message, Throwable t) {
		// Prefixes the message with the runtime class's simple name, so that the SERVICEPROVIDER
		// logger gets text like "class.simpleName: ExecGuiEvent; message:X;".
		StringBuilder b = new StringBuilder("class.simpleName: ").append(getClass().getSimpleName()).append(";");
		b.append(" message:").append(message).append(";");
		LogManager.log(LogManager.LOGGER.SERVICEPROVIDER, level, b.toString(), t, -1);
	}
}
