package torsalor.up;

import java.time.Duration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * A Gallery's fling steps once a frame on a phone; under Robolectric's paused clock each step would run at the same
 * instant and the fling would never end, so each step lets a frame's time pass first.
 */
@Implements(className = "android.widget.Gallery$FlingRunnable", isInAndroidSdk = false)
public class PhoneGalleryFling {

	@RealObject
	Object real;

	@Implementation
	protected void run() {
		ShadowSystemClock.advanceBy(Duration.ofMillis(16));
		reflector(Step.class, real).run();
	}

	@ForType(className = "android.widget.Gallery$FlingRunnable")
	interface Step {
		@Direct
		void run();
	}
}
