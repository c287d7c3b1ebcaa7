package com.lorbezo.commons.eclipse.equinox.http.server;

import java.io.*;
import java.lang.invoke.MethodType;
import java.lang.reflect.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.*;

import org.osgi.framework.*;
import org.osgi.framework.launch.*;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * A real Equinox framework with the bundle set that the build copied, the built plug-in and the
 * test bundle "webbundle" installed and resolved, and the plug-in started. The plug-in's classes
 * are reached through reflection, since the test's own copies are other classes.
 */
public class Equinox implements AutoCloseable {

	// The bundles started before the plug-in, in this order
	private static final String[] EARLY = { "org.apache.felix.scr", "org.eclipse.equinox.event",
			"org.apache.aries.spifly.dynamic.bundle", "org.eclipse.equinox.common", "org.eclipse.core.runtime" };

	// The framework, the plug-in bundle in it and the plug-in's activator class
	final Framework framework;
	final Bundle plugin;
	final Class<?> pluginClass;

	// The messages that commons-logging hands to java.util.logging while the framework runs
	final List<String> log = new CopyOnWriteArrayList<>();
	private final Handler handler = new Handler() {
		public void publish(LogRecord record) {
			log.add(record.getMessage());
		}
		public void flush() {
		}
		public void close() {
		}
	};

	/**
	 * Launches the framework and starts the plug-in
	 */
	public Equinox() throws Exception {
		Logger.getLogger("").addHandler(handler);
		Path dir = Files.createTempDirectory("equinox");
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				Constants.FRAMEWORK_STORAGE, dir.resolve("configuration").toString(),
				"osgi.instance.area", dir.resolve("data").toUri().toString()));
		framework.start();
		BundleContext context = framework.getBundleContext();
		// The "bundles" property must name a directory, since listFiles gives null otherwise.
		// Installing by reference leaves each jar where it is.
		for (File file : new File(System.getProperty("bundles")).listFiles())
			// the framework itself is the system bundle
			if (!file.getName().startsWith(framework.getSymbolicName()))
				context.installBundle("reference:" + file.toURI());
		context.installBundle("reference:" + getClass().getResource("/webbundle"));
		// A null list resolves every installed bundle, so loadClass and start below work on
		// resolved bundles.
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		for (String name : EARLY)
			bundle(name).start();
		// Null when the plug-in is not installed, which makes the start below fail.
		plugin = bundle(HttpServerPlugin.PLUGIN_ID);
		plugin.start();
		// Loaded through the bundle, so this is the plug-in's copy of the class, not the test's.
		pluginClass = plugin.loadClass(HttpServerPlugin.class.getName());
	}

	// The installed bundle of that symbolic name
	Bundle bundle(String name) {
		for (Bundle bundle : framework.getBundleContext().getBundles())
			if (name.equals(bundle.getSymbolicName()))
				return bundle;
		// No installed bundle has that name.
		return null;
	}

	// The preference store of the running plug-in
	Object store() throws Exception {
		return call(call(pluginClass, "getDefault"), "getPreferenceStore");
	}

	// An object of a class that the plug-in sees, made with the constructor that fits the arguments
	Object create(String name, Object... args) throws Exception {
		for (Constructor<?> constructor : plugin.loadClass(name).getConstructors())
			if (fits(constructor, args))
				return constructor.newInstance(args);
		throw new NoSuchMethodException(name);
	}

	// Calls the method of that name that fits the arguments, on an object or, for a Class, statically
	static Object call(Object target, String name, Object... args) throws Exception {
		// Walks up the superclasses so inherited and non-public methods are found. The first
		// method that fits wins, even where overloads of the same arity both fit.
		for (Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass(); type != null; type = type.getSuperclass())
			for (Method method : type.getDeclaredMethods())
				if (method.getName().equals(name) && fits(method, args)) {
					// Needed for protected or private methods, and for public methods of
					// non-public classes.
					method.setAccessible(true);
					return method.invoke(target, args);
				}
		throw new NoSuchMethodException(name);
	}

	// Whether each argument can be passed to the parameter in its place
	private static boolean fits(Executable executable, Object[] args) {
		Class<?>[] types = executable.getParameterTypes();
		boolean fits = types.length == args.length;
		for (int i = 0; fits && i < args.length; i++)
			fits = args[i] == null || MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i]);
		return fits;
	}

	// The status of a GET of that path on 127.0.0.1, or -1 when nothing listens on the port
	static int status(int port, String path) {
		try {
			// Error statuses such as 404 are returned as they are. Only a failed connection
			// throws.
			return ((HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection()).getResponseCode();
		} catch (IOException e) {
			return -1;
		}
	}

	// A port that nothing listens on
	static int freePort() throws IOException {
		// Port 0 lets the system choose a port. The socket is closed on return, so the port is
		// free, though something else could take it afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Stops the framework, and with it the server
	 */
	public void close() throws Exception {
		framework.stop();
		// Waits at most 30 seconds. The handler stays attached until then, so shutdown messages
		// still reach the log.
		framework.waitForStop(30000);
		Logger.getLogger("").removeHandler(handler);
	}

}
