package Telbetix.smeui.uiutilities;

import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uiutilities.images.TelbetixImagesDownloader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Immagini degli oggetti.
 */
public class TelbetixImageUtility {

	/**
	 * Cartella delle immagini nella radice della webapp.
	 */
	public static final String DEFAULT_IMAGE_PATH = "images";

	/**
	 * Downloader del servizio immagini per la richiesta del thread.
	 */
	public static final ThreadLocal<TelbetixImagesDownloader> telbetixImagesDownloader = new ThreadLocal<TelbetixImagesDownloader>();

	/**
	 * Immagine dell'oggetto T;P;C: dal downloader del thread se c'e', altrimenti il file
	 * T_P_C.png nella cartella immagini della sessione. Null se non si trova.
	 */
	public static URL getImageUrl(String aTipo, String aParametro, String aCodice) throws MalformedURLException {
		TelbetixImagesDownloader vDownloader = telbetixImagesDownloader.get();
		if (vDownloader != null) {
			return vDownloader.getImageUrl(aTipo, aParametro, aCodice);
		}
		LoocupSession vSession = SessionManager.getInstance().getTransaction();
		if (vSession == null || vSession.getDefaultImagePath() == null) {
			return null;
		}
		File vFile = new File(vSession.getDefaultImagePath(), aTipo + "_" + aParametro + "_" + aCodice + ".png");
		return vFile.exists() ? vFile.toURI().toURL() : null;
	}
}
