package com.lorbezo.commons.eclipse.equinox.http.server;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that is contributed to the
 * Preferences dialog. By subclassing <samp>FieldEditorPreferencePage</samp>,
 * we can use the field support built into JFace that allows us to create a page
 * that is small and knows how to save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They are stored in the
 * preference store that belongs to the main plug-in class. That way,
 * preferences can be accessed directly via the preference store.
 */

public class HttpServerPreferencePage extends FieldEditorPreferencePage
implements IWorkbenchPreferencePage {

	// Logger
	protected static Log log = LogFactory.getLog(HttpServerPreferencePage.class);

	/**
	 * Constructor
	 */
	public HttpServerPreferencePage() {
		// GRID lays the field editors out in a grid of label and control columns.
		super(GRID);
		// getDefault() must not be null here, so this page may only be built while the plug-in is
		// started. The page edits the same store that start() and restartServer() read.
		setPreferenceStore(HttpServerPlugin.getDefault().getPreferenceStore());
		// Saving the page does not restart the server itself; new values apply only after
		// restartServer() or a bundle restart.
		setDescription("Use the following to configure the embedded HTTP server. Don't forget to restart the bundle.");
	}

	/**
	 * Creates the field editors. Field editors are abstractions for the common
	 * GUI blocks needed to manipulate various types of preferences. Here they
	 * edit the settings of the embedded HTTP server.
	 */
	public void createFieldEditors() {

		// The port and the interval use plain string editors, so the text is not checked as a
		// number; getInt returns 0 for text that is not an integer.
		addField(new StringFieldEditor(PreferenceConstants.P_PORT, "P&ort:",
				getFieldEditorParent()));

		addField(new BooleanFieldEditor(PreferenceConstants.P_HTTP_ENABLED,
				"HTT&P enabled", getFieldEditorParent()));

		addField(new BooleanFieldEditor(PreferenceConstants.P_HTTPS_ENABLED,
				"HTTP&S enabled", getFieldEditorParent()));

		addField(new StringFieldEditor(PreferenceConstants.P_CONTEXT_PATH,
				"&Context path:", getFieldEditorParent()));
		
		addField(new StringFieldEditor(PreferenceConstants.P_SESSION_INACTIVE_INTERVAL,
				"Max. &session inactive interval (s):", getFieldEditorParent()));

	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
		log.debug("Initializing HTTP Server Preference Page.");
	}

}
