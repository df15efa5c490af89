package com.alvotro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alvotro.cavu.api371.TransitSelector;
import com.alvotro.stubs.server.StubServer;
import com.alvotro.utl.GlobalAppContext;
import com.alvotro.utl.SystemDbAdapter;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.Callable;

/** Test helpers: the stand-in server on 443 with the demo data, a login, the saved system and its home screen, and waiting on the main looper. */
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

	/** Saves the system's row as SystemList does after the login: the current role and the given set; returns the row id. */
	public static int saveSystem(GlobalAppContext app, String set) {
		SystemDbAdapter db = new SystemDbAdapter(RuntimeEnvironment.getApplication()).open();
		long id = db.addSystem("Demo", HOST, "admin", "admin123");
		db.updateSystemRole(id, app.getCurrentRoleObj());
		db.updateSystemSet(id, set);
		db.close();
		return (int) id;
	}

	/** Logs in and opens the home screen of the saved system with the intent SystemList builds. */
	public static ActivityController<TransitSelector> openHome() throws Exception {
		GlobalAppContext app = login();
		Intent open = new Intent(RuntimeEnvironment.getApplication(), TransitSelector.class)
				.putExtra("databaseSysID", saveSystem(app, app.getCurrentSetObj())).putExtra("updateData", true)
				.putExtra("role", app.getCurrentRoleObj()).putExtra("set", app.getCurrentSetObj());
		return Robolectric.buildActivity(TransitSelector.class, open).setup();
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
