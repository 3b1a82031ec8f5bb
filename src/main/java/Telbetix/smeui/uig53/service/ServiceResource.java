/*
 * Exposes a JAX-RS "service" resource that answers health and system-property queries, opens and
 * closes sessions through SessionManager, and turns a fun request into a generated file returned
 * as a download. print binds per-request state to thread-locals: the locale, the FUN connector and
 * the image and file downloaders. It then runs UIG53ModuleCustom serially, registers the output
 * file under the session ID in the shared tmpFileCreated map, returns the file's bytes and deletes
 * the file. logout and download use the same map, so files are tracked per session until deleted,
 * with deleteOnExit as the final cleanup.
 */
package Telbetix.smeui.uig53.service;

import Telbetix.smec_s.utility.NumberUtils;
import Telbetix.smec_s.utility.TelbetixFormatUtility;
import Telbetix.smedg.PDFGenerator;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uig53.UIG53ModuleCustom;
import Telbetix.smeui.uig53.service.model.CredentialInfo;
import Telbetix.smeui.uimainmodule.EncodingManager;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uiutilities.TelbetixImageUtility;
import Telbetix.smeui.uiutilities.files.TelbetixFilesDownloader;
import Telbetix.smeui.uiutilities.images.TelbetixImagesDownloader;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("service")
public class ServiceResource {
	static {
		// Runs once when the class loads and sets NumberUtils' private static field
		// iWindowsDecimalSerparator to "," by reflection. Any failure is rethrown unchecked, so
		// the class fails to initialize rather than run with the old value.
		try {
			Field field = NumberUtils.class.getDeclaredField("iWindowsDecimalSerparator");
			field.setAccessible(true);
			field.set(null, ",");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Maps each session ID to the files created for it. The map and each list are synchronized
	 * wrappers, and compound steps such as get-then-put or check-then-remove also lock the map
	 * itself.
	 */
	private static Map<String, List<File>> tmpFileCreated = Collections.synchronizedMap(new HashMap<String, List<File>>());

	/**
	 * Injected by the JAX-RS runtime; supplies the context path, the real web-app root and the
	 * argument to H53ContextListener.initializeAll.
	 */
	@Context
	private ServletContext context;

	@GET
	@Path("ping")
	@Produces(MediaType.TEXT_PLAIN)
	public String getPing() {
		return "pong";
	}

	@GET
	@Path("systemProperties")
	@Produces(MediaType.APPLICATION_XML)
	public Response getSystemProperties() {
		// Serializes every JVM system property as a java.util.Properties XML document in UTF-8 and
		// returns it as the body; on failure it returns 500 with the exception message as plain
		// text.
		try {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			System.getProperties().storeToXML(bao, "", "UTF-8");
			return Response.ok(bao.toString("UTF-8")).build();
		}catch (Exception e) {
			e.printStackTrace();
			return Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN_TYPE).build();
		}	
	}

	@Deprecated
	@POST
	@Path("login")
	public Response login(@HeaderParam("funProviderUrl") String funProviderUrl, String cInfoStr) {
		try {

			// Called on every login and print before any session work is done.
			H53ContextListener.initializeAll(context);

			Gson g = new Gson();
			CredentialInfo cInfo = g.fromJson(cInfoStr, CredentialInfo.class);

			// When funProviderUrl is non-blank, the parsed credentials go unused and no local
			// session is created.
			if (funProviderUrl != null && !funProviderUrl.trim().equals("")) {
				return Response.ok("Login not requested").build();

			} else {

				LoocupSession vSession = SessionManager.getInstance().createSession(cInfo.getSystem(),
						cInfo.getSysUser(), cInfo.getSysPassword(), cInfo.getEnv(), false, null);

				vSession.setDefaultImagePath(context.getRealPath("/")+TelbetixImageUtility.DEFAULT_IMAGE_PATH+File.separator);

				vSession.setLoocupRemoteResourceSession(false);
				// Everything up to closeTransaction runs inside the transaction opened for this
				// session's client ID; the catch block closes it too, so a failure does not leave
				// it open.
				SessionManager.getInstance().openTransaction(vSession.getClientSessionID());

				vSession.setLoocupEncodingCode("U8");
				vSession.setEncCodePassed(true);
				EncodingManager.loadEncodings();

				vSession.setTimeout(300);

				vSession.setCCSID(1144);

				vSession.connect(false);
				vSession.initEnvironment(true);

				vSession.setLoocupRemoteResourceSession(false);

				vSession.setDeviceCheck(true);
				vSession.setDevice("W");

				vSession.setApplicationUser(cInfo.getApplUser());

				SessionManager.getInstance().closeTransaction();

				return Response.ok(vSession.getClientSessionID()).build();

			}
		} catch (Exception e) {
			// Any failure ends here and is reported as 401 with the exception message. This
			// includes an empty body, for which Gson yields null and cInfo.getSystem() throws.
			SessionManager.getInstance().closeTransaction();

			return Response.status(Response.Status.UNAUTHORIZED).entity(e.getMessage()).build();
		}
	}

	@Deprecated
	@POST
	@Path("logout")
	@Produces(MediaType.TEXT_PLAIN)
	public Response logout(@HeaderParam("funProviderUrl") String funProviderUrl, @HeaderParam("sessionId") String sessionId) {
		
		try {
			// The local session is disconnected only when no FUN provider is given; with a
			// provider, logout only cleans up files.
			if(funProviderUrl==null || funProviderUrl.trim().equals("")) {
				SessionManager.getInstance().disconnect(sessionId);
			}
			return Response.ok().build();
		} catch (Exception e) {
			return Response.serverError().entity(e.getMessage()).build();
		}finally {
			// Runs whether or not disconnect succeeded, and deletes every file still recorded for
			// a non-blank session ID.
			if(sessionId!=null&&!sessionId.trim().equals("")) {
				removeCreatedFiles(sessionId);	
			}
		}
	}

	@GET
	@Path("print")
	public Response print(@HeaderParam("languageTag") String languageTag, @HeaderParam("funProviderUrl") String funProviderUrl, 
							@HeaderParam("sessionId") String sessionId, @HeaderParam("refreshId") String refreshId, @QueryParam("fun") String fun) {

		File outputFile = null;
		try {

			H53ContextListener.initializeAll(context);

			// The locale defaults to Italy; a tag such as "en-US" is parsed with forLanguageTag
			// and stored in a thread-local, which the finally block removes.
			Locale locale = Locale.ITALY;
			if(languageTag != null && !languageTag.equals(""))
				locale = Locale.forLanguageTag(languageTag);
			TelbetixFormatUtility.requestLocale.set(locale);
			
			// Only funProviderUrl is checked before the thread-locals are set; sessionId and fun
			// are validated afterwards. An early 400 still passes through finally, which clears
			// them.
			if(funProviderUrl==null || funProviderUrl.trim().equals("")) {
				return Response.status(Response.Status.BAD_REQUEST).entity("fun provider header param, missing or empty").type(MediaType.TEXT_PLAIN_TYPE).build();
			}
			
			// Config is read by the servlet context path. The session ID becomes the connector's
			// authorization header and is passed, with the refresh ID, to both downloaders.
			ServiceConfig srvConfig = ServiceConfig.read(context.getContextPath());
			FUNConnector funConnector = new FUNConnector(srvConfig, funProviderUrl);
			funConnector.setAuthorizationHeader(sessionId);
			funConnector.setRefreshCode(refreshId);
			UIXmlService.funConnector.set(funConnector);
			
			TelbetixImageUtility.telbetixImagesDownloader.set(TelbetixImagesDownloader.createInstance(srvConfig, funProviderUrl, sessionId, refreshId)) ;	
			PDFGenerator.telbetixFilesDownloader.set(TelbetixFilesDownloader.createInstance(srvConfig, funProviderUrl, sessionId, refreshId)) ;	

			if (sessionId != null && !sessionId.trim().equals("")) {
			} else {
				return Response.status(Response.Status.BAD_REQUEST).entity("session code header param, missing or empty")
						.type(MediaType.TEXT_PLAIN_TYPE).build();
			}

			if (fun != null && !fun.trim().equals("")) {
			} else {
				return Response.status(Response.Status.BAD_REQUEST).entity("fun query param, missing or empty")
						.type(MediaType.TEXT_PLAIN_TYPE).build();
			}

			// Parses fun into an input structure and runs the module synchronously. The output
			// file is registered under the session before it is read, so logout can still delete
			// it if reading fails.
			UIFunInputStructure iStructure = UIFunInputStructure.getFunInputStructure(fun, false);
			UIG53ModuleCustom vModule = new UIG53ModuleCustom(null, iStructure, null, false, true);
			vModule.setSerialExecution(true);
			vModule.work();
			outputFile = vModule.getOutputFile();
			addTmpFileToSession(sessionId, outputFile);

			java.nio.file.Path path = Paths.get(outputFile.getPath());
			byte[] data = Files.readAllBytes(path);
			// The content type comes from the default MIME map by file name, and only the file
			// name is sent; for example, /tmp/out/report.pdf gives attachment;
			// filename="report.pdf".
			Response.ResponseBuilder response = Response.ok(data)
					.type(MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(outputFile));
			response.header("Content-Disposition", "attachment; filename=\"" + path.getFileName() + "\"");
			return response.build();
		} catch (Exception e) {
			e.printStackTrace();
			return Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN_TYPE).build();
		}finally {
			// The output file is deleted and unregistered even on success, since its bytes are
			// already in the response; outputFile is still null if validation or the module
			// failed. Thread-locals are then removed when funProviderUrl was set; otherwise
			// SessionManager's transaction is closed.
			removeDownloadedFile(sessionId, outputFile);
			TelbetixFormatUtility.requestLocale.remove();
			if(funProviderUrl!=null && !funProviderUrl.trim().equals("")) {
				UIXmlService.funConnector.remove();
				TelbetixImageUtility.telbetixImagesDownloader.remove();
				PDFGenerator.telbetixFilesDownloader.remove();
			}else {
				SessionManager.getInstance().closeTransaction();
			}
		}
	}
	
