/*
 * Carries a failed event's message and, when there is one, its throwable, on top of the source and
 * FUN kept by GenericGuiEvent.
 */
package Telbetix.smeui.uimainmodule.events;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Esito di un evento finito in errore.
 */
public class ErrorEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	private final String iErrorMessage;
	private final Throwable iException;

	public ErrorEvent(Object aSource, String aErrorMessage, UIFunInputStructure aFunInput, Throwable aException) {
		super(aSource, aFunInput);
		iErrorMessage = aErrorMessage;
		iException = aException;
	}

	/**
	 * Public route to the package-private setter of GenericGuiEvent, so code outside the events
	 * package can change the FUN the error refers to.
	 */
	public void setFunInput(UIFunInputStructure aFunInput) {
		setFunInputStructure(aFunInput);
	}

	public String getErrorMessage() {
		return iErrorMessage;
	}

	/**
	 * Null se l'errore non viene da un'eccezione.
	 */
	public Throwable getException() {
		return iException;
	}
}
