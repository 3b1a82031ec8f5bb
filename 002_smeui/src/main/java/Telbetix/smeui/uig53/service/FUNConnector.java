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

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 *  Classe per eseguire delle chiamate ad un fun-provider.
 */
public class FUNConnector
{
	private String authorizationHeader = null;
	private String funProvider;
	private ServiceConfig config;
	private CloseableHttpClient httpClient;
	
	public FUNConnector(ServiceConfig config, String funProvider)
	{
		this.config = config;
		this.funProvider = funProvider;
	}

	/**
	 * Costruttore senza config file. In questo caso vengono usati i valori di default delle ServiceConfig.Keys
	 */
	public FUNConnector(String funProvider)
	{
		this(null, funProvider);
	}

	/**
	 * Esegue una chiamata funProvider e restituisce la risposta
	 * @param fun La chiamata fun serializzata
	 * @return La risposta serializzata
	 */
	private String read(String fun)
	{
		try
		{
			LogManager.debug(LogManager.LOGGER.G53, "Richiamo fun-provider con questa fun: " + fun);

			List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
			urlParameters.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
			urlParameters.add(new BasicNameValuePair("fun", fun));

			return doPost(funProvider + "/fun", urlParameters, getAuthorizationHeader());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public String read(UIFunInputStructure aFunInputStructure)
	{
		return read(aFunInputStructure.toString());
	}
	
	/**
	 * Esegue un'autenticazione su un fun-provider e se riuscita ritorna l'header di autenticazione
	 * @return l'header di autenticazione.
	 * @throws Exception
	 */
	private String getAuthorizationHeader() throws Exception
	{
		if (authorizationHeader == null)
		{
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		urlParameters.add(new BasicNameValuePair("usr", "YOUR_USER"));
		urlParameters.add(new BasicNameValuePair("pwd", "YOUR_PASSWORD"));
		urlParameters.add(new BasicNameValuePair("system", "fun-system.example"));
		urlParameters.add(new BasicNameValuePair("env", "GES_DEMO"));

		HttpResponse response = _doPost(funProvider + "/AuthenticateService", urlParameters, null);
		for (Header header : response.getHeaders("Authorization"))
		{
			if (header.getValue() != null && !header.getValue().trim().equals("")) //Prendiamo il primo header disponibile
			{
				setAuthorizationHeader(header.getValue());
				break;
			}
		}
		EntityUtils.consume(response.getEntity());
		if (authorizationHeader == null)
			throw new RuntimeException("Authorization header not found");
		}

		return authorizationHeader;
	}

	/**
	 * Esegue una chiamata post e ritorna la risposta in formato String
	 * @param url url a cui fare la chiamata
	 * @param urlParameters  parametri da passare per la chiamata
	 * @param authHeader Authorization header 
	 * @return la risposta della chiamata
	 * @throws Exception
	 */
	private String doPost(String url, List<NameValuePair> urlParameters, String authHeader) throws Exception
	{
		HttpResponse response = _doPost(url, urlParameters, authHeader);

		//Create a new OutputStream to copy the contents of the existing InputStream
		ByteArrayOutputStream copyOfStream = new ByteArrayOutputStream();
		//do the copy
		Utils.inputStreamToOuputStream(response.getEntity().getContent(), copyOfStream, true);
		byte[] copyOfStreamBytes = copyOfStream.toByteArray();
		return toString(new ByteArrayInputStream(copyOfStreamBytes), Charset.forName("UTF-8"));
	}

	private CloseableHttpClient getHttpClient() throws Exception
	{
		if (httpClient == null)
		{
			int timeoutSecs = Integer.parseInt(ServiceConfig.Keys.timeoutSecs.getDefaultValue());
			if (config != null && !config.getProperty(ServiceConfig.Keys.timeoutSecs).equals(""))
				timeoutSecs = Integer.parseInt(config.getProperty(ServiceConfig.Keys.timeoutSecs));
			
			RequestConfig requestConfig = RequestConfig.custom()
					.setConnectTimeout(timeoutSecs * 1000)
					.setConnectionRequestTimeout(timeoutSecs * 1000)
					.setSocketTimeout(timeoutSecs * 1000).build();
			
			httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
		}
		return httpClient;
	}
	
	/**
	 * Esegue una chiamata post e ritorna la response, con gli header in caso di autenticazione
	 * @param url url a cui fare la chiamata
	 * @param urlParameters parametri da passare per la chiamata
	 * @param authHeader Authorization header 
	 * @return la HttpResponse
	 * @throws Exception
	 */
	private HttpResponse _doPost(String url, List<NameValuePair> urlParameters, String authHeader) throws Exception
	{
		//Esegui la chiamata
		HttpPost post = new HttpPost(url);
		if (authHeader != null)
			post.addHeader("Authorization", authHeader);
		post.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			
		//Passa i parametri alla chiamata
		post.setEntity(new UrlEncodedFormEntity(urlParameters, Charset.forName("UTF-8")));
		//Ora eseguiamo la chiamata
		HttpResponse response = getHttpClient().execute(post);
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			throw new NetCommunicationException("HttpStatusCode: " + response.getStatusLine().getStatusCode() + " - Body: " + toString(response.getEntity().getContent(), null));
		return response;
	}
	
    private static String toString(InputStream in, Charset cs) throws Exception
    {
        BufferedReader rd = null;
        if (cs == null)
        	rd = new BufferedReader(new InputStreamReader(in));
        else rd = new BufferedReader(new InputStreamReader(in, cs));

        StringBuffer result = new StringBuffer();
        String line = "";
        while ((line = rd.readLine()) != null) {
          result.append(line).append("\n");
        }
        return result.toString();
    }

	public void setAuthorizationHeader(String authorizationHeader)
	{
		this.authorizationHeader = authorizationHeader;
	}
	
	public static void main(String[] args) throws Exception
	{
		FUNConnector connector = new FUNConnector("http://localhost:9080/fun-provider");
		System.out.println(connector.getAuthorizationHeader());
		System.out.println(connector.read("F(G53;B£SER_43;STR.SIM) 1(MB;SCP_G53;ESE_B11) P(Opn(Yes)) SS(CONAP(LO) Context() CGr(DYN) ID({i702}) DV(W))"));
	}
}
