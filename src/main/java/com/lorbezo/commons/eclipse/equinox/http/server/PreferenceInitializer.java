/*
 * Sets default values for the embedded HTTP server preferences, which HttpServerPlugin reads when
 * it builds the Jetty settings in start and restartServer.
 */
package com.lorbezo.commons.eclipse.equinox.http.server;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	// Logger
	protected static Log log = LogFactory.getLog(PreferenceInitializer.class.getName());

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		log.debug("Initializing HTTP Server default preferences ...");
		// getDefault returns null until the plug-in's start has run, so this depends on that
		// order.
		IPreferenceStore store = HttpServerPlugin.getDefault().getPreferenceStore();
		// Stored as text but read with getInt by HttpServerPlugin, so it must stay a whole number;
		// the same holds for the session interval below.
		store.setDefault(PreferenceConstants.P_PORT, "8079");
		store.setDefault(PreferenceConstants.P_HTTP_ENABLED, true);
		store.setDefault(PreferenceConstants.P_HTTPS_ENABLED, false);
		store.setDefault(PreferenceConstants.P_CONTEXT_PATH, "/");
		store.setDefault(PreferenceConstants.P_SESSION_INACTIVE_INTERVAL, "900");
		log.debug("HTTP Server default preferences initialized.");
	}

}
