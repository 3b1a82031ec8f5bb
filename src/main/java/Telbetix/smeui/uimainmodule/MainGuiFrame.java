package Telbetix.smeui.uimainmodule;

/**
 * Finestra principale dell'applicazione. Questo programma gira senza finestra (servizio o
 * headless), quindi non ce n'e' mai una.
 */
public class MainGuiFrame {

	private static MainGuiFrame iFramePrincipale = null;

	public static MainGuiFrame getFramePrincipale() {
		return iFramePrincipale;
	}
}
