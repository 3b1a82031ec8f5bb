package Telbetix.smeui.uimainmodule.events;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Evento di una FUN di modulo PDF.
 */
public class PdfFormEvent extends GeneratedFilesEvent {

	private static final long serialVersionUID = 1L;

	public PdfFormEvent(Object aSource, UIFunInputStructure aFun) {
		super(aSource, aFun);
	}
}
