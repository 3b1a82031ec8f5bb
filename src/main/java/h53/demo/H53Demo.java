/*
 * Runs one module end to end as a demo. It parses a fixed fun input, initializes the context and
 * opens a session with a transaction keyed to the session's id. It then configures encoding,
 * timeout and CCSID before connecting and preparing the environment. Finally it runs the module
 * and opens its output file in the desktop's default application.
 */
package h53.demo;

import Telbetix.smeui.uig53.UIG53ModuleCustom;
import Telbetix.smeui.uig53.service.H53ContextListener;
import Telbetix.smeui.uimainmodule.EncodingManager;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;

import java.awt.Desktop;
import java.io.File;

public class H53Demo {

	public static void main(String[] args) throws Exception {
		
		// Parsing happens before the try, so a parse failure never reaches the closeTransaction in
		// finally.
		UIFunInputStructure iStructure = UIFunInputStructure.getFunInputStructure("F(G53;X1SER_37;H53.PDF) 1(MB;SCP_G53;X1_NSPE)"
                + " 2(;;) P(Opn(Yes) PER(201906) "
                + " Nam(Nota spese ROSSI MARIO Giugno 2019) "
                + " NOME(DEMUSR)"
                + " DATA(20190627)"
                + " TOTSPE(30,00)"
                + " RKMI(0,00)"
                + " RKMN(30,00)"
                + " TOTKM()) "
                + "INPUT(PerNom(DEMUSR) DatPer(201906) DatIni(20190601) PerNom(DEMUSR) "
                + " Mese(06) "
                + " Anno(2019))", false);

		try {
			H53ContextListener.initializeAll(null);

			System.out.println(System.getProperty("user.language"));



			String host = "demo-server.example";
			String user = "DEMUSR";
			String pwd = "<password>";
			String env = "GES_DEMO";
			
			LoocupSession vSession = SessionManager.getInstance().createSession(host, user, pwd, env, false, null);    
			vSession.setLoocupRemoteResourceSession(false);

			SessionManager.getInstance().openTransaction(vSession.getClientSessionID());

			vSession.setLoocupEncodingCode("U8");
			vSession.setEncCodePassed(true);
			
			// Encodings are loaded after the session's encoding code is set and before connect,
			// and timeout and CCSID are likewise set before connect.
			EncodingManager.loadEncodings();
			vSession.setTimeout(5);
			vSession.setCCSID(1144);
			vSession.connect(false);

			vSession.initEnvironment(true);
			vSession.setLoocupRemoteResourceSession(false);
			vSession.setDeviceCheck(true);
			vSession.setDevice("W");
			
			
			
			UIG53ModuleCustom vModule = new UIG53ModuleCustom(null, iStructure, null, false, true);
			vModule.work();

			File outputFile = vModule.getOutputFile();
			System.out.println(outputFile);
			// Without desktop support, for example in a headless JVM, the output path is only
			// printed.
			Desktop desktop = null;
			if (Desktop.isDesktopSupported()) {
				desktop = Desktop.getDesktop();
			}
			if (desktop != null) {
				desktop.open(outputFile);
			}

			// Non-serial execution throws, and finally still closes the transaction; on the serial
			// path System.exit ends the JVM, so the finally block does not run after it.
			if (vModule.isSerialExecution()) {
				SessionManager.getInstance().closeTransaction();
				System.exit(0);
			} else {
				throw new UnsupportedOperationException("Supports only serial execution");
			}

		} finally {
			SessionManager.getInstance().closeTransaction();
		}
	}

	
}
