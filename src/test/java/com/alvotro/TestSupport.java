package com.alvotro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvotro.stubs.server.StubServer;
import com.alvotro.utl.GlobalAppContext;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.concurrent.Callable;

/** Test helpers: the stand-in server on 443 with the demo data, a login, and waiting on the main looper. */
public final class TestSupport {
	public static final String HOST = "127.0.0.1";
	private static final String RUNNING = "stub.server.running";

	/** Starts the stand-in server afresh; the old one, even of another sandbox, is stopped first. */
	public static void startServer() throws Exception {
		Object old = System.getProperties().get(RUNNING);
		if (old != null)
			((HttpServer) old).stop(0);
		System.getProperties().put(RUNNING, StubServer.start(new File(System.getProperty("stub.data")), 443,
				new File(System.getProperty("stub.keystore")), "changeit"));
	}

	/** Logs in as the app does after a tap on a system, then loads roles, sets and objects. */
	public static GlobalAppContext login() throws Exception {
		GlobalAppContext app = GlobalAppContext.getInstance();
		app.setMc(HOST, "admin", "admin123", (short) 443, true, 15L);
		app.createMainDataList("", "");
		return app;
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
