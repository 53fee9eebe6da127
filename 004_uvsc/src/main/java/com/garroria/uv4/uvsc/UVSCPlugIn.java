package com.garroria.uv4.uvsc;

import com.garroria.uv4.uvsc.wrapper.UVSCWrapper;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class UVSCPlugIn extends Plugin {
	public static final String PLUGIN_ID = "com.garroria.uv4.uvsc";//$NON-NLS-1$
	
  // The shared instance.
  private static UVSCPlugIn plugin = null;
  private static UVSCJavaLogCallback uVSCLogCallback = null;
  private static String fMDKPath = null;

  /**
   * The constructor.
   */
  public UVSCPlugIn() {
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
   */
  @Override
  public void start(BundleContext context) throws Exception {
    // plugin is set only after the base start succeeds.
    super.start(context);
    
    plugin = this;
  }

  /* (non-Javadoc)
   * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
   */
  @Override
  public void stop(BundleContext context) throws Exception {
    
    // notify the wrapper before releasing the callbacks and uninitializing it
    UVSCWrapper.AboutToTerminate();
    
    plugin = null;

    if(uVSCLogCallback != null) {
      uVSCLogCallback.delete();
    }
    uVSCLogCallback = null;
    
    UVSCWrapper.UnInit();
    
    super.stop(context);
  }

  /**
   * Returns the shared instance.
   */
  public static UVSCPlugIn getDefault() {
    return plugin;
  }

  public UVSCJavaLogCallback getUVSCJavaLogCallback() {
    // A log callback is created only while the plugin is started; otherwise this returns null.
    if(plugin != null && uVSCLogCallback == null) {
      uVSCLogCallback = new UVSCJavaLogCallback();
    }
    
    return uVSCLogCallback;
  }
  
  public static final String getMDKInstallPath() {
    // Cached after the first lookup; the value falls back to the fixed default when the registry
    // has none.
    if(fMDKPath == null) {
      String mdkPath = readRegistry("HKLM\\SOFTWARE\\Keil\\Products\\MDK",  "Path"); //$NON-NLS-1$//$NON-NLS-2$
      
      if(mdkPath == null) {
        // Second lookup under Wow6432Node, where 32-bit applications write on 64-bit Windows.
        mdkPath =  readRegistry("HKLM\\SOFTWARE\\Wow6432Node\\Keil\\Products\\MDK", "Path"); //$NON-NLS-1$ //$NON-NLS-2$
      }

      if(mdkPath == null) {
        mdkPath =  "C:\\Keil\\ARM"; //$NON-NLS-1$
      }
      
      fMDKPath = mdkPath;
    }
    
    return fMDKPath;
  }
  
  public static final String getKeilPath() {
    
    String uv4path = getMDKInstallPath();
    
    if(uv4path != null) {
      // Upper-cases the path, e.g. "C:\Keil\ARM" gives "C:\KEIL".
      uv4path = uv4path.toUpperCase().replace('/', '\\');
      int idx = uv4path.lastIndexOf("\\ARM");//$NON-NLS-1$
      // A path without "\ARM" is kept whole.
      if(idx >= 0) {
        uv4path = uv4path.substring(0, idx);
      }
    } else {
      uv4path = "C:\\Keil"; //$NON-NLS-1$
    }
    
    return uv4path;
  }
  public static final String getDefaultUV4Path() {
    String uv4path = getKeilPath();
    // Builds on getKeilPath, so the result is upper-cased, e.g. "C:\KEIL\UV4".
    uv4path += "\\UV4";//$NON-NLS-1$
    
    return uv4path;
  }

  public static final String getUV4HelpFile() {
    String uv4HelpFile = getMDKInstallPath();
    // Builds on the install path, not getKeilPath, so its case is kept.
    uv4HelpFile += "\\Hlp\\armtools.chm::ecluv.chm::/ecluv_default.htm";//$NON-NLS-1$
    
    return uv4HelpFile;
  }

  public static final String getToolsIniPath() {
    String toolsIniPath = getKeilPath();
    toolsIniPath += "\\tools.ini";//$NON-NLS-1$
    
    return toolsIniPath;
  }

  /**
   * Read a registry value by calling the native REG command.
   * 
   * @param location Path in the registry
   * @param key Registry key
   * @return String value, or null if the value is not found or any error occurs
   */
  public static final String readRegistry(String location, String key) {
    try {
      // Run reg query, then read its output
      Process process = Runtime.getRuntime().exec("reg query \"" + location + "\" /v " + key);//$NON-NLS-1$ //$NON-NLS-2$
      InputStream is = process.getInputStream();
      StringBuilder sb = new StringBuilder();

      try {
        int c;

        // Reads to end of stream; each byte becomes one char, so non-ASCII output is not decoded.
        while((c = is.read()) != -1) {
          sb.append((char) c);
        }
      } catch(IOException e) {
        // ignore this exception
      } finally {
        // the output is read: close the process's streams and wait for its end
        is.close();
        process.getOutputStream().close();
        process.getErrorStream().close();
        process.waitFor();
      }

      // Output will be something like:

      // HKEY_LOCAL_MACHINE\SOFTWARE\JavaSoft\Java Runtime Environment
      // JavaHome REG_SZ C:\java\
      //
      // We need the rest of the line after REG_SZ
      String output = sb.toString();

      // Check we have a result
      int i = output.indexOf("REG_SZ");//$NON-NLS-1$

      // No REG_SZ in the output, including for other value types, gives null.
      if(i == -1) {
        return null;
      }

      sb = new StringBuilder();

      // Skip REG_SZ
      i += 6;

      // Skip past whitespace until we find a char
      for(; i < output.length(); i++) {
        char c = output.charAt(i);

        // After skipping whitespace, the rest of the line is the value, which may hold inner
        // spaces.
        if(c != ' ' && c != '\t')
          break;
      }

      // use the char to append to the string which we return
      for(; i < output.length(); i++) {
        char c = output.charAt(i);

        if(c == '\r' || c == '\n')
          break;

        sb.append(c);
      }
      // An empty REG_SZ value returns "" rather than null.
      return sb.toString();
    } catch(Exception e) {
      return null;
    }
  }
}
