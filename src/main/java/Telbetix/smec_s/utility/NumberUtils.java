package Telbetix.smec_s.utility;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;

/**
 * Lettura dei numeri nel formato dei separatori di Windows. I separatori partono da quelli della
 * lingua della JVM e chi ne ha bisogno li forza (anche per reflection).
 */
public class NumberUtils {

	private static String iWindowsDecimalSerparator = String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
	private static String iWindowsThousandSerparator = String.valueOf(DecimalFormatSymbols.getInstance().getGroupingSeparator());

	/**
	 * Es. con separatori "," e "." il testo "1.234,50" da' 1234.50. La parte decimale segue
	 * l'ultimo separatore decimale, cosi' vale anche quando i due separatori coincidono.
	 */
	public static BigDecimal parseNumber(String aText) {
		String vText = aText.trim();
		String vDecimals = "";
		int vIdx = vText.lastIndexOf(iWindowsDecimalSerparator);
		if (vIdx >= 0) {
			vDecimals = "." + vText.substring(vIdx + iWindowsDecimalSerparator.length());
			vText = vText.substring(0, vIdx);
		}
		return new BigDecimal(vText.replace(iWindowsThousandSerparator, "") + vDecimals);
	}
}
