/*
 * Plug-in activator that keeps a static reference to the running instance. It also defines the
 * launch attribute keys and a hexadecimal BigInteger constant.
 */
package com.garroria.uv4.core;

import java.math.BigInteger;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class UV4CorePlugIn extends Plugin {
    public final static String PLUGIN_ID = "com.garroria.uv4.core";
    
    /**
     * Each attribute key is prefixed with the plug-in ID, giving names of the form PLUGIN_ID +
     * ".ATTR_..." that stay distinct from other plug-ins' keys.
     */
    public final static String ATTR_AXF_PROGRAM     = PLUGIN_ID + ".ATTR_AXF_PROGRAM";
    public final static String ATTR_UVPROJ_FILE     = PLUGIN_ID + ".ATTR_UVPROJ_FILE";
    public final static String ATTR_CURRENT_TARGET  = PLUGIN_ID + ".ATTR_CURRENT_TARGET";
    public final static String ATTR_DB_INCLUDE_PATH = PLUGIN_ID + ".ATTR_DB_INCLUDE_PATH";
    public final static String ATTR_UV4_PORT        = PLUGIN_ID + ".ATTR_UV4_PORT";
    public final static String ATTR_DEVICE          = PLUGIN_ID + ".ATTR_DEVICE";
    public final static String ATTR_SHOW_UV         = PLUGIN_ID + ".ATTR_SHOW_UV";

    public static final String BAD_FOOD_STRING = "0xFEEBADF00D";
    /**
     * Parsed from the string after dropping its two-character 0x prefix, because BigInteger with
     * radix 16 does not accept that prefix and would throw NumberFormatException.
     */
    public static final BigInteger BAD_FOOD = new BigInteger(BAD_FOOD_STRING.substring(2), 16);

    private static UV4CorePlugIn plugin;
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set only after super.start returns, so getDefault returns null until the bundle has
        // started.
        plugin = this;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
        // Cleared before super.stop runs, so getDefault returns null as soon as stopping begins.
        plugin = null;
        super.stop(context);
    }

    public static UV4CorePlugIn getDefault() {
      return plugin;
    }
}
