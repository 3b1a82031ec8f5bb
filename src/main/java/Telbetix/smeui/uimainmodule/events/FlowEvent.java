/*
 * Event for a flow FUN; UIFlowManager stores the FUN's XML response on it as the originated
 * result.
 */
package Telbetix.smeui.uimainmodule.events;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Evento di una FUN di flusso.
 */
public class FlowEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public FlowEvent(Object aSource, UIFunInputStructure aFun) {
		super(aSource, aFun);
	}
}
