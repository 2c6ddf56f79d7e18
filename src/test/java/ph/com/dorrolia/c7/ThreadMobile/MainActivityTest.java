/*
 * Robolectric tests that start MainActivity and check two things: its lock-screen behaviour and
 * the root checks of the devicecompile plugin loaded in its web view. Before each test, the folder
 * named by DEVICE_ROOT is emptied and the keyguard is set back to secure. Each test starts from
 * that compliant state and changes one input at a time. Root signs come from build tags and
 * product, installed packages, build.prop and mounts text under DEVICE_ROOT, an su file, and
 * whether stubs/getprop and stubs/mount can be run. Each sign is undone before the next one is
 * tried.
 */
package ph.com.dorrolia.c7.ThreadMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.cordova.CordovaWebViewEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import cordova.plugin.devicecompile.devicecompile;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The device's files that the stand-ins in stubs/ read: build.prop, mounts and the bin folders. */
    private static final File DEVICE = new File(System.getenv("DEVICE_ROOT"));

    /**
     * Deletes first and then recreates the folder, so build.prop, mounts or su left by an earlier
     * test cannot count as a root sign here.
     */
    @Before
    public void cleanDevice() throws IOException {
        deleteAll(DEVICE);
        DEVICE.mkdirs();
        setKeyguardSecure(true);
    }

    @Test
    public void startWithoutSecureLockShowsDialogAndDetachesWebView() {
        // Must be set before start(), because the check that runs while the activity starts has to
        // see the insecure lock.
        setKeyguardSecure(false);
        MainActivity activity = start().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.label),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The web view is looked up by id 100, so null means it has been taken out of the view
        // hierarchy.
        assertNull(activity.findViewById(100));
    }

    @Test
    public void startOnCleanSecureDeviceKeepsWebView() {
        MainActivity activity = start().get();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A non-null parent shows the web view is still attached to the layout.
        assertNotNull(activity.findViewById(100).getParent());
    }

    @Test
    public void resumeChecksAgain() {
        ActivityController<MainActivity> controller = start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        setKeyguardSecure(false);
        // Pausing and resuming the same activity, without recreating it, shows that the dialog
        // comes from the resume path alone.
        controller.pause().resume();

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void eachRootSignAloneMakesDeviceRooted() throws IOException {
        devicecompile plugin = plugin(start().get());
        // With default build values, no packages and an empty device folder, no sign is present.
        assertFalse(plugin.isRooted());

        ShadowBuild.setTags("test-keys");
        assertTrue(plugin.isRooted());
        // Every sign is reset before the next one, so each assertTrue below proves that one sign
        // alone is enough.
        ShadowBuild.setTags("release-keys");
        ShadowBuild.setProduct("sdk_gphone64_x86_64");
        assertTrue(plugin.isRooted());
        ShadowBuild.setProduct("oriole");

        PackageInfo superuser = new PackageInfo();
        superuser.packageName = "eu.chainfire.supersu";
        shadowOf(packageManager()).installPackage(superuser);
        assertTrue(plugin.isRooted());
        shadowOf(packageManager()).deletePackage(superuser.packageName);

        // An extra package name is accepted by all three package-list checks. It counts only while
        // that package is installed.
        String[] extra = {"com.example.hider"};
        assertFalse(plugin.checkSuperuserPackages(extra)
                || plugin.checkRomManagerAndPatcherPackages(extra) || plugin.checkRootCloakPackages(extra));
        PackageInfo hider = new PackageInfo();
        hider.packageName = extra[0];
        shadowOf(packageManager()).installPackage(hider);
        assertTrue(plugin.checkSuperuserPackages(extra)
                && plugin.checkRomManagerAndPatcherPackages(extra) && plugin.checkRootCloakPackages(extra));
        // Without the extra list, the same package is not matched, so it is not in the built-in
        // superuser list.
        assertFalse(plugin.checkSuperuserPackages());
        shadowOf(packageManager()).deletePackage(hider.packageName);

        write("build.prop", "ro.debuggable=0\nro.secure=1\n");
        assertFalse(plugin.isRooted());
        // ro.debuggable stays 0 in both writes, so only ro.secure changing from 1 to 0 flips the
        // result.
        write("build.prop", "ro.debuggable=0\nro.secure=0\n");
        assertTrue(plugin.isRooted());
        write("build.prop", "");

        // /system mounted ro and /data mounted rw read as clean. Only /system mounted rw is a
        // sign.
        write("mounts", "/dev/block/sda1 /system ext4 ro,seclabel 0 0\n/dev/block/sda2 /data ext4 rw 0 0\n");
        assertFalse(plugin.isRooted());
        write("mounts", "/dev/block/sda1 /system ext4 rw,seclabel 0 0\n");
        assertTrue(plugin.isRooted());
        write("mounts", "");

        // A getprop or mount that cannot be launched reads as no sign.
        File getprop = new File("stubs/getprop"), mount = new File("stubs/mount");
        // The second argument false applies the change to all users, not just the owner. The
        // finally block restores it, so later tests still get working tools even if this test
        // fails.
        getprop.setExecutable(false, false);
        mount.setExecutable(false, false);
        try {
            assertFalse(plugin.isRooted());
        } finally {
            getprop.setExecutable(true, false);
            mount.setExecutable(true, false);
        }

        // The su file is placed under the device folder at system/xbin, so it is found there.
        File su = new File(DEVICE, "system/xbin/su");
        su.getParentFile().mkdirs();
        su.createNewFile();
        su.setExecutable(true);
        assertTrue(plugin.isRooted());
    }

    @Test
    public void lockScreenComplianceFollowsKeyguard() {
        Context context = RuntimeEnvironment.getApplication();
        // Static check that needs only a context, not a running activity. It follows the keyguard
        // secure flag.
        assertTrue(devicecompile.isDeviceCompliant(context));
        setKeyguardSecure(false);
        assertFalse(devicecompile.isDeviceCompliant(context));
    }

    private static ActivityController<MainActivity> start() {
        // setup() takes the activity through create, start and resume, so both the create-time and
        // resume-time checks have already run.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static devicecompile plugin(MainActivity activity) {
        View webView = activity.findViewById(100);
        // The view with id 100 is the engine view. Its web view's plugin manager returns the
        // plugin registered as "devicecompile".
        return (devicecompile) ((CordovaWebViewEngine.EngineView) webView).getCordovaWebView()
                .getPluginManager().getPlugin("devicecompile");
    }

    private static PackageManager packageManager() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }

    private static void setKeyguardSecure(boolean secure) {
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.KEYGUARD_SERVICE);
        // Changes what the application's KeyguardManager reports, which is the source both the
        // activity check and isDeviceCompliant use in these tests.
        shadowOf(keyguard).setIsKeyguardSecure(secure);
    }

    private static void write(String name, String text) throws IOException {
        Files.write(new File(DEVICE, name).toPath(), text.getBytes());
    }

    private static void deleteAll(File file) {
        // listFiles returns null for a plain file or a missing path, so the recursion stops there.
        // Children are deleted first, so each directory is empty when it is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
