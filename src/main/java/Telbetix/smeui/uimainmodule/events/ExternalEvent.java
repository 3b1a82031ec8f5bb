package Telbetix.smeui.uimainmodule.events;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Evento di una FUN di funzione esterna, che qui non si puo' eseguire.
 */
public class ExternalEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public ExternalEvent(Object aSource, UIFunInputStructure aFun) {
		super(aSource, aFun);
	}
}
