/*
 * Reads Outlook .msg files through Apache POI's MAPIMessage and extracts sender, recipients,
 * subject, text body, headers grouped by name and attachments. getMessage opens a file only when
 * its name ends in ".msg". Each single-field getter catches ChunkNotFoundException, prints it and
 * returns null. getAttachmentsMap creates a target directory and writes each attachment through
 * extractAttachment, which rejects names that resolve outside that directory. main runs all of
 * these for each path argument and prints the results.
 */
package Telbetix.smeui.uimailer.message.msg;

import Telbetix.smeui.uimailer.UIMailEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.datatypes.AttachmentChunks;
import org.apache.poi.hsmf.exceptions.ChunkNotFoundException;

public class MAPIMessageUtility
{	
	/**
	 * The test is case-insensitive, so "Mail.MSG" is opened while "mail.eml" gives null rather
	 * than an exception; a null path throws NullPointerException.
	 */
	public static MAPIMessage getMessage(String aMsgFilePath) throws IOException
	{
		MAPIMessage vRet = null;
		if( aMsgFilePath.toLowerCase().endsWith(".msg") )
		{
			vRet = new MAPIMessage (aMsgFilePath);
		}
		
		return vRet;
	}
	
	/**
	 * Groups header rows by name. Values are keyed by the text before the first colon, and
	 * continuation rows, which start with a space or a tab, join the current name. Example:
	 * "Received: from a" then "  by b" gives Received -> [from a, by b].
	 */
	public static TreeMap<String, ArrayList<String>> getHeadersMap(MAPIMessage aMessage) throws ChunkNotFoundException
	{
		TreeMap<String, ArrayList<String>> vHeadersMap = new TreeMap<String, ArrayList<String>>();
		
		// Collect the header rows
		ArrayList<String> vHeaders = new ArrayList<String>();
		vHeaders.addAll(Arrays.asList(aMessage.getHeaders()));
		
		Iterator<String> vHeaderIter = vHeaders.iterator();
		// These two variables carry the current header name and its value list from row to row
		// until the next name appears.
		ArrayList<String> vHeaderValues = null;
		String vHeaderKey = null;
		while(vHeaderIter.hasNext())
		{
			String vHeaderRow = vHeaderIter.next();
			// A row that does not start with a space or a tab starts a new name if it contains ": ",
			// or if it ends in ':' and has exactly one colon. The length difference counts the
			// colons: "X-Tag:" is 6 chars, 5 without colons, so 1.
			String vHeaderValue = vHeaderRow;
			
			//Header NAME has ": " pattern. Header COntent can have ":" pattern
			if(!vHeaderRow.startsWith(" ") && !vHeaderRow.startsWith("\t") && (vHeaderRow.indexOf(": ")>-1 ||
			                (vHeaderRow.endsWith(":") && (vHeaderRow.length()-vHeaderRow.replace(":", "").length() == 1) )))
			{
				if(vHeaderKey != null)
				{
					// The previous name's list is stored only when a new name starts, which is why
					// the last one is stored again after the loop.
					vHeadersMap.put(vHeaderKey, vHeaderValues);
				}
				
				// The key ends at the first colon and the value is the trimmed rest, so "To: a: b"
				// gives key "To" and value "a: b".
				vHeaderKey = vHeaderRow.substring(0, vHeaderRow.indexOf(":"));
				vHeaderValue = vHeaderRow.substring(vHeaderRow.indexOf(":")+1).trim();
				// An existing list is reused, so a name that appears twice, such as two Received
				// rows, gathers all its values in one entry.
				vHeaderValues = vHeadersMap.get(vHeaderKey);
				
				if(vHeaderValues==null)
				{
					vHeaderValues = new ArrayList<String>();
				}
				// A name with nothing after its colon, such as "Subject:", still gets an entry,
				// but its list stays empty.
				if(!"".equalsIgnoreCase(vHeaderValue.trim()))
				{
					vHeaderValues.add(vHeaderValue);
				}
			}
			else if(!"".equalsIgnoreCase(vHeaderRow.trim()))
			{
				//Add on previous key
				vHeaderValues.add(vHeaderRow.trim());
			}
		}
		if(vHeaderKey != null)
		{
			vHeadersMap.put(vHeaderKey, vHeaderValues);
		}
		
		// TreeMap returns names in case-sensitive String order, so "Date" comes before "From" and
		// upper-case names come before lower-case ones.
		return vHeadersMap;
	}
	