	@GET
	@Path("download")
	@Deprecated
	public Response download(@QueryParam("filePath") String filePath, @HeaderParam("sessionId") String sessionId) {
		
		try {
			
			// A file is served only if its path, compared as a File, is in the list recorded for
			// this non-blank session. Any other case, including a missing filePath, gives 500 with
			// the exception text.
			List<File> listTmpFile = (sessionId!=null && !sessionId.trim().equals("")) ? tmpFileCreated.get(sessionId) : null;
			if(filePath == null || listTmpFile == null || listTmpFile.indexOf(new File(filePath))<0)
				throw new Exception("File requested was not created by your session or your session was expired");
			
			java.nio.file.Path path = Paths.get(filePath);
			byte[] data = Files.readAllBytes(path);
			Response.ResponseBuilder response = Response.ok(data);
			response.header("Content-Disposition", "attachment; filename=\"" + path.getFileName() + "\"");
			return response.build();
		} catch (Exception e) {
			return Response.serverError().entity(e.toString()).build();
		}
	}
	
	/**
	 * Deletes one file only if it is recorded for the session, and removes the record only when
	 * the delete succeeds, so an undeletable file stays listed for logout. An emptied list is then
	 * dropped.
	 */
	private void removeDownloadedFile(String sessionId, File downloadedFile) {
		List<File> listTmpFile = tmpFileCreated.get(sessionId);
		if(listTmpFile != null )
		{
			synchronized (listTmpFile) {
				int index = listTmpFile.indexOf(downloadedFile);
				if(index >= 0) {
					if(downloadedFile.delete())
						listTmpFile.remove(index);
				}
			}
			removeEmptyList(sessionId, listTmpFile);
		}
	}

