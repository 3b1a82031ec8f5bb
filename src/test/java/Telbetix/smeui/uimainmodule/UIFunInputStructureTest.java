/*
 * Tests how UIFunInputStructure parses FUN strings and rebuilds them as text. It covers reading
 * the component, program and graphic mode, and setting the graphic mode with or without an SS
 * section. It also shows how the boolean of getFunInputStructure chooses between rejecting and
 * truncating unbalanced parentheses.
 */
package Telbetix.smeui.uimainmodule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

public class UIFunInputStructureTest {

	@Test
	public void textRoundTripKeepsNestedContentAndOrder() {
		String vFun = "F(G53;B\u00a3SER_43;STR.SIM) 1(MB;SCP_G53;ESE_B11) P(Opn(Yes) Nam(Nota (bis) spese)) SS(CONAP(LO) Context() CGr(DYN) ID({i702}))";
		// Leading blanks and three spaces between sections are added to the input, yet toString
		// must give the single-spaced original, with nested parentheses such as Nam(Nota (bis)
		// spese) kept whole.
		UIFunInputStructure vStructure = UIFunInputStructure.getFunInputStructure("  " + vFun.replace(") 1(", ")   1("), false);
		assertEquals(vFun, vStructure.toString());
		assertEquals("G53", vStructure.getComponente());
		assertEquals("B\u00a3SER_43", vStructure.getProgramma());
		assertEquals("DYN", vStructure.getModoGrafico());
	}

	@Test
	public void graphicModeIsSetInsideSS() {
		UIFunInputStructure vWithSS = UIFunInputStructure.getFunInputStructure("F(EXC;X;Y) SS(ID(1) CGr(DYN))", true);
		vWithSS.setModoGrafico(UIFunInputStructure.GRAPH_MODE_BCH);
		assertEquals("F(EXC;X;Y) SS(ID(1) CGr(BCH))", vWithSS.toString());

		UIFunInputStructure vWithout = UIFunInputStructure.getFunInputStructure("F(EXC;X;Y)", true);
		// Without an SS section there is no graphic mode, but setting one must still make it
		// readable back.
		assertNull(vWithout.getModoGrafico());
		vWithout.setModoGrafico("BCH");
		assertEquals("BCH", vWithout.getModoGrafico());
	}

	@Test
	public void strictParsingRefusesUnbalancedText() {
		assertThrows(IllegalArgumentException.class, () -> UIFunInputStructure.getFunInputStructure("F(G53;A;B) P(X(1)", true));
		assertThrows(IllegalArgumentException.class, () -> UIFunInputStructure.getFunInputStructure("F(G53;A;B)) P()", true));
		// With the flag false, the unclosed P(X(1) tail is dropped and only the balanced F section
		// remains.
		assertEquals("F(G53;A;B)", UIFunInputStructure.getFunInputStructure("F(G53;A;B) P(X(1)", false).toString());
	}
}
