/*
 * Downloads a file named by a path from a file service and saves it as a local temporary file. The
 * service URL is read from the configuration once, at construction. Each getFile call creates its
 * own JAX-RS client. createRequestBuilder sets that client's timeouts and adds the path query
 * parameter and the session headers. getFile then copies the response body into a temp file that
 * is deleted when the JVM exits. Any failure is logged and returns null instead of throwing.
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

  /**
   * Base URL for every request, read once from the configuration; only the path query parameter
   * changes from call to call.
   */
  private final String fileServiceUrl;
  private final String sessionIdFunProvider;
  private final String funProviderUrl;
  private final ServiceConfig serviceConfig;

  /**
   * Reads the service URL at once, so config must not be null here, even though
   * createRequestBuilder still checks it for null.
   */
  public TelbetixFilesDownloader(ServiceConfig config, String funProviderUrl, String sessionIdFunProvider) throws Exception {
    this.serviceConfig = config;
    this.fileServiceUrl = config.getProperty(ServiceConfig.Keys.fileServiceUrl);
    this.funProviderUrl = funProviderUrl;
    this.sessionIdFunProvider = sessionIdFunProvider;
  }

  private Invocation.Builder createRequestBuilder(Client client, String path) throws Exception {
    int timeoutSecs = Integer.parseInt(ServiceConfig.Keys.timeoutSecs.getDefaultValue());
    // The key's default applies unless the configuration holds a non-empty value; a non-numeric
    // value makes parseInt throw, and getFile turns that into a null result.
    if (serviceConfig != null && !serviceConfig.getProperty(ServiceConfig.Keys.timeoutSecs).equals("")) timeoutSecs = Integer.parseInt(serviceConfig.getProperty(ServiceConfig.Keys.timeoutSecs));
    // parametri di settaggio per il timeout del Client
    client.property("jersey.config.client.connectTimeout", 1000*timeoutSecs);
    // Both timeouts are in milliseconds, so 30 configured seconds become 30000.
    client.property("jersey.config.client.readTimeout", 1000*timeoutSecs);

    Invocation.Builder builder = client.target(fileServiceUrl).queryParam("path", path).request().header("sessionId", sessionIdFunProvider).header("funProviderUrl", funProviderUrl);
    LogManager.debug(LogManager.LOGGER.ALL, "Execute request to file service {url, path}: {"+fileServiceUrl+","+path+"}");

    return builder;
  }

  public File getFile(String path) {
    Client client = ClientBuilder.newClient();
    File tmpFile = null;
    try {
      String suffix;
      // The temp file keeps the extension of the path's file name, e.g. "docs/a.pdf" gives ".pdf".
      // A file name with no dot gets ".tmp".
      String name = new File(path).getName();
      int index = name.lastIndexOf(".");
      if (index != -1) {
        suffix = name.substring(index + 1);
      } else {
        suffix = "tmp";
      }
      // The temp file already exists, empty, before the request is sent, so every failure branch
      // below must delete it.
      tmpFile = File.createTempFile("smeupfilesdld", "." + suffix);
      tmpFile.deleteOnExit();

      Response response = createRequestBuilder(client, path).get();

      // Only an exact 200 counts as success; a 204 or 206 goes to the error branch.
      if (response.getStatusInfo().getStatusCode() == Response.Status.OK.getStatusCode()) {
        try (InputStream inputStream = response.readEntity(InputStream.class)) {
          // REPLACE_EXISTING is required because createTempFile already created the file; without
          // it Files.copy throws FileAlreadyExistsException.
          Files.copy(inputStream, tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return tmpFile;
      } else {
        LogManager.error(LogManager.LOGGER.ALL, "Failed request - Details: " + response.getStatusInfo().getStatusCode() + " - " + response.readEntity(String.class));
        tmpFile.delete();
        return null;
      }
    } catch (Exception e) {
      LogManager.error(LogManager.LOGGER.ALL, e);
      // tmpFile is still null when createTempFile itself failed, so there is nothing to delete.
      if (tmpFile != null) tmpFile.delete();
      return null;
    } finally {
      client.close();
    }
  }// getFile(String)

  public static TelbetixFilesDownloader createInstance(ServiceConfig config, String funProviderUrl, String sessionIdFunProvider) throws Exception {
    return new TelbetixFilesDownloader(config, funProviderUrl, sessionIdFunProvider);
  }

  /**
   * Reads the configuration named "h53" instead of taking one from the caller.
   */
  public static TelbetixFilesDownloader createTestInstance(String funProviderUrl, String sessionIdFunProvider) throws Exception {
    return new TelbetixFilesDownloader(ServiceConfig.read("h53"), funProviderUrl, sessionIdFunProvider);
  }

}
