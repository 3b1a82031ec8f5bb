package Telbetix.smeui.uimainmodule.variables;

import java.io.Serializable;

/**
 * Variabile dell'applicazione (nome e valore), serializzabile con la segnalazione che la contiene.
 */
public class UIVariable implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String iName;
	private final String iValue;

	public UIVariable(String aName, String aValue) {
		iName = aName;
		iValue = aValue;
	}

	public String getName() {
		return iName;
	}

	public String getValue() {
		return iValue;
	}
}
