/*
 * Performs the one-time, process-wide setup needed to run the UI module inside a web container:
 * application flags, log directory and level, number separators, a placeholder session with an
 * open transaction, and encoding tables. initializeAll is synchronized and guarded by a static
 * flag, so only the first successful call does the work. The servlet callbacks are empty, so
 * initializeAll must be called explicitly. A null context is accepted: the log folder then uses an
 * empty context name, the level stays INFO and no root folder is set.
 */
package Telbetix.smeui.uig53.service;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.NumberUtils;
import Telbetix.smec_s.utility.log.LogUtility;
import Telbetix.smeui.uimainmodule.EncodingManager;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

@WebListener
public class H53ContextListener implements ServletContextListener {

	/**
	 * Set only after every step succeeds; if any step throws, the next call runs the whole
	 * sequence again from the start.
	 */
	private static boolean initialized = false;

	/**
	 * Holds the class-loading time, not the moment initializeAll completes.
	 */
	private static Date initializedDate = new Date();

	@Override
	public void contextInitialized(ServletContextEvent sce) {
	}

	public static synchronized void initializeAll(ServletContext context) throws Exception {
		if (!initialized) {
			
			MainApplication.setWEBAPP(true);
			MainApplication.SERVER = true;

			// Init
			String contextPath = context != null ? context.getContextPath() : "";

			// Log
			File logBasePath = new File(System.getProperty("user.home"),
					"var/h53/" + contextPath.replace("/", "") + "/logs");
			// Slashes are removed from the context path, so "/app" logs to var/h53/app/logs under
			// the user home, and the root context "" to var/h53/logs.
			if (!logBasePath.exists()) {
				logBasePath.mkdirs();
			}
			LogUtility.setLogBasePath(logBasePath.getPath());

			LogManager.initAndLogStartup();
			LogManager.LEVEL logLevel = LogManager.LEVEL.INFO;
			if (context != null) {
				// Reads the configuration named after the same stripped context; a missing file is
				// created empty, giving the INFO default, while a value naming no LEVEL constant
				// makes valueOf throw IllegalArgumentException.
				logLevel = LogManager.LEVEL.valueOf(ServiceConfig.read(contextPath.replace("/", ""))
						.getProperty(ServiceConfig.Keys.logLevel));
			}
			LogManager.initGlobalLog(null, logLevel);

			LogManager.setIntialized(true);

			// Forza i separatori decimale e migliaia di NumberUtils
			Field field = NumberUtils.class.getDeclaredField("iWindowsDecimalSerparator");
			field.setAccessible(true);
			field.set(null, ",");

			field = NumberUtils.class.getDeclaredField("iWindowsThousandSerparator");
			field.setAccessible(true);
			field.set(null, ".");

			// SessionManager: riempito di finte informazioni x consentire il
			// funzionamento della classe
			LoocupSession session = SessionManager.getInstance().createSession("host", "user", "pwd", "env", true, null);
			session.setLoocupRemoteResourceSession(false);
			SessionManager.getInstance().openTransaction(session.getClientSessionID());
			session.setLoocupEncodingCode("U8");
			session.setEncCodePassed(true);
			if (context != null) {
				SessionManager.getInstance().setRootFolder(context.getRealPath("/"));
			}

			// Inizializzare i decoders/encoders
			EncodingManager.loadEncodings();

			initialized = true;
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {

	}

}
