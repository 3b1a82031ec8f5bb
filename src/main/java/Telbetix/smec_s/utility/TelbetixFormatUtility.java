package Telbetix.smec_s.utility;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formattazione dei valori nella lingua della richiesta in corso.
 */
public class TelbetixFormatUtility {

	/**
	 * Lingua della richiesta del thread; se non impostata si usa l'italiano.
	 */
	public static final ThreadLocal<Locale> requestLocale = new ThreadLocal<Locale>();

	/**
	 * Es. 1234.50 da' "1.234,50" in italiano e "1,234.50" in inglese: i decimali restano quelli
	 * del numero.
	 */
	public static String formatNumber(BigDecimal aNumber) {
		Locale vLocale = requestLocale.get() != null ? requestLocale.get() : Locale.ITALY;
		NumberFormat vFormat = NumberFormat.getNumberInstance(vLocale);
		vFormat.setMinimumFractionDigits(Math.max(aNumber.scale(), 0));
		vFormat.setMaximumFractionDigits(Math.max(aNumber.scale(), 0));
		return vFormat.format(aNumber);
	}
}
