/*
 * Stands in for the device (the host) that runs the app, under Robolectric. It does the host's part and no
 * more: starts the chat API server stand-in on its data file, signs in through the sign-in stand-in, fills
 * the address book (ContactsProviderStandIn), binds the app's spice services as Android would bind them,
 * opens the launcher activity of the manifest, creates the activities the app starts and keeps their back
 * stack, runs the services the app starts, hands results back to callers, sends the SMS the app sends
 * (an SMS to the server's SMS number goes to the server's SMS gateway endpoint), records what leaves the
 * app for other apps, and delivers pushes and shared images as another app or the system would.
 * Commands come on standard input, one a line; after each, the screen in front is printed as text.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.models.User;
import com.callabex.world.chat.services.robospice.OfflineSpiceService;
import com.callabex.world.chat.services.robospice.OkHttpService;
import com.callabex.world.chat.utils.Helper;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.SpiceServiceAdapter;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The device stand-in: runs the app under Robolectric and takes commands on standard input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

	static final String API_PATH = "/app/Server/wwwroot/api.php/v1/";
	/** The end of an ordered broadcast the device sends (it needs no result). */
	private final BroadcastReceiver noResult = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
		}
	};
	static final Pattern PAIR = Pattern.compile("([\\w.]+)=(\"([^\"]*)\"|(\\S*))");

	/** One activity on the back stack: who started it, with what, and its lifecycle state. */
	static class Screen {
		ActivityController<? extends Activity> ctl;
		Activity act;
		Screen parent;
		Intent request;
		int requestCode = -1;
		int state; // 0 resumed, 1 paused or started, 2 stopped
	}

	private final List<Screen> stack = new ArrayList<>();
	private final List<String> sent = new ArrayList<>();
	private final Set<Object> spiceWork = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
	private final List<Service> intentServices = new ArrayList<>();
	private final ObjectMapper json = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	private Application app;
	private String pkg;
	private Path home;
	private chatapi.ChatApiServer server;
	private Screen pickFor;
	private Intent pickRequest;
	/** The notifications printed so far, in the order they showed (a re-post under the same id is a new one). */
	private final List<Notification> notes = new ArrayList<>();
	private int toastsSeen, startId;

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Device.class);
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			System.out.println("! the app's background work threw " + e + " on " + t.getName());
			e.printStackTrace();
		});
		app = RuntimeEnvironment.getApplication();
		pkg = app.getPackageName();
		home = Paths.get(System.getProperty("device.home", System.getProperty("user.dir")));
		Path data = home.resolve(System.getProperty("device.data", "stubs/server/data.json"));
		server = chatapi.ChatApiServer.start(0, data);
		SpikaEnterpriseApp.getSharedPreferences().setCustomString("server_url", server.getBaseUrl());
		JsonNode users = json.readTree(data.toFile()).path("users");
		JsonNode me = users.path(0);
		for (JsonNode u : users) {
			if (u.path("phone").asText().equals(System.getProperty("device.phone"))) {
				me = u;
			}
		}
		String phone = me.path("phone").asText();
		String code = me.path("firstname").asText("USER").toUpperCase(Locale.ROOT) + "-" + String.format("%04d", me.path("id").asLong());
		SignIn.signIn(app, phone, System.getProperty("device.code", code), System.getProperty("device.token", "token-" + phone), me.path("image").asText());
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		String sim = ContactsProviderStandIn.install(home.resolve(System.getProperty("device.contacts", "stubs/device/contacts.json")));
		if (!sim.isEmpty()) {
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(sim);
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(sim);
		}
		bind(OkHttpService.class);
		bind(OfflineSpiceService.class);
		System.out.println("device: server " + server.getBaseUrl() + ", signed in as " + phone + "; commands: tap, type, swipe, back, start, push, pick, sent, shot, wait, quit");
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(pkg);
		if (launcher == null) {
			throw new IllegalStateException("no launcher activity in the manifest");
		}
		open(launcher, null, -1);
		settle(500, 20000);
		print();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			String[] w = line.split("\\s+", 2);
			String rest = w.length > 1 ? w[1].trim() : "";
			if (w[0].equals("quit") || w[0].equals("exit")) {
				break;
			}
			try {
				if (command(w[0], rest)) {
					print();
				}
			} catch (Throwable t) {
				System.out.println("! " + t);
				if (!(t instanceof IllegalArgumentException || t instanceof IllegalStateException)) {
					t.printStackTrace();
				}
			}
			System.out.flush();
		}
		server.stop();
	}

	/** Runs one command; true when the screen is to be printed after it. */
	private boolean command(String cmd, String rest) throws Exception {
		long clock = 500;
		switch (cmd) {
			case "tap": tap(rest); break;
			case "type": type(rest); break;
			case "swipe": swipe(rest); break;
			case "back": back(); break;
			case "start": start(rest); break;
			case "push": push(rest); break;
			case "pick": pick(rest); break;
			case "wait": clock = rest.isEmpty() ? 500 : (long) (Double.parseDouble(rest) * 1000); break;
			case "sent": printSent(); return false;
			case "shot": settle(clock, 5000); shot(rest.isEmpty() ? "target/screen.png" : rest); return false;
			default: throw new IllegalArgumentException("unknown command " + cmd);
		}
		settle(clock, cmd.equals("wait") ? 30000 + clock : 8000);
		return true;
	}

	// ---- the host's part: services, activities, SMS, background work ----

	private void bind(Class<? extends SpiceService> cls) {
		Intent intent = new Intent(app, cls);
		SpiceService service = Robolectric.buildService(cls, intent).create().get();
		service.addSpiceServiceListener(new SpiceServiceAdapter() {
			@Override
			public void onRequestAdded(CachedSpiceRequest<?> r, RequestProcessingContext c) {
				spiceWork.add(r);
			}

			@Override
			public void onRequestProcessed(CachedSpiceRequest<?> r, RequestProcessingContext c) {
				spiceWork.remove(r);
			}

			@Override
			public void onRequestCancelled(CachedSpiceRequest<?> r, RequestProcessingContext c) {
				spiceWork.remove(r);
			}

			@Override
			public void onRequestNotFound(CachedSpiceRequest<?> r, RequestProcessingContext c) {
				spiceWork.remove(r);
			}
		});
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
	}

	/** Idles the main looper (advancing the clock) until nothing is left to do, within a real-time deadline. */
	private void settle(long minClock, long deadline) throws Exception {
		long end = System.currentTimeMillis() + deadline;
		long clock = 0;
		int quiet = 0;
		while (true) {
			boolean events = step();
			String busy = busy();
			quiet = events || busy != null ? 0 : quiet + 1;
			if (quiet >= 5 && clock >= minClock) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				System.out.println("(still busy after " + deadline / 1000 + " s: " + (busy == null ? "events" : busy) + ")");
				return;
			}
			Thread.sleep(40);
			idle(Duration.ofMillis(100));
			clock += 100;
		}
	}

	private boolean step() throws Exception {
		idle(Duration.ZERO);
		return smsOut() | startedServices() | startedActivities() | closeFinished();
	}

	private void idle(Duration d) {
		try {
			if (d.isZero()) {
				shadowOf(Looper.getMainLooper()).idle();
			} else {
				shadowOf(Looper.getMainLooper()).idleFor(d);
			}
		} catch (RuntimeException e) {
			System.out.println("! the app threw " + e);
			e.printStackTrace();
		}
	}

	/** What keeps the app busy (spice requests, a started IntentService, an AsyncTask, due main-thread work), or null. */
	private String busy() {
		if (!spiceWork.isEmpty()) {
			List<String> names = new ArrayList<>();
			synchronized (spiceWork) {
				spiceWork.forEach(r -> names.add(((CachedSpiceRequest<?>) r).getSpiceRequest().getClass().getName().replaceAll(".*\\.", "")));
			}
			return "spice requests " + names;
		}
		if (!shadowOf(Looper.getMainLooper()).isIdle()) {
			return "main-thread work";
		}
		intentServices.removeIf(s -> shadowOf(s).isStoppedBySelf());
		if (!intentServices.isEmpty()) {
			return intentServices.get(0).getClass().getSimpleName();
		}
		if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
			ThreadPoolExecutor e = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			if (e.getActiveCount() > 0 || !e.getQueue().isEmpty()) {
				return "an AsyncTask";
			}
		}
		return null;
	}

	/** Runs the services the app started (the spice services are bound at start and skipped). */
	private boolean startedServices() throws Exception {
		boolean any = false;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			ComponentName cn = i.getComponent();
			ResolveInfo ri = cn == null ? app.getPackageManager().resolveService(i, 0) : null;
			if (ri != null) {
				cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
			}
			if (cn == null || !pkg.equals(cn.getPackageName())) {
				continue;
			}
			Class<?> c = Class.forName(cn.getClassName());
			if (SpiceService.class.isAssignableFrom(c)) {
				continue;
			}
			// Starts aimed outside the app's package, and spice services, are dropped. Each other
			// start makes a new service instance here, where Android delivers a further start to
			// the instance already running.
			Service s = Robolectric.buildService(c.asSubclass(Service.class), i).create().startCommand(0, ++startId).get();
			if (s instanceof IntentService) {
				intentServices.add(s);
			}
			any = true;
		}
		return any;
	}

	private boolean startedActivities() throws Exception {
		List<IntentForResult> started = new ArrayList<>();
		for (IntentForResult f; (f = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
			started.add(0, f);
		}
		shadowOf(app).clearNextStartedActivities();
		for (IntentForResult f : started) {
			open(f.intent, front(), f.requestCode);
		}
		return !started.isEmpty();
	}

	/** Brings the activity an intent names to front, or records an intent meant for another app. */
	private void open(Intent intent, Screen parent, int requestCode) throws Exception {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			for (ResolveInfo ri : app.getPackageManager().queryIntentActivities(intent, 0)) {
				if (pkg.equals(ri.activityInfo.packageName)) {
					cn = new ComponentName(pkg, ri.activityInfo.name);
				}
			}
		}
		if (cn == null || !pkg.equals(cn.getPackageName())) {
			// An intent for another app is only recorded for the sent command, and nothing opens.
			// If it asked for a result, the request waits for pick or back, where Android would
			// open the other app.
			sent.add("intent " + describe(intent));
			if (requestCode >= 0) {
				pickFor = parent;
				pickRequest = intent;
			}
			return;
		}
		Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
		Screen top = front();
		if (top != null && top.state == 0) {
			top.ctl.pause();
			top.state = 1;
		}
		Screen s = new Screen();
		s.parent = parent;
		s.request = intent;
		s.requestCode = requestCode;
		try {
			s.ctl = Robolectric.buildActivity(cls, intent).setup();
		} catch (RuntimeException e) {
			System.out.println("! " + cls.getSimpleName() + " stopped: " + e);
			e.printStackTrace();
			if (top != null) {
				toFront(top);
			}
			return;
		}
		s.act = s.ctl.get();
		stack.add(s);
		if (top != null) {
			top.ctl.stop();
			top.state = 2;
		}
	}

	private void toFront(Screen s) {
		if (s.state == 2) {
			s.ctl.restart();
			s.state = 1;
		}
		if (s.state == 1) {
			s.ctl.resume();
			s.state = 0;
		}
	}

	/** Closes the finished activities, top first; a result goes back to the caller before it resumes. */
	private boolean closeFinished() {
		boolean any = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen s = stack.get(i);
			if (!s.act.isFinishing()) {
				continue;
			}
			any = true;
			boolean wasFront = s == front();
			stack.remove(i);
			if (s == pickFor) {
				pickFor = null;
				pickRequest = null;
			}
			if (s.state == 0) {
				s.ctl.pause();
				s.state = 1;
			}
			Screen next = wasFront ? front() : null;
			if (next != null && next.state == 2) {
				next.ctl.restart();
				next.state = 1;
			}
			if (s.requestCode >= 0 && s.parent != null && stack.contains(s.parent)) {
				shadowOf(s.parent.act).receiveResult(s.request, shadowOf(s.act).getResultCode(), shadowOf(s.act).getResultIntent());
			}
			if (next != null) {
				toFront(next);
			}
			if (s.state == 1) {
				s.ctl.stop();
			}
			s.ctl.destroy();
		}
		return any;
	}

	/** Sends what the app gave to SmsManager: reported sent; one to the server's SMS number reaches the server. */
	private boolean smsOut() throws Exception {
		Set<SmsManager> managers = Collections.newSetFromMap(new IdentityHashMap<>());
		managers.add(ReflectionHelpers.getStaticField(SmsManager.class, "DEFAULT_INSTANCE"));
		Map<?, SmsManager> subs = ReflectionHelpers.getStaticField(SmsManager.class, "sSubInstances");
		synchronized (subs) {
			managers.addAll(subs.values());
		}
		boolean any = false;
		for (SmsManager m : managers) {
			ShadowSmsManager sh = Shadow.extract(m);
			ShadowSmsManager.TextSmsParams p = sh.getLastSentTextMessageParams();
			if (p != null) {
				sh.clearLastSentTextMessageParams();
				sms(p.getDestinationAddress(), p.getText(), Arrays.asList(p.getSentIntent(), p.getDeliveryIntent()));
				any = true;
			}
			ShadowSmsManager.TextMultipartParams mp = sh.getLastSentMultipartTextMessageParams();
			if (mp != null) {
				sh.clearLastSentMultipartTextMessageParams();
				List<PendingIntent> reports = new ArrayList<>();
				if (mp.getSentIntents() != null) {
					reports.addAll(mp.getSentIntents());
				}
				if (mp.getDeliveryIntents() != null) {
					reports.addAll(mp.getDeliveryIntents());
				}
				sms(mp.getDestinationAddress(), String.join("", mp.getParts()), reports);
				any = true;
			}
		}
		return any;
	}

	private void sms(String to, String text, List<PendingIntent> reports) throws Exception {
		String line = "SMS to " + to + ": " + text;
		String gateway = SpikaEnterpriseApp.getSharedPreferences().getCustomString("server_sms_number");
		// Only a message to the server's SMS number goes anywhere. It is posted to the gateway
		// endpoint with the signed-in user's digits as sender; any other message is only recorded.
		if (!gateway.isEmpty() && digits(to).equals(digits(gateway))) {
			JsonNode r = http("POST", "sms/receive", "from=" + enc(digits(Helper.getUserId())) + "&text=" + enc(text));
			line += "   (reached the server's SMS gateway: code " + r.path("code").asInt() + ")";
		}
		sent.add(line);
		for (PendingIntent pi : reports) {
			if (pi == null) {
				continue;
			}
			ShadowPendingIntent sp = shadowOf(pi);
			if (sp.isBroadcastIntent()) {
				Context ctx = sp.getSavedContext() != null ? sp.getSavedContext() : app;
				// Every SMS is reported sent and delivered with RESULT_OK at once. A device
				// reports what the radio did, which can be an error code or no delivery report at
				// all.
				ctx.sendOrderedBroadcast(new Intent(sp.getSavedIntent()), null, noResult, null, Activity.RESULT_OK, null, null);
			} else {
				pi.send(Activity.RESULT_OK);
			}
		}
	}

	private JsonNode http(String method, String endpoint, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + API_PATH + endpoint).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("user_id", Helper.getUserId());
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream o = c.getOutputStream()) {
				o.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			return json.readTree(in);
		}
	}

	// ---- commands ----

	private void tap(String what) {
		int in = what.indexOf(" > ");
		View v = find(root(), in < 0 ? what : what.substring(0, in).trim());
		if (in >= 0) {
			v = find(row(v) != null ? row(v) : v, what.substring(in + 3).trim());
		}
		View row = row(v);
		if (row != null) {
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			View c = clickable(v, row);
			if (c == null && list.getOnItemClickListener() == null) {
				List<View> inRow = new ArrayList<>();
				collectClickable(row, inRow);
				c = inRow.size() == 1 ? inRow.get(0) : null;
			}
			if (c != null) {
				// A tap calls performClick or performItemClick directly instead of sending touch
				// events, so the touch listeners and pressed states Android would run are skipped.
				c.performClick();
			} else {
				int pos = list.getPositionForView(row);
				list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
			}
			return;
		}
		View c = clickable(v, null);
		(c != null ? c : v).performClick();
	}

	private void type(String rest) {
		String[] w = rest.split("\\s+", 2);
		View v = find(root(), w[0]);
		String text = w.length > 1 ? w[1] : "";
		if (v instanceof Spinner) {
			Spinner s = (Spinner) v;
			for (int pass = 0; pass < 2; pass++) {
				for (int i = 0; i < s.getCount(); i++) {
					String item = String.valueOf(s.getItemAtPosition(i)).toLowerCase(Locale.ROOT);
					if (pass == 0 ? item.startsWith(text.toLowerCase(Locale.ROOT)) : item.contains(text.toLowerCase(Locale.ROOT))) {
						s.setSelection(i);
						return;
					}
				}
			}
			throw new IllegalArgumentException("no item \"" + text + "\" in " + w[0]);
		}
		if (!(v instanceof EditText)) {
			throw new IllegalArgumentException(w[0] + " is no text field");
		}
		v.requestFocus();
		((EditText) v).setText(text);
		((EditText) v).setSelection(text.length());
	}

	private void swipe(String rest) {
		int sp = rest.lastIndexOf(' ');
		boolean left = rest.endsWith("left");
		if (sp < 0 || !(left || rest.endsWith("right"))) {
			throw new IllegalArgumentException("swipe <row text> left|right");
		}
		View v = find(root(), rest.substring(0, sp).trim());
		View target = row(v) != null ? row(v) : v;
		int[] at = new int[2];
		target.getLocationInWindow(at);
		float y = at[1] + target.getHeight() / 2f;
		float from = at[0] + target.getWidth() * (left ? 0.85f : 0.15f);
		float to = at[0] + target.getWidth() * (left ? 0.1f : 0.9f);
		Activity a = front().act;
		long t0 = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 16, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 176, MotionEvent.ACTION_UP, to, y, 0));
	}

	private void back() {
		if (pickRequest != null) {
			answerPick(Activity.RESULT_CANCELED, null);
			return;
		}
		Dialog d = dialog();
		if (d != null) {
			d.onBackPressed();
			return;
		}
		Screen s = front();
		if (s == null) {
			return;
		}
		if (s.act.getFragmentManager().getBackStackEntryCount() > 0) {
			s.act.getFragmentManager().popBackStackImmediate();
			return;
		}
		boolean own = false;
		for (Class<?> c = s.act.getClass(); c != Activity.class; c = c.getSuperclass()) {
			own |= Arrays.stream(c.getDeclaredMethods()).anyMatch(m -> m.getName().equals("onBackPressed") && m.getParameterCount() == 0);
		}
		if (own) {
			s.act.onBackPressed();
		} else {
			s.act.finish();
		}
	}

	/** An intent as another app or the system sends it: start ShareImageActivity stream=photo.png, start PostRegistrationActivity user=me. */
	private void start(String rest) throws Exception {
		String name = rest.split("\\s+")[0];
		ActivityInfo found = null;
		for (ActivityInfo ai : app.getPackageManager().getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities) {
			if (ai.name.equals(name) || ai.name.endsWith("." + name)) {
				found = ai;
			}
		}
		if (found == null) {
			throw new IllegalArgumentException("no activity " + name + " in the manifest");
		}
		Intent i = new Intent().setClassName(pkg, found.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		for (Map.Entry<String, String> e : pairs(rest.substring(name.length())).entrySet()) {
			String k = e.getKey(), v = e.getValue();
			if (k.equals("action")) {
				i.setAction(v.contains(".") ? v : "android.intent.action." + v);
			} else if (k.equals("type")) {
				i.setType(v);
			} else if (k.equals("stream")) {
				i.putExtra(Intent.EXTRA_STREAM, gallery(home.resolve(v).toAbsolutePath()));
				i.setAction(i.getAction() == null ? Intent.ACTION_SEND : i.getAction());
				if (i.getType() == null) {
					i.setType(v.toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" : "image/jpeg");
				}
			} else if (k.equals("user")) {
				String id = v.equals("me") ? Helper.getUserId() : v;
				JsonNode r = http("GET", "user/profile?user_id=" + enc(digits(id)) + "&get_detail=1", null);
				i.putExtra("user", json.treeToValue(r.path("user"), User.class));
			} else if (v.equals("true") || v.equals("false")) {
				i.putExtra(k, Boolean.parseBoolean(v));
			} else {
				i.putExtra(k, v);
			}
		}
		open(i, null, -1);
	}

	/** A GCM message (or, with registration_id, a GCM registration) delivered to the app's receiver. */
	private void push(String rest) throws Exception {
		Intent i = new Intent();
		pairs(rest).forEach(i::putExtra);
		i.setAction(i.hasExtra("registration_id") ? "com.google.android.c2dm.intent.REGISTRATION" : "com.google.android.c2dm.intent.RECEIVE");
		i.addCategory(pkg);
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(i, 0);
		if (receivers.isEmpty()) {
			throw new IllegalStateException("no receiver for " + i.getAction() + " in the manifest");
		}
		for (ResolveInfo ri : receivers) {
			// As Android does for a receiver of the manifest: a new instance for the broadcast, on the main thread.
			BroadcastReceiver r = (BroadcastReceiver) ReflectionHelpers.callConstructor(Class.forName(ri.activityInfo.name));
			r.onReceive(app, new Intent(i).setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name)));
		}
	}

	/** Answers the app's pending picture request (camera or gallery) with an image file. */
	private void pick(String file) throws IOException {
		if (pickRequest == null) {
			throw new IllegalStateException("the app has not asked for a picture");
		}
		Path src = home.resolve(file).toAbsolutePath();
		Intent req = pickRequest;
		if (Intent.ACTION_CHOOSER.equals(req.getAction())) {
			req = req.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		Intent result = new Intent();
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(req.getAction())) {
			Uri out = req.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// With no EXTRA_OUTPUT, the full decoded file is returned in "data", whereas a camera
			// app returns only a small thumbnail there.
			if (out == null) {
				result.putExtra("data", BitmapFactory.decodeFile(src.toString()));
			} else if ("file".equals(out.getScheme())) {
				Files.createDirectories(Paths.get(out.getPath()).getParent());
				Files.copy(src, Paths.get(out.getPath()), StandardCopyOption.REPLACE_EXISTING);
			} else {
				try (OutputStream o = app.getContentResolver().openOutputStream(out)) {
					Files.copy(src, o);
				}
			}
		} else {
			result.setData(gallery(src));
		}
		answerPick(Activity.RESULT_OK, result);
	}

	/** A picture as the gallery hands it to other apps: a content URI of the media store stand-in. */
	private Uri gallery(Path file) {
		if (!Files.isRegularFile(file)) {
			throw new IllegalArgumentException("no file " + file);
		}
		Gallery.FILES.add(file);
		return Uri.parse("content://" + MediaStore.AUTHORITY + "/external/images/media/" + Gallery.FILES.size());
	}

	/** Stands in for the device's media store: serves the pictures the device hands to the app (read only). */
	public static class Gallery extends ContentProvider {
		static final List<Path> FILES = new ArrayList<>();

		private static Path file(Uri uri) throws FileNotFoundException {
			try {
				return FILES.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
			} catch (RuntimeException e) {
				throw new FileNotFoundException("no picture " + uri);
			}
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Selection, arguments and sort order are ignored, and at most one row comes back, for
			// the picture the URI names. The platform media store filters and sorts a whole table.
			String[] columns = projection != null ? projection : new String[] {"_id", "_display_name", "_size", "mime_type", "_data"};
			MatrixCursor c = new MatrixCursor(columns);
			try {
				Path f = file(uri);
				Map<String, Object> row = Map.of("_id", uri.getLastPathSegment(), "_display_name", f.getFileName().toString(),
						"_size", Files.size(f), "mime_type", getType(uri), "_data", f.toString());
				c.addRow(Arrays.stream(columns).map(row::get).toArray());
			} catch (IOException e) {
				// no such picture: no row
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return uri.getLastPathSegment() != null && FILES.size() >= Integer.parseInt(uri.getLastPathSegment())
					&& FILES.get(Integer.parseInt(uri.getLastPathSegment()) - 1).toString().toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" : "image/jpeg";
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file(uri).toFile(), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes throw here, while the platform media store accepts inserts of new media.
			throw new UnsupportedOperationException("read only");
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			throw new UnsupportedOperationException("read only");
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			throw new UnsupportedOperationException("read only");
		}
	}

	private void answerPick(int code, Intent data) {
		Screen s = pickFor;
		Intent req = pickRequest;
		pickFor = null;
		pickRequest = null;
		if (s != null && stack.contains(s)) {
			shadowOf(s.act).receiveResult(req, code, data);
		}
	}

	private void shot(String file) throws IOException {
		Screen s = front();
		if (s == null) {
			throw new IllegalStateException("no screen");
		}
		View decor = s.act.getWindow().getDecorView();
		int w = decor.getWidth(), h = decor.getHeight();
		if (w == 0 || h == 0) {
			w = app.getResources().getDisplayMetrics().widthPixels;
			h = app.getResources().getDisplayMetrics().heightPixels;
			decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, w, h);
		}
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		decor.draw(canvas);
		Dialog d = dialog();
		if (d != null) {
			View dv = d.getWindow().getDecorView();
			// A showing dialog is drawn over a dark translucent fill and centred by its own size.
			// Its real window position and dim settings are not used.
			canvas.drawColor(0x99000000);
			canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
			dv.draw(canvas);
		}
		Path out = home.resolve(file).toAbsolutePath();
		Files.createDirectories(out.getParent());
		try (OutputStream o = Files.newOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("shot: " + out + " (" + w + "x" + h + ")");
	}

	private void printSent() {
		StringBuilder b = new StringBuilder("-- sent from the app (" + sent.size() + ")\n");
		for (int i = 0; i < sent.size(); i++) {
			b.append("  ").append(i + 1).append(". ").append(sent.get(i)).append('\n');
		}
		for (Notification n : notes) {
			b.append("  notification: ").append(note(n)).append('\n');
		}
		System.out.print(b);
	}

	// ---- what is on screen ----

	private Screen front() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** The dialog showing over the screen in front, if any. */
	private Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			Context c = d.getContext();
			while (c instanceof ContextWrapper && !(c instanceof Activity)) {
				c = ((ContextWrapper) c).getBaseContext();
			}
			if (d.isShowing() && (!(c instanceof Activity) || front() != null && c == front().act)) {
				return d;
			}
		}
		return null;
	}

	private View root() {
		Dialog d = dialog();
		if (d != null) {
			return d.getWindow().getDecorView();
		}
		if (front() == null) {
			throw new IllegalStateException("no screen");
		}
		return front().act.getWindow().getDecorView();
	}

	private void print() {
		StringBuilder b = new StringBuilder();
		Screen s = front();
		if (s == null) {
			b.append("== (no screen: the app is closed; start <Activity> opens one)\n");
		} else {
			b.append("== ").append(s.act.getClass().getSimpleName()).append('\n');
			walk(s.act.getWindow().getDecorView(), b, "  ");
		}
		Dialog d = dialog();
		if (d != null) {
			b.append("-- dialog\n");
			walk(d.getWindow().getDecorView(), b, "  ");
		}
		if (shadowOf(app).getShownToasts().size() > toastsSeen) {
			toastsSeen = shadowOf(app).getShownToasts().size();
			b.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		for (Notification n : notifications()) {
			if (!notes.contains(n)) {
				notes.add(n);
				b.append("-- notification: ").append(note(n)).append('\n');
			}
		}
		if (pickRequest != null) {
			b.append("-- the app waits for a picture: pick <file>, or back\n");
		}
		System.out.print(b);
	}

	private void walk(View v, StringBuilder b, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = idName(v);
		if (v instanceof AdapterView && !(v instanceof Spinner)) {
			AdapterView<?> list = (AdapterView<?>) v;
			int headers = list.getAdapter() instanceof HeaderViewListAdapter ? ((ListView) list).getHeaderViewsCount() + ((ListView) list).getFooterViewsCount() : 0;
			b.append(indent).append(id == null ? "" : id + " ").append(v.getClass().getSimpleName()).append(", ").append(list.getCount() - headers).append(" rows\n");
			for (int i = 0; i < list.getChildCount(); i++) {
				List<String> texts = new ArrayList<>();
				texts(list.getChildAt(i), texts);
				if (!texts.isEmpty()) {
					b.append(indent).append("  row: ").append(String.join(" | ", texts)).append('\n');
				}
			}
			return;
		}
		String line = describe(v, id);
		if (line != null) {
			b.append(indent).append(line).append('\n');
		}
		if (v instanceof ViewGroup && !(v instanceof Spinner)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				walk(((ViewGroup) v).getChildAt(i), b, line == null ? indent : indent + "  ");
			}
		}
	}

	private String describe(View v, String id) {
		boolean appId = id != null && (v.getId() >>> 24) == 0x7f;
		StringBuilder b = new StringBuilder(id == null ? "" : id + " ").append(v.getClass().getSimpleName());
		if (v instanceof Spinner) {
			List<String> texts = new ArrayList<>();
			if (((Spinner) v).getSelectedView() != null) {
				texts(((Spinner) v).getSelectedView(), texts);
			}
			b.append(" \"").append(String.join(" | ", texts)).append('"');
		} else if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = t.getText().toString().replace("\n", "\\n");
			if (text.isEmpty() && !appId && !(v instanceof EditText) && !(v instanceof CompoundButton)) {
				return null;
			}
			if (v instanceof CompoundButton) {
				b.append(((CompoundButton) v).isChecked() ? " [on]" : " [off]");
			}
			if (!text.isEmpty()) {
				b.append(" \"").append(text).append('"');
			} else if (t.getHint() != null) {
				b.append(" (hint \"").append(t.getHint()).append("\")");
			}
		} else if (appId) {
			if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
				b.append(' ').append(((ProgressBar) v).getProgress()).append('/').append(((ProgressBar) v).getMax());
			}
		} else {
			return null;
		}
		if (!v.isEnabled()) {
			b.append(" (disabled)");
		}
		return b.toString();
	}

	/** The visible texts (and check marks) of a list row. */
	private void texts(View v, List<String> into) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof CompoundButton) {
			into.add(((((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + ((TextView) v).getText()).trim());
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			into.add(((TextView) v).getText().toString().replace("\n", "\\n"));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), into);
			}
		}
	}

	private static String idName(View v) {
		if (v.getId() == View.NO_ID || v.getId() == 0) {
			return null;
		}
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** A visible view by id name, else by its whole text, else by part of its text. */
	private View find(View root, String what) {
		for (int how = 0; how < 3; how++) {
			View v = find(root, what, how);
			if (v != null) {
				return v;
			}
		}
		throw new IllegalArgumentException("nothing visible called \"" + what + "\"");
	}

	private View find(View v, String what, int how) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		String text = v instanceof TextView ? ((TextView) v).getText().toString().toLowerCase(Locale.ROOT) : null;
		String w = what.toLowerCase(Locale.ROOT);
		if (how == 0 ? what.equals(idName(v)) : text != null && (how == 1 ? text.equals(w) : text.contains(w))) {
			return v;
		}
		if (v instanceof ViewGroup && !(v instanceof Spinner)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = find(((ViewGroup) v).getChildAt(i), what, how);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/** The list row that holds a view, or null outside lists. */
	private static View row(View v) {
		View row = v;
		for (ViewParent p = v.getParent(); p instanceof View; p = p.getParent()) {
			if (p instanceof AdapterView && !(p instanceof Spinner)) {
				return row;
			}
			row = (View) p;
		}
		return null;
	}

	private static View clickable(View v, View stop) {
		for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
			if (x.isClickable() || x.hasOnClickListeners()) {
				return x;
			}
			if (x == stop) {
				return null;
			}
		}
		return null;
	}

	private static void collectClickable(View v, List<View> into) {
		if (v.getVisibility() == View.VISIBLE && (v.isClickable() || v.hasOnClickListeners())) {
			into.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectClickable(((ViewGroup) v).getChildAt(i), into);
			}
		}
	}

	// ---- small helpers ----

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String note(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	private static String describe(Intent i) {
		String a = i.getAction();
		StringBuilder b = new StringBuilder(a == null ? "(no action)" : a.replace("android.intent.action.", ""));
		if (Intent.ACTION_CHOOSER.equals(a)) {
			Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
			return b.append(" \"").append(i.getCharSequenceExtra(Intent.EXTRA_TITLE)).append("\" of ").append(inner == null ? "?" : describe(inner)).toString();
		}
		if (i.getType() != null) {
			b.append(" type=").append(i.getType());
		}
		if (i.getData() != null) {
			b.append(" data=").append(i.getData());
		}
		if (i.getPackage() != null) {
			b.append(" package=").append(i.getPackage());
		}
		if (i.getComponent() != null) {
			b.append(" component=").append(i.getComponent().flattenToShortString());
		}
		Bundle e = i.getExtras();
		if (e != null) {
			for (String k : new TreeSet<>(e.keySet())) {
				Object v = e.get(k);
				String text = v instanceof Object[] ? Arrays.toString((Object[]) v) : String.valueOf(v);
				b.append(' ').append(k.replace("android.intent.extra.", "")).append("=\"").append(text.replace("\n", "\\n")).append('"');
			}
		}
		return b.toString();
	}

	private static Map<String, String> pairs(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		Matcher x = PAIR.matcher(s);
		while (x.find()) {
			m.put(x.group(1), x.group(3) != null ? x.group(3) : x.group(4));
		}
		return m;
	}

	private static String digits(String s) {
		return s == null ? "" : s.replaceAll("\\D", "");
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
