/*
 * Calls three service endpoints through the webapp, which request starts on first use.
 */
package Telbetix.smeui.uig53.service;

import static Telbetix.smeui.uig53.service.H53TestServers.request;
import static Telbetix.smeui.uig53.service.H53TestServers.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * ping, systemProperties ed echo attraverso la webapp pubblicata.
 */
public class WebServiceTest {

	@Test
	public void pingAnswersPong() throws Exception {
		assertEquals("pong", new String(send(request("/service/ping")).body()));
	}

	@Test
	public void systemPropertiesAnswersXml() throws Exception {
		HttpResponse<byte[]> vResponse = send(request("/service/systemProperties"));
		assertEquals(200, vResponse.statusCode());
		// The body lists the JVM's system properties in the XML form of java.util.Properties,
		// whose entries look like <entry key="...">.
		assertTrue(new String(vResponse.body()).contains("<entry key=\"java.version\">"));
	}

	@Test
	public void echoServletAnswersTheBody() throws Exception {
		// The echo servlet must answer with the POST body unchanged; id and sleep travel as query
		// parameters.
		HttpResponse<byte[]> vResponse = send(request("/echo?id=1&sleep=10").POST(HttpRequest.BodyPublishers.ofString("corpo 123")));
		assertEquals("corpo 123", new String(vResponse.body()));
	}
}
