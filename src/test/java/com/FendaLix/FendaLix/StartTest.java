/*
 * Runs the app's first start through the test base's start() and checks what reached the shadowed
 * native layer and what was left in files and preferences. The first test seeds the import folder
 * and asserts the startAppThread call, the installed files, the stored version and device ID, and
 * which imports moved. The second test covers where the device ID comes from when WiFi gives no
 * MAC address.
 */
package com.FendaLix.FendaLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

public class StartTest extends AppTestBase
{
    static String read(File file) throws Exception
    {
	return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void firstStartInstallsTheFilesAndStartsTheApp() throws Exception
    {
	File imported = new File(appFolder, "import/Memo.pdb");
	imported.getParentFile().mkdirs();
	Files.write(imported.toPath(), "memo".getBytes());
	// A file that can't be copied, here because a folder has its name, stays in the import folder
	File notCopied = new File(appFolder, "import/Busy.pdb");
	Files.write(notCopied.toPath(), "busy".getBytes());
	new File(RuntimeEnvironment.getApplication().getFilesDir(), "Busy.pdb").mkdirs();

	start();

	File files = app.getFilesDir();
	// The device ID in this expected call holds the same MAC that the test then finds stored under
	// M_ID.
	assertEquals("[startAppThread(320x320, " + app.getApplicationInfo().sourceDir + ", " + files + ", "
	    + Environment.getExternalStorageDirectory() + ", null02:00:00:00:00:00, com.PelviRen.FormsIndustrial, 16, 15)]",
	    takeCalls("startAppThread").toString());
	assertTrue(read(new File(files, "FendaLixData.txt")).startsWith("Placeholder for the App's own data files"));
	SharedPreferences prefs = app.getSharedPreferences("PREFS_PRIVATE", 0);
	// A default of -2 makes sure a missing key can't pass as the stored version 1.
	assertEquals(1, prefs.getInt("KEY_VERSION", -2));
	assertEquals("02:00:00:00:00:00", prefs.getString("M_ID", null));
	assertEquals("FendaLixAndroid-V1.0", read(new File(appFolder, "FendaLixInstallInfo.txt")));
	assertTrue(new File(appFolder, "inbox").isDirectory());
	assertTrue(new File(appFolder, "export").isDirectory());
	// Memo.pdb must be gone from the import folder and its bytes must now sit in the files folder,
	// while Busy.pdb keeps its content where it was.
	assertFalse(imported.exists());
	assertEquals("memo", read(new File(files, "Memo.pdb")));
	assertEquals("busy", read(notCopied));
    }

    @Test
    public void withoutAWifiMacTheRememberedOneIsUsedElseTheStartEndsInASysError()
    {
	Context context = RuntimeEnvironment.getApplication();
	// The WiFi connection info reports a null MAC, so the device ID can't come from WiFi.
	WifiInfo noMac = ShadowWifiInfo.newInstance();
	shadowOf(noMac).setMacAddress(null);
	shadowOf((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(noMac);
	// A stored M_ID is the fallback, and the expected call shows it in the same place as the WiFi
	// MAC in the first test.
	context.getSharedPreferences("PREFS_PRIVATE", 0).edit().putString("M_ID", "00:11:22:33:44:55").commit();
	start();
	assertTrue(takeCalls("startAppThread").get(0).contains(", null00:11:22:33:44:55, "));
	assertFalse(app.isFinishing());

	// Destroying the first activity, clearing the dialog monitor and wiping the preferences lets
	// the second start run with neither a WiFi MAC nor a stored M_ID.
	controller.destroy();
	Globals.dialogMonitor = null;
	context.getSharedPreferences("PREFS_PRIVATE", 0).edit().clear().commit();
	start();
	assertTrue(app.isFinishing());
	assertEquals("SysError", Globals.dialogTitle);
	assertEquals("Please turn WiFi on and then restart this application.", Globals.dialogMessage);
    }
}
