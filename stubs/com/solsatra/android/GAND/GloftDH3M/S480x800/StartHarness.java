// Host part, not the app's: starts the app under Robolectric as a user does, follows the activities
// it starts, prints what the screen shows and saves a PNG of the window (mvn -q test -Pstart).
package com.solsatra.android.GAND.GloftDH3M.S480x800;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.core.graphics.Screen;
import app.media.Player;
import app.ui.AppConfig;
import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartHarness {
	static final class Exit extends SecurityException {}

	private volatile boolean exited;
	private Set<Thread> hostThreads;

	@Test
	public void start() throws Exception {
		// host stand-ins
		host.CryptoProvider.install();
		host.MediaHost.install();
		host.StorageHost.install();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "host-device-1");
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {}
			public void checkExit(int status) { exited = true; throw new Exit(); }
		});
		try {
			run();
		}
		catch (Throwable t) {
			Throwable c = t;
			while (c != null && !(c instanceof Exit)) c = c.getCause();
			if (c == null) throw t;
		}
		finally {
			System.setSecurityManager(null);
		}
		if (exited || ShadowProcess.wasKilled(android.os.Process.myPid())) System.out.println("app exited");
	}

	private void run() throws Exception {
		if (System.getProperty("screen") != null) RuntimeEnvironment.setQualifiers(System.getProperty("screen"));
		Application app = RuntimeEnvironment.getApplication();
		String pkg = app.getPackageName();
		String name = System.getProperty("activity", "");
		Intent intent = name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(pkg)
				: new Intent().setClassName(pkg, name.startsWith(".") ? pkg + name : name);
		hostThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
		ActivityController<? extends Activity> prev = null, cur = null;
		while (intent != null) {
			ComponentName cn = intent.resolveActivity(app.getPackageManager());
			System.out.println("start " + cn.flattenToShortString());
			if (prev != null) prev.pause();
			cur = Robolectric.buildActivity(Class.forName(cn.getClassName()).asSubclass(Activity.class), intent).setup();
			if (prev != null) {
				prev.stop();
				if (prev.get().isFinishing()) prev.destroy();
			}
			settle();
			intent = shadowOf(cur.get()).getNextStartedActivity();
			if (intent == null) intent = shadowOf(app).getNextStartedActivity();
			prev = cur;
		}
		if (AppConfig.canvasWidth > 0) System.out.println("canvas " + AppConfig.canvasWidth + "x" + AppConfig.canvasHeight + " scale " + Screen.scaleX + "," + Screen.scaleY);
		int ticks = Integer.getInteger("ticks", 0);
		if (ticks > 0) {
			// the game's loop, one tick (1/24 s) at a time, telling each sound the slot starts
			Field pl = AnimatedTileLayer.class.getDeclaredField("players"), ids = AnimatedTileLayer.class.getDeclaredField("playingIds");
			pl.setAccessible(true);
			ids.setAccessible(true);
			Player last = null;
			for (int t = 1; t <= ticks; t++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 / 24));
				Player[] ps = (Player[]) pl.get(null);
				Player p = ps == null ? null : ps[0];
				boolean on = p != null && p.getState() == Player.STARTED;
				if (on && p != last) System.out.println("tick " + t + ": sound " + ((int[]) ids.get(null))[0] + " started");
				last = on ? p : null;
			}
			settle();
			System.out.println("ticks run: " + ticks);
			for (int k = 0; k < GameScreen.actorCount; k++) {
				GameObject o = GameScreen.actors[k];
				System.out.println("actor " + o.objectId + (o instanceof Unit ? " unit" : " object") + " behaviour " + o.behaviorId + " state " + o.state + " tile " + o.getTileCol() + "," + o.getTileRow());
			}
			StringBuilder flags = new StringBuilder("quest flags set:");
			for (int k = 0; k < GameScreen.questFlags.length; k++) if (GameScreen.questFlags[k] != 0) flags.append(' ').append(k).append('=').append(GameScreen.questFlags[k]);
			System.out.println(flags);
		}
		show(cur.get());
	}

	// Runs the main looper until it and the app's own threads are idle (at most 10 s).
	private void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			for (Thread t : Thread.getAllStackTraces().keySet())
				busy |= !hostThreads.contains(t) && t.getState() == Thread.State.RUNNABLE && t.getStackTrace().length > 0;
			quiet = busy ? 0 : quiet + 1;
		}
	}

	private void show(Activity a) throws Exception {
		System.out.println("activity: " + a.getClass().getName());
		View decor = a.getWindow().getDecorView();
		texts("screen", decor);
		Dialog d = ShadowDialog.getLatestDialog();
		Context c = d == null ? null : d.getContext();
		while (c instanceof ContextWrapper && c != a) c = ((ContextWrapper) c).getBaseContext();
		if (c != a) d = null;
		if (d != null) {
			System.out.println("dialog" + (d.isShowing() ? "" : " (closed)") + ": " + d.getClass().getSimpleName());
			texts("dialog", d.getWindow().getDecorView());
		}
		if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		int w = decor.getWidth() > 0 ? decor.getWidth() : a.getResources().getDisplayMetrics().widthPixels;
		int h = decor.getHeight() > 0 ? decor.getHeight() : a.getResources().getDisplayMetrics().heightPixels;
		if (decor.getWidth() == 0) {
			decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, w, h);
		}
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		decor.draw(canvas);
		if (d != null && d.isShowing()) {
			View dv = d.getWindow().getDecorView();
			canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
			dv.draw(canvas);
		}
		File png = new File(System.getProperty("harness.png", "target/start.png")).getAbsoluteFile();
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("png: " + png);
	}

	private static void texts(String where, View v) {
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(where + " " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(where, ((ViewGroup) v).getChildAt(i));
	}
}
