/*
 * Sends "fun" request strings to a remote provider as URL-encoded HTTP POST forms and returns the
 * response body as text. authenticate posts credentials to the AuthenticateService path and keeps
 * the returned Authorization and refresh_token header values in instance fields, which later read
 * calls send along. When a request fails with status 400 and a body containing
 * "TokenExpiredException" while a refresh code is held, _doPost asks the RefreshToken path for a
 * new authorization, stores it and repeats the request. All requests of one instance share a
 * single HTTP client, built on first use with timeouts taken from ServiceConfig.
 */
package Telbetix.smeui.uig53.service;

import Telbetix.smec_s.net.NetCommunicationException;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class FUNConnector {

	/**
	 * Sent as the Authorization header by read, set by authenticate and replaced after each token
	 * refresh; while null, _doPost adds no Authorization header.
	 */
	private String authorizationHeader = null;
	/**
	 * Value of the refresh_token header from authenticate; while null or empty, _doPost never
	 * tries a refresh.
	 */
	private String refreshCode;
	private String funProvider;
	/**
	 * Null when the one-argument constructor is used; getHttpClient then falls back to the
	 * timeoutSecs default.
	 */
	private ServiceConfig config;
	/**
	 * Created lazily by getHttpClient and reused, so timeout settings are fixed at the first
	 * request.
	 */
	private CloseableHttpClient httpClient;

	public FUNConnector(ServiceConfig config, String funProvider) {
		super();
		this.config = config;
		this.funProvider = funProvider;
	}

	public FUNConnector(String funProvider) {
		this(null, funProvider);
	}

	/**
	 * Builds a form with a millisecond timestamp and the fun text, posts it to the provider's
	 * "/fun" path with the stored tokens, and wraps any exception in a RuntimeException so callers
	 * get an unchecked error.
	 */
	private String read(String fun) {
		try {
			LogManager.debug(LogManager.LOGGER.G53, "Richiamo fun-provider con questa fun: " + fun);

			List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
			urlParameters.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
			urlParameters.add(new BasicNameValuePair("fun", fun));

			return doPost(funProvider + "/fun", urlParameters, getAuthorizationHeader(), getRefreshCode());

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String read(UIFunInputStructure aFunInputStructure) {
		return read(aFunInputStructure.toString());
	}

	private void testAuth() throws Exception {
		authenticate("DEMOUSER", "<password>", "host01.example", "GES_DEMO");
	}

	/**
	 * Posts the four credentials with no Authorization header and no refresh code, so a failure
	 * here is never retried and surfaces as NetCommunicationException. If several non-blank
	 * headers of one name arrive, the last one wins; blank ones leave the previous field value in
	 * place.
	 */
	public void authenticate(String usr, String pwd, String system, String env) throws Exception {
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		urlParameters.add(new BasicNameValuePair("usr", usr));
		urlParameters.add(new BasicNameValuePair("pwd", pwd));
		urlParameters.add(new BasicNameValuePair("system", system));
		urlParameters.add(new BasicNameValuePair("env", env));

		HttpResponse response = _doPost(funProvider + "/AuthenticateService", urlParameters, null, null);
		for (Header header : response.getHeaders("Authorization")) {
			if (header.getValue() != null && !header.getValue().trim().equals("")) {
				setAuthorizationHeader(header.getValue());
			}
		}
		for (Header header : response.getHeaders("refresh_token")) {
			if (header.getValue() != null && !header.getValue().trim().equals("")) {
				setRefreshCode(header.getValue());
			}
		}
		// The successful response from _doPost is returned unread, so the body must be consumed
		// here to finish the exchange.
		EntityUtils.consume(response.getEntity());
	}

	/**
	 * Copies the whole body into a byte array and decodes it as UTF-8 through toString, so the
	 * caller receives text with every line ending turned into "\n".
	 */
	private String doPost(String url, List<NameValuePair> urlParameters, String authHeader, String refreshCode)
			throws Exception {
		HttpResponse response = _doPost(url, urlParameters, authHeader, refreshCode);

		ByteArrayOutputStream copyOfStream = new ByteArrayOutputStream();
		Utils.inputStreamToOuputStream(response.getEntity().getContent(), copyOfStream, true);
		byte[] copyOfStreamBytes = copyOfStream.toByteArray();

		return toString(new ByteArrayInputStream(copyOfStreamBytes), Charset.forName("UTF-8"));
	}

	/**
	 * Reads timeoutSecs as whole seconds and multiplies by 1000 for the connect,
	 * connection-request and socket timeouts, e.g. the default 60 gives 60000 ms each; a
	 * non-numeric value throws NumberFormatException.
	 */
	private CloseableHttpClient getHttpClient() throws Exception {
		if (httpClient == null) {
			int timeoutSecs = Integer.parseInt(ServiceConfig.Keys.timeoutSecs.getDefaultValue());
			if (config != null && !config.getProperty(ServiceConfig.Keys.timeoutSecs).equals("")) {
				timeoutSecs = Integer.parseInt(config.getProperty(ServiceConfig.Keys.timeoutSecs));
			}

			RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(timeoutSecs * 1000)
					.setConnectionRequestTimeout(timeoutSecs * 1000).setSocketTimeout(timeoutSecs * 1000).build();

			httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
		}

		return httpClient;
	}

	/**
	 * Posts the refresh code without an Authorization header and returns the first Authorization
	 * header of a 200 reply; tokens are logged only as uppercase MD5 hex.
	 */
	private String refreshToken(String refreshToken) throws Exception {

		String md5RefreshToken = DigestUtils.md5Hex(refreshToken).toUpperCase();

		LogManager.info(LogManager.LOGGER.G53,
				"Refreshing authorization with refresh token: " + md5RefreshToken);

		HttpPost post = new HttpPost(funProvider + "/RefreshToken");
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

		urlParameters.add(new BasicNameValuePair("refresh_token", refreshToken));

		post.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

		post.setEntity(new UrlEncodedFormEntity(urlParameters, Charset.forName("UTF-8")));

		CloseableHttpResponse response = getHttpClient().execute(post);
		// The body is read before the status check so it can go into the error message; a null
		// charset means the platform default.
		String content = toString(response.getEntity().getContent(), null);

		int statusCode = response.getStatusLine().getStatusCode();
		// A non-200 reply or one lacking an Authorization header both end in
		// NetCommunicationException, after closing the response.
		if (statusCode != HttpStatus.SC_OK) {
			response.close();
			throw new NetCommunicationException(
					"HttpStatusCode when refresh token: " + statusCode + " - Body: " + content);
		}

		if (response.getFirstHeader("Authorization") == null) {
			response.close();
			throw new NetCommunicationException(
					"Missing Authorization when refresh token: " + statusCode + " - Body: " + content);
		}

		String authorization = response.getFirstHeader("Authorization").getValue();
		String md5authorization = DigestUtils.md5Hex(authorization).toUpperCase();
		LogManager.info(LogManager.LOGGER.G53, "New authorization: " + md5authorization);
		response.close();

		return authorization;
	}

	/**
	 * Adds the Authorization header only when one is given. On status 200 it returns the response
	 * still open and unread, leaving the caller to consume its entity; any other status is turned
	 * into a NetCommunicationException carrying the body, except the expired-token case below.
	 */
	private HttpResponse _doPost(String url, List<NameValuePair> urlParameters, String authHeader, String refreshCode)
			throws Exception {
		HttpPost post = new HttpPost(url);

		if (authHeader != null) {
			post.addHeader("Authorization", authHeader);
		}

		post.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		post.setEntity(new UrlEncodedFormEntity(urlParameters, Charset.forName("UTF-8")));

		CloseableHttpResponse response = getHttpClient().execute(post);

		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			// Read with the platform default charset, since toString gets null.
			String contentError = toString(response.getEntity().getContent(), null);

			// Refresh
			if (refreshCode != null && refreshCode.length() > 0 && response.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST
					&& contentError.contains("TokenExpiredException")) {
				response.close();

				// Storing the new header in the field lets later read calls use it, not only the
				// repeated request below.
				authHeader = refreshToken(refreshCode);
				setAuthorizationHeader(authHeader);

				return _doPost(url, urlParameters, authHeader, refreshCode);
			}

			throw new NetCommunicationException(
					"HttpStatusCode: " + response.getStatusLine().getStatusCode() + " - Body: " + contentError);
		}

		return response;
	}

	/**
	 * Rebuilds the text line by line and appends "\n" after each line, so "a\r\nb" becomes
	 * "a\nb\n" and an empty stream gives an empty string.
	 */
	private static String toString(InputStream in, Charset charset) throws Exception {

		BufferedReader reader = null;

		if (charset == null) {
			reader = new BufferedReader(new InputStreamReader(in));
		} else {
			reader = new BufferedReader(new InputStreamReader(in, charset));
		}

		StringBuffer result = new StringBuffer();
		String line = "";
		while ((line = reader.readLine()) != null) {
			result.append(line).append("\n");
		}

		return result.toString();
	}

	public void setAuthorizationHeader(String authorizationHeader) {
		this.authorizationHeader = authorizationHeader;
	}

	public String getRefreshCode() {
		return refreshCode;
	}

	public void setRefreshCode(String refreshCode) {
		this.refreshCode = refreshCode;
	}

	public String getAuthorizationHeader() {
		return authorizationHeader;
	}

	/**
	 * Builds a connector without configuration, so the default timeout applies, authenticates,
	 * prints both tokens and sends one sample fun request.
	 */
	public static void main(String[] args) throws Exception {
		FUNConnector connector = new FUNConnector("http://localhost:9999/as400-proxy");
		connector.testAuth();

		System.out.println("auth: " + connector.getAuthorizationHeader());
		System.out.println("refresh: " + connector.getRefreshCode());

		System.out.println(connector.read(
				"F(G53;B\u00a3SER_43;STR.SIM) 1(MB;SCP_G53;ESE_B11) P(Opn(Yes)) SS(CONAP(LO) Context() CGr(DYN) ID({i702}) DV(W))"));

	}

}
