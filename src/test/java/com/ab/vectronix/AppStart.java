/*
 * Runs the app as a manual session outside the test suite. start restores the kept data folder and
 * links the paths of earlier data folders to the current one. It then starts the web server when
 * no other is named, grants permissions, sets a last known location, prepares the Rangefinder and
 * opens the first screen. The class keeps its own back stack of ActivityControllers: push starts a
 * screen, and settle, run after each step, drives the main looper, pushes screens the app starts
 * within its package, records hand-offs to other apps and pops finished screens with their
 * results. act parses each action and works on topWindow, the top dialog or screen; show then
 * prints and draws what is shown before the state is saved for the next start.
 */
package com.ab.vectronix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import com.telradex.common.bluetooth.BluetoothLeService;

import stub.device.Rangefinder;
import stub.server.WebServer;

/**
 * The start: launches the app as the Android host does, under Robolectric, with the replacement
 * web server running, Bluetooth on and the stand-in rangefinder in range, then prints what the
 * screen shows and writes a screenshot to target/start-SCREEN.png. The app's data (with the
 * pairing) and the rangefinder's memory are kept in target/app-state between starts, as on a
 * phone; a file handed to another app is copied to target/start-shared. Not part of the test
 * suite; run it with
 *
 * mvn -B test -Dtest=AppStart [-Dscreen=HUDActivity] [-Dfresh=true] [-Dvectronix.server=URL]
 *     [-Dactions="tap:ID;tap:ID@TEXT;touch:ID=X,Y;type:ID=TEXT;text:LABEL;range:YARDS,AZIMUTH,INCLINATION;pick:PATH;allow;deny;back;wait:MS"]
 *     [-Drange=YARDS] [-Dfirmware=VERSION] [-Dlaser=CLASS1M] [-Dbootloader=true]
 *
 * type:=TEXT types into the first text field shown (e.g. the PIN).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /**
     * The top is the screen shown; only screens of the app's own package are pushed, and settle
     * pops finished ones.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Shared with act, whose range action moves the rangefinder and makes it measure.
     */
    private Rangefinder rangefinder;
    /** The last request that the app handed to another app. */
    private Intent handed;

    @Test
    public void start() throws Exception {
        Path state = Paths.get("target/app-state");
        Path moved = Paths.get("target/app-state-dirs");
        // fresh forgets the kept state and the list of earlier data folders, so the app starts
        // without its saved data or pairing.
        if (Boolean.getBoolean("fresh")) {
            AppTestBase.deleteTree(state);
            Files.deleteIfExists(moved);
        }
        Path dataDir = dataDir();
        if (Files.exists(state)) {
            AppTestBase.copy(state, dataDir);
            // The rangefinder's memory is kept beside the app data but is not app data; it is
            // loaded into the Rangefinder below instead.
            Files.deleteIfExists(dataDir.resolve("rangefinder"));
        }
        // The app keeps absolute paths in its data (a profile's picture), and a phone's data folder
        // stays where it is; here it moves each start, so the folders of earlier starts lead to it.
        List<String> earlier = Files.exists(moved) ? Files.readAllLines(moved) : new ArrayList<>();
        for (String dir : earlier) {
            // The earlier start's temporary folder was deleted at the end of that start, so its
            // parent is made again before the link replaces the old path.
            Files.createDirectories(Paths.get(dir).getParent());
            Files.deleteIfExists(Paths.get(dir));
            Files.createSymbolicLink(Paths.get(dir), dataDir);
        }

        // A server named with -Dvectronix.server is used; the build's default names a closed port.
        WebServer server = System.getProperty("vectronix.server").equals("http://127.0.0.1:9") ? new WebServer(Paths.get("stubs/server-data"), Paths.get("target/server-spool"), 0) : null;
        if (server != null) {
            // The app reads the server address from this property, so it now reaches the server
            // started here.
            System.setProperty("vectronix.server", server.url());
        }

        Application app = RuntimeEnvironment.getApplication();
        // Location and Bluetooth are granted up front; the camera permission is not, so allow and
        // deny actions can answer it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The phone has a camera; its permission is the user's to allow or deny.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // The defaults apply when -Dlat or -Dlon is not given.
        here.setLatitude(Double.parseDouble(System.getProperty("lat", "47.6062")));
        here.setLongitude(Double.parseDouble(System.getProperty("lon", "-122.3321")));
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        rangefinder = new Rangefinder()
                .holds(100, 0.0, 0.09, 0.15, 0.11, 2450, 2330)
                .holds(300, -1.28, 0.29, 0.47, 0.38, 2120, 1745)
                .holds(500, -3.29, 0.55, 0.81, 0.69, 1810, 1275)
                .holds(700, -5.85, 0.84, 1.19, 1.05, 1530, 910)
                .holds(1000, -10.73, 1.34, 1.83, 1.70, 1170, 530);
        rangefinder.range = Double.parseDouble(System.getProperty("range", "500"));
        rangefinder.firmware = Integer.parseInt(System.getProperty("firmware", "175"));
        rangefinder.laserClass = System.getProperty("laser", "CLASS1");
        // Saved memory is loaded after the entries and properties above have been set.
        if (Files.exists(state.resolve("rangefinder"))) {
            rangefinder.load(state.resolve("rangefinder"));
        }
        if (Boolean.getBoolean("bootloader")) {
            // Set before inRange, so the device comes into range already in its bootloader, and
            // the printed line then shows no PIN.
            rangefinder.inBootloader();
        }
        rangefinder.inRange();
        System.out.println("rangefinder " + Rangefinder.NAME + " in range" + (rangefinder.isBootloader() ? ", in its bootloader" : ", its display shows PIN " + rangefinder.pin()));

        String screen = System.getProperty("screen", "MainActivity");
        // A name without a dot is taken from the app's package: HUDActivity becomes
        // com.ab.vectronix.HUDActivity.
        Class<?> screenClass = Class.forName(screen.contains(".") ? screen : "com.ab.vectronix." + screen);
        push(new Intent(app, screenClass));
        settle();
        // A kept pairing leaves an address set; the loop waits at most 100 rounds of 50 ms, about
        // 5 s of real time, idling the looper each round.
        if (BluetoothLeService.rangefinderAddress != null && !BluetoothLeService.rangefinderAddress.isEmpty()) {
            // The paired rangefinder connects by itself; wait for its data as a user would.
            for (int i = 0; i < 100 && !BluetoothLeService.rx_lrf_data_dump; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            settle();
        }

        // Actions run in the order given, with settle after each, so the next one sees the screen
        // or dialog the last one led to; blank entries, such as one after a trailing semicolon,
        // are skipped.
        for (String action : System.getProperty("actions", "").split(";")) {
            if (!action.isBlank()) {
                act(action.trim());
                settle();
            }
        }

        show();
        System.out.println("rangefinder: firmware " + rangefinder.firmware + ", settings " + String.join(",", rangefinder.settings));
        rangefinder.shutdown();
        if (server != null) {
            server.stop();
        }
        // The kept state is deleted before the copy so that files the app removed during this
        // start do not come back.
        AppTestBase.deleteTree(state);
        AppTestBase.copy(dataDir, state);
        rangefinder.save(state.resolve("rangefinder"));
        // The earlier starts' temporary folders are no longer used, since their paths now link to
        // this start's folder.
        for (String dir : earlier) {
            AppTestBase.deleteTree(Paths.get(dir).getParent());
        }
        // Recorded so the next start links this folder's path to its own data folder.
        earlier.add(dataDir.toAbsolutePath().toString());
        Files.write(moved, earlier);
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent) throws ClassNotFoundException {
        // The shown screen is paused before the next one is built, as the host does; setup then
        // creates, starts and resumes the new screen.
        if (!stack.isEmpty()) {
            stack.peek().pause();
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.push(Robolectric.buildActivity(cls, intent).setup());
    }

    /**
     * Runs what the app posted, then follows the screens it started or finished.
     */
    private void settle() throws Exception {
        // At most 50 rounds. Each round gives 10 slices of 30 ms real time with the looper idled,
        // then handles one started or finished screen, and the method returns once neither is
        // left.
        for (int round = 0; round < 50; round++) {
            // Lets the rangefinder and the web server answer from their threads.
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(30);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Activity top = stack.peek().get();
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null) {
                // Only a component in the app's own package is opened here; any other request is
                // recorded for pick, and its shared stream, if any, is copied out through the
                // content resolver.
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(top.getPackageName())) {
                    push(next);
                } else {
                    System.out.println("-> hands to another app: " + next);
                    handed = next;
                    Uri file = next.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
                    if (file != null) {
                        Path copy = Paths.get("target/start-shared", file.getLastPathSegment());
                        Files.createDirectories(copy.getParent());
                        try (InputStream in = top.getContentResolver().openInputStream(file)) {
                            Files.copy(in, copy, StandardCopyOption.REPLACE_EXISTING);
                        }
                        System.out.println("   the file handed over: " + copy);
                    }
                }
            } else if (top.isFinishing() && stack.size() > 1) {
                ActivityController<? extends Activity> done = stack.pop();
                done.pause();
                // The result goes to the opener before it restarts, so it sees the result on its
                // way back to the front.
                deliverResult(done, stack.peek().get());
                stack.peek().restart().start().resume();
                // The finished screen is stopped and destroyed only after the opener is back in
                // front.
                done.stop().destroy();
            } else {
                return;
            }
        }
    }

    /**
     * Hands a finished screen's result to the screen that started it for one, as the host does.
     */
    private static void deliverResult(ActivityController<? extends Activity> done, Activity opener) {
        // Reads Robolectric's private map of intents started for a result; a screen opened with
        // plain startActivity is absent from it and gets no result delivered. Keys compare as
        // Intent.FilterComparison, so extras do not count.
        Map<Intent.FilterComparison, ?> requests = ReflectionHelpers.getField(
                Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()), "intentRequestCodeMap");
        if (requests.containsKey(new Intent.FilterComparison(done.getIntent()))) {
            shadowOf(opener).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
        }
    }

    private void act(String action) throws InterruptedException {
        System.out.println("-> " + action);
        // The verb is the text before the first colon and the rest is the argument: "type:=1234"
        // gives type and "=1234", while "back" gives back and an empty argument.
        String verb = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
        String arg = action.substring(verb.length()).replaceFirst("^:", "");
        View root = topWindow();
        switch (verb) {
            case "tap":
                String[] named = arg.split("@", 2);
                // With @TEXT the search starts at the view showing that text and climbs until an
                // ancestor holds the id, which picks the button in the same row as the text.
                View row = named.length > 1 ? find(root, named[1]) : root;
                while (row.findViewById(id(named[0])) == null) {
                    row = (View) row.getParent();
                }
                row.findViewById(id(named[0])).performClick();
                break;
            case "touch":
                // Coordinates are in the view's own pixels; a down and an up at the same point and
                // time make a tap.
                View touched = root.findViewById(id(arg.substring(0, arg.indexOf('='))));
                String[] point = arg.substring(arg.indexOf('=') + 1).split(",");
                long now = SystemClock.uptimeMillis();
                // Drawn first, as a phone shows a view before it is touched.
                touched.draw(new Canvas(Bitmap.createBitmap(touched.getWidth(), touched.getHeight(), Bitmap.Config.ARGB_8888)));
                touched.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, Float.parseFloat(point[0]), Float.parseFloat(point[1]), 0));
                touched.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, Float.parseFloat(point[0]), Float.parseFloat(point[1]), 0));
                break;
            case "range":
                // Missing angles default to zero: "600" becomes 600, 0, 0, and "600,45" gives 600,
                // 45, 0 from its first three fields.
                String[] shot = (arg + ",0,0").split(",");
                rangefinder.range = Double.parseDouble(shot[0]);
                rangefinder.azimuth = Double.parseDouble(shot[1]);
                rangefinder.inclination = Double.parseDouble(shot[2]);
                rangefinder.measure();
                break;
            case "pick":
                // Answers the last request handed to another app as a camera given no output
                // location does, with the picture as its data, or as a gallery does, with its URI.
                Intent answer = MediaStore.ACTION_IMAGE_CAPTURE.equals(handed.getAction())
                        ? new Intent().putExtra("data", BitmapFactory.decodeFile(arg))
                        : new Intent().setData(Uri.fromFile(new File(arg)));
                // Needs an earlier hand-off recorded by settle.
                shadowOf(stack.peek().get()).receiveResult(handed, Activity.RESULT_OK, answer);
                break;
            case "allow":
            case "deny":
                // The user answers the permission request that the screen on top made last.
                ShadowActivity.PermissionsRequest asked = shadowOf(stack.peek().get()).getLastRequestedPermission();
                int[] results = new int[asked.requestedPermissions.length];
                Arrays.fill(results, verb.equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (verb.equals("allow")) {
                    // Granted before the callback, so permission checks made inside it already see
                    // the grant.
                    shadowOf(stack.peek().get().getApplication()).grantPermissions(asked.requestedPermissions);
                }
                stack.peek().get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                break;
            case "type":
                String field = arg.substring(0, arg.indexOf('='));
                ((EditText) (field.isEmpty() ? firstField(root) : root.findViewById(id(field)))).setText(arg.substring(arg.indexOf('=') + 1));
                break;
            case "text":
                // Matches a visible TextView by its text, ignoring case.
                click(find(root, arg));
                break;
            case "back":
                stack.peek().get().onBackPressed();
                break;
            case "wait":
                // Time passes for the app's timers as for the rangefinder's and the server's threads.
                for (long waited = 0; waited < Long.parseLong(arg); waited += 100) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    private int id(String name) {
        Activity top = stack.peek().get();
        // Resolved in the app's package and checked against the top window, which is the shown
        // dialog when there is one, so a mistyped name or a view of a screen below fails at once.
        int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
        if (topWindow().findViewById(id) == null) {
            throw new IllegalArgumentException("no view " + name + " on the screen shown");
        }
        return id;
    }

    private static void click(View view) {
        View parent = (View) view.getParent();
        // A list row is clicked through the list so its item listener fires, which the row's own
        // performClick would not reach.
        if (parent instanceof AbsListView) {
            AbsListView list = (AbsListView) parent;
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
            return;
        }
        // Otherwise the click goes to the nearest clickable ancestor, such as the row around a
        // label.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View firstField(View view) {
        // Depth-first, first in child order; hidden fields are skipped.
        if (view instanceof EditText && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstField(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        // Depth-first, first visible match in child order.
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The window of the dialog shown last by the screen on top, else the screen's.
     */
    private View topWindow() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Works from the newest dialog down; a dialog's context is unwrapped to its activity, so
        // dialogs of screens below the top are passed over.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context owner = dialogs.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialogs.get(i).isShowing() && owner == stack.peek().get()) {
                return dialogs.get(i).getWindow().getDecorView();
            }
        }
        return stack.peek().get().getWindow().getDecorView();
    }

    private void show() throws IOException {
        Activity top = stack.peek().get();
        View window = topWindow();
        // Notes when the printed texts come from a dialog rather than the screen.
        System.out.println("== " + top.getClass().getSimpleName() + (window != top.getWindow().getDecorView() ? " (dialog shown)" : ""));
        print(window);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        File png = new File("target/start-" + top.getClass().getSimpleName() + ".png");
        // 720 by 1280 pixels is the configured 360 by 640 dp screen at xhdpi's density of 2.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The screen is drawn first and the dialog over it, as on the phone.
        draw(top.getWindow().getDecorView(), canvas);
        if (window != top.getWindow().getDecorView()) {
            draw(window, canvas);
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getPath());
    }

    private static void draw(View view, Canvas canvas) {
        // Measured to fill the bitmap exactly, so a dialog window is laid out full-size over the
        // screen.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
        view.draw(canvas);
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree, which is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * The app's data folder in Robolectric's temporary directory, made before the app (which is
     * created lazily) so that the app finds the kept state in it.
     */
    private static Path dataDir() {
        return RuntimeEnvironment.getTempDirectory().createIfNotExists("com.ab.vectronix-dataDir");
    }
}
