/*
 * Blocks the app on devices it judges unsafe. When the plugin is initialized, and again on every
 * resume, checkDevice runs a chain of root indicators and a lock-screen test. If either fails, it
 * detaches the Cordova web view and shows a dialog that ends the process when closed. The root
 * indicators read build tags and properties, test fixed file paths, ask the activity's
 * PackageManager about package names, and parse the output of the which, getprop and mount
 * commands. The cordova and view fields are set in initialize and used by the package checks and
 * the dialog code, so initialize must run before either.
 */
package cordova.plugin.devicecompile;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

/**
 * A Cordova plugin with no exec handling shown; all of its work starts from the initialize and
 * onResume lifecycle calls.
 */
public class devicecompile extends CordovaPlugin {
    /**
     * Kept from initialize. The package checks take the PackageManager from its activity, and
     * checkDevice and alert use that activity for resources and the UI thread.
     */
    CordovaInterface cordova;
    /**
     * The web view passed to initialize; checkDevice takes its Android View and removes it from
     * the layout when blocking.
     */
    CordovaWebView view;

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.cordova = cordova;
        this.view = webView;

        // Running here blocks a failing device at startup, before any resume happens.
        checkDevice();
    }



    @Override
    public void onResume(boolean multitasking) {
        // The full check runs again on every resume, so a lock screen removed while the app was in
        // the background is still caught.
        checkDevice();
    }

    private void checkDevice() {
        boolean rooted =  isRooted();
        boolean compliant = isDeviceCompliant(cordova.getActivity());

        // The app is blocked when any root indicator is found or when isDeviceCompliant reports
        // false. chkDotConxn always returns false, so that second case means the lock screen has no
        // PIN, pattern or password.
        if (rooted || ! compliant) {
            // This local shadows the field: this.view is the CordovaWebView, and getView returns
            // the Android View that hosts the page.
            final View view = this.view.getView();
            if (view != null) {
                // Removing the web view hides the page before the dialog appears. If an earlier
                // failing check already removed it, getParent returns null, removal is skipped,
                // and another dialog is still shown.
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
            }
            // Message and label are looked up by name in the app package at run time. The app must
            // define string resources named message and label; otherwise getIdentifier yields 0
            // and getString throws Resources.NotFoundException.
            Application application = cordova.getActivity().getApplication();
            String packageName = application.getPackageName();
            Resources resources = application.getResources();
            this.alert(
                    resources.getString(resources.getIdentifier("message", "string", packageName)),
                    resources.getString(resources.getIdentifier("label", "string", packageName))
            );
        }
    }


    /**
     * Returns true if any of the root indicators is found
     */
    public boolean isRooted() {
        // Evaluation stops at the first true result, so later checks, including those that launch
        // processes, are skipped. checkBinaryInPaths runs only through checkSuBinary and
        // checkBusyboxBinary.
        return    checkTestKeys()
                || checkSuperuserFiles()
                || checkSystemWhichSu()
                || checkSuperuserPackages()
                || checkRomManagerAndPatcherPackages()
                || checkInsecureProps()
                || checkRwSystemMounts()
                || checkBuildProperties()
                || checkSuOnPath()
                || checkSuBinary()
                || checkBusyboxBinary()
                || checkRootCloakPackages();
    }


    /**
     * Check if test-keys are installed
     * @return
     */
    private static boolean checkTestKeys()
    {
        // Build.TAGS can be null, so it is checked before contains; test-keys in the tags marks a
        // build signed with test keys rather than release keys.
        String tags = android.os.Build.TAGS;
        if (tags != null && tags .contains("test-keys"))  //returns true if "test-keys are installed
        { return true; }
        else  //returns false if test-keys not installed
        {  return false;   }
    }


    /**
     *  Check if superuser.apk is on device
     * @return
     */
    private static boolean checkSuperuserFiles()
    {
        // Eleven absolute paths are checked in order, and the first one that exists returns true.
        // File.exists also returns false when a path cannot be examined, so an unreadable location
        // counts as absent.
        String string_array[] = new String[11];

        string_array[0] ="/system/app/Superuser.apk";
        string_array[1] ="/system/app/SuperSU.apk";
        string_array[2] ="/sbin/su";
        string_array[3] ="/system/bin/su";
        string_array[4] ="/systemx/bin/su";
        string_array[5] ="/system/sdx/bin/su";
        string_array[6] ="/da/ta/localx/bin/su";
        string_array[7] ="/da/ta/local/bin/su";
        string_array[8] ="/da/ta/local/su";
        string_array[9] ="/subin/su";
        string_array[10] ="/system/bin/failsafe/su";

        for (String install : string_array)
        { File su = new File (install);
            if (su .exists()) {return true; } // if su exixts it returns true
        }
        return false;
    }

    /**
     * Check if "Which su" can be executed
     * @return
     */
    private static boolean checkSystemWhichSu()
    {
        Process process = null;
        try {
            // Runs the which tool at a fixed path with the argument su; any line of output counts
            // as su being found. If the tool is missing, exec throws IOException and the catch
            // returns false.
            process = Runtime .getRuntime().exec(new String [] { "/system/xbin/which", "su" });
            //If can be run it will return true;
            BufferedReader in = new BufferedReader (new InputStreamReader (process .getInputStream()));
            if (in.readLine() != null)
            { return  true; }
            else
            {  return false; }
        } catch (Throwable t) {
            // Any failure, whether a missing binary, an I/O error or a SecurityException, counts
            // as no root found.
            return false;
        } finally {
            // The finally block runs after the return value is chosen, so the child process is
            // ended on both the success path and the exception path.
            if (process != null) {
                process .destroy();
            }
        }
    }



    /**
     * superuser packages check
     *
     * @return
     */

    public boolean checkSuperuserPackages()
    {return checkSuperuserPackages(null);}

    /**
     * Default package names come first and the caller's extras are appended; null or empty extras
     * leave only the defaults. Duplicates are harmless because a single installed name is enough.
     */
    public boolean checkSuperuserPackages(String[] extras)
    {
        ArrayList<String> string_array = new ArrayList<String>();

        string_array.addAll(Arrays.asList(
                "com.noshufou.android.su",
                "com.noshufou.android.su.elite",
                "eu.chainfire.supersu",
                "com.koushikdutta.superuser",
                "com.thirdparty.superuser",
                "com.yellowes.su"  ,
                "com.zachspong.temprootremovejb",
                "com.ramdroid.appquarantine"));

        if (extras != null && extras.length > 0)
        {
            string_array.addAll(Arrays.asList(extras));
        }

        return isAnyPackageInstalled(string_array);
    }

    /**
     * ROM manager and patcher packages check
     *
     * @return
     */
    public boolean checkRomManagerAndPatcherPackages()
    { return checkRomManagerAndPatcherPackages(null); }

    /**
     * Same pattern as checkSuperuserPackages, with a different default list; one name appears in
     * both lists.
     */
    public boolean checkRomManagerAndPatcherPackages(String[] extras)
    {
        ArrayList<String> string_array = new ArrayList<String>();

        string_array.addAll(Arrays.asList(
                "com.koushikdutta.rommanager",
                "com.koushikdutta.rommanager.license",
                "com.dimonvideo.luckypatcher",
                "com.chelpus.lackypatch" ,
                "com.ramdroid.appquarantine",
                "com.ramdroid.appquarantinepro"));

        if (extras != null && extras.length > 0)
        {
            string_array.addAll( Arrays.asList(extras));
        }
        return isAnyPackageInstalled(string_array);
    }




    /**
     * return list of props
     *
     * @return
     */
    private static String[] propsReader() {
        InputStream inputstream = null;
        try {
            // getprop prints one property per line in the form [name]: [value], and
            // checkInsecureProps relies on the brackets around the value.
            inputstream = Runtime .getRuntime().exec("getprop").getInputStream();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // If exec failed, an empty array is returned, so the caller's loop runs zero times and
        // reports nothing.
        if (inputstream == null) {  return new String[0];  }
        String propval = "";
        try {
            // The \A delimiter matches only the start of input, so next returns the whole stream
            // as one token. An empty stream gives an empty string, and splitting that yields one
            // empty line that matches nothing.
            Scanner s = new Scanner(inputstream).useDelimiter("\\A"); propval = s.hasNext() ? s.next() : "";
        }
        catch (NoSuchElementException e) {}
        return propval.split("\n");
    }

    /**
     * return list of mounts
     *
     * @return
     */
    private static String[] mountReader() {
        InputStream inputstream = null;
        try {
            // Same reading scheme as propsReader, applied to the output of the mount command.
            inputstream = Runtime .getRuntime().exec("mount") .getInputStream();
        }
        catch (IOException e) {   e.printStackTrace();  }
        if (inputstream == null) {  return new String[0];  }
        String output = "";
        try {   Scanner s = new Scanner(inputstream).useDelimiter("\\A");     output = s.hasNext() ? s.next() : ""; }
        catch (NoSuchElementException e) { e.printStackTrace(); }
        // Each element is one mount line, and checkRwSystemMounts splits it on single spaces.
        return output.split("\n");
    }


    /**
     * Cheking frm installed packages list
     *
     * @param packageNames
     * @return
     */
    private boolean isAnyPackageInstalled (List<String> packageNames){
        // found is set on every hit and the loop keeps going through the rest, so the result is
        // true when at least one name resolves.
        boolean found = false;
        try {
            PackageManager pm = this.cordova.getActivity().getApplicationContext().getPackageManager();
            for (String packageName : packageNames) {
                // getPackageInfo throws NameNotFoundException for a name that is not installed;
                // flag 0 requests no extra details.
                try { pm.getPackageInfo(packageName, 0);
                    found =  true; } catch (PackageManager.NameNotFoundException e)
                {}
            }
        } catch (Exception anything) {}
        return found;
    }

    /**
     * Check patform specific files for PATH requierments
     *
     * @param xfilepath
     * @return
     */

    public static boolean  checkBinaryInPaths(String xfilepath) {

        // Appends xfilepath to eleven directory prefixes, each ending in a slash; for su that
        // gives /sbin/su, /system/xbin/su and so on. All prefixes are checked even after a hit,
        // and the result is true if any of the files exists.
        boolean found=false;
        String string_array[] = new String[11];

        string_array[0] = "/data/local/";
        string_array[1] = "/data/local/bin/";
        string_array[2] = "/data/local/xbin/";
        string_array[3] = "/sbin/";
        string_array[4] = "/su/bin/";
        string_array[5] = "/system/bin/";
        string_array[6] = "/system/bin/.ext/";
        string_array[7] = "/system/bin/failsafe/";
        string_array[8] = "/system/sd/xbin/";
        string_array[9] = "/system/usr/w-eneed-root/";
        string_array[10] = "/system/xbin/";

        for (String xfilebase : string_array)
        {
            String xfile= xfilebase + xfilepath ;
            File file=new File(xfile);
            if (file.exists()) { found = true; }
        }
        return found;
    }

    /**
     * Chek frm props
     *
     * @return
     */
    public static  boolean checkInsecureProps() {
        // Each property name maps to the value that marks it insecure: a debuggable build, or
        // ro.secure switched off.
        Map<String, String> map = new HashMap<String, String>();
        map.put("ro.debuggable", "1");
        map.put("ro.secure",     "0");
        String[] proparray = propsReader();
        boolean foundone =  false;
        // Matching is by substring. For the line [ro.secure]: [0], the name ro.secure and the
        // wrapped value [0] are both present, so foundone becomes true. For [ro.secure]: [1], the
        // name matches but [0] does not.
        for (String propreg   : proparray)  {
            for (String property : map.keySet()) {
                if (propreg .contains(property)) {
                    String value = "[" + map.get(property) + "]";
                    if (propreg .contains(value)) {foundone = true; } }
            }
        }
        return foundone;
    }

    /**
     * Check if system paths are mounted read/write
     *
     * @return
     */

    public static  boolean checkRwSystemMounts() {
        String[] folderarray = mountReader();
        boolean foundone = false;
        for (String line : folderarray) {
            // For a line such as /dev/block/dm-0 /system ext4 ro,seclabel 0 0, field 1 is /system
            // and field 3 is ro,seclabel. Lines with fewer than four fields are skipped so those
            // indexes stay in range.
            String[] args = line .split(" ");
            if (args.length < 4) continue;
            String mountPoint = args[1];       /* if /system or /system/bin... */
            String mountOptions = args[3];
            String[] system_paths = {"/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin", "/etc"};
            for (String path : system_paths){
                if  (mountPoint .equalsIgnoreCase(path)) {
                    /* check that it is mounted as r/w */
                    String[] options = mountOptions .split(",");
                    for (String option : options) {
                        if (option .equalsIgnoreCase("rw"))  { foundone = true; break; }
                    }
                }
            }
        }
        return foundone;
    }

    /**
     * Check build properties for test keys or emulator values
     *
     * @return
     */
    public static  boolean checkBuildProperties() {
        String tags =  android.os.Build.TAGS;

        String fingerprint= android.os.Build.FINGERPRINT;
        String product= android.os.Build.PRODUCT;
        String hardware= android.os.Build.HARDWARE;
        String display= android.os.Build.DISPLAY;


        // Every condition sits behind the null test on tags, so null tags return false without
        // looking at the other fields. The generic, sdk and goldfish values match emulator builds,
        // which means an emulator is treated as rooted.
        if  (tags != null &&
                (    tags .contains("test-keys")
                        || fingerprint .matches(".*generic.*test-keys.*")
                        || product .contains("generic")
                        || product .contains("sdk")
                        || hardware .contains("goldfish")
                        || display.contains("test-keys")  ))
        { return true; }
        else{ return false; }
    }

    /**
     * Searching a su executable by path
     *
     * @return
     */

    public static  boolean checkSuOnPath() {
        Process process = null;
        // Here which is resolved through the process PATH instead of a fixed path; one printed
        // line means su was found.
        try {  process = Runtime .getRuntime().exec(new String[]{"which","su"});
            //If can be run it will return true;
            BufferedReader in = new BufferedReader(new InputStreamReader(process .getInputStream()));
            if (in .readLine() != null)
            { return true; }
            else{ return false; }
        } catch (Throwable t) {
            return false;
        } finally   {
            if (process != null) {process .destroy(); }
        }
    }


    /**
     * This reuses the checkBinaryInPaths directory list to look for an su binary.
     */
    public static  boolean checkSuBinary() { return checkBinaryInPaths("su"); }

    /**
     * Looks for busybox in the same eleven directories that checkSuBinary searches for su.
     */
    public static  boolean checkBusyboxBinary() { return checkBinaryInPaths("busybox");}

    /**
     * Rootcloak packegaes
     *
     * @return
     */
    public boolean checkRootCloakPackages()
    { return checkRootCloakPackages(null); }

    /**
     * Same extras pattern as checkSuperuserPackages, applied to default names for root-hiding and
     * hooking tools.
     */
    public boolean checkRootCloakPackages (String[] extras)
    {

        ArrayList<String> string_array = new ArrayList<String>();

        string_array.addAll(Arrays.asList(
                "com.devadvance.rootcloak",
                "com.devadvance.rootcloakplus",
                "de.robv.android.xposed.installer",
                "com.saurik.substrate",
                "com.zachspong.temprootremovejb",
                "com.amphoras.hidemyroot",
                "com.amphoras.hidemyrootadfree",
                "com.formyhm.hiderootPremium",
                "com.formyhm.hideroot"));

        if (extras != null && extras.length > 0)
        {
            string_array.addAll(Arrays.asList(extras));
        }

        return isAnyPackageInstalled(string_array);
    }

    /**
     * This returns true when the device is treated as compliant; checkDevice blocks when it is
     * false.
     */
    public static boolean isDeviceCompliant(Context context) {
        // This is a short-circuit OR, so a true from the first call would skip the lock-screen
        // query entirely.
        return chkDotConxn(context) ||
                isLockScreenSecure(context);
    }

    private static boolean chkDotConxn(Context context) {
        context .getContentResolver();
        return false;
    }

    private static boolean isLockScreenSecure(Context context) {
        KeyguardManager km = (KeyguardManager)context .getSystemService(Context.KEYGUARD_SERVICE);
        // isKeyguardSecure is true when a PIN, pattern or password is set, or when a SIM card is
        // locked.
        return km.isKeyguardSecure();
    }


    /**
     * Dialogs must be built on the UI thread, so the work is posted with runOnUiThread. message
     * and label are final so the inner classes can capture them.
     */
    private synchronized void alert(final String message, final String label) {
        final CordovaInterface cordova = this.cordova;
        final Runnable runnable = new Runnable() {
            public void run() {
                AlertDialog.Builder dlg = createDialog(cordova);
                dlg.setMessage(message);
                // A cancelable dialog can be closed with back or an outside tap; that still fires
                // onDismiss, so every way out of the dialog exits the process.
                dlg.setCancelable(true);
                dlg.setPositiveButton(label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // dismiss also fires the dismiss listener, which exits as well; whichever
                        // call runs first ends the process.
                        dialog.dismiss();
                        System.exit(0);
                    }
                });
                dlg.setOnDismissListener(new AlertDialog.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        System.exit(0);
                    }
                });
                changeTextDirection(dlg);
            }
        };
        this.cordova.getActivity().runOnUiThread(runnable);
    }

    private AlertDialog.Builder createDialog(CordovaInterface cordova) {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        AlertDialog.Builder dlg;
        // HONEYCOMB is API 11, the first level with the theme-taking Builder constructor; older
        // devices use the default theme.
        if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB){
            dlg = new AlertDialog.Builder(cordova.getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else {
            dlg = new AlertDialog.Builder(cordova.getActivity());
        }
        return dlg;
    }
    private void changeTextDirection(AlertDialog.Builder dlg){
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // JELLY_BEAN_MR1 is API 17, where setTextDirection was added. The message view only exists
        // once the dialog is shown, so findViewById comes after show.
        if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            dlg.create();
            AlertDialog dialog = dlg.show();
            TextView messageText = dialog.findViewById(android.R.id.message);
            // TEXT_DIRECTION_LOCALE lays out the message in the direction of the device locale, so
            // right-to-left languages display correctly.
            messageText.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        }
        else {
            dlg.show();
        }
    }
}
