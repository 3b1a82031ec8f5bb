/*
 * Static, stateless helpers that copy one stream into another and detect the encoding declared in
 * an XML prolog.
 */
package Telbetix.smeui.uig53.service;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	public static void inputStreamToOuputStream(InputStream in, OutputStream out, boolean forceClosing) throws Exception{
		// Copies in 64 KiB chunks until read returns -1; both streams are closed only when
		// forceClosing is true, otherwise the caller owns them.
		int BUF_SIZE = 65536;
		int bytesReaded = 0;
		byte[] buffer = new byte[BUF_SIZE];
		while(bytesReaded!=-1){
			bytesReaded = in.read(buffer);
			if(bytesReaded!=-1)
				out.write(buffer, 0, bytesReaded);
		}
		if(forceClosing) {
			in.close();
			out.close();	
		}	
	}

	public static String getEncoding(byte[] bytes) throws Exception{
		// copyOf pads short input with zero bytes or cuts it at 1000, the bytes are decoded with
		// the platform charset, and only the first 200 chars are searched. For example, <?xml
		// version="1.0" encoding="ISO-8859-1"?> gives ISO-8859-1, and no declaration gives UTF-8.
		String xml = new String(Arrays.copyOf(bytes, 1000));
		String regEx = ".*<\\?xml .* encoding=\"(.+?)\".*";
		Pattern pattern = Pattern.compile(regEx);
		if(xml.length()>200)
			xml=xml.substring(0, 200);	
		Matcher matcher = pattern.matcher(xml);
		String enc;
		if(matcher.find()) {
			enc = matcher.group(1);  
		}else {
			enc = "UTF-8";
		}	
		return enc;
	}

}
