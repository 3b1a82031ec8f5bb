/*
 * Starts the host stub and the webapp at most once per JVM, and offers request helpers. request
 * calls startWebapp, which calls startStub, so any test can send a request with no setup of its
 * own. Both servers stay up for the whole run and are never stopped.
 */
package Telbetix.smeui.uig53.service;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import stubs.H53Stub;

/**
 * Avvia una volta per JVM il server sostitutivo dell'host (porta 9999, come FUNConnector.main) e la
 * webapp come viene pubblicata (web.xml), con il file di configurazione sotto user.home.
 */
public class H53TestServers {

	public static final String FUN_PROVIDER = "http://localhost:9999/as400-proxy";
	public static final File FILES = new File("target/stub-files");

	private static boolean stubStarted;
	private static String webappUrl;

	public static synchronized void startStub() throws Exception {
		if (!stubStarted) {
			FILES.mkdirs();
			// The stub serves files from FILES. The last argument is the token lifetime that
			// SessionsTest shortens to 1000 ms; here it is one hour, so shared tokens do not
			// expire during a run.
			H53Stub.start(9999, FILES, 3600_000);
			stubStarted = true;
		}
	}

	public static synchronized String startWebapp() throws Exception {
		startStub();
		if (webappUrl == null) {
			// The configuration is written before the server starts, so the webapp's file and
			// image service URLs point at the stub from its first request.
			writeConfig("imageServiceUrl=http://localhost:9999/image\n");
			// Port 0 picks a free port, which is read back from the first connector to build
			// webappUrl.
			Server vServer = new Server(0);
			WebAppContext vContext = new WebAppContext();
			vContext.setResourceBase("src/main/webapp");
			vContext.setContextPath("/h53");
			// Parent-first loading makes the webapp use the test's classes, so static state such
			// as the SessionManager singleton is shared with the test. SessionsTest relies on this
			// to open a transaction on a session the webapp created.
			vContext.setParentLoaderPriority(true);
			vContext.setThrowUnavailableOnStartupException(true);
			vServer.setHandler(vContext);
			vServer.start();
			webappUrl = "http://localhost:" + ((ServerConnector) vServer.getConnectors()[0]).getLocalPort() + "/h53";
		}
		return webappUrl;
	}

	/**
	 * Scrive ~/etc/h53/h53/configuration.properties con il servizio file e le righe date.
	 */
	public static void writeConfig(String aLines) throws Exception {
		File vFile = new File(System.getProperty("user.home"), "etc/h53/h53/configuration.properties");
		vFile.getParentFile().mkdirs();
		// The whole file is overwritten and the file service line always comes first. aLines
		// therefore only adds further keys, and writeConfig("") leaves imageServiceUrl out.
		Files.writeString(vFile.toPath(), "fileServiceUrl=http://localhost:9999/file\n" + aLines);
	}

	/**
	 * Login sul fun-provider sostitutivo: il connettore ha Authorization e refresh token.
	 */
	public static FUNConnector authenticate(String aFunProvider) throws Exception {
		FUNConnector vConnector = new FUNConnector(aFunProvider);
		vConnector.authenticate("DEMOUSER", "<password>", "host01.example", "GES_DEMO");
		return vConnector;
	}

	public static HttpResponse<byte[]> send(HttpRequest.Builder aRequest) throws Exception {
		return HttpClient.newHttpClient().send(aRequest.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	public static HttpRequest.Builder request(String aPath) throws Exception {
		return HttpRequest.newBuilder(URI.create(startWebapp() + aPath));
	}
}
