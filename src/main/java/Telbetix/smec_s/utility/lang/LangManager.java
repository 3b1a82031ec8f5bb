package Telbetix.smec_s.utility.lang;

/**
 * Testi dei messaggi per codice.
 */
public class LangManager {

	/**
	 * Testo del messaggio aCode: non ci sono traduzioni caricate, quindi il testo e' aDefault con
	 * %0, %1, ... sostituiti dagli argomenti. Es. ("MSG.1", "Eseguita %0", "F(A;B;C)") da'
	 * "Eseguita F(A;B;C)".
	 */
	public static String getMsgDef(String aCode, String aDefault, String... aArgs) {
		String vMsg = aDefault;
		// Dal piu' alto, cosi' %1 non tocca %10.
		for (int i = aArgs.length - 1; i >= 0; i--) {
			vMsg = vMsg.replace("%" + i, String.valueOf(aArgs[i]));
		}
		return vMsg;
	}
}
