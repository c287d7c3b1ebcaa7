package com.lorbezo.commons.eclipse.equinox.http.server;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {

	// Logger
	protected static Log log = LogFactory.getLog(PreferenceConstants.class.getName());

	// The context path
	public static final String P_CONTEXT_PATH = "context.path";

	// The port
	public static final String P_PORT = "http.port";

	// HTTP enabled
	public static final String P_HTTP_ENABLED = "http.enabled";

	// HTTPS enabled
	public static final String P_HTTPS_ENABLED = "https.enabled";
	
	// Max. session inactive interval
	public static final String P_SESSION_INACTIVE_INTERVAL = "context.sessioninactiveinterval";

}