	/**
	 * Copies the stream into dir/fileName, closes both streams and returns the written file.
	 */
	public static File extractAttachment(File dir,String fileName,ByteArrayInputStream fileIn) throws IOException
	{
		File f = new File(dir, fileName);
		// The trailing separator keeps a sibling such as "/tmp/out2" from passing a prefix check
		// against "/tmp/out". A name such as "../x" resolves outside and is rejected before any
		// file is opened.
		String vBasePath = dir.getCanonicalPath();
		if(!vBasePath.endsWith(File.separator))
		{
			vBasePath += File.separator;
		}
		if(!f.getCanonicalPath().startsWith(vBasePath))
		{
			throw new IOException("Invalid attachment file name: " + fileName);
		}
		OutputStream fileOut = null;
                
                try
                {
                    fileOut = new FileOutputStream(f);
                    byte[] buffer = new byte[2048];
                    // ByteArrayInputStream.read returns -1 at the end, which stops the loop; an
                    // empty attachment still leaves an empty file, because the output was already
                    // created.
                    int bNum = fileIn.read(buffer);
                    while(bNum>0)
                    {
                        fileOut.write(buffer, 0, bNum);
                        bNum = fileIn.read(buffer);
                    }
                }
                finally
                {
                    // The nested finally closes the output file even when closing the input
                    // throws.
                    try
                    {
                        if(fileIn!=null)
                        {
                            fileIn.close();
                        }
                    }
                    finally
                    {
                        if(fileOut!=null)
                        {
                            fileOut.close();
                        }
                    }
                }
		
               		
		return f;
	}
	
	/**
	 * Maps each attachment name to the file written under aDirPath. A duplicate name overwrites
	 * both the earlier file and its map entry.
	 */
	public static HashMap<String,File> getAttachmentsMap(MAPIMessage aMessage, String aDirPath)
	{
		HashMap<String,File> vRet = new HashMap<String,File>();
		
	    AttachmentChunks[] vAttachments = aMessage.getAttachmentFiles();
	    if(vAttachments.length>0)
	    {
	    	File d = new File(aDirPath);
	    	// mkdirs also returns false when the directory already exists, so the code gives up
	    	// and returns an empty map only when no directory is there.
	    	if (!d.mkdirs()) {
	          if (! (d.exists() && d.isDirectory())) {
	            System.err.println("Can't create directory " + aDirPath);
	            return vRet;
	          }
	        }
	    	
	    	for (int vI = 0; vI < vAttachments.length; vI++)
	    	{
	    		AttachmentChunks vAttachmentChunks = vAttachments[vI];
	    		String vAttachName = vAttachmentChunks.attachFileName.getValue();
	    	    File vAttachFile = null;
	    	    try
                    {
                        vAttachFile = extractAttachment(d,vAttachName,new ByteArrayInputStream(vAttachmentChunks.attachData.getValue()));
                        vRet.put(vAttachName, vAttachFile);
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }
	    	}
	    }
		
		return vRet;
	}
        
        /**
         * Lists attachment names in message order without writing anything; duplicates are kept.
         */
        public static ArrayList<String> getAttachmentsName(MAPIMessage aMessage)
	{
		ArrayList<String> vRet = new ArrayList<String>();
		
	    AttachmentChunks[] vAttachments = aMessage.getAttachmentFiles();
	    if(vAttachments.length>0)
	    {
	    	
	    	for (int vI = 0; vI < vAttachments.length; vI++)
	    	{
	    		AttachmentChunks vAttachmentChunks = vAttachments[vI];
	    		String vAttachName = vAttachmentChunks.attachFileName.getValue();
	    	    vRet.add(vAttachName);
	    	}
	    }
		
		return vRet;
	}
	
