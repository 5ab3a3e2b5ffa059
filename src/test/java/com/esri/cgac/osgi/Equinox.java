package com.esri.cgac.osgi;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Starts Equinox in this JVM, once, with the packaged cgac bundle and the bundles of target/bundles,
 * so that library calls that need the bundle (its version, its resources, the extension registry,
 * the workspace) run as they do inside an Eclipse application. Boot delegation lets the test and the
 * framework share one copy of every class; the bundles' activators run with their real contexts.
 * <p>
 * Since classes come from the class path, lazy activation never fires: the bundles the calls need are
 * started here in dependency order. Activators that ask FrameworkUtil for their own bundle get it
 * through this class, registered as the FrameworkUtilHelper service (OSGi Connect) in
 * META-INF/services.
 */
public final class Equinox implements FrameworkUtilHelper {
	/**
	 * Started in this order, each bundle before the bundles that need it; a name with no installed
	 * bundle is skipped.
	 */
	private static final String[] STARTED = { "org.eclipse.equinox.common", "org.eclipse.core.jobs",
			"org.eclipse.equinox.registry", "org.eclipse.equinox.preferences", "org.eclipse.core.contenttype",
			"org.apache.felix.scr", "org.eclipse.core.runtime", "org.eclipse.core.filesystem",
			"org.eclipse.core.resources", "org.eclipse.core.filebuffers", "com.esri.cgac" };

	private static volatile BundleContext context;

	public static synchronized void start() throws Exception {
		// Runs once per JVM; later calls return at once, so every test class may call it.
		if (context != null)
			return;
		File target = new File("target");
		StringBuilder bundles = new StringBuilder();
		// target/bundles must exist, since listFiles gives null otherwise.
		for (File jar : new File(target, "bundles").listFiles()) {
			String n = jar.getName();
			// The framework and its launcher come from the class path and are not installed as
			// bundles.
			if (!n.startsWith("org.eclipse.osgi-") && !n.startsWith("org.eclipse.equinox.launcher-"))
				bundles.append("reference:file:").append(jar.getAbsolutePath()).append(',');
		}
		// Appended last, so the list needs no trailing comma.
		for (File jar : target.listFiles((d, n) -> n.matches("com\\.esri\\.cgac-.*\\.jar")))
			bundles.append("reference:file:").append(jar.getAbsolutePath());
		Map<String, String> p = new HashMap<String, String>();
		p.put("osgi.bundles", bundles.toString());
		// Fresh directories on each run, so no configuration or workspace state carries over from
		// an earlier run.
		p.put("osgi.configuration.area", Files.createTempDirectory(target.toPath(), "equinox-conf").toString());
		p.put("osgi.instance.area", Files.createTempDirectory(target.toPath(), "equinox-ws").toString());
		p.put("org.osgi.framework.bootdelegation", "*");
		p.put("osgi.parentClassloader", "app");
		// Daemon threads let the JVM exit after the tests without a framework shutdown.
		p.put("osgi.framework.activeThreadType", "daemon");
		p.put("eclipse.ignoreApp", "true");
		p.put("osgi.noShutdown", "true");
		EclipseStarter.setInitialProperties(p);
		BundleContext ctx = EclipseStarter.startup(new String[0], null);
		// Set before any bundle starts, so getBundle can answer activators that call FrameworkUtil
		// from b.start().
		context = ctx;
		for (String name : STARTED)
			for (Bundle b : ctx.getBundles())
				if (name.equals(b.getSymbolicName()))
					b.start();
		ServiceTracker<IWorkspace, IWorkspace> workspace = new ServiceTracker<IWorkspace, IWorkspace>(ctx, IWorkspace.class, null);
		workspace.open();
		// The resources bundle registers IWorkspace when it starts; give it up to 30 s.
		if (workspace.waitForService(30000) == null)
			throw new IllegalStateException("no workspace");
	}

	/** The installed bundle whose jar holds the class. */
	@Override
	public Optional<Bundle> getBundle(Class<?> cls) {
		BundleContext ctx = context;
		if (ctx != null) {
			// a.b.C becomes a/b/C.class; the first bundle whose jar has that entry wins.
			String entry = cls.getName().replace('.', '/') + ".class";
			for (Bundle b : ctx.getBundles())
				if (b.getEntry(entry) != null)
					return Optional.of(b);
		}
		// Also the answer before start() has run.
		return Optional.empty();
	}
}
