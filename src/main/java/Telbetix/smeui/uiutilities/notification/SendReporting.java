/*
 * Serializable holder for the fields of an error report: short and long descriptions, company,
 * user info, user mail and a map of UIVariable values keyed by name. Each field is set and read
 * through its own accessor pair, with no checks, so every field stays null until set. A static
 * HTML text in Italian, shared by all instances, tells the user about the report window's ANNULLA,
 * INVIA and SALVA buttons.
 */
package Telbetix.smeui.uiutilities.notification;

import Telbetix.smeui.uimainmodule.variables.UIVariable;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class SendReporting implements Serializable {
	private static final long serialVersionUID = 1L;
	private String shortErrorDescription;
	private String longErrorDescription;
	private String company;
	private String userInfo;
	private String userMail;
	/**
	 * Static, so it is not written out when an instance is serialized; the <br> tags make line
	 * breaks when the text is shown as HTML.
	 */
	private static final String HEADER_INFO_MESSAGE = "Con questa finestra è possibile inviare "
			+ "una segnalazione a Acme Soft. " + "<br>" + "Se viene inviata una segnalazione, verranno anche inviati "
			+ "<br>" + "dati che comprendono il log delle operazioni effettuate dall''applicazione in uso " + "<br>"
			+ "ed anche tutti i file temporanei. " + "<br>"
			+ "Qualora non si volessero inviare le informazioni, premere il bottone \"ANNULLA\". " + "<br>"
			+ "Per inviare i dati direttamente ai server di Acme Soft, immettere i dati richiesti e premere "
			+ "il bottone \"INVIA\". " + "<br>" + "Se invece si vuole inviare una mail, premere il bottone \"SALVA\" "
			+ "e attendere la creazione del pacchetto che potrà "
			+ "in seguito essere utilizzato come allegato.";
	/**
	 * The setter accepts only a TreeMap, so a map stored through it is ordered by key.
	 */
	private Map<String, UIVariable> globalVariables;

	public String getShortErrorDescription() {
		return shortErrorDescription;
	}

	public void setShortErrorDescription(String shortErrorDescription) {
		this.shortErrorDescription = shortErrorDescription;
	}

	public String getLongErrorDescription() {
		return longErrorDescription;
	}

	public void setLongErrorDescription(String longErrorDescription) {
		this.longErrorDescription = longErrorDescription;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(String userInfo) {
		this.userInfo = userInfo;
	}

	public String getUserMail() {
		return userMail;
	}

	public void setUserMail(String userMail) {
		this.userMail = userMail;
	}

	@Override
	public String toString() {
		// Leaves out globalVariables; unset fields print as "null".
		return "shortErrorDescription: " + shortErrorDescription + " company: " + company + " userInfo: " + userInfo
				+ " userMail: " + userMail + " headerInfoMessage: " + " longErrorDescription: " + longErrorDescription;
	}

	public Map<String, UIVariable> getGlobalVariables() {
		return globalVariables;
	}

	/**
	 * Keeps the caller's map itself, so later changes to it show through getGlobalVariables.
	 */
	public void setGlobalVariables(TreeMap<String, UIVariable> serverGlobalVariables) {
		this.globalVariables = serverGlobalVariables;
	}

	public static String getHeaderInfoMessage() {
		return HEADER_INFO_MESSAGE;
	}

}
