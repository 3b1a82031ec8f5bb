/*
 * Asserts that MainApplicationInfo reads version.info from the session root folder and joins its
 * two lines, and that the Java module version is a fixed string.
 */
package Telbetix.smeui.uimainmodule;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Telbetix.smeui.uimainmodule.session.SessionManager;

class MainApplicationInfoTest {

	@Test
	void readsVersionInfoFromRootFolder(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("version.info"), "V6R1\nM230101\n");
		SessionManager sm = SessionManager.getInstance();
		String old = sm.getRootFolder();
		sm.setRootFolder(dir.toString());
		try {
			// primo accesso: qui parte l'inizializzazione statica
			assertEquals("V6R1M230101", MainApplicationInfo.INSTALLED_VERSION);
		} finally {
			// Restores the singleton's root folder even when the assertion fails, so later tests
			// see the original setting.
			sm.setRootFolder(old);
		}
		assertEquals("V5R1M161106-Beta", MainApplicationInfo.getJavaModuleVersion());
	}
}
