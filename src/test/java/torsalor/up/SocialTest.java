/*
 * Exercises friends, the profile and phone contacts through the UI, then checks the result in the
 * backend's files under a data directory unique to each test. Each test registers one or more
 * users, switching between them by destroying the activity and registering again. It then acts
 * through Host and reads the properties files that the backend writes. Many writes land
 * asynchronously, so file checks wait with Host.waitFor and read(), which returns an empty string
 * until the file exists.
 */
package torsalor.up;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import torsalor.up.sns.FriendManager;
import torsalor.up.sns.ShareList;
import torsalor.up.widget.AlphaLayout;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The social part as a user reaches it: friends and the profile, with the backend stand-in's friend paths. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialTest {

	/**
	 * Backend storage root, laid out as users/<id>.properties and friends/<owner id>/<friend
	 * id>.properties.
	 */
	File data;

	@Before
	public void setUp() throws Exception {
		// A fresh nanoTime directory for each test starts the backend with no users or friends
		// from earlier runs.
		data = new File("target/backend-social-" + System.nanoTime());
		Host.startBackend(data);
	}

	@After
	public void tearDown() throws Exception {
		Host.stopBackend();
	}

	/** Friends: the welcome's team friend, adding by name (unknown and own names refused), nickname, new group (a kept group's name refused), viewing a group, deleting. */
	@Test
	public void friendsAddRenameGroupAndDelete() throws Exception {
		// The friend-to-be is registered first and its id kept, so the second user, registered
		// next, can add it by name.
		Host.register("bob");
		final String bob = Host.app.get().layout.user.id;
		Host.app.pause().stop().destroy();
		Host.register("alice");
		final String alice = Host.app.get().layout.user.id;

		Host.act("intent:android.intent.action.VIEW|torsalor:upfriends");
		// FriendManager.dialog is a static field that becomes non-null once the list is open; the
		// team friend comes with the welcome.
		assertTrue(Host.text(), Host.waitFor(() -> FriendManager.dialog != null && Host.text().contains("Up team"), 10000));
		assertFalse(Host.text(), Host.text().contains("null"));
		// The regex expects a relative time such as 5 s ago or 3 min ago somewhere in the list,
		// matched across lines.
		assertTrue(Host.text(), Host.text().matches("(?s).*\\b\\d+ (s|min) ago.*"));

		Host.act("tap:newwindow;tap:Add by name;type:zed;tap:confirm;wait:2");
		assertTrue(Host.text(), Host.text().contains("There is no user named zed."));
		Host.act("back;tap:newwindow;tap:Add by name;type:alice;tap:confirm");
		assertTrue(Host.text(), Host.text().contains("You cannot add yourself"));
		Host.act("back;tap:newwindow;tap:Add by name;type:bob;tap:confirm");
		assertTrue(Host.text(), Host.waitFor(() -> Host.text().contains("bob"), 5000));
		// The friend is stored as one file named by the friend's id, inside a folder named by the
		// owner's id.
		final File friend = new File(data, "friends/" + alice + "/" + bob + ".properties");
		assertTrue(friend.isFile());

		Host.hold("bob");
		Host.act("tap:Change nickname;type:Bobby;tap:confirm;wait:2");
		assertTrue(Host.text(), Host.text().contains("Bobby"));
		// The nickname shows at once, but the file is rewritten later, so it is polled for 5 s.
		assertTrue(Host.waitFor(() -> read(friend).contains("nickname=Bobby"), 5000));

		Host.hold("Bobby");
		// The group name blacklist is refused, so the second attempt uses an allowed name.
		Host.act("tap:Rename group;tap:New group;type:blacklist;tap:confirm");
		assertTrue(Host.text(), Host.text().contains("That group name is not allowed"));
		Host.act("back");
		Host.hold("Bobby");
		Host.act("tap:Rename group;tap:New group;type:Pals;tap:confirm;wait:2");
		assertTrue(Host.waitFor(() -> read(friend).contains("groupname=Pals"), 5000));
		Host.act("tap:dropdown;tap:View group;tap:Pals");
		// Viewing the group shows only its members, so the team friend must be absent.
		assertTrue(Host.text(), Host.texts().contains("Bobby") && !Host.texts().contains("Up team"));

		Host.hold("Bobby");
		Host.act("tap:Delete;tap:confirm;wait:2");
		assertFalse(Host.text(), Host.text().contains("Bobby"));
		assertFalse(friend.exists());
	}

	/** Profile: a new user is a man, as his picture shows; photo (gallery, crop, upload) and password; sex, country and slogan reach the backend when the dialog closes; phone number; friends from the phone's contacts. */
	@Test
	public void profileShowsSexAndSyncsChanges() throws Exception {
		Host.register("carol");
		final String id = Host.app.get().layout.user.id;
		final File user = new File(data, "users/" + id + ".properties");
		// A real PNG is placed in external storage so the gallery result below can pick it by
		// name.
		Files.copy(new File("stubs/backend/www/password.png").toPath(), new File(Environment.getExternalStorageDirectory(), "me.png").toPath());
		Host.act("intent:android.intent.action.VIEW|torsalor:upprofile");
		assertTrue(Host.text(), Host.text().contains("Sex\nMale"));

		final List<TextView> bonus = new ArrayList<TextView>();
		// The photo row is found as the parent of the first Cash to score text, and is then
		// touched 20 px in from its right edge, halfway down.
		for (TextView t : texts(Host.front())) if (t.getText().toString().startsWith("Cash to score")) bonus.add(t);
		final View photoRow = (View) bonus.get(0).getParent();
		Host.touch(photoRow, photoRow.getWidth() - 20, photoRow.getHeight() / 2f);
		// Two results answer two picks in a row, presumably the gallery and then the crop, before
		// the upload is awaited.
		Host.act("wait:1;result:me.png;result:me.png;wait:3");
		assertTrue(Host.text(), Host.text().contains("Edit photo"));
		// Properties files store a colon as a backslash followed by a colon, so the expected URL
		// is written with the escape.
		assertTrue(read(user), read(user).contains("photo=http\\://up3.profile-host.example/photos/" + id + ".png"));
		assertTrue(new File(data, "files/photos/" + id + ".png").length() > 0);

		Host.act("back;tap:Password;pattern:0,3,6,7,8;tap:OK;wait:2");
		// The password is saved as the pattern's cell indices joined: 0,3,6,7,8 becomes 03678.
		assertTrue(read(user), read(user).contains("password=03678"));

		Host.act("tap:Sex;tap:Female;tap:confirm;tap:Country;tap:Japan;tap:confirm;tap:Slogan;type:Up we go;tap:confirm");
		assertTrue(Host.text(), Host.text().contains("Sex\nFemale") && Host.text().contains("Japan") && Host.text().contains("Up we go"));
		// Sex, country and slogan change only on screen until the dialog closes, which the two
		// BACK presses below do.
		assertFalse(read(user).contains("Japan"));
		Host.act("back;back;wait:2");
		assertTrue(read(user), Host.waitFor(() -> read(user).contains("sex=1") && read(user).contains("country=Japan") && read(user).contains("slogan=Up we go"), 5000));

		Host.act("intent:android.intent.action.VIEW|torsalor:upprofile;tap:Phone number;type:13800000002;tap:Update your phone number;wait:2");
		// the backend awards the bonuses the app showed: the first photo, slogan and phone number
		assertTrue(read(user), read(user).contains("phone_number=13800000002") && read(user).contains("score=30"));
		Host.act("back;back;contacts:Dan=13900000000;intent:android.intent.action.VIEW|torsalor:upfriends;tap:newwindow;tap:Add by phone number;tap:Dan;tap:OK;wait:3");
		assertTrue(Host.text(), Host.text().contains("Dan") && Host.text().contains("Contacts"));
		// Two files: the team friend from the welcome and the one contact added by phone number.
		assertTrue(new File(data, "friends/" + id).list().length == 2);
	}

	/** Phone contacts: an invalid own number refused; mobile numbers listed without their country prefix (a landline and a nameless row left out); the uploaded contacts find bob by the number he gave; the picked ones open as recipients; a nickname for a name with a space reaches the backend; the A-Z bar jumps in the list. */
	@Test
	public void phoneContactsFindFriendsAndOpenAsRecipients() throws Exception {
		Host.register("bob");
		// The landline-style number fails validation, while the spaced number with a country
		// prefix below is accepted.
		Host.act("intent:android.intent.action.VIEW|torsalor:upfriends;tap:newwindow;tap:Add from contacts;type:010-12345678;tap:Update your phone number");
		assertTrue(Host.text(), Host.text().contains("That phone number is not valid"));
		Host.act("back;type:+86 138 0000 0001;tap:Update your phone number;wait:2");
		Host.app.pause().stop().destroy();
		Host.register("alice");
		final File friends = new File(data, "friends/" + Host.app.get().layout.user.id);
		// The contacts include a landline and a row with an empty name, both of which must stay
		// out of the list below.
		Host.act("contacts:Bob=+86 138 0000 0001,Office=010-12345678,=13800000009,Carol Ann=13800000003,Dan=13800000004,Eve=13800000005,Finn=13800000006");
		Host.act("intent:android.intent.action.VIEW|torsalor:upfriends;tap:newwindow;tap:Add from contacts;tap:Upload your contacts to find friends?;wait:2");
		assertTrue(Host.text(), Host.text().contains("Upload finished"));
		Host.act("back;intent:android.intent.action.VIEW|torsalor:upfriends;wait:2");
		assertTrue(Host.text(), Host.texts().contains("bob"));

		Host.act("tap:Send to a phone contact;wait:1");
		// +86 138 0000 0001 is shown as 13800000001: the spaces and the country prefix are
		// dropped.
		assertTrue(Host.text(), Host.text().contains("Bob\n13800000001\nCarol Ann\n13800000003"));
		assertFalse(Host.text(), Host.text().contains("Office") || Host.text().contains("13800000009"));
		Host.act("tap:Bob;tap:Carol Ann;tap:Dan;tap:Eve;tap:Finn;tap:OK;wait:3");
		// The contact whose number matched a registered user is listed under that user's name, in
		// lower case, not under the contact's name.
		assertTrue(Host.text(), ShareList.dialog != null && Host.texts().contains("bob, Carol Ann, Dan, Eve, Finn"));

		Host.act("back;back;intent:android.intent.action.VIEW|torsalor:upfriends;wait:2");
		Host.hold("Carol Ann");
		Host.act("tap:Change nickname;type:Annie;tap:confirm");
		// Friend files are named by id, not by name, so every file in the folder is searched for
		// the nickname.
		assertTrue(Host.waitFor(() -> java.util.Arrays.stream(friends.listFiles()).anyMatch(f -> read(f).contains("nickname=Annie")), 5000));
		final View az = Host.find(AlphaLayout.LETTERS);
		// x = width × 4.5 / 26 is the centre of the fifth of 26 equal slots; tapping it is
		// expected to scroll Eve into view and push the matched user out of view.
		Host.touch(az, az.getWidth() * 4.5f / 26, az.getHeight() / 2f);
		assertTrue(Host.text(), Host.texts().contains("Eve") && !Host.texts().contains("bob"));
	}

	/**
	 * Host.all fills the list with every TextView under root, found recursively.
	 */
	static List<TextView> texts(View root) {
		final List<TextView> all = new ArrayList<TextView>();
		Host.all(root, TextView.class, all);
		return all;
	}

	/**
	 * A missing file reads as an empty string instead of throwing, so waitFor predicates simply
	 * return false until the backend writes it; IO errors become unchecked exceptions.
	 */
	static String read(File f) {
		try {
			return f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
