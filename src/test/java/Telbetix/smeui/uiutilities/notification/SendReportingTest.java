/*
 * Checks that a SendReporting holding a company and a map of global variables survives Java
 * serialization, with each variable's name and value intact.
 */
package Telbetix.smeui.uiutilities.notification;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import Telbetix.smeui.uimainmodule.variables.UIVariable;

class SendReportingTest {

	@Test
	void survivesSerialization() throws Exception {
		SendReporting r = new SendReporting();
		TreeMap<String, UIVariable> vars = new TreeMap<>();
		vars.put("K", new UIVariable("K", "v1"));
		r.setGlobalVariables(vars);
		r.setCompany("ACME");
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ObjectOutputStream o = new ObjectOutputStream(bo)) {
			o.writeObject(r);
		}
		// The copy is rebuilt from the written bytes, so matching fields show the state was
		// serialized and restored rather than shared.
		SendReporting c = (SendReporting) new ObjectInputStream(new ByteArrayInputStream(bo.toByteArray())).readObject();
		assertEquals("ACME", c.getCompany());
		assertEquals("v1", c.getGlobalVariables().get("K").getValue());
		assertEquals("K", c.getGlobalVariables().get("K").getName());
	}
}
