package Telbetix.smeui.uimainmodule.events;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Evento grafico di una FUN, secondo il suo componente: G53, REP, FLU, PDF; ogni altro componente
 * e' una funzione esterna.
 */
public class FunctionToGuiEventDecoder {

	private final Object iSource;

	public FunctionToGuiEventDecoder(Object aSource) {
		iSource = aSource;
	}

	public GenericGuiEvent getGuiEvent(UIFunInputStructure aFun) {
		switch (aFun.getComponente()) {
		case "G53":
			return new G53Event(iSource, aFun);
		case "REP":
			return new ReportEvent(iSource, aFun);
		case "FLU":
			return new FlowEvent(iSource, aFun);
		case "PDF":
			return new PdfFormEvent(iSource, aFun);
		default:
			return new ExternalEvent(iSource, aFun);
		}
	}
}
