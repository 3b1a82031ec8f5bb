/*
 * Checks that placeholder %10 takes the eleventh argument "k" rather than being read as %1
 * followed by "0", which would give "b0".
 */
package Telbetix.smec_s.utility.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class LangManagerTest {

	@Test
	public void messageArgumentsFillTheirOwnPlaceholder() {
		String vDefault = "%0 %1 %10 %2 %3 %4 %5 %6 %7 %8 %9";
		assertEquals("a b k c d e f g h i j", LangManager.getMsgDef("MSG.1", vDefault, "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k"));
	}
}
