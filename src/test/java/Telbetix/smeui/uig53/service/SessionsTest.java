/*
 * Covers login and logout through the webapp, FUNConnector.main, and token renewal against the
 * host stub. The webapp shares the SessionManager singleton with the test. The test can therefore
 * open a transaction on a session id the webapp returned and see it vanish after logout.
 */
package Telbetix.smeui.uig53.service;

import static Telbetix.smeui.uig53.service.H53TestServers.request;
import static Telbetix.smeui.uig53.service.H53TestServers.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.session.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.H53Stub;

/**
 * Login, logout, FUNConnector.main e rinnovo del token sul server sostitutivo dell'host.
 */
public class SessionsTest {

	private static final UIFunInputStructure FUN = UIFunInputStructure.getFunInputStructure("F(FLU;S;M) P(Qta(3))", false);

	@Test
	public void mainPrintsTokensAndTheAnswerOfItsFun() throws Exception {
		H53TestServers.startStub();
		PrintStream vOut = System.out;
		ByteArrayOutputStream vBuffer = new ByteArrayOutputStream();
		// System.out is replaced by a UTF-8 buffer and restored in finally, so the printed tokens
		// and answer can be checked.
		System.setOut(new PrintStream(vBuffer, true, "UTF-8"));
		try {
			FUNConnector.main(new String[0]);
		} finally {
			System.setOut(vOut);
		}
		String vText = vBuffer.toString("UTF-8");
		// (?s) lets .* span lines. The output must start with an auth line and a refresh line,
		// each holding a non-blank token, before the fun's answer.
		assertTrue(vText.matches("(?s)auth: \\S+\nrefresh: \\S+\n.*"), vText);
		assertTrue(vText.contains("<Field Name=\"Opn\" Type=\"A\">Yes</Field>"), vText);
	}

	@Test
	public void expiredTokenIsRenewedWithTheRefreshCodeOnly() throws Exception {
		// This private stub on a free port has a 1000 ms token lifetime, so each 1200 ms sleep
		// outlasts a token. Unlike the shared stub, it is stopped in finally.
		HttpServer vStub = H53Stub.start(0, H53TestServers.FILES, 1000);
		try {
			FUNConnector vConnector = H53TestServers.authenticate("http://localhost:" + vStub.getAddress().getPort() + "/as400-proxy");
			String vFirst = vConnector.getAuthorizationHeader();
			assertTrue(vConnector.read(FUN).contains("<Field Name=\"Qta\""));
			Thread.sleep(1200);
			// The second read comes after expiry, so it succeeds only if the connector renews the
			// token with its refresh code. The changed authorization header shows that renewal
			// happened.
			assertTrue(vConnector.read(FUN).contains("<Field Name=\"Qta\""));
			assertNotEquals(vFirst, vConnector.getAuthorizationHeader());

			// With no refresh code an expired token cannot be renewed, so the read must fail with
			// TokenExpiredException in its message.
			vConnector.setRefreshCode(null);
			Thread.sleep(1200);
			RuntimeException vError = assertThrows(RuntimeException.class, () -> vConnector.read(FUN));
			assertTrue(vError.getMessage().contains("TokenExpiredException"));
		} finally {
			vStub.stop(0);
		}
	}

	private static String credentials(String aPassword) {
		return "{\"system\":\"localhost\",\"sysUser\":\"DEMUSR\",\"sysPassword\":\"" + aPassword + "\",\"env\":\"GES_DEMO\"}";
	}

	private static HttpResponse<byte[]> login(String aFunProviderUrl, String aPassword) throws Exception {
		// The credentials go as a JSON body. funProviderUrl is sent only when given, which is the
		// case answered with "Login not requested".
		HttpRequest.Builder vRequest = request("/service/login").POST(HttpRequest.BodyPublishers.ofString(credentials(aPassword)));
		if (aFunProviderUrl != null) {
			vRequest.header("funProviderUrl", aFunProviderUrl);
		}
		return send(vRequest);
	}

	@Test
	public void loginConnectsASessionAndLogoutDisconnectsIt() throws Exception {
		HttpResponse<byte[]> vResponse = login(null, "<password>");
		assertEquals(200, vResponse.statusCode());
		String vSessionId = new String(vResponse.body());
		SessionManager.getInstance().openTransaction(vSessionId);
		try {
			assertNotNull(SessionManager.getInstance().getTransaction().getFUNConnector());

			send(request("/service/logout").header("sessionId", vSessionId).POST(HttpRequest.BodyPublishers.noBody()));
			// Logout removed the session from SessionManager's map, so reopening the transaction
			// by the same id sets null.
			SessionManager.getInstance().openTransaction(vSessionId);
			assertNull(SessionManager.getInstance().getTransaction());
		} finally {
			SessionManager.getInstance().closeTransaction();
		}
	}

	@Test
	public void loginRefusedOrNotRequested() throws Exception {
		HttpResponse<byte[]> vResponse = login(null, "wrong");
		assertEquals(401, vResponse.statusCode());
		assertTrue(new String(vResponse.body()).contains("Invalid user or password"));

		assertEquals("Login not requested", new String(login(H53TestServers.FUN_PROVIDER, "wrong").body()));

		// Sul thread della richiesta il login rifiutato non lascia aperta la transazione
		ServiceResource vResource = new ServiceResource();
		Field vContext = ServiceResource.class.getDeclaredField("context");
		vContext.setAccessible(true);
		// The proxy answers "/" to every ServletContext call, which lets ServiceResource.login run
		// on this thread without a servlet container.
		vContext.set(vResource, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletContext.class },
				(aProxy, aMethod, aArgs) -> "/"));
		assertEquals(401, vResource.login(null, credentials("wrong")).getStatus());
		assertNull(SessionManager.getInstance().getTransaction());
	}
}
