package Telbetix.smeui.uimainmodule.internalappserver;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Un oggetto di lock e un flag di blocco per ogni coppia FUN e connessione, con cui una richiesta
 * attende la fine del suo evento grafico.
 */
public class ServletLockController {

	private static final Map<String, Object> iLockObjects = new HashMap<String, Object>();
	private static final Set<String> iLocked = new HashSet<String>();

	private static String getKey(UIFunInputStructure aFun, String aCodConn) {
		return aCodConn + "|" + aFun;
	}

	/**
	 * Sempre lo stesso oggetto per la stessa FUN e connessione.
	 */
	public static synchronized Object getLockObj(UIFunInputStructure aFun, String aCodConn) {
		return iLockObjects.computeIfAbsent(getKey(aFun, aCodConn), k -> new Object());
	}

	public static synchronized void setLocked(UIFunInputStructure aFun, String aCodConn, boolean aLocked) {
		if (aLocked) {
			iLocked.add(getKey(aFun, aCodConn));
		} else {
			iLocked.remove(getKey(aFun, aCodConn));
		}
	}

	public static synchronized boolean isLocked(UIFunInputStructure aFun, String aCodConn) {
		return iLocked.contains(getKey(aFun, aCodConn));
	}
}
