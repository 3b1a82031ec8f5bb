/*
 * Fetches an image from an image service, addressed by a three-part object, and returns a file URL
 * to a local temporary copy. The service URL comes either straight from the caller or from the
 * configuration. Only the configuration route can also supply a timeout; otherwise the timeout
 * key's default is used. Each getImageUrl call creates its own client, and createRequestBuilder
 * joins the three parts into one query parameter and adds the session headers. The response body
 * is then written to a temp file. Failures are logged and return null.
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

public class TelbetixImagesDownloader {

  private final String imageServiceUrl;
  private final String sessionIdFunProvider;
  private final String funProviderUrl;
  private final ServiceConfig serviceConfig; // WHEN THIS IS NULL, IT MEANS IT'S IS NOT NECESSARY the configuration of h53 (e.g. explicit image service url is set)

  /**
   * Leaves serviceConfig null, so requests always use the timeout key's default value.
   */
  public TelbetixImagesDownloader(String imageServiceUrl, String funProviderUrl, String sessionIdFunProvider) {
    this.imageServiceUrl = imageServiceUrl;
    this.funProviderUrl = funProviderUrl;
    this.sessionIdFunProvider = sessionIdFunProvider;
    this.serviceConfig = null;
  }

  /**
   * Takes the service URL from the configuration, which must not be null, and keeps the
   * configuration for the timeout lookup.
   */
  public TelbetixImagesDownloader(ServiceConfig config, String funProviderUrl, String sessionIdFunProvider) throws Exception {
    this.serviceConfig = config;
    this.imageServiceUrl = config.getProperty(ServiceConfig.Keys.imageServiceUrl);
    this.funProviderUrl = funProviderUrl;
    this.sessionIdFunProvider = sessionIdFunProvider;
  }

  private Invocation.Builder createRequestBuilder(Client client, String tipo, String parametro, String codice) throws Exception {
    int timeoutSecs = Integer.parseInt(ServiceConfig.Keys.timeoutSecs.getDefaultValue());
    // A non-empty configured value overrides the default; a value that cannot be parsed ends as a
    // null result from getImageUrl.
    if (serviceConfig != null && !serviceConfig.getProperty(ServiceConfig.Keys.timeoutSecs).equals("")) timeoutSecs = Integer.parseInt(serviceConfig.getProperty(ServiceConfig.Keys.timeoutSecs));
    // parametri di settaggio per il timeout del Client
    client.property("jersey.config.client.connectTimeout", 1000*timeoutSecs);
    client.property("jersey.config.client.readTimeout", 1000*timeoutSecs);

    // The three parts are joined with semicolons, so tipo "T", parametro "P" and codice "C" give
    // "T;P;C"; a null part becomes the text "null".
    String telbetixObject = tipo + ";" + parametro + ";" + codice;
    Invocation.Builder builder = client.target(imageServiceUrl).queryParam("smeupobject", telbetixObject).request().header("sessionId", sessionIdFunProvider).header("funProviderUrl", funProviderUrl);
    LogManager.debug(LogManager.LOGGER.ALL, "Execute request to image service {url, object}: {"+imageServiceUrl+","+telbetixObject+"}");

    return builder;
  }

  /**
   * Returns a file: URL to a local copy, or null after any logged failure, so callers must check
   * for null.
   */
  public URL getImageUrl(String tipo, String parametro, String codice) {
    Client client = ClientBuilder.newClient();
    File tmpFile = null;
    try {
      // The suffix is always ".tmp", whatever the image type. The file is deleted when the JVM
      // exits, or at once when the request fails.
      tmpFile = File.createTempFile("smeupimagesdld", ".tmp");
      tmpFile.deleteOnExit();

      Response response = createRequestBuilder(client, tipo, parametro, codice).get();

      if (response.getStatusInfo().getStatusCode() == Response.Status.OK.getStatusCode()) {
        try (InputStream inputStream = response.readEntity(InputStream.class)) {
          // REPLACE_EXISTING is needed because the temp file already exists, empty; without it the
          // copy would throw.
          Files.copy(inputStream, tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The URL points at a file deleted when the JVM exits, so it stays valid only while the
        // process runs.
        return tmpFile.toURI().toURL();
      } else {
        LogManager.error(LogManager.LOGGER.ALL, "Failed request - Details: " + response.getStatusInfo().getStatusCode() + " - " + response.readEntity(String.class));
        tmpFile.delete();
        return null;
      }
    } catch (Exception e) {
      LogManager.error(LogManager.LOGGER.ALL, e);
      if (tmpFile != null) tmpFile.delete();
      return null;
    } finally {
      // Each call owns its client, so it is closed here on every path.
      client.close();
    }
  }// getImageUrl(String, String, String)

  public static TelbetixImagesDownloader createInstance(ServiceConfig config, String funProviderUrl, String sessionIdFunProvider) throws Exception {
    return new TelbetixImagesDownloader(config, funProviderUrl, sessionIdFunProvider);
  }

  public static TelbetixImagesDownloader createInstance(String imageServiceUrl, String funProviderUrl, String sessionIdFunProvider) throws Exception {
    return new TelbetixImagesDownloader(imageServiceUrl, funProviderUrl, sessionIdFunProvider);
  }

  /**
   * Uses a fixed image URL and no configuration, so the default timeout applies.
   */
  public static TelbetixImagesDownloader createTestInstance(String funProviderUrl, String sessionIdFunProvider) throws Exception {
    return new TelbetixImagesDownloader("https://assets.example/asptest/downloaded/ste/scimmia.jpg", funProviderUrl, sessionIdFunProvider);
  }

}
