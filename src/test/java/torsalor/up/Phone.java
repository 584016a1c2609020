package torsalor.up;

/** The phone's own part beside the screen: services, activities, intents, broadcasts, Wi-Fi, devices. */
public class Phone {

	/** Called while time passes (Host.run): does what the phone does for what the app asked since. */
	static void serve() {
	}

	/** Does one step of a person's or the phone's; false if the step is not one of these. */
	static boolean step(String s) throws Exception {
		return false;
	}
}
