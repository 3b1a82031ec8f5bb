/*
 * Runs one G53 module from the command line as a server web application. It parses a fixed
 * function command into an input structure and sets the decimal separator used by NumberUtils to a
 * comma. It then creates a session, opens a transaction for it, connects it and prepares its
 * environment and device. Finally it runs the module, reads its output file and closes the
 * transaction.
 */
package Telbetix.smeui.uig53;

import Telbetix.smec_s.utility.NumberUtils;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;

import java.lang.reflect.Field;

public class H53Demo {

    public static void main(String[] args) throws Exception {
        MainApplication.setWEBAPP(true);
        MainApplication.SERVER = true;

        String command = "F(G53;B\u00a3SER_43;STR.SIM) 1(MB;SCP_G53;ESE_B12) P(Opn(Yes)) SS(CONAP(LO) Context() CGr(DYN) ID({i702}) DV(W))";
        UIFunInputStructure iStructure = UIFunInputStructure.getFunInputStructure(command, false);
        
        try {
            // The field is static, so reflection sets it with a null target, and the comma then
            // applies to every NumberUtils caller in this JVM.
            Field f = NumberUtils.class.getDeclaredField("iWindowsDecimalSerparator");
            f.setAccessible(true);
            f.set(null, ",");
            
            LoocupSession vSession = SessionManager.getInstance().createSession("server.example", "DEMOUSR", "<PASSWORD>", "SVIU", false, null);
            vSession.setLoocupRemoteResourceSession(false);
            // The transaction is opened by the session's client ID before connecting, and the
            // calls that follow run inside it.
            SessionManager.getInstance().openTransaction(vSession.getClientSessionID());
            vSession.setTimeout(5);
            vSession.setCCSID(1144); //Cp1144
            long start = System.currentTimeMillis();
            vSession.connect(false);
            System.out.println("Time elapsed to connect: " + (System.currentTimeMillis() - start));
            vSession.initEnvironment(true);
            vSession.setLoocupRemoteResourceSession(false);
            vSession.setDeviceCheck(true);
            vSession.setDevice("W");

            UIG53Module vModule = new UIG53Module(null, iStructure, null, false, true);
            vModule.work();
            vModule.getOutputFile();
            
            // This check runs only after work() has already executed, so a non-serial module still
            // ran before the exception is thrown.
            if(!vModule.isSerialExecution()){
            	throw new UnsupportedOperationException("Supports only serial execution");
            }
            SessionManager.getInstance().closeTransaction();
            // System.exit does not return, so the finally block below closes the transaction only
            // when an exception escapes the try.
            System.exit(0);
        } finally {
            SessionManager.getInstance().closeTransaction();
        }
    }
}
