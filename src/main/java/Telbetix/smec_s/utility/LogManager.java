package Telbetix.smec_s.utility;

import Telbetix.smec_s.utility.log.LogUtility;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Log dell'applicazione su java.util.logging. Finche' non e' inizializzato scrive in console; dopo
 * initAndLogStartup scrive anche nel file h53.log sotto LogUtility.getLogBasePath().
 */
public class LogManager {

	public enum LOGGER {
		G53, ALL, SERVICEPROVIDER
	}

	/**
	 * L'ordinale e' il livello numerico di log(LOGGER, int, String): 2 e' INFO.
	 */
	public enum LEVEL {
		ERROR(Level.SEVERE), WARNING(Level.WARNING), INFO(Level.INFO), DEBUG(Level.FINE);

		private final Level iLevel;

		private LEVEL(Level aLevel) {
			iLevel = aLevel;
		}
	}

	private static FileHandler iFileHandler;

	// Riferimenti forti: java.util.logging perde livello e handler dei logger non referenziati.
	private static final Map<LOGGER, Logger> iLoggers = new EnumMap<LOGGER, Logger>(LOGGER.class);

	static {
		for (LOGGER vLogger : LOGGER.values()) {
			iLoggers.put(vLogger, Logger.getLogger("h53." + vLogger.name()));
		}
	}

	private static Logger getLogger(LOGGER aLogger) {
		return iLoggers.get(aLogger);
	}

	/**
	 * Apre il file di log (se la cartella e' stata impostata) e registra l'avvio.
	 */
	public static synchronized void initAndLogStartup() throws IOException {
		if (iFileHandler == null && LogUtility.getLogBasePath() != null) {
			iFileHandler = new FileHandler(new File(LogUtility.getLogBasePath(), "h53.log").getPath(), true);
			iFileHandler.setFormatter(new SimpleFormatter());
			iFileHandler.setLevel(Level.ALL);
			for (LOGGER vLogger : LOGGER.values()) {
				getLogger(vLogger).addHandler(iFileHandler);
			}
		}
		info(LOGGER.ALL, "Startup");
	}

	/**
	 * Imposta il livello del logger indicato, di tutti se aLoggerName e' null.
	 */
	public static void initGlobalLog(String aLoggerName, LEVEL aLevel) {
		for (LOGGER vLogger : LOGGER.values()) {
			if (aLoggerName == null || aLoggerName.equals(vLogger.name())) {
				getLogger(vLogger).setLevel(aLevel.iLevel);
			}
		}
	}

	/**
	 * Inizializzato, il log non passa piu' dalla console ma solo dal file.
	 */
	public static void setIntialized(boolean aInitialized) {
		for (LOGGER vLogger : LOGGER.values()) {
			getLogger(vLogger).setUseParentHandlers(!aInitialized || iFileHandler == null);
		}
	}

	public static void debug(LOGGER aLogger, String aMessage) {
		log(aLogger, LEVEL.DEBUG, aMessage, null, -1);
	}

	public static void info(LOGGER aLogger, String aMessage) {
		log(aLogger, LEVEL.INFO, aMessage, null, -1);
	}

	public static void error(LOGGER aLogger, String aMessage) {
		log(aLogger, LEVEL.ERROR, aMessage, null, -1);
	}

	public static void error(LOGGER aLogger, Throwable aThrowable) {
		log(aLogger, LEVEL.ERROR, String.valueOf(aThrowable.getMessage()), aThrowable, -1);
	}

	public static void error(Throwable aThrowable) {
		error(LOGGER.ALL, aThrowable);
	}

	public static void error(String aMessage, Throwable aThrowable) {
		log(LOGGER.ALL, LEVEL.ERROR, aMessage, aThrowable, -1);
	}

	public static void log(LOGGER aLogger, int aLevel, String aMessage) {
		log(aLogger, LEVEL.values()[aLevel], aMessage, null, -1);
	}

	/**
	 * @param aMsgCode codice del messaggio, -1 se non c'e'
	 */
	public static void log(LOGGER aLogger, LEVEL aLevel, String aMessage, Throwable aThrowable, int aMsgCode) {
		String vMessage = aMsgCode < 0 ? aMessage : "[" + aMsgCode + "] " + aMessage;
		getLogger(aLogger).log(aLevel.iLevel, vMessage, aThrowable);
	}
}