	/**
	 * This and the next four getters return null when the message lacks the field's chunk, after
	 * printing the exception.
	 */
	public static String getFrom(MAPIMessage aMessage)
	{
		try
		{
			return aMessage.getDisplayFrom();
		}
		catch (ChunkNotFoundException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public static String getTo(MAPIMessage aMessage)
	{
		try
		{
			return aMessage.getDisplayTo();
		}
		catch (ChunkNotFoundException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public static String getCc(MAPIMessage aMessage)
	{
                String vRet = null;
		try
		{
                    vRet = aMessage.getDisplayCC();
		}
		catch (ChunkNotFoundException e)
		{
			e.printStackTrace();
		}
		return vRet;
	}
	
	public static String getBcc(MAPIMessage aMessage)
	{
            String vRet = null;
		try
		{
			vRet = aMessage.getDisplayBCC();
		}
		catch (ChunkNotFoundException e)
		{
			e.printStackTrace();
		}
		return vRet;
	}
	
	public static String getSubject(MAPIMessage aMessage)
	{
            String vRet = null;
		try
		{
			vRet = aMessage.getSubject();
		}
		catch (ChunkNotFoundException e)
		{
			e.printStackTrace();
		}
		return vRet;
	}
	
	/**
	 * Returns the plain text body, or null after logging "No message body" when the message has
	 * none.
	 */
	public static String getBody(MAPIMessage aMessage)
	{
            String vBody = null;
		try
		{
			vBody = aMessage.getTextBody();
		}
		catch(ChunkNotFoundException e)
		{
			System.err.println("No message body");
			e.printStackTrace();
		}
		return vBody;
	}
	
	public static String getMessageTextRaw(MAPIMessage aMessage) throws IOException
	{
		// The body, null included, goes straight to UIMailEngine.extractTextFromHtml.
		String vContent = getBody(aMessage);
		vContent = UIMailEngine.extractTextFromHtml(vContent);
		return vContent;
	}
	
	/**
	 * Entrypoint
	 */
	public static void main(String[] args)
	{
		if(args.length<=0)
		{
			System.err.println("No files names provided");
		}
		else
		{
			// Each argument is handled in its own try, so a bad file is reported and the next one
			// is still processed.
			for(int i=0; i<args.length;  i++)
	        {
	            try
	            { 
	            	MAPIMessage vMessage = MAPIMessageUtility.getMessage(args[i]);
	            	// A path without the .msg extension is turned into an IOException here so the
	            	// catch below reports it like any other failure.
	            	if(vMessage == null)
	            	{
	            		throw new IOException("not a .msg file");
	            	}
	                
	            	System.out.println("****From");
	                System.out.println(MAPIMessageUtility.getFrom(vMessage));
	                System.out.println("****To");
	                System.out.println(MAPIMessageUtility.getTo(vMessage));
	                System.out.println("****Cc");
	                System.out.println(MAPIMessageUtility.getCc(vMessage));
	                System.out.println("****Bcc");
	                System.out.println(MAPIMessageUtility.getBcc(vMessage));
	                System.out.println("****Subject");
	                System.out.println(MAPIMessageUtility.getSubject(vMessage));
	                System.out.println("****Body");
	                System.out.println(MAPIMessageUtility.getBody(vMessage));
	                
	                System.out.println("****Attach");
	                // Attachments from every argument are written to the same fixed directory, so
	                // equal names from different messages overwrite each other.
	                HashMap<String,File> vAttachments = MAPIMessageUtility.getAttachmentsMap(vMessage,"c:\\temp");
	                Iterator<String> vKeyIter = vAttachments.keySet().iterator();
	                while(vKeyIter.hasNext())
	                {
	                	String vKey = vKeyIter.next();
		                File vValue = vAttachments.get(vKey);
		                System.out.println(vKey + ": " + vValue.getAbsolutePath());
	                }
	                
	                System.out.println("****Header");
	                try
	                {
		                TreeMap<String, ArrayList<String>> vHeadersMap = MAPIMessageUtility.getHeadersMap(vMessage);
		                
		                Iterator<String> vKeyHeaderIter = vHeadersMap.keySet().iterator();
		                while(vKeyHeaderIter.hasNext())
		                {
		                	String vKey = vKeyHeaderIter.next();
		                	System.out.println(vKey);
		                	ArrayList<String> vValues = vHeadersMap.get(vKey);
		                	
		    				Iterator<String> vValuesIter = vValues.iterator();
		    				while(vValuesIter.hasNext())
		    				{
		    					String vSingleValue = vValuesIter.next();
		    					System.out.println("\t" + vSingleValue);
		    				}
		                }
	                }
	                catch (ChunkNotFoundException ex)
	                {
	                    ex.printStackTrace();
	                }
	                vMessage.close();
	            }
	            catch(Exception e)
	            {
	                System.err.println("Could not process " + args[i] + ": " + e);
	            }
	        }
		}
	}
}
