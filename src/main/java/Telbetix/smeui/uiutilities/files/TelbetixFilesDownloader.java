/*
 * Fetches a file by path from the file-service URL in ServiceConfig and saves it to a temporary
 * file. Each request sends the FUN provider URL, session ID and refresh ID as headers. Every
 * getFile call builds its own JAX-RS client, applies timeouts from the config and closes the
 * client afterwards. Any failure is logged, the temp file is deleted and null is returned, so
 * callers must check for null.
 */
package Telbetix.smeui.uiutilities.files;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uig53.service.ServiceConfig;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

public class TelbetixFilesDownloader {

	private final String fileServiceUrl;
	private final String sessionIdFunProvider;
	private final String refreshIdFunProvider;
	private final String funProviderUrl;
	private final ServiceConfig serviceConfig;

	public TelbetixFilesDownloader(ServiceConfig config, String funProviderUrl, String sessionIdFunProvider,
			String refreshIdFunProvider) throws Exception {
		serviceConfig = config;
		fileServiceUrl = config.getProperty(ServiceConfig.Keys.fileServiceUrl);
		this.funProviderUrl = funProviderUrl;
		this.sessionIdFunProvider = sessionIdFunProvider;
		this.refreshIdFunProvider = refreshIdFunProvider;
	}

	private Invocation.Builder createRequestBuilder(Client client, String path) throws Exception {
		// Uses the key's default timeout unless the config value is non-empty, and converts
		// seconds to milliseconds for both connect and read; for example, "30" gives 30000.
		int timeoutSecs = Integer.parseInt(ServiceConfig.Keys.timeoutSecs.getDefaultValue());
		if (serviceConfig != null && !serviceConfig.getProperty(ServiceConfig.Keys.timeoutSecs).equals(""))
			timeoutSecs = Integer.parseInt(serviceConfig.getProperty(ServiceConfig.Keys.timeoutSecs));
		client.property("jersey.config.client.connectTimeout", 1000 * timeoutSecs);
		client.property("jersey.config.client.readTimeout", 1000 * timeoutSecs);
		// The path is sent as the "path" query parameter, and the caller's session ID, refresh ID
		// and provider URL are forwarded as headers.
		Invocation.Builder builder = client.target(fileServiceUrl).queryParam("path", path).request()
				.header("sessionId", sessionIdFunProvider).header("refreshId", refreshIdFunProvider)
				.header("funProviderUrl", funProviderUrl);
		LogManager.debug(LogManager.LOGGER.ALL, "Execute request to file service {url, path}: {" + fileServiceUrl + ","
				+ path + "}");
		return builder;
	}

	public File getFile(String path) {
		Client client = ClientBuilder.newClient();
		File tmpFile = null;
		try {
			// The temp file takes the extension after the last dot of the file name. For example,
			// "docs/report.v2.pdf" gives ".pdf", and "README", which has no dot, gives ".tmp".
			String name = new File(path).getName();
			int index = name.lastIndexOf(".");
			String ext = index != -1 ? name.substring(index+1) : "tmp";
			tmpFile = File.createTempFile("smeupfilesdld", "." + ext);
			tmpFile.deleteOnExit();

			Response response = createRequestBuilder(client, path).get();
			// Only status 200 counts as success. The body replaces the empty temp file's contents,
			// and try-with-resources closes the entity stream.
			if (response.getStatusInfo().getStatusCode() == Response.Status.OK.getStatusCode()) {
				try (InputStream in = response.readEntity(InputStream.class)) {
					Files.copy(in, tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				return tmpFile;
			} else {
				// Any other status logs the code and the body text, deletes the temp file and
				// returns null.
				LogManager.error(LogManager.LOGGER.ALL, "Failed request - Details: "
						+ response.getStatusInfo().getStatusCode() + " - " + response.readEntity(String.class));
				tmpFile.delete();
				return null;
			}
		} catch (Exception e) {
			LogManager.error(LogManager.LOGGER.ALL, e);
			if (tmpFile != null)
				tmpFile.delete();
			return null;
		} finally {
			// The client is closed on every path, including success and exceptions.
			client.close();
		}
	}

	public static TelbetixFilesDownloader createInstance(ServiceConfig config, String funProviderUrl,
			String sessionIdFunProvider, String refreshIdFunProvider) throws Exception {
		return new TelbetixFilesDownloader(config, funProviderUrl, sessionIdFunProvider, refreshIdFunProvider);
	}

	public static TelbetixFilesDownloader createTestInstance(String funProviderUrl, String sessionIdFunProvider,
			String refreshIdFunProvider) throws Exception {
		// Reads the config under the fixed name "h53" instead of a servlet context path.
		return new TelbetixFilesDownloader(ServiceConfig.read("h53"), funProviderUrl, sessionIdFunProvider,
				refreshIdFunProvider);
	}
}
