/*
 * Event for a report FUN, chosen by FunctionToGuiEventDecoder for component REP; it collects its
 * generated files.
 */
package Telbetix.smeui.uimainmodule.events;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Evento di una FUN di report.
 */
public class ReportEvent extends GeneratedFilesEvent {

	private static final long serialVersionUID = 1L;

	public ReportEvent(Object aSource, UIFunInputStructure aFun) {
		super(aSource, aFun);
	}
}
