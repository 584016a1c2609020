package torsalor.up;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would, with Robolectric as the host (see start.sh): the SD card mounted, the given files
 * put on it, the backend stand-in running, and UpActivity launched, with the given URL as its intent's data.
 * Then it saves the screen to target/screen.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@After
	public void stop() {
		Host.stopBackend();
	}

	@Test
	public void start() throws Exception {
		Host.startBackend();
		Host.mountSdCard();
		final String files = System.getProperty("up.files", "");
		for (String path : files.split(",")) {
			if (path.trim().isEmpty()) continue;
			final File from = new File(path.trim());
			Files.copy(from.toPath(), new File(Environment.getExternalStorageDirectory(), from.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		final String url = System.getProperty("up.url", "");
		if (!url.isEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
		Robolectric.buildActivity(UpActivity.class, intent).setup().visible();
		Host.run(Long.getLong("up.seconds", 5) * 1000);
		Host.screenshot(new File("target/screen.png"));
		System.out.println("SD card: " + Environment.getExternalStorageDirectory());
		System.out.println("--- screen (target/screen.png) ---\n" + Host.text());
	}
}
