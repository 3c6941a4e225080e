/*
 * Exercises the environment screen: values entered by hand, taken from the rangefinder's sensors
 * or fetched online. It checks how they reach the labels, the stored device data, the ballistic
 * solver and the stub rangefinder's setting slots. Each data source button cycles its source; with
 * a rangefinder the cycle passes through LRF, and without one it goes Manual to Online. Weather
 * comes from the test server's data and the last known GPS fix, refreshed by a simulated
 * pull-down. The helpers enter values through the edit popup, count the app's broadcasts and read
 * labels.
 */
package com.ab.vectronix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ab.vectronix.model.VectronixDeviceData;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.model.BTEvent;
import com.telradex.common.core.SolverService;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Solution;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stub.device.Rangefinder;

public class EnvironmentTest extends AppTestBase {

    @Test
    public void manualValuesAreKeptAndReachTheSolverAndTheRangefinder() {
        Rangefinder lrf = rangefinder();
        EnvironmentActivity screen = connect(EnvironmentActivity.class);
        // Computed before any change, with the starting values, as the baseline for the last
        // assertion.
        Solution before = SolverService.CalculateBallistics(new GunProfile(), 800);
        // The rangefinder's values come from its sensors (LRF); by hand they are MANUAL.
        assertEquals("LRF", text(screen, R.id.dataSourceButtonLabelTEMP));
        // Two taps per sensor move its source from LRF on to MANUAL, so the values entered below
        // are overrides.
        for (int source : new int[]{R.id.dataSourceSelectionButtonTEMP, R.id.dataSourceSelectionButtonPRESS, R.id.dataSourceSelectionButtonHUM}) {
            screen.findViewById(source).performClick();
            screen.findViewById(source).performClick();
        }
        assertEquals("MANUAL", text(screen, R.id.dataSourceButtonLabelHUM));
        enter(screen, R.id.ll_temperature, "75");
        enter(screen, R.id.ll_pressure, "28.50");
        enter(screen, R.id.ll_humidity, "40");
        // Only wind speed 1 is entered. Wind speed 2 follows it up to 10, as the second 10.000 in
        // the slots shows.
        enter(screen, R.id.ll_windspeed1, "10");
        screen.findViewById(R.id.ll_winddirection).performClick();
        idle();
        Dialog clock = ShadowDialog.getLatestDialog();
        View dial = clock.findViewById(R.id.v_winddirection);
        // A touch at the dial's left edge, halfway down, picks 270 degrees, later shown as 9:00.
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, dial.getHeight() / 2f, 0));
        clock.findViewById(R.id.confirm_button).performClick();
        waitFor("the values on the rangefinder", () -> "270.000".equals(lrf.settings[Rangefinder.WD]));
        // Slots 5 to 13 hold wind direction and both wind speeds. Then come temperature, pressure
        // and humidity, each followed by a 1 while that value is manual.
        assertEquals("270.000,10.000,10.000,75.000,1,28.500,1,40.000,1", String.join(",", Arrays.copyOfRange(lrf.settings, 5, 14)));

        // Leave, and start the app again.
        screen.finish();
        // Zeroing the static values and binding resources again makes the new screen load them
        // from storage. The checks below therefore show the values were saved, not just left in
        // memory.
        VectronixDeviceData.temp = VectronixDeviceData.pressure = VectronixDeviceData.humidity = VectronixDeviceData.ws1 = VectronixDeviceData.wd = 0;
        ((VectronixShootingSolutions) RuntimeEnvironment.getApplication()).bindResources(RuntimeEnvironment.getApplication());
        screen = launch(EnvironmentActivity.class);
        assertEquals("9:00/270°", text(screen, R.id.env_wind_direction));
        assertEquals("10.0 mph", text(screen, R.id.env_ws1));
        assertEquals("75.0 °F", text(screen, R.id.env_tmp));
        assertEquals("28.50 INHG", text(screen, R.id.env_pressure));
        assertEquals(" 40 %", text(screen, R.id.env_humidity));
        // A new Environment loaded from device data gets the entered values.
        Environment env = new Environment();
        env.loadDeviceData();
        assertArrayEquals(new double[]{270, 10, 75, 28.5, 40}, new double[]{env.winddirection, env.windspeed, env.temperature, env.pressure, env.humidity}, 1e-9);
        Solution after = SolverService.CalculateBallistics(new GunProfile(), 800);
        // Thinner air drops less; the wind now comes from the left instead of the right.
        assertTrue(after.elevation < before.elevation && after.windage * before.windage < 0);
    }

    @Test
    public void temperatureFromTheRangefinderSensors() {
        Rangefinder lrf = rangefinder();
        // The sensor reads 41 while the manual entry is 75, so the label shows which one is in
        // force.
        lrf.temperature = 41;
        EnvironmentActivity screen = connect(EnvironmentActivity.class);
        View source = screen.findViewById(R.id.dataSourceSelectionButtonTEMP);
        source.performClick();
        source.performClick();
        enter(screen, R.id.ll_temperature, "75");
        // Manual -> the rangefinder's sensor: the override is lifted and its reading shows.
        source.performClick();
        assertEquals("LRF", text(screen, R.id.dataSourceButtonLabelTEMP));
        waitFor("the sensor's temperature", () -> text(screen, R.id.env_tmp).equals("41.0 °F"));
        // The flag slot after the temperature drops to 0 once the sensor supplies it.
        assertEquals("0", lrf.settings[Rangefinder.TEMP + 1]);
        // The edit icon turns to the gray drawable while the sensor is the source.
        assertEquals(R.drawable.binoicongray, shadowOf(((ImageView) screen.findViewById(R.id.manualEditIconTemp)).getDrawable()).getCreatedFromResId());
        assertEquals(41, VectronixDeviceData.temp, 1e-9);
    }

    @Test
    public void aNewSourceReachesTheRangefinderBeforeItsSensorsAreAsked() throws Exception {
        Rangefinder lrf = rangefinder();
        EnvironmentActivity screen = connect(EnvironmentActivity.class);
        waitFor("the weather", () -> shown(screen, R.id.cv_localWeather));
        // The link is busy with an earlier command while the source changes.
        CountDownLatch busy = new CountDownLatch(1);
        // This event blocks the Bluetooth queue until the latch opens, so the source change must
        // queue behind it rather than go out at once.
        BluetoothLeService.sendMessage(new BTEvent("busy") {
            @Override
            public void run() {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        // Earlier commands are skipped, so only those caused by the source change are checked.
        int sent = lrf.received.size();
        screen.findViewById(R.id.dataSourceSelectionButtonPRESS).performClick();
        assertEquals("INTERNET", text(screen, R.id.dataSourceButtonLabelPRESS));
        busy.countDown();
        // Waiting for :GS and for pending_bs to be false lets the order check run on a finished
        // exchange.
        waitFor("the sensors' answer", () -> lrf.received.stream().skip(sent).anyMatch(":GS"::equals) && !VectronixDeviceData.pending_bs);
        List<String> order = lrf.received.stream().skip(sent).toList();
        // :BS must come first and :GS second, so the sensors are asked only after the new source
        // is sent.
        assertTrue(order.toString(), order.get(0).startsWith(":BS") && order.get(1).equals(":GS"));
        waitFor("the :GS answer", () -> VectronixDeviceData.pressure == 29.65);
        assertEquals("29.65 INHG", text(screen, R.id.env_pressure));
    }

    @Test
    public void enteredValuesKeepTheirBounds() {
        EnvironmentActivity screen = connect(EnvironmentActivity.class);
        View source = screen.findViewById(R.id.dataSourceSelectionButtonTEMP);
        source.performClick();
        source.performClick();
        // 200 is above the 150 °F limit, so the value is clamped to it and a toast states the
        // range.
        enter(screen, R.id.ll_temperature, "200");
        assertEquals("Enter a value between -40.0 °F and 150.0 °F.", ShadowToast.getTextOfLatestToast());
        assertEquals("150.0 °F", text(screen, R.id.env_tmp));

        // Wind speed 1 never exceeds wind speed 2: the other one follows.
        enter(screen, R.id.ll_windspeed1, "12");
        assertEquals("12.0 mph", text(screen, R.id.env_ws2));
        enter(screen, R.id.ll_windspeed2, "4");
        assertEquals("4.0 mph", text(screen, R.id.env_ws1));
        // 80 is clamped to the 50 mph maximum.
        enter(screen, R.id.ll_windspeed2, "80");
        assertEquals("50.0 mph", text(screen, R.id.env_ws2));
    }

    @Test
    public void refreshShowsTheWeatherAndFeedsTheOnlineValues() throws Exception {
        // No rangefinder here, so the banner is filled only from the test server's weather data.
        EnvironmentActivity screen = launch(EnvironmentActivity.class);
        waitFor("the weather", () -> shown(screen, R.id.cv_localWeather));
        assertEquals("SEATTLE", text(screen, R.id.tv_enviro_banner_city));
        assertEquals("LIGHT RAIN", text(screen, R.id.tv_enviro_banner_summery));
        assertEquals("54.5°F", text(screen, R.id.tv_enviro_banner_temp));
        assertEquals("29.65 inHg", text(screen, R.id.tv_enviro_banner_pressure));
        assertEquals("81 %", text(screen, R.id.tv_enviro_banner_humidity));
        assertEquals(R.mipmap.id_10d, shadowOf(((ImageView) screen.findViewById(R.id.iv_weather)).getDrawable()).getCreatedFromResId());

        // Without a rangefinder the source goes Manual -> Online.
        screen.findViewById(R.id.dataSourceSelectionButtonTEMP).performClick();
        assertEquals("INTERNET", text(screen, R.id.dataSourceButtonLabelTEMP));
        assertEquals("54.5 °F", text(screen, R.id.env_tmp));

        // The new GPS fix makes the refresh fetch other weather. The online temperature source
        // then shows 75.2 °F and stores it.
        moveTo(39.7392, -104.9903);
        SwipeRefreshLayout srl = screen.findViewById(R.id.srl_refresh);
        pullDown(srl);
        waitFor("the refreshed weather", () -> !srl.isRefreshing());
        assertEquals("DENVER", text(screen, R.id.tv_enviro_banner_city));
        assertEquals("75.2 °F", text(screen, R.id.env_tmp));
        assertEquals("29.92 INHG", text(screen, R.id.env_pressure));
        Environment env = new Environment();
        env.loadDeviceData();
        assertEquals(75.2, env.temperature, 1e-9);
    }

    @Test
    public void withoutAnAnswerTheOfflinePanelShows() throws Exception {
        // Renaming the server's weather folder leaves the request unanswered. The finally block
        // renames it back if the test fails before the inner move.
        Path hidden = Files.move(serverData.resolve("weather"), serverData.resolve("weather-off"));
        try {
            EnvironmentActivity screen = launch(EnvironmentActivity.class);
            // One WEATHER_UPDATED broadcast still arrives without an answer, and the offline panel
            // replaces the weather card.
            waitFor("an answer", () -> broadcasts("com.ab.broadcast.WEATHER_UPDATED") == 1 && shown(screen, R.id.ll_offlineWeather));
            assertTrue(!shown(screen, R.id.cv_localWeather));

            Files.move(hidden, serverData.resolve("weather"));
            screen.findViewById(R.id.ll_offlineRefreshButton).performClick();
            waitFor("the weather", () -> shown(screen, R.id.cv_localWeather) && !shown(screen, R.id.ll_offlineWeather));
        } finally {
            if (Files.exists(hidden)) Files.move(hidden, serverData.resolve("weather"));
        }
    }

    @Test
    public void theLastGpsFixGivesTheLatitude() throws Exception {
        Rangefinder lrf = rangefinder();
        EnvironmentActivity screen = connect(EnvironmentActivity.class);
        // The latitude reaches slot 14 rounded to three decimals: 61.2181 becomes "61.218", while
        // the stored data keeps all four.
        moveTo(61.2181, -149.9003);
        pullDown(screen.findViewById(R.id.srl_refresh));
        waitFor("the latitude on the rangefinder", () -> lrf.settings[14].equals("61.218"));
        Environment env = new Environment();
        env.loadDeviceData();
        assertEquals(61.2181, env.latitude, 1e-9);
    }

    @Test
    public void withoutARangefinderValuesCannotBeEditedAndSourcesSkipTheDevice() throws Exception {
        EnvironmentActivity screen = launch(EnvironmentActivity.class);
        // Without a connection, a tap on a value row only toasts and opens no edit popup.
        screen.findViewById(R.id.ll_temperature).performClick();
        assertEquals(screen.getString(R.string.connectToEditMessage), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());

        // Manual -> Online -> Manual: the field is editable again (enable() was empty).
        View temp = screen.findViewById(R.id.env_tmp);
        screen.findViewById(R.id.dataSourceSelectionButtonTEMP).performClick();
        assertTrue(!temp.isEnabled());
        screen.findViewById(R.id.dataSourceSelectionButtonTEMP).performClick();
        assertEquals("MANUAL", text(screen, R.id.dataSourceButtonLabelTEMP));
        assertTrue(temp.isEnabled() && temp.isFocusable());

        // Wind speed 2 has only a manual source: its button keeps it so.
        screen.findViewById(R.id.dataSourceSelectionButtonWS2).performClick();
        assertEquals("MANUAL", text(screen, R.id.dataSourceButtonLabelWS2));
        assertTrue(screen.findViewById(R.id.env_ws2).isEnabled());

        // Humidity taken online and then kept by hand shows the value in use, not a stale one.
        waitFor("the weather", () -> shown(screen, R.id.cv_localWeather));
        // Humidity switches to online. The forced refresh gives a second WEATHER_UPDATED, the
        // first coming from the launch.
        screen.findViewById(R.id.dataSourceSelectionButtonHUM).performClick();
        SwipeRefreshLayout srl = screen.findViewById(R.id.srl_refresh);
        pullDown(srl);
        waitFor("the answer taken", () -> broadcasts("com.ab.broadcast.WEATHER_UPDATED") == 2 && !srl.isRefreshing());
        idle();
        // Switching back to manual keeps the online 81 % as the manual value and stores it.
        screen.findViewById(R.id.dataSourceSelectionButtonHUM).performClick();
        assertEquals("MANUAL", text(screen, R.id.dataSourceButtonLabelHUM));
        assertEquals(" 81 %", text(screen, R.id.env_humidity));
        assertEquals(81, VectronixDeviceData.humidity, 1e-9);

        // Only a forced refresh fetches again within 30 minutes.
        launch(EnvironmentActivity.class);
        // The pause and idle give any fetch started by the relaunch time to broadcast. A count
        // still at 2 shows none was made.
        com.telradex.common.Utilities.sleep(200);
        idle();
        assertEquals(2, broadcasts("com.ab.broadcast.WEATHER_UPDATED"));
    }

    /**
     * Opens the row's edit popup, types the value and confirms. The popup is read as the latest
     * dialog, so value rows need a connection for this to work.
     */
    private static void enter(EnvironmentActivity screen, int row, String value) {
        screen.findViewById(row).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((TextView) popup.findViewById(R.id.input_value)).setText(value);
        popup.findViewById(R.id.confirm_button).performClick();
    }

    /**
     * Counts the broadcast intents Robolectric recorded for the application with that action.
     * Callers compare the count with absolute numbers, so every broadcast of the action counts.
     */
    private static long broadcasts(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    /**
     * Sets the last known GPS fix, which the app reads when it refreshes weather and latitude.
     */
    private static void moveTo(double lat, double lon) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /**
     * A finger drags the screen's content down by 400 px; the spinner shows, and when its
     * animation ends (an end that Robolectric's views never draw) the layout tells the app.
     */
    private static void pullDown(SwipeRefreshLayout view) throws ReflectiveOperationException {
        // All events share one down time. MOVE steps of 20 px from 120 to 500 make a 400 px drag,
        // and UP at 500 releases it.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 500; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 520, MotionEvent.ACTION_UP, 100, 500, 0));
        assertTrue(view.isRefreshing());
        // mRefreshListener is a private field of the library, so getDeclaredField throws if it is
        // renamed.
        Field end = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        end.setAccessible(true);
        ((Animation.AnimationListener) end.get(view)).onAnimationEnd(null);
    }

    /**
     * True only for VISIBLE; both INVISIBLE and GONE count as hidden.
     */
    private static boolean shown(EnvironmentActivity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(EnvironmentActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
