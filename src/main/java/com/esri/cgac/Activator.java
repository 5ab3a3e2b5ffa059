/*
 * Bundle activator that stores the OSGi context between start and stop and keeps a static
 * singleton, so static code such as the compiler can reach its own bundle.
 */
package com.esri.cgac;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    public static final StringBuilder STDOUT_DBG = new StringBuilder();
    public static final String ID = IDUtilities.id(Activator.class);
    public static StringBuilder DBG = null; 
    public static boolean DBG_CGB = false;

    public Log           log                 = Log.get( this );
    
    private static BundleContext context;
    private static Activator plugin;

    /**
     * The instance the framework creates registers itself here, so later getDefault calls return
     * it.
     */
    public Activator() {
        setPlugin( this );
    }

    static BundleContext getContext() {
        return context;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        Activator.context = context;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        Activator.context = null;
    }

    private static void setPlugin(Activator plugin) {
        Activator.plugin = plugin;
    }
    
    /**
     * If no instance exists yet, warns on stderr and creates one, and that fallback has no context
     * until start runs.
     */
    public static Activator getDefault() {
        if (plugin == null) {
            System.err.println(Activator.class.getName() + ".getDefault called before plugin initialization.");
            setPlugin( new Activator() );
        }
        return plugin;
    }
    
    /**
     * Needs start to have run: before start or after stop the static context is null and this call
     * fails.
     */
    public Bundle getBundle() { 
        return Activator.getContext().getBundle();
    }
}
