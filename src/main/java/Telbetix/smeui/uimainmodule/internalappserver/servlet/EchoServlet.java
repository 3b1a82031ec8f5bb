/*
 * Echoes the request body back as the response body for both GET and POST, after an optional delay
 * in milliseconds taken from the query string's sleep parameter. It logs the start and the end of
 * each request with the id parameter, the number of bytes echoed and the elapsed time. The query
 * string is parsed into a map by a small helper before any body is read.
 */
package Telbetix.smeui.uimainmodule.internalappserver.servlet;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EchoServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		// GET reuses the POST handling, so both methods echo the body and honour sleep.
		doPost(req, resp);

	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		long vStart = System.currentTimeMillis();

		Map<String, String> queryMap = getQueryMap(req.getQueryString());

		String id = queryMap.get("id");
		String sleep = queryMap.get("sleep");

		System.out.println("EchoServlet-Inizio. Id: + " + id);

		if (sleep != null && !sleep.isEmpty()) {
			// A non-numeric sleep value makes parseInt throw NumberFormatException before any body
			// is read.
			int sleepMillis = Integer.parseInt(sleep);
			try {
				Thread.sleep(sleepMillis);
			} catch (InterruptedException e) {
			}
		}

		boolean vWrote = false;
		int vBytes = 0;

		try {

			ServletInputStream is = req.getInputStream();

			byte[] b = new byte[1024];
			int read;

			// Copies in chunks of at most 1024 bytes until read returns -1, and vBytes totals what
			// was echoed; for example, a 2500-byte body gives writes of 1024, 1024 and 452 bytes.
			while ((read = is.read(b)) >= 0) {
				vBytes += read;
				resp.getOutputStream().write(b, 0, read);
				vWrote = true;
			}

		} finally {
		}

		String vTxt = "";

		if (!vWrote)
			resp.getOutputStream().write(vTxt.getBytes(Charset.forName("UTF-8")));

		resp.getOutputStream().flush();
		resp.getOutputStream().close();

		System.out.println("EchoServlet-Fine. Id: " + id + ", sleep: " + sleep + ", bytes: " + vBytes
				+ ", duration: " + (System.currentTimeMillis() - vStart));

	}

	private Map<String, String> getQueryMap(String query) {
		Map<String, String> map = new HashMap<String, String>();

		if (query == null || query.isEmpty()) {
			return map;
		}

		String[] params = query.split("&");
		for (String paramS : params) {

			// Only parts that split into exactly two pieces are kept, so "a=b=c", "a=" and "flag"
			// are dropped, a repeated name keeps its last value, and values are not URL-decoded.
			String[] param = paramS.split("=");

			if (param != null && param.length == 2) {
				String name = param[0];
				String value = param[1];
				map.put(name, value);
			}

		}

		return map;
	}

}
