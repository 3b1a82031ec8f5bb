package Telbetix.smeui.uicommon.uixmlservice;

import Telbetix.smeui.uig53.service.FUNConnector;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;

/**
 * XML di risposta alle FUN.
 */
public class UIXmlService {

	/**
	 * Fun-provider del thread (richieste del servizio H53); se manca, le FUN passano dalla sessione
	 * della transazione del thread.
	 */
	public static final ThreadLocal<FUNConnector> funConnector = new ThreadLocal<FUNConnector>();

	public static String getXml(UIFunInputStructure aFun) {
		FUNConnector vConnector = funConnector.get();
		if (vConnector == null) {
			LoocupSession vSession = SessionManager.getInstance().getTransaction();
			vConnector = vSession == null ? null : vSession.getFUNConnector();
		}
		if (vConnector == null) {
			throw new IllegalStateException("Nessun fun-provider e nessuna sessione collegata per la FUN: " + aFun);
		}
		return vConnector.read(aFun);
	}
}
