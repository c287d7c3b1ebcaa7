package com.lorbezo.commons.eclipse.equinox.http.server;

import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.http.jetty.JettyConfigurator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * The activator class controls the plug-in life cycle
 */
public class HttpServerPlugin extends AbstractUIPlugin {

	// Logger
	protected static Log log = LogFactory.getLog(HttpServerPlugin.class);

	// The plug-in ID
	public static final String PLUGIN_ID = "com.lorbezo.commons.eclipse.equinox.http.server";

	// The shared instance
	private static HttpServerPlugin plugin;

	// Whether the HTTP server has already been started by this plug-in
	protected static boolean hasInitializedHttpServer = false;

	/**
	 * Start the bundle if it is resolved.
	 * 
	 * Note the subtle difference in the Eclipse API between
	 * Bundle.START_ACTIVATION_POLICY and Bundle.START_TRANSIENT
	 */
	private static void ensureBundleStarted(String bundleName)
	throws BundleException {
		// Platform.getBundle returns null when no bundle of that name is installed; then nothing
		// is started and no exception is raised.
		final Bundle bundle = Platform.getBundle(bundleName);
		// Only a RESOLVED bundle is started, so one already starting or active is left as is.
		// START_TRANSIENT means the started state is not persisted, so it does not carry over to
		// the next framework launch.
		if (bundle != null)
			if (bundle.getState() == Bundle.RESOLVED)
				bundle.start(Bundle.START_TRANSIENT);
	}

	/**
	 * The constructor
	 */
	public HttpServerPlugin() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The shared instance must be set before the preference store is read below, since
		// PreferenceInitializer reaches the store through getDefault().
		plugin = this;

		try {
			// Start the Jetty HTTP Server with the settings from the
			// preferences
			if (!hasInitializedHttpServer) {
				Dictionary<String, Object> settings = new Hashtable<String, Object>();
				settings.put("http.enabled", getPreferenceStore().getBoolean(PreferenceConstants.P_HTTP_ENABLED));
				settings.put("http.port", getPreferenceStore().getInt(PreferenceConstants.P_PORT));
				settings.put("http.host", "0.0.0.0");
				settings.put("https.enabled", getPreferenceStore().getBoolean(PreferenceConstants.P_HTTPS_ENABLED));
				settings.put("context.path", getPreferenceStore().getString(PreferenceConstants.P_CONTEXT_PATH));
				settings.put("context.sessioninactiveinterval", getPreferenceStore().getInt(PreferenceConstants.P_SESSION_INACTIVE_INTERVAL));
				// A failed Jetty start is only logged, so the registry bundle is still started and
				// the flag is still set; a later start() will not retry.
				try {
					JettyConfigurator.startServer("com.lorbezo.commons.eclipse.equinox.http.server.server", settings);
				} catch (Exception ex) {
					log.error("Could not start Jetty server.", ex);
				}

				// The registry bundle is started after the server so that its servlet and resource
				// registrations find a running HTTP service.
				ensureBundleStarted("org.eclipse.equinox.http.registry");

				// The flag is static, so it outlives a stop and restart of this bundle within the
				// same JVM and the server is started only once.
				hasInitializedHttpServer = true;
			}
		} catch (BundleException e) {
			log.error("Could not start embedded Equinox Jetty HTTP Server", e);
		}
	}

	/**
	 * Restart the embedded HTTP Server after having changed the settings
	 */
	public void restartServer() {
		try {
			// The server is stopped first so that the new settings take effect; startServer reuses
			// the same id.
			JettyConfigurator.stopServer("com.lorbezo.commons.eclipse.equinox.http.server.server");
			Dictionary<String, Object> settings = new Hashtable<String, Object>();
			settings.put("http.enabled", getPreferenceStore().getBoolean(PreferenceConstants.P_HTTP_ENABLED));
			settings.put("http.port", getPreferenceStore().getInt(PreferenceConstants.P_PORT));
			settings.put("http.host", "0.0.0.0");
			settings.put("https.enabled", getPreferenceStore().getBoolean(PreferenceConstants.P_HTTPS_ENABLED));
			settings.put("context.path", getPreferenceStore().getString(PreferenceConstants.P_CONTEXT_PATH));
			settings.put("context.sessioninactiveinterval", getPreferenceStore().getInt(PreferenceConstants.P_SESSION_INACTIVE_INTERVAL));
			JettyConfigurator.startServer("com.lorbezo.commons.eclipse.equinox.http.server.server", settings);
			ensureBundleStarted("org.eclipse.equinox.http.registry");
			// The port is read again from the store, so it reports the stored value, not the one
			// in settings.
			log.info("HTTP Server restarted on port: "+getPreferenceStore().getInt(PreferenceConstants.P_PORT));
		} catch (Exception ex) {
			log.error("Could not restart Jetty server.", ex);
		}

	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// getDefault() returns null from here on, so callers after stop must handle null.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static HttpServerPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in
	 * relative path
	 * 
	 * @param path
	 *            the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

}