	private static void addTmpFileToSession(String sessionId, File file) {
		List<File> tmpFiles = null;
		// Under the map lock the list is fetched or created and put back before the file is added,
		// so removeEmptyList, which takes the same lock, cannot drop the list between these steps.
		file.deleteOnExit();
		synchronized (tmpFileCreated) {
			tmpFiles = tmpFileCreated.get(sessionId);
			if(tmpFiles==null)
				tmpFiles = Collections.synchronizedList(new ArrayList<File>());
			tmpFileCreated.put(sessionId, tmpFiles);
			tmpFiles.add(file);
		}
	}

	/**
	 * Iterates over a copy so entries can be removed from the live list inside the loop; files
	 * whose delete fails stay listed.
	 */
	private void removeCreatedFiles(String sessionId) {
		List<File> listTmpFile = tmpFileCreated.get(sessionId);
		if(listTmpFile != null ) {
			synchronized (listTmpFile) {
				List<File> copyOflistTmpFile = new ArrayList<File>(listTmpFile);
				for (File tmpFile : copyOflistTmpFile) {
					if(tmpFile.delete()) {
						listTmpFile.remove(tmpFile);
					}
				}
			}
			removeEmptyList(sessionId, listTmpFile);
		}
	}

	/**
	 * Drops the session entry only if the list is empty and the session still maps to an equal
	 * list; the map lock makes the check and the removal one step against addTmpFileToSession.
	 */
	private static void removeEmptyList(String sessionId, List<File> listTmpFile) {
		synchronized (tmpFileCreated) {
			if(listTmpFile.isEmpty())
				tmpFileCreated.remove(sessionId, listTmpFile);
		}
	}
}
