/*
 * Downloads the image for an object, identified by type, parameter and code, from an image service
 * and saves it to a temporary file whose URL is handed back. Each call to getImageUrl opens its
 * own client, and createRequestBuilder sets that client's timeouts and builds the GET request. The
 * downloader stores the service URL and the three header values once, at construction. Those
 * stored values are then reused for every request.
 */
package Telbetix.smeui.uiutilities.images;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uig53.service.ServiceConfig;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

/**
 * Fetches the image of a telbetix object from the image service and stores it in a temporary file.
 * Session id, refresh id and fun provider URL travel as request headers.
 */
public class TelbetixImagesDownloader {

	private final String imageServiceUrl;
	private final String sessionIdFunProvider;
	private final String refreshIdFunProvider;
	private final String funProviderUrl;
	private final ServiceConfig serviceConfig;
	
	public TelbetixImagesDownloader(String imageServiceUrl, String funProviderUrl, String sessionIdFunProvider, String refreshIdFunProvider) {
		this.imageServiceUrl = imageServiceUrl;
		this.funProviderUrl = funProviderUrl;
		this.sessionIdFunProvider = sessionIdFunProvider;
		this.refreshIdFunProvider = refreshIdFunProvider;
		// With no config, createRequestBuilder always falls back to the default timeout.
		this.serviceConfig = null;
	}

	public TelbetixImagesDownloader(ServiceConfig config, String funProviderUrl, String sessionIdFunProvider, String refreshIdFunProvider) throws Exception {
		this.serviceConfig = config;
		// The service URL is read from the config once, here, while the timeout is re-read from
		// the config on every request.
		this.imageServiceUrl = config.getProperty(ServiceConfig.Keys.imageServiceUrl);
		this.funProviderUrl = funProviderUrl;
		this.sessionIdFunProvider = sessionIdFunProvider;
		this.refreshIdFunProvider = refreshIdFunProvider;			
	}
	
	private Invocation.Builder createRequestBuilder(Client client, String aTipo, String aParametro, String aCodice) throws Exception{

		// The timeout starts at the key's default and is overridden only when a config exists and
		// its value is non-empty; a non-numeric value throws NumberFormatException, which
		// getImageUrl catches and turns into null. Example: "30" gives 30000 ms for both connect
		// and read.
		int timeoutSecs = Integer.parseInt(ServiceConfig.Keys.timeoutSecs.getDefaultValue());
		if(this.serviceConfig!=null && !this.serviceConfig.getProperty(ServiceConfig.Keys.timeoutSecs).equals(""))
			timeoutSecs = Integer.parseInt(this.serviceConfig.getProperty(ServiceConfig.Keys.timeoutSecs));
		client.property("jersey.config.client.connectTimeout", 1000*timeoutSecs);
		client.property("jersey.config.client.readTimeout", 1000*timeoutSecs);

		// The three parts are joined with semicolons, so "A", "", "C" becomes "A;;C".
		String telbetixObject = aTipo + ";" + aParametro + ";" + aCodice;
			
		Invocation.Builder builder = client.target(imageServiceUrl)
									.queryParam("smeupobject", telbetixObject)
									.request()
									.header("sessionId", sessionIdFunProvider)
									.header("refreshId", refreshIdFunProvider)
									.header("funProviderUrl", funProviderUrl);
		
		LogManager.debug(LogManager.LOGGER.ALL, "Execute request to image service {url, object}: {"+imageServiceUrl + "," + telbetixObject+"}");
		
		return builder;
	}
		
	/**
	 * Downloads the image into a temporary file.
	 * 
	 * @return the URL of the temporary file, or null if the request failed
	 */
	public URL getImageUrl(String aTipo, String aParametro, String aCodice){
		
		Client client = ClientBuilder.newClient();
		File tmpFile = null;
		try {
			
			// The file is created before the request, so a failed request deletes it again.
			tmpFile = File.createTempFile("smeupimagesdld", ".tmp");
			// The returned URL points at this file, so it stays readable only until the JVM exits.
			tmpFile.deleteOnExit();
										
			Invocation.Builder builder = createRequestBuilder(client, aTipo, aParametro, aCodice);
					
			Response response = builder.get();
			
			
			// Only status 200 counts as success, so any other code, including other 2xx codes, is
			// logged together with its body as text and yields null.
			if(response.getStatusInfo().getStatusCode()!=Response.Status.OK.getStatusCode()){
				LogManager.error(LogManager.LOGGER.ALL, "Failed request - Details: " + response.getStatusInfo().getStatusCode() + " - " + response.readEntity(String.class)); 
				tmpFile.delete();
				return null;
			}
			else {
				// The stream is closed by try-with-resources. REPLACE_EXISTING is required because
				// createTempFile already made the file, and Files.copy would otherwise throw
				// FileAlreadyExistsException.
				try (InputStream in = response.readEntity(InputStream.class)) {
					Files.copy(in, tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				return tmpFile.toURI().toURL();
			}
			
		} catch (Exception e) {
			// Any failure, whether temp-file creation, timeout parsing or the network call, is
			// logged, and the file is removed if it was created, before execution falls through to
			// the null return.
			LogManager.error(LogManager.LOGGER.ALL, e);
			if (tmpFile != null)
				tmpFile.delete();
		} finally {
			// The client is closed on every path, including success, because the result refers
			// only to the local file.
			client.close();
		}

		return null;
	}
	
	public static TelbetixImagesDownloader createInstance(ServiceConfig config,  String funProviderUrl, String sessionIdFunProvider, String refreshIdFunProvider) throws Exception {		
		return new TelbetixImagesDownloader(config, funProviderUrl, sessionIdFunProvider, refreshIdFunProvider);
	}

	public static TelbetixImagesDownloader createInstance(String imageServiceUrl,  String funProviderUrl, String sessionIdFunProvider, String refreshIdFunProvider) throws Exception {		
		return new TelbetixImagesDownloader(imageServiceUrl, funProviderUrl, sessionIdFunProvider, refreshIdFunProvider);
	}
	
	public static TelbetixImagesDownloader createTestInstance(String funProviderUrl, String sessionIdFunProvider, String refreshIdFunProvider) throws Exception {		
		return new TelbetixImagesDownloader("https://demo-host.example/asptest/downloaded/ste/scimmia.jpg", funProviderUrl, sessionIdFunProvider, refreshIdFunProvider);
	}
	
}
