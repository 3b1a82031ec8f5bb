package Telbetix.smec_s.net;

/**
 * Errore di comunicazione con il server (risposta HTTP non valida, token non rinnovabile, ...).
 */
public class NetCommunicationException extends Exception {

	private static final long serialVersionUID = 1L;

	public NetCommunicationException(String aMessage) {
		super(aMessage);
	}
}
