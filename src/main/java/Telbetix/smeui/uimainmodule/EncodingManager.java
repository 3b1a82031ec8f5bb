package Telbetix.smeui.uimainmodule;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Codifiche dei testi scambiati con il server, per codice di codifica di sessione (es. "U8").
 */
public class EncodingManager {

	private static final Map<String, Charset> iEncodings = new HashMap<String, Charset>();

	public static synchronized void loadEncodings() {
		iEncodings.put("U8", StandardCharsets.UTF_8);
		iEncodings.put("U16", StandardCharsets.UTF_16);
		iEncodings.put("L1", StandardCharsets.ISO_8859_1);
	}

	/**
	 * UTF-8 per un codice sconosciuto o se le codifiche non sono state caricate.
	 */
	public static synchronized Charset getCharset(String aCode) {
		Charset vCharset = iEncodings.get(aCode);
		return vCharset != null ? vCharset : StandardCharsets.UTF_8;
	}
}
