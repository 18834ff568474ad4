/*
 * Drives the Main activity under Robolectric. Each test starts it with or without a generated
 * config, acts on its spinners, menu items and the dialogs it raises, then reads back labels,
 * selections and saved preferences. After a dialog button is clicked, the main looper is idled so
 * the work it posts runs before the asserts. The update test answers Main's HTTP fetch from a
 * local server by pointing the JVM proxy properties at it. The offline test seeds an
 * external-storage folder with one bad and one good config file.
 */
package renz.javacodez.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import app.replacetunnelprotection.vpn.R;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends AppTest
{
	@Test
	public void startShowsTheBundledConfig() throws Exception
	{
		Main main = start(null);
		Spinner servers = spinner(main, R.id.server_list);
		assertEquals("Auto Select Server", ((JSONObject) servers.getItemAtPosition(0)).getString("Name"));
		assertEquals("Server 1", ((JSONObject) servers.getItemAtPosition(1)).getString("Name"));
		Spinner networks = spinner(main, R.id.networks);
		assertEquals(3, networks.getCount());
		assertEquals("Direct SSH", ((JSONObject) networks.getItemAtPosition(0)).getString("Name"));
		assertEquals("Data SSL", ((JSONObject) networks.getItemAtPosition(2)).getString("Name"));
		assertEquals("1.0", text(main, R.id.config_version));
		// The day count depends on today's date, so only its form is checked.
		assertTrue(text(main, R.id.expire_date).matches("\\d+ Days Left"));
		assertEquals("Disconnected", text(main, R.id.status));
		// Starting Main is expected to leave an executable go file in the app's files folder.
		assertTrue(new File(main.getFilesDir(), "go").canExecute());
	}

	@Test
	public void choicesComeBackAfterARestart() throws Exception
	{
		Main main = start(config("1", "2099-1-1", 22, 443, 8080));
		spinner(main, R.id.server_list).setSelection(1);
		spinner(main, R.id.networks).setSelection(2);
		spinner(main, R.id.proxy_ports_spin).setSelection(1);
		// The saved index is awaited before restarting, because the second start reads the choices
		// back from these preferences.
		waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getInt("ProxyPortIndex", 0) == 1);
		// No config is passed, so the restart relies on what the first start stored.
		main = start(null);
		assertEquals(1, spinner(main, R.id.server_list).getSelectedItemPosition());
		assertEquals(2, spinner(main, R.id.networks).getSelectedItemPosition());
		assertEquals(1, spinner(main, R.id.proxy_ports_spin).getSelectedItemPosition());
	}

	@Test
	public void clearDataResetsChoicesAndConfig() throws Exception
	{
		Main main = start(config("7", "2099-1-1", 22, 443, 8080));
		spinner(main, R.id.networks).setSelection(2);
		shadowOf(main).clickMenuItem(R.id.menu_clear_datea);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the positive button posted: Main finishes and starts itself again.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		// The relaunch is built from the intent Main started, and it shows the bundled config
		// version with the network choice back at position 0.
		main = Robolectric.buildActivity(Main.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("1.0", text(main, R.id.config_version));
		assertEquals(0, spinner(main, R.id.networks).getSelectedItemPosition());
	}

	@Test
	public void anAppInstalledByTheNamedPackageCloses()
	{
		// This is set before start, because Main checks its installer at launch and finishes when
		// it matches this name.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.aide.ui");
		assertTrue(start(null).isFinishing());
	}

	@Test
	public void anOnlineUpdateIsOfferedAppliedAndThenCurrent() throws Exception
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		// serve returns the local server's port. With http.proxyHost set, every plain HTTP request
		// Main makes goes to that server and gets version 2 of the config.
		System.setProperty("http.proxyPort", "" + serve(HttpServer.create(), config("2", "2030-1-1", 22, 443, 8080)));
		// The local version 1 is older than the served 2, so Main offers the update.
		Main main = start(config("1", "2099-1-1", 22, 443, 8080));
		String daysLeft = text(main, R.id.expire_date);
		waitFor(() -> title().equals("Update Available"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", text(main, R.id.config_version));
		// The expiry moves from 2099 to 2030, so the days-left text has to change.
		assertNotEquals(daysLeft, text(main, R.id.expire_date));
		shadowOf(main).clickMenuItem(R.id.menu_update);
		// A second check finds the served version equal to the applied one.
		waitFor(() -> title().equals("No Update"));
		// Java ignores http.proxyPort when no host is set, so clearing the host alone restores
		// direct connections.
		System.clearProperty("http.proxyHost");
	}

	@Test
	public void anExpiredConfigAsksForAFileAndAppliesIt() throws Exception
	{
		File folder = new File(Environment.getExternalStorageDirectory(), "configs");
		folder.mkdirs();
		Files.writeString(new File(folder, "a.txt").toPath(), "not json");
		Files.writeString(new File(folder, "b.json").toPath(), config("3", "2099-1-1", 22, 443, 8080));
		// An expiry in 2000 is already past, so the Attention dialog is up as soon as start
		// returns, with no waiting.
		Main main = start(config("1", "2000-1-1", 22, 443, 8080));
		assertEquals("Attention", title());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button asks for storage permission with request code 1.
		assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
		// -1 is PERMISSION_DENIED, which makes Main show the toast instead of the file chooser.
		main.onRequestPermissionsResult(1, null, new int[]{-1});
		assertTrue(ShadowToast.showedToast("You need to Grant the permission to use Offline update"));
		// File index 0 gives the JSON error, which shows that a.txt is listed first. The version
		// asserted next stays 1 because the bad file is not applied.
		pick(main, 0);
		assertTrue(ShadowToast.showedToast("Not a JSON config file"));
		assertEquals("1", text(main, R.id.config_version));
		pick(main, 1);
		assertEquals("3", text(main, R.id.config_version));
	}

	private static void pick(Main main, int file)
	{
		// 0 is PERMISSION_GRANTED. It opens a chooser whose item 0 leads to a second list, and
		// item file of that list is applied by the positive button.
		main.onRequestPermissionsResult(1, null, new int[]{0});
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(file);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Gives an empty string until a dialog exists, so waitFor can poll it before Main shows one.
	 */
	private static String title()
	{
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? "" : shadowOf(dialog).getTitle().toString();
	}
}
