package com.mellario.browser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.mellario.browser.main.MainController;
import com.mellario.browser.main.SystemManager;
import com.mellario.standin.StandInServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helpers: the stand-in server, the Android host's part in starting the browser, waiting for a
 * background thread's effect, and finding views. Not a test itself (no Test suffix).
 */
public final class TestHost {

	/** The stand-in server's own data. */
	public static final File DATA = new File("stubs/server/data");

	private TestHost() {
	}

	/** The stand-in server with every service, on its own data, started. */
	public static StandInServer startServer() throws Exception {
		return startServer(DATA);
	}

	/** The stand-in server with every service, on the data files in the folder, started. */
	public static StandInServer startServer(File data) throws Exception {
		StandInServer server = StandInServer.create(data);
		server.start();
		return server;
	}

	/** The server's replies on the path wait (up to 30 s) until the latch opens. */
	public static void holdReplies(StandInServer server, String path, CountDownLatch open) {
		StandInServer.Service service = server.service(path);
		server.add(path, request -> {
			try {
				open.await(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			return service.reply(request);
		});
	}

	/** Copies the stand-in server's data into the folder (to change a file there); returns the folder. */
	public static File copyData(File to) throws Exception {
		Path from = DATA.toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				if (!file.equals(from)) {
					Files.copy(file, to.toPath().resolve(from.relativize(file).toString()));
				}
			}
		}
		return to;
	}

	/** SystemManager on the context with its step 0 done (configuration, session id, statistics). */
	public static void createManagers(Context context) {
		SystemManager.createInstance(context);
		SystemManager.getInstance().initStep0();
	}

	/** The managers started as a screen starts them: SystemManager on the application, steps 0 and 1. */
	public static void startManagers() {
		createManagers(RuntimeEnvironment.getApplication());
		SystemManager.getInstance().initStep1();
	}

	/**
	 * MainController started as the Android host starts it -- create, start, resume, visible -- with the
	 * intent (null: the launcher's), and the main looper run past the splash.
	 */
	public static ActivityController<MainController> startMain(Intent intent) {
		ActivityController<MainController> controller = Robolectric.buildActivity(MainController.class, intent);
		controller.create().start().resume().visible();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		return controller;
	}

	/** Opens the address as a VIEW intent to the running browser. */
	public static void open(ActivityController<MainController> controller, String url) {
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/**
	 * Waits up to ms for the condition, which a background thread brings about, running the main looper's due
	 * tasks between looks; whether it holds.
	 */
	public static boolean until(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			ShadowLooper.idleMainLooper();
		}
		return condition.getAsBoolean();
	}

	/** Waits up to ms for the thread the owner keeps in the named field to end (it may be private). */
	public static void joinThread(Object owner, String field, long ms) throws Exception {
		java.lang.reflect.Field thread = owner.getClass().getDeclaredField(field);
		thread.setAccessible(true);
		((Thread) thread.get(owner)).join(ms);
	}

	/** The first view of the type under view (itself included, depth first), or null. */
	public static <T extends View> T find(View view, Class<T> type) {
		return find(view, type, found -> true);
	}

	/** The first view of the type under view (itself included, depth first) that passes the test, or null. */
	public static <T extends View> T find(View view, Class<T> type, Predicate<? super T> test) {
		if (type.isInstance(view) && test.test(type.cast(view))) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The colour at the middle of the drawable's bitmap, 0 if it is no bitmap. */
	public static int centrePixel(Drawable drawable) {
		if (!(drawable instanceof BitmapDrawable)) {
			return 0;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}
}
