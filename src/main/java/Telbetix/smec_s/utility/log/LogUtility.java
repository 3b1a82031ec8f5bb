package Telbetix.smec_s.utility.log;

/**
 * Cartella in cui LogManager scrive i file di log.
 */
public class LogUtility {

	private static String iLogBasePath;

	public static void setLogBasePath(String aLogBasePath) {
		iLogBasePath = aLogBasePath;
	}

	/**
	 * Null finche' nessuno la imposta: i log vanno allora solo in console.
	 */
	public static String getLogBasePath() {
		return iLogBasePath;
	}
}
