package com.lorbezo.commons.eclipse.equinox.http.server;

import static com.lorbezo.commons.eclipse.equinox.http.server.Equinox.call;
import static org.junit.Assert.assertEquals;

import java.util.*;

import org.junit.Test;

/**
 * Opens the preference page as the Preferences dialog does: through its extension, in a JFace
 * PreferenceDialog, in a real Equinox framework. Needs a display (Xvfb where there is none).
 */
public class HttpServerPreferencePageTest {

	@Test
	public void pageShowsDefaultsAndStoresTypedPort() throws Exception {
		try (Equinox equinox = new Equinox()) {
			// The Display must exist before any widget, and it is made from the plug-in's SWT
			// classes.
			Object display = equinox.create("org.eclipse.swt.widgets.Display");
			Object page = null;
			Object registry = call(equinox.plugin.loadClass("org.eclipse.core.runtime.Platform"), "getExtensionRegistry");
			// Only the page contributed by this plug-in is kept. With none, the page stays null.
			for (Object element : (Object[]) call(registry, "getConfigurationElementsFor", "org.eclipse.ui.preferencePages"))
				if (HttpServerPlugin.PLUGIN_ID.equals(call(call(element, "getContributor"), "getName")))
					page = call(element, "createExecutableExtension", "class");
			Object manager = equinox.create("org.eclipse.jface.preference.PreferenceManager");
			call(manager, "addToRoot", equinox.create("org.eclipse.jface.preference.PreferenceNode", "http", page));
			// A null parent shell makes the dialog top level.
			Object dialog = equinox.create("org.eclipse.jface.preference.PreferenceDialog", null, manager);
			// Without this, open would run the event loop until the dialog closed, and the test
			// would hang.
			call(dialog, "setBlockOnOpen", false);
			call(dialog, "open");
			Map<String, List<Object>> widgets = new HashMap<>();
			collect(call(page, "getControl"), equinox.plugin.loadClass("org.eclipse.swt.widgets.Composite"), widgets);
			List<Object> texts = widgets.get("Text"), buttons = widgets.get("Button");
			// The text fields are port, context path and session interval, in that order. The
			// buttons are HTTP and HTTPS.
			assertEquals(List.of("8079", "/", "900"), List.of(call(texts.get(0), "getText"), call(texts.get(1), "getText"), call(texts.get(2), "getText")));
			assertEquals(true, call(buttons.get(0), "getSelection"));
			assertEquals(false, call(buttons.get(1), "getSelection"));
			call(texts.get(0), "setText", "8090");
			// okPressed is protected, and call reaches it through setAccessible. It makes the page
			// store the typed port.
			call(dialog, "okPressed");
			assertEquals(8090, call(equinox.store(), "getInt", PreferenceConstants.P_PORT));
			call(display, "dispose");
		}
	}

	// Collects the widgets under a control by the simple name of their class, in the order of the field editors
	private static void collect(Object control, Class<?> composite, Map<String, List<Object>> widgets) throws Exception {
		// Depth first, parents before children, so each list keeps the layout order.
		widgets.computeIfAbsent(control.getClass().getSimpleName(), name -> new ArrayList<>()).add(control);
		// Only Composites have children.
		if (composite.isInstance(control))
			for (Object child : (Object[]) call(control, "getChildren"))
				collect(child, composite, widgets);
	}

}
