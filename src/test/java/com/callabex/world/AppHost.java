/*
 * Brings up the environment each Robolectric test needs. It starts a local chat server loaded from
 * a JSON data file, stores its base URL as the app's server_url, signs the test user in, installs
 * the device address book, and binds the two spice services. Tests call start in setup and stop in
 * teardown. In between, launch, idle, await and run drive activities and requests by idling the
 * main looper, so work posted to it runs.
 */
package com.callabex.world;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.services.robospice.CustomSpiceListener;
import com.callabex.world.chat.services.robospice.OfflineSpiceService;
import com.callabex.world.chat.services.robospice.OkHttpService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import chatapi.ChatApiServer;
import device.ContactsProviderStandIn;
import device.SignIn;

/**
 * The tests' host: the server stand-in on its data file, the signed-in user of that file, the
 * address book of the device stand-in and the spice services bound as Android binds them.
 */
public final class AppHost {

	/**
	 * Id of the signed-in user; tests fetch the server profile under it.
	 */
	public static final String ME = "385911111111";

	/**
	 * Set by start and shared with the tests, which read it through AppHost; it stays set after
	 * stop.
	 */
	public static ChatApiServer server;

	private AppHost() {
	}

	public static Application start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Port 0 is passed and the server's real base URL is read back and stored, so the app's
		// requests reach this server.
		server = ChatApiServer.start(0, Paths.get("stubs/server/data.json"));
		SpikaEnterpriseApp.getSharedPreferences().setCustomString("server_url", server.getBaseUrl());
		SignIn.signIn(app, ME, "IVAN-0001", "token-" + ME, "default_user_image");
		ContactsProviderStandIn.install(Paths.get("stubs/device/contacts.json"));
		// Robolectric performs no real service binding, so each service's binder is registered
		// under its component name for a spice manager's bind to succeed.
		bind(app, OkHttpService.class);
		bind(app, OfflineSpiceService.class);
		return app;
	}

	public static void stop() {
		if (server != null) {
			server.stop();
		}
	}

	private static void bind(Application app, Class<? extends SpiceService> cls) {
		Intent intent = new Intent(app, cls);
		// Building the service through Robolectric's controller runs its onCreate before onBind
		// hands out the binder.
		SpiceService service = Robolectric.buildService(cls, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service.onBind(intent));
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start, postCreate, resume and visible. The idle
		// after it runs work posted during those steps before the test reads any views.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; fails after ten seconds. */
	public static void await(BooleanSupplier condition) {
		// The deadline is wall-clock time ten seconds ahead. Because the loop idles before
		// testing, a condition already true after one idle returns without sleeping.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Fails the test with "timed out" once the deadline has passed. The 20 ms sleep gives
			// other threads time to progress between idles.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs a request through the app's spice manager and hands back its reply. */
	public static <T> T run(SpiceManager manager, SpiceRequest<T> request) {
		// Holds either the reply or the failure, with null meaning no callback yet. That is why a
		// null reply is stored as the string "null".
		AtomicReference<Object> out = new AtomicReference<>();
		manager.execute(request, new CustomSpiceListener<T>() {
			@Override
			public void onRequestFailure(SpiceException e) {
				out.set(e);
			}

			@Override
			public void onRequestSuccess(T result) {
				out.set(result == null ? "null" : result);
			}
		});
		await(() -> out.get() != null);
		if (out.get() instanceof SpiceException) {
			// A failure is rethrown as an AssertionError, so the calling test fails with the spice
			// exception as its message.
			throw new AssertionError(out.get());
		}
		// The "null" marker maps back to a null reply; any other value is cast unchecked to T.
		@SuppressWarnings("unchecked")
		T result = "null".equals(out.get()) ? null : (T) out.get();
		return result;
	}
}
