package Telbetix.smeui.uimailer;

import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Funzioni sui testi delle mail.
 */
public class UIMailEngine {

	private static final Pattern HTML_TAG = Pattern.compile("<(!|/?[a-zA-Z])[^>]*>");

	/**
	 * Testo di un corpo HTML: tag tolti, entita' decodificate, un a capo per br e per ogni
	 * paragrafo, riga di tabella o div. Un testo senza tag (o null) torna com'e'.
	 */
	public static String extractTextFromHtml(String aHtml) {
		if (aHtml == null || !HTML_TAG.matcher(aHtml).find()) {
			return aHtml;
		}
		Document vDoc = Jsoup.parse(aHtml);
		vDoc.select("p, div, tr, li, h1, h2, h3").append("\n");
		return vDoc.body().wholeText().trim();
	}
}
