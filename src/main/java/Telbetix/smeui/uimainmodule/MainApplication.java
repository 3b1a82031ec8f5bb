package Telbetix.smeui.uimainmodule;

/**
 * Modalita' in cui gira l'applicazione.
 */
public class MainApplication {

	/**
	 * True quando gira come servizio, senza utente davanti.
	 */
	public static boolean SERVER = false;

	private static boolean iWEBAPP = false;

	public static void setWEBAPP(boolean aWEBAPP) {
		iWEBAPP = aWEBAPP;
	}
}
