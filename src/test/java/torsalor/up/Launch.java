package torsalor.up;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import java.io.Closeable;
import java.io.File;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import torsalor.up.apps.lanshare.LanDiscovery;

/**
 * Starts the app as a phone would, with Robolectric as the host (see start.sh): the SD card (target/phone/sdcard) mounted,
 * the given files put on it, the backend stand-in and the LAN's servers (see Servers) running, the loopback acting as an empty LAN
 * but for neighbours already there (see Phone.emptyLan), and UpActivity launched, with the given URL as its intent's data; then the
 * person's steps, if any are given (see Host.act).
 * Then it saves the screen to target/screen.png and prints the texts on it. Like a phone, it keeps the app's data folder, the SD card
 * and the backend's users from one start to the next, in target/phone and target/backend; "/sdcard/" in a URL names the
 * SD card, as the phone's /sdcard link does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	private Closeable lan;

	@After
	public void stop() throws Exception {
		Host.stopBackend();
		Servers.stop();
		if (lan != null) lan.close();
	}

	@Test
	public void start() throws Exception {
		Host.startBackend(new File("target/backend"));
		if (Servers.start(new File("target/servers"))) {
			System.out.println("--- servers: smb://127.0.0.1/share/ (" + Servers.share + "), ftp://127.0.0.1:" + Servers.ftpPort + "/pub/ (" + Servers.ftp + ") ---");
		}
		lan = Phone.emptyLan(LanDiscovery.DISCOVERY_MONITOR_PORT, neighbours(LanDiscovery.DISCOVERY_MONITOR_PORT));
		final File phone = new File("target/phone");
		final File sdcard = new File(phone, "sdcard").getAbsoluteFile();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		Host.mountSdCard();
		keepData(new File(phone, "data").getAbsoluteFile());
		final String files = System.getProperty("up.files", "");
		for (String path : files.split(",")) {
			if (path.trim().isEmpty()) continue;
			final File from = new File(path.trim());
			Files.copy(from.toPath(), new File(sdcard, from.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		final String url = Host.sdcard(System.getProperty("up.url", ""));
		if (!url.isEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
		Host.start(intent);
		Host.run(2000);
		Host.act(System.getProperty("up.do", ""));
		Host.run(Long.getLong("up.seconds", 5) * 1000);
		Host.screenshot(new File("target/screen.png"));
		System.out.println("--- screen (target/screen.png) ---\n" + Host.text());
		// other apps' screens the app opened, as the phone shows them over it
		for (Intent i : Phone.opened) System.out.println("[other app: " + (i.getAction() == null ? "" : i.getAction() + " ") + i.getDataString() + "]");
	}

	/** The addresses of 127.0.0.2 to 127.0.0.254 where another process already holds the UDP port: the neighbours' phones. */
	static InetAddress[] neighbours(int port) throws Exception {
		final List<InetAddress> held = new ArrayList<InetAddress>();
		for (int i = 2; i < 255; i++) {
			final InetAddress at = InetAddress.getByAddress(new byte[] {127, 0, 0, (byte) i});
			try (DatagramSocket probe = new DatagramSocket(new InetSocketAddress(at, port))) {
				// free: without SO_REUSEADDR the bind fails where any socket is bound
			} catch (BindException e) {
				held.add(at);
			}
		}
		return held.toArray(new InetAddress[0]);
	}

	/** The app's data folder is the given one, as a phone's stays where it is from one start to the next. */
	static void keepData(File data) {
		data.mkdirs();
		final Application app = RuntimeEnvironment.getApplication();
		final ApplicationInfo info = app.getApplicationInfo();
		info.dataDir = info.credentialProtectedDataDir = data.getPath();
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo"), "setApplicationInfo",
			ReflectionHelpers.ClassParameter.from(ApplicationInfo.class, info));
		// the folders the context found so far lie in the old one
		for (String dir : new String[] {"mDatabasesDir", "mPreferencesDir", "mFilesDir", "mNoBackupFilesDir", "mCacheDir", "mCodeCacheDir", "mSharedPrefsPaths"}) {
			ReflectionHelpers.setField(app.getBaseContext(), dir, null);
		}
	}
}
