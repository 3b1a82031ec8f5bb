/*
 * Holds version strings for the application. The static block reads INSTALLED_VERSION from
 * version.info in the session manager's root folder. getJavaModuleVersion computes its value once
 * and caches it. For a beta build found on a classpath that contains Loocup.jar, it appends the
 * build time of that jar.
 */
package Telbetix.smeui.uimainmodule;

import Telbetix.smeui.uimainmodule.session.SessionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

public class MainApplicationInfo
{
	public static String VERSION = "V5R1M161106";
	public static String INSTALLED_VERSION = "UNKNOWN";
	static String JAVA_MODULE_VERSION;
	private static String iJavaModuleVersion;
	
	static
	{
		// readFileInVar returns "" on any read error, so INSTALLED_VERSION keeps "UNKNOWN" only if
		// this block never runs.
		INSTALLED_VERSION = readFileInVar(new File(SessionManager.getInstance().getRootFolder(), "version.info"));
                JAVA_MODULE_VERSION = "V5R1M161106-Beta";
                iJavaModuleVersion = null;
	}
	
	public static String getJavaModuleVersion()
	{
		if(iJavaModuleVersion==null)
		{
			iJavaModuleVersion = JAVA_MODULE_VERSION;
			// The test is indexOf > 0, so "beta" must not start the string; in "V5R1M161106-Beta"
			// it is found at index 12.
			if(iJavaModuleVersion.toLowerCase().indexOf("beta") > 0)
			{
				String vClassPath = System.getProperty("java.class.path");
				if(vClassPath.indexOf("Loocup.jar")>=0)
				{
					System.out.println("CLASSPATH= " + vClassPath);
					
					// Entries are split only on ';', and the first entry whose name ends in
					// "Loocup.jar" in any letter case is used.
					String[] vJarPaths = vClassPath.split("[;]");
					for(int i=0; vJarPaths != null && i<vJarPaths.length; i++)
					{
						JarFile jar = null;
            			try
						{
            				jar = new JarFile(vJarPaths[i]);
            				if(jar != null && endsWith(jar.getName(), "Loocup.jar")) 
            				{
            					Attributes attributes = jar.getManifest().getMainAttributes();
            					String bd = attributes.getValue("Built-Date");
            					
            					long time = -1;
            					// The manifest's Built-Date, in "yyyy-MM-dd HH:mm:ss" form, is
            					// preferred; without it the jar file's modification time is used.
            					if(bd!=null && bd.trim().length()>0)
            					{
            						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                       				time = df.parse(bd).getTime();
            					}
            					else
            					{
            						File f = new File(vJarPaths[i]);
            						time = f.lastModified();
            					}
                    			 
            					Date d = new Date(time);
            					
            					SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        		// The time is appended after a space in "dd/MM/yyyy HH:mm:ss"
                        		// form, and the break stops the search at the first matching jar.
                        		iJavaModuleVersion += " " + df.format(d); 
                        		
            					break;
            				}
            			} 
						catch (Exception exc)
						{
							exc.printStackTrace();
						}
						finally
						{
							if(jar != null)
							{
								try
								{
									jar.close();
								} catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
		
		return iJavaModuleVersion;
	}
	
	private static boolean endsWith(String s, String suffix) 
	{
		if (s == null || suffix == null) 
		{
			return false;
		}
		// When the suffix is longer than s, pos is negative and regionMatches returns false, so no
		// bounds error occurs.
		int pos = s.length() - suffix.length();
		return s.regionMatches(true, pos, suffix, 0, suffix.length());
	}
        
        private static String readFileInVar(File aFile)
	{
		StringBuffer vStringBuffer = new StringBuffer();
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new FileReader(aFile));
			String vStr = null;
			while ((vStr = in.readLine()) != null)
			{
				// readLine drops line terminators, so the lines are joined with nothing between
				// them; "a" and "b" on two lines give "ab".
				vStringBuffer.append(vStr);
			}
			
			return vStringBuffer.toString();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			if(in!=null)
			{
				try
				{
					in.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return "";
	}
}
