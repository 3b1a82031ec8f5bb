package Telbetix.smeui.uimainmodule.session;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uig53.service.FUNConnector;
import Telbetix.smeui.uimainmodule.EncodingManager;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Sessione di lavoro su un host. connect si autentica sul servizio FUN dell'host
 * (http://HOST:PORT/as400-proxy, PORT dalla proprieta' di sistema h53.hostPort, 9999 se manca) e
 * da allora le FUN della sessione passano dal suo FUNConnector.
 */
public class LoocupSession {

	public static final String HOST_PORT_PROPERTY = "h53.hostPort";

	private final String iClientSessionID;
	private final String iHost;
	private final String iUser;
	private final String iPassword;
	private final String iEnvironment;
	private String iServerSessionID;
	private FUNConnector iFUNConnector;
	private File iWorkFolder;
	private boolean iLoocupRemoteResourceSession;
	private String iLoocupEncodingCode;
	private boolean iEncCodePassed;
	private int iTimeout;
	private int iCCSID;
	private boolean iDeviceCheck;
	private String iDevice;
	private String iDefaultImagePath;
	private String iApplicationUser;

	LoocupSession(String aClientSessionID, String aHost, String aUser, String aPassword, String aEnvironment) {
		iClientSessionID = aClientSessionID;
		iHost = aHost;
		iUser = aUser;
		iPassword = aPassword;
		iEnvironment = aEnvironment;
	}

	/**
	 * Un login rifiutato lancia l'eccezione con la risposta dell'host.
	 * 
	 * @param aInteractive se chiedere le credenziali all'utente: qui non c'e' mai un utente
	 */
	public void connect(boolean aInteractive) throws Exception {
		FUNConnector vConnector = new FUNConnector(
				"http://" + iHost + ":" + System.getProperty(HOST_PORT_PROPERTY, "9999") + "/as400-proxy");
		vConnector.authenticate(iUser, iPassword, iHost, iEnvironment);
		iFUNConnector = vConnector;
		iServerSessionID = UUID.randomUUID().toString();
		LogManager.info(LogManager.LOGGER.ALL, "Sessione " + iClientSessionID + " collegata a " + iHost);
	}

	/**
	 * Prepara la cartella di lavoro della sessione, dove i moduli scrivono i loro file.
	 * 
	 * @param aClean se svuotarla quando c'e' gia'
	 */
	public void initEnvironment(boolean aClean) throws IOException {
		iWorkFolder = new File(System.getProperty("java.io.tmpdir"), "h53/" + iClientSessionID);
		if (aClean) {
			deleteWorkFolder();
		}
		iWorkFolder.mkdirs();
	}

	/**
	 * Cartella di lavoro, null prima di initEnvironment.
	 */
	public File getWorkFolder() {
		return iWorkFolder;
	}

	void disconnect() {
		iFUNConnector = null;
		try {
			deleteWorkFolder();
		} catch (IOException e) {
			LogManager.error(LogManager.LOGGER.ALL, e);
		}
	}

	private void deleteWorkFolder() throws IOException {
		if (iWorkFolder != null && iWorkFolder.exists()) {
			try (Stream<java.nio.file.Path> vPaths = Files.walk(iWorkFolder.toPath())) {
				vPaths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
	}

	/**
	 * Null finche' la sessione non e' collegata.
	 */
	public FUNConnector getFUNConnector() {
		return iFUNConnector;
	}

	/**
	 * Senza finestra l'azione non si puo' mostrare: viene solo registrata nel log.
	 */
	public void guiActionRequested(GenericGuiEvent aEvent) {
		LogManager.info(LogManager.LOGGER.ALL, "Azione grafica senza finestra: " + aEvent.getFunInputStructure());
	}

	/**
	 * Codifica dei testi della sessione: quella del codice passato, altrimenti UTF-8.
	 */
	public Charset getCharset() {
		return EncodingManager.getCharset(iEncCodePassed ? iLoocupEncodingCode : null);
	}

	public String getClientSessionID() {
		return iClientSessionID;
	}

	public String getServerSessionID() {
		return iServerSessionID;
	}

	public void setLoocupRemoteResourceSession(boolean aLoocupRemoteResourceSession) {
		iLoocupRemoteResourceSession = aLoocupRemoteResourceSession;
	}

	public void setLoocupEncodingCode(String aLoocupEncodingCode) {
		iLoocupEncodingCode = aLoocupEncodingCode;
	}

	public void setEncCodePassed(boolean aEncCodePassed) {
		iEncCodePassed = aEncCodePassed;
	}

	public void setTimeout(int aTimeout) {
		iTimeout = aTimeout;
	}

	public void setCCSID(int aCCSID) {
		iCCSID = aCCSID;
	}

	public void setDeviceCheck(boolean aDeviceCheck) {
		iDeviceCheck = aDeviceCheck;
	}

	public void setDevice(String aDevice) {
		iDevice = aDevice;
	}

	public void setDefaultImagePath(String aDefaultImagePath) {
		iDefaultImagePath = aDefaultImagePath;
	}

	/**
	 * Cartella delle immagini degli oggetti, null se non impostata.
	 */
	public String getDefaultImagePath() {
		return iDefaultImagePath;
	}

	public void setApplicationUser(String aApplicationUser) {
		iApplicationUser = aApplicationUser;
	}
}
