package Telbetix.smeui.uimainmodule.session;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sessioni aperte, per id di sessione client. Una transazione lega una sessione al thread che la
 * apre, finche' lo stesso thread non la chiude.
 */
public class SessionManager {

	private static final SessionManager INSTANCE = new SessionManager();

	private final Map<String, LoocupSession> iSessions = new ConcurrentHashMap<String, LoocupSession>();
	private final ThreadLocal<LoocupSession> iTransaction = new ThreadLocal<LoocupSession>();
	private String iRootFolder;

	public static SessionManager getInstance() {
		return INSTANCE;
	}

	/**
	 * @param aFake sessione con dati finti, che non viene mai collegata
	 * @param aParent chi apre la sessione (null: nessuno)
	 */
	public LoocupSession createSession(String aHost, String aUser, String aPassword, String aEnvironment, boolean aFake,
			Object aParent) {
		LoocupSession vSession = new LoocupSession(UUID.randomUUID().toString(), aHost, aUser, aPassword, aEnvironment);
		iSessions.put(vSession.getClientSessionID(), vSession);
		return vSession;
	}

	public void openTransaction(String aClientSessionID) {
		iTransaction.set(iSessions.get(aClientSessionID));
	}

	/**
	 * La sessione della transazione del thread, null se non ce n'e'.
	 */
	public LoocupSession getTransaction() {
		return iTransaction.get();
	}

	/**
	 * Dove i moduli scrivono i file: aOutputFolder se dato, altrimenti la cartella di lavoro della
	 * sessione della transazione, la cartella temporanea se non c'e'.
	 */
	public File getWorkFolder(String aOutputFolder) {
		if (aOutputFolder != null) {
			return new File(aOutputFolder);
		}
		LoocupSession vSession = getTransaction();
		File vFolder = vSession == null ? null : vSession.getWorkFolder();
		return vFolder != null ? vFolder : new File(System.getProperty("java.io.tmpdir"));
	}

	public void closeTransaction() {
		iTransaction.remove();
	}

	/**
	 * Scollega la sessione e la toglie; un id sconosciuto non fa nulla.
	 */
	public void disconnect(String aClientSessionID) {
		LoocupSession vSession = aClientSessionID == null ? null : iSessions.remove(aClientSessionID);
		if (vSession != null) {
			vSession.disconnect();
		}
	}

	public void setRootFolder(String aRootFolder) {
		iRootFolder = aRootFolder;
	}

	/**
	 * Cartella radice dell'applicazione; null (la cartella corrente) finche' non viene impostata.
	 */
	public String getRootFolder() {
		return iRootFolder;
	}
}
