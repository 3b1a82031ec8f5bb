package Telbetix.smeui.uimainmodule.events;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Evento di una FUN di documento G53.
 */
public class G53Event extends GeneratedFilesEvent {

	private static final long serialVersionUID = 1L;

	public G53Event(Object aSource, UIFunInputStructure aFun) {
		super(aSource, aFun);
	}
}
