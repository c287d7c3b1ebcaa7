/*
 * Each test builds a fresh Equinox, reaches the plug-in's preference store and activator through
 * reflection, and then checks what a plain GET returns on each port. Some tests also check the
 * messages that the plug-in logged. The tests cover the default preferences, a restart on a stored
 * port, a stop and start of the bundle, image descriptors, and ports that are already taken.
 */
package com.lorbezo.commons.eclipse.equinox.http.server;

import static com.lorbezo.commons.eclipse.equinox.http.server.Equinox.*;
import static com.lorbezo.commons.eclipse.equinox.http.server.PreferenceConstants.*;
import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * Runs the server jobs of the plug-in in a real Equinox framework, a new one for each test, since
 * the plug-in keeps whether it started the server in a static flag.
 */
public class HttpServerPluginTest {

	// The resource that the test bundle declares through the registry
	private static final String RESOURCE = "/web/hello.txt";

	// The framework of the running test
	private Equinox equinox;

	@After
	public void stopFramework() throws Exception {
		// The field stays null when the Equinox constructor threw, and closing matters because a
		// framework left running would keep port 8079 for the next test.
		if (equinox != null)
			equinox.close();
	}

	@Test
	public void startServesRegistryResourcesOnDefaultPort() throws Exception {
		equinox = new Equinox();
		Object store = equinox.store();
		assertEquals(8079, call(store, "getInt", P_PORT));
		assertEquals(true, call(store, "getBoolean", P_HTTP_ENABLED));
		assertEquals(false, call(store, "getBoolean", P_HTTPS_ENABLED));
		assertEquals("/", call(store, "getString", P_CONTEXT_PATH));
		assertEquals(900, call(store, "getInt", P_SESSION_INACTIVE_INTERVAL));
		// A 200 here shows that the resource the test bundle declares through the registry is
		// served on the default port.
		assertEquals(200, status(8079, RESOURCE));
	}

	@Test
	public void restartMovesServerToStoredPort() throws Exception {
		equinox = new Equinox();
		int port = freePort();
		// The port goes in as a String, so call invokes the first declared setValue whose
		// parameters accept a String.
		call(equinox.store(), "setValue", P_PORT, String.valueOf(port));
		call(call(equinox.pluginClass, "getDefault"), "restartServer");
		assertEquals(200, status(port, RESOURCE));
		// Since status gives -1 when nothing listens, this shows the old server on 8079 was shut
		// down by the restart.
		assertEquals(-1, status(8079, RESOURCE));
		assertTrue(equinox.log.contains("HTTP Server restarted on port: " + port));
	}

	@Test
	public void secondStartKeepsTheRunningServer() throws Exception {
		equinox = new Equinox();
		// a second server would take this port
		int port = freePort();
		call(equinox.store(), "setValue", P_PORT, String.valueOf(port));
		equinox.plugin.stop();
		assertNull(call(equinox.pluginClass, "getDefault"));
		equinox.plugin.start();
		assertNotNull(call(equinox.pluginClass, "getDefault"));
		assertEquals(200, status(8079, RESOURCE));
		// The new port was only stored, so -1 shows that starting the bundle again opened no
		// second server.
		assertEquals(-1, status(port, RESOURCE));
	}

	@Test
	public void imageDescriptorOnlyForFilesInThePlugin() throws Exception {
		equinox = new Equinox();
		assertNotNull(call(equinox.pluginClass, "getImageDescriptor", "plugin.xml"));
		assertNull(call(equinox.pluginClass, "getImageDescriptor", "icons/missing.png"));
	}

	@Test
	public void portTakenAtStartIsLoggedAndRegistryStillStarts() throws Exception {
		// Holding 8079 makes the server fail to start, and the socket is released before
		// stopFramework runs.
		try (ServerSocket taken = new ServerSocket(8079)) {
			equinox = new Equinox();
			assertTrue(equinox.log.contains("Could not start Jetty server."));
			assertEquals(Bundle.ACTIVE, equinox.plugin.getState());
			assertEquals(Bundle.ACTIVE, equinox.bundle("org.eclipse.equinox.http.registry").getState());
		}
	}

	@Test
	public void portTakenAtRestartIsLogged() throws Exception {
		equinox = new Equinox();
		// Port 0 lets the system pick a free port, which stays bound through the restart so that
		// the restart fails.
		try (ServerSocket taken = new ServerSocket(0)) {
			call(equinox.store(), "setValue", P_PORT, String.valueOf(taken.getLocalPort()));
			call(call(equinox.pluginClass, "getDefault"), "restartServer");
			assertTrue(equinox.log.contains("Could not restart Jetty server."));
		}
	}

}
