package Telbetix.smeui.uiflow;

import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.FlowEvent;

/**
 * Flusso: esegue la FUN e ne tiene la risposta come risultato dell'evento.
 */
public class UIFlowManager {

	private final UIFunInputStructure iFun;
	private FlowEvent iGuiEvent;

	/**
	 * @param aParent componente da cui parte il flusso (null: nessuno)
	 * @param aContext contesto del flusso (null: nessuno)
	 */
	public UIFlowManager(Object aParent, UIFunInputStructure aFun, String aContext) {
		iFun = aFun;
	}

	public void setGuiEvent(FlowEvent aGuiEvent) {
		iGuiEvent = aGuiEvent;
	}

	public void startFlow() {
		String vXml = UIXmlService.getXml(iFun);
		if (iGuiEvent != null) {
			iGuiEvent.setOriginatedResult(vXml);
		}
	}
}
