/*
 * Checks how numbers are parsed under forced separators and formatted under a per-thread request
 * locale. setSeparator swaps a private static separator field by reflection and returns the old
 * value. The finally block restores both fields and removes the thread's locale, so later tests
 * see the defaults again.
 */
package Telbetix.smec_s.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Locale;

import org.junit.jupiter.api.Test;

public class NumberUtilsTest {

	private static String setSeparator(String aName, String aValue) throws Exception {
		Field vField = NumberUtils.class.getDeclaredField(aName);
		vField.setAccessible(true);
		String vOld = (String) vField.get(null);
		vField.set(null, aValue);
		return vOld;
	}

	@Test
	public void numbersAreReadWithTheForcedSeparatorsAndWrittenInTheRequestLocale() throws Exception {
		// Both separators start as ",", so the first parse covers the case where the decimal and
		// thousand marks are equal. "30,00" must still read as 30.00 with scale two, because
		// BigDecimal.equals compares scale.
		String vDecimal = setSeparator("iWindowsDecimalSerparator", ",");
		String vThousand = setSeparator("iWindowsThousandSerparator", ",");
		try {
			// Separatori uguali (la demo forza solo quello decimale su una JVM inglese).
			assertEquals(new BigDecimal("30.00"), NumberUtils.parseNumber("30,00"));
			setSeparator("iWindowsThousandSerparator", ".");
			assertEquals(new BigDecimal("1234567.5"), NumberUtils.parseNumber("1.234.567,5"));
			assertEquals(new BigDecimal("12"), NumberUtils.parseNumber("12"));

			assertEquals("1.234.567,5", TelbetixFormatUtility.formatNumber(new BigDecimal("1234567.5")));
			TelbetixFormatUtility.requestLocale.set(Locale.US);
			assertEquals("0.00", TelbetixFormatUtility.formatNumber(new BigDecimal("0.00")));
		} finally {
			TelbetixFormatUtility.requestLocale.remove();
			setSeparator("iWindowsDecimalSerparator", vDecimal);
			setSeparator("iWindowsThousandSerparator", vThousand);
		}
	}
}
