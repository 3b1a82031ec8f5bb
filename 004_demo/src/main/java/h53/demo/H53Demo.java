/*
 * Runs one module call from the command line: it builds an input structure from a descriptor
 * string, opens and configures a server session inside a transaction, then has the module write an
 * output file and opens it with the desktop's default application. On success the transaction is
 * closed before exit; when any step throws, the finally block closes it.
 */
package h53.demo;

import Telbetix.smeui.uig53.UIG53ModuleCustom;
import Telbetix.smeui.uimainmodule.EncodingManager;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;

import java.awt.Desktop;
import java.io.File;

public class H53Demo {

	public H53Demo() {
	}

	public static void main(String[] args) throws Exception {

		// This is built before the try, so a failure here happens before any transaction is
		// opened.
		UIFunInputStructure iStructure = UIFunInputStructure.getFunInputStructure("F(G53;B£SER_43;STR.SIM) 1(MB;SCP_G53;ESE_B01) P() "
				+ "SS(CONAP(LO) Context() CGr(DYN) ID({i702}) DV(W))", false);

		String host, user, pwd, env;

		try {

			MainApplication.setWEBAPP(true);
			MainApplication.SERVER = true;

			System.out.println(System.getProperty("user.language"));

			// Connect to the server
			host = "server01.example";
			user = "DEMOUSER";
			pwd = "****";
			env = "SVI";

			LoocupSession vSession = SessionManager.getInstance().createSession(host, user, pwd, env, false, null);
			vSession.setLoocupRemoteResourceSession(false);

			// From here on, every path reaches a closeTransaction call, either below or in the
			// finally block.
			SessionManager.getInstance().openTransaction(vSession.getClientSessionID());

			vSession.setLoocupEncodingCode("U8");
			vSession.setEncCodePassed(true);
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

			Desktop desktop = null;
			// Before more Desktop API is used, first check
			// whether the API is supported by this particular
			// virtual machine (VM) on this particular host.
			if (Desktop.isDesktopSupported()) {
				desktop = Desktop.getDesktop();
			}

			if (desktop != null) {
				// The file is opened before the serial-execution check, so it is shown even when
				// that check then throws.
				desktop.open(outputFile);
			}

			// A throw here skips the closeTransaction call below, so the finally block closes the
			// transaction instead.
			if (!vModule.isSerialExecution()) {
				throw new UnsupportedOperationException("Supports only serial execution");
			}

			SessionManager.getInstance().closeTransaction();

			// System.exit does not return, so the finally block does not run on this path and the
			// transaction is not closed twice.
			System.exit(0);

		} finally {
			SessionManager.getInstance().closeTransaction();
		}

	}

}
