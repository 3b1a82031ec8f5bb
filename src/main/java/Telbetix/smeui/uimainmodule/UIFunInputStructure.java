package Telbetix.smeui.uimainmodule;

import java.util.ArrayList;
import java.util.List;

/**
 * Struttura di una FUN: segmenti NOME(contenuto) in ordine, es. "F(G53;X1SER_37;H53.PDF)
 * 1(MB;SCP_G53;X1_NSPE) P(Opn(Yes)) SS(CGr(DYN))". Il contenuto puo' contenere altri segmenti.
 */
public class UIFunInputStructure {

	public static final String GRAPH_MODE_BCH = "BCH";

	private final List<String[]> iSegments;

	private UIFunInputStructure(List<String[]> aSegments) {
		iSegments = aSegments;
	}

	/**
	 * @param aStrict se true una parentesi non bilanciata o del testo fuori dai segmenti lancia
	 *        IllegalArgumentException, altrimenti vengono ignorati
	 */
	public static UIFunInputStructure getFunInputStructure(String aFun, boolean aStrict) {
		return new UIFunInputStructure(parseSegments(aFun, aStrict));
	}

	private static List<String[]> parseSegments(String aText, boolean aStrict) {
		List<String[]> vRet = new ArrayList<String[]>();
		int vStart = 0;
		int vOpen = -1;
		int vDepth = 0;
		for (int i = 0; i < aText.length(); i++) {
			char c = aText.charAt(i);
			if (c == '(' && vDepth++ == 0) {
				vOpen = i;
			} else if (c == ')' && vDepth == 0 && aStrict) {
				throw new IllegalArgumentException("Parentesi chiusa senza apertura in: " + aText);
			} else if (c == ')' && vDepth > 0 && --vDepth == 0) {
				vRet.add(new String[] { aText.substring(vStart, vOpen).trim(), aText.substring(vOpen + 1, i) });
				vStart = i + 1;
			}
		}
		if (aStrict && (vDepth > 0 || !aText.substring(vStart).trim().isEmpty())) {
			throw new IllegalArgumentException("FUN non valida: " + aText);
		}
		return vRet;
	}

	private String[] getSegment(String aName) {
		for (String[] vSegment : iSegments) {
			if (vSegment[0].equals(aName)) {
				return vSegment;
			}
		}
		return null;
	}

	/**
	 * Parte i-esima di F(componente;programma;funzione), "" se manca.
	 */
	private String getFunctionPart(int aIndex) {
		String[] vF = getSegment("F");
		String[] vParts = vF == null ? new String[0] : vF[1].split(";", -1);
		return aIndex < vParts.length ? vParts[aIndex].trim() : "";
	}

	public String getComponente() {
		return getFunctionPart(0);
	}

	public String getProgramma() {
		return getFunctionPart(1);
	}

	/**
	 * Modo grafico: CGr(...) dentro SS(...), null se non c'e'.
	 */
	public String getModoGrafico() {
		String[] vSS = getSegment("SS");
		if (vSS != null) {
			for (String[] vSub : parseSegments(vSS[1], false)) {
				if (vSub[0].equals("CGr")) {
					return vSub[1];
				}
			}
		}
		return null;
	}

	public void setModoGrafico(String aModoGrafico) {
		String[] vSS = getSegment("SS");
		if (vSS == null) {
			iSegments.add(new String[] { "SS", "CGr(" + aModoGrafico + ")" });
			return;
		}
		List<String[]> vSubs = parseSegments(vSS[1], false);
		boolean vFound = false;
		for (String[] vSub : vSubs) {
			if (vSub[0].equals("CGr")) {
				vSub[1] = aModoGrafico;
				vFound = true;
			}
		}
		if (!vFound) {
			vSubs.add(new String[] { "CGr", aModoGrafico });
		}
		vSS[1] = join(vSubs);
	}

	/**
	 * Il testo della FUN: i segmenti separati da uno spazio, il contenuto com'era.
	 */
	@Override
	public String toString() {
		return join(iSegments);
	}

	private static String join(List<String[]> aSegments) {
		StringBuilder vRet = new StringBuilder();
		for (String[] vSegment : aSegments) {
			vRet.append(vRet.length() > 0 ? " " : "").append(vSegment[0]).append('(').append(vSegment[1]).append(')');
		}
		return vRet.toString();
	}
}
