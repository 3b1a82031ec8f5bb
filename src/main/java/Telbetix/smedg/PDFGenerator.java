/*
 * Builds a one-page A4 PDF from the root elements of an XML response, in order, moving a y cursor
 * down the page. Each Field and File writes one text line, and each Image is drawn below the
 * previous line. PDFs reached through getFile are loaded and their pages imported after the first
 * page. The content stream is closed before the import, and the loaded PDFs stay open until the
 * output is saved.
 */
package Telbetix.smedg;

import Telbetix.smec_s.utility.NumberUtils;
import Telbetix.smec_s.utility.TelbetixFormatUtility;
import Telbetix.smeui.uiutilities.TelbetixImageUtility;
import Telbetix.smeui.uiutilities.files.TelbetixFilesDownloader;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Documento PDF della risposta a una FUN: una riga per Field, l'immagine dell'oggetto (Image) e,
 * per ogni File che e' un PDF, le sue pagine in coda.
 */
public class PDFGenerator {

	/**
	 * Downloader del servizio file per la richiesta del thread; se manca i File si leggono dal loro
	 * percorso.
	 */
	public static final ThreadLocal<TelbetixFilesDownloader> telbetixFilesDownloader = new ThreadLocal<TelbetixFilesDownloader>();

	private static final float MARGIN = 50;
	private static final float LINE_HEIGHT = 16;

	/**
	 * "Nome: valore"; un valore di tipo N e' letto con i separatori di NumberUtils e scritto nella
	 * lingua della richiesta.
	 */
	public static String getFieldLine(Element aField) {
		String vValue = aField.getText();
		if ("N".equals(aField.attributeValue("Type"))) {
			// With separators "," and "." the text "1.234,50" parses to 1234.50 and prints back as
			// "1.234,50" for an Italian request.
			vValue = TelbetixFormatUtility.formatNumber(NumberUtils.parseNumber(vValue));
		}
		return aField.attributeValue("Name") + ": " + vValue;
	}

	public static void generate(String aXml, File aOutputFile) throws Exception {
		Element vRoot = DocumentHelper.parseText(aXml).getRootElement();
		List<PDDocument> vAppended = new ArrayList<PDDocument>();
		try (PDDocument vPdf = new PDDocument()) {
			PDPage vPage = new PDPage(PDRectangle.A4);
			vPdf.addPage(vPage);
			// The cursor starts 50 points below the top: A4 is 841.89 points high, so it starts at
			// 791.89, and since each line lowers it first, the first baseline is at 775.89.
			float vY = vPage.getMediaBox().getHeight() - MARGIN;
			try (PDPageContentStream vStream = new PDPageContentStream(vPdf, vPage)) {
				vStream.setFont(PDType1Font.HELVETICA, 11);
				for (Element vElement : vRoot.elements()) {
					if (vElement.getName().equals("Field")) {
						vY -= LINE_HEIGHT;
						writeLine(vStream, getFieldLine(vElement), vY);
					} else if (vElement.getName().equals("Image")) {
						// The Object attribute needs at least two semicolons; the -1 limit keeps
						// empty trailing parts, so "A;B;" still gives three entries.
						String[] vObject = vElement.attributeValue("Object").split(";", -1);
						URL vUrl = TelbetixImageUtility.getImageUrl(vObject[0], vObject[1], vObject[2]);
						if (vUrl != null) {
							PDImageXObject vImage;
							try (InputStream vIn = vUrl.openStream()) {
								vImage = PDImageXObject.createFromByteArray(vPdf, vIn.readAllBytes(), vUrl.getFile());
							}
							// drawImage places the lower-left corner at vY, so the cursor drops by
							// the image height first and the image hangs below the previous line.
							vY -= vImage.getHeight();
							vStream.drawImage(vImage, MARGIN, vY);
						}
					} else if (vElement.getName().equals("File")) {
						String vPath = vElement.attributeValue("Path");
						vY -= LINE_HEIGHT;
						writeLine(vStream, "File: " + vPath, vY);
						File vFile = getFile(vPath);
						// Only PDFs are appended, matched ignoring case, so "REPORT.PDF" counts;
						// other files or an unresolved path get only their text line.
						if (vFile != null && vFile.getName().toLowerCase().endsWith(".pdf")) {
							vAppended.add(PDDocument.load(vFile));
						}
					}
				}
			}
			for (PDDocument vDoc : vAppended) {
				for (PDPage vAppendedPage : vDoc.getPages()) {
					vPdf.importPage(vAppendedPage);
				}
			}
			// Saved while the appended documents are still open, because the imported pages read
			// from them; they are closed afterwards in the finally block.
			vPdf.save(aOutputFile);
		} finally {
			for (PDDocument vDoc : vAppended) {
				vDoc.close();
			}
		}
	}

	private static void writeLine(PDPageContentStream aStream, String aText, float aY) throws Exception {
		aStream.beginText();
		aStream.newLineAtOffset(MARGIN, aY);
		aStream.showText(aText);
		aStream.endText();
	}

	private static File getFile(String aPath) {
		TelbetixFilesDownloader vDownloader = telbetixFilesDownloader.get();
		if (vDownloader != null) {
			return vDownloader.getFile(aPath);
		}
		File vFile = new File(aPath);
		return vFile.exists() ? vFile : null;
	}
}
