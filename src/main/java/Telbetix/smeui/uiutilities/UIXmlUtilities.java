package Telbetix.smeui.uiutilities;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * Documenti XML di risposta.
 */
public class UIXmlUtilities {

	/**
	 * Documento con la sola radice aRootName, che ha la FUN nell'attributo Fun.
	 */
	public static Document buildLoocupDocument(String aRootName, UIFunInputStructure aFun) {
		Document vDoc = DocumentHelper.createDocument();
		vDoc.addElement(aRootName).addAttribute("Fun", aFun.toString());
		return vDoc;
	}

	public static Document buildLoocupDocument(UIFunInputStructure aFun) {
		return buildLoocupDocument("UITelbetix", aFun);
	}

	/**
	 * Aggiunge alla radice &lt;Message Gravity=".." Text=".."/&gt;.
	 */
	public static void addMessage(int aGravity, String aText, Document aDoc) {
		aDoc.getRootElement().addElement("Message").addAttribute("Gravity", String.valueOf(aGravity))
				.addAttribute("Text", aText);
	}

	public static String writeToStringFromDocument(Document aDoc) {
		return aDoc.asXML();
	}
}
