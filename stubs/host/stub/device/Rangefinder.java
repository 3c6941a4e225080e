package stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stands in for the laser rangefinder, a Bluetooth LE device that can't be had here, on
 * Robolectric's Bluetooth shadows. While in range it advertises as NAME at ADDRESS (the app's LE
 * scan finds it, also when it comes in range during a scan), takes one GATT connection at a time
 * (an attempt made while it is away completes when it comes back), and offers the RT service with
 * TX (fff1, the app writes) and RX (fff2, notifies, 0x2902 descriptor). It answers the app's lines
 * (ending in "\r") on RX, in pieces of at most MTU - 3 bytes:
 *
 *   :DD          -> :BS,<settings>  :VR,<firmware>,<abVersion>  :RC,<laserClass>,<calibration>
 *   :GS          -> :GS,<temp>,<pressure>,<humidity>,0,0,<ws1>,<wd>,0,0,<battery V>,<ws2>,*HH
 *   :MR          -> :SL,<range>,0,<elevation>,<windage1>,<tof>,<energy>,<velocity>,0,<inclination>,
 *                   <azimuth>,0,0,<battery V>,0,<windage2>,0,0,0,0,<profile name>,*HH
 *   :BS,...      stores the 33 settings fields     :TS,<slot>,... stores that target
 *   :DT,<slot>   -> :TS of that slot (an empty slot reads as zeros named None)
 *   :SW,...      stores the stopwatch              :SC,... stores the calibration (the class stays)
 *   :AU,<slot>   selects the profile slot (also as the current profile); :AN :AP :AV :AC :AM fill
 *                it, :AS stores it; :AG,<count> keeps slots 1..count
 *   :GB          reboots into the bootloader, which advertises at BOOT_ADDRESS as ab-vectronix-dfu
 *                (AB-VECSS-DFU-1M-L for a CLASS1M laser)
 *
 * A setting changed on the device (change) is reported with :BS. ",*HH" is the XOR of the bytes
 * before it in two hex digits. Bootloader: ":FW,<size>,<CRC-32 hex>"
 * -> ":FW,OK", the file's raw bytes, ":FE" -> ":FE,OK" when size and CRC match and the file is a
 * zip whose manifest.txt names this laser class (class=) and a version (version=), which it then
 * runs (it reboots into the rangefinder), else ":FE,ERR".
 *
 * A ranging reports the range that whoever drives it sets (yards; sent in the distance unit of the
 * settings) and the row of the holds table with the nearest range; it computes no ballistics.
 * Replies come from the device's own thread, as from a radio.
 */
public class Rangefinder
{
    public static final String NAME = "VectorX";
    public static final String ADDRESS = "C4:7F:51:00:10:01";
    public static final String BOOT_ADDRESS = "C4:7F:51:00:10:02";
    public static final UUID SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    public static final UUID TX = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID RX = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Positions in settings (the :BS fields).
     */
    public static final int WD = 5, WS1 = 6, WS2 = 7, TEMP = 8, DISTANCE_UNITS = 18, HOLD_UNITS = 21, LASER_MODE = 27, TARGETS_UUID = 30, PROFILE = 31;

    public final String[] settings = ":BS,0,0,30,0,90.000,5.000,10.000,59.000,0,29.920,0,50.000,0,47.600,0.000,0.000,0.000,0,0,0,0,0,0,0,0,0,0,0,0,0,1,10".split(",");
    public final String[] targets = new String[26];
    /**
     * Stored profiles: slot -> command (":AN", ":AP", ...) -> line.
     */
    public final Map<Integer, Map<String, String>> profiles = new ConcurrentSkipListMap<>();
    public volatile String stopwatch = ":SW,0,0,0,0";
    public volatile String laserClass = "CLASS1";
    /**
     * The :RC fields after the class: range offset, inclination offset, txhv, offsetfarcal, part.
     */
    public volatile String calibration = "1098.943,16.013,-17927,9960,PM3BI3011";
    public volatile int firmware = 175;
    public volatile int abVersion = 12;
    public volatile double range = 0;
    public volatile double inclination = 0, azimuth = 0, battery = 3.0;
    /**
     * Its sensors, reported by :GS unless the settings override them.
     */
    public volatile double temperature = 59, pressure = 29.92, humidity = 50;
    /**
     * The next reply arrives with one character changed, as after radio noise.
     */
    public volatile boolean garbleNext = false;
    /**
     * Every line the app sent, in order.
     */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private final List<double[]> holds = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r ->
    {
        Thread thread = new Thread(r, "Rangefinder");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean visible = false;
    private volatile boolean bootloader = false;
    private volatile Link link;
    private volatile BluetoothGatt waiting;
    /**
     * Main thread only.
     */
    private ScanResult advertisement;
    private Map<String, String> editing = new TreeMap<>();
    private int editSlot = 1;
    private ByteArrayOutputStream image;
    private long imageSize;
    private long imageCrc;

    public Rangefinder()
    {
        shadowOf(device(ADDRESS)).setGattConnectionInterceptor(gatt -> connecting(gatt, false));
        shadowOf(device(BOOT_ADDRESS)).setGattConnectionInterceptor(gatt -> connecting(gatt, true));
        radio.scheduleWithFixedDelay(() ->
        {
            if (visible && link == null)
            {
                main.post(this::pushAdvertisement);
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Adds a row of the holds table: elevation (negative = up) and windages (positive = left) in
     * MRAD, which the app shows in the user's hold unit; TOF in s, remaining velocity (fps) and
     * energy (ft-lb).
     */
    public Rangefinder holds(double range, double elevation, double windage1, double windage2, double tof, double velocity, double energy)
    {
        holds.add(new double[]{range, elevation, windage1, windage2, tof, velocity, energy});
        return this;
    }

    /**
     * The PIN its display shows for pairing, made from its name.
     */
    public String pin()
    {
        int code = 0;

        for (byte b : NAME.getBytes(StandardCharsets.US_ASCII))
        {
            code += (b + code + (code % 34) * 11 + 7) * 570;
        }

        return String.valueOf(code * 3 < 0 ? code * -3 : code * 3);
    }

    /**
     * A setting changed on the device itself, which then reports its settings to the app.
     */
    public void change(int field, String value)
    {
        settings[field] = value;
        Link l = link;

        if (l != null)
        {
            radio.execute(() -> l.send(String.join(",", settings)));
        }
    }

    /**
     * Its measure button is pressed: it takes a ranging and reports it, as it answers :MR.
     */
    public void measure()
    {
        Link l = link;

        if (l != null)
        {
            radio.execute(() -> command(l, ":MR", new String[]{":MR"}));
        }
    }

    public boolean isBootloader()
    {
        return bootloader;
    }

    public boolean isConnected()
    {
        return link != null;
    }

    public Rangefinder inRange()
    {
        visible = true;
        onMain(this::advertise);
        return this;
    }

    /**
     * Leaves range: the link drops and it is no longer found.
     */
    public void outOfRange()
    {
        visible = false;
        dropLink();
        onMain(this::unlist);
    }

    /**
     * As a device left in its bootloader by a broken update: it runs its bootloader.
     */
    public Rangefinder inBootloader()
    {
        reboot(true);
        return this;
    }

    public void shutdown()
    {
        outOfRange();
        radio.shutdownNow();
    }

    /**
     * Writes what it keeps when switched off (settings, targets, profiles) to file.
     */
    public void save(Path file) throws IOException
    {
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file)))
        {
            out.writeObject(new Object[]{settings, targets, new TreeMap<>(profiles)});
        }
    }

    /**
     * Takes back what save wrote.
     */
    @SuppressWarnings("unchecked")
    public void load(Path file) throws IOException, ClassNotFoundException
    {
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file)))
        {
            Object[] memory = (Object[]) in.readObject();
            System.arraycopy((String[]) memory[0], 0, settings, 0, settings.length);
            System.arraycopy((String[]) memory[1], 0, targets, 0, targets.length);
            profiles.putAll((Map<Integer, Map<String, String>>) memory[2]);
        }
    }

    //region Radio
    private static BluetoothDevice device(String address)
    {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    private static ShadowBluetoothLeScanner scanner()
    {
        return Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /**
     * Advertising and the scanner's stored results belong to the main thread, where the app scans.
     */
    private void onMain(Runnable action)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            action.run();
        }
        else
        {
            main.post(action);
        }
    }

    private void advertise()
    {
        if (!visible)
        {
            return;
        }

        String name = !bootloader ? NAME : laserClass.equalsIgnoreCase("CLASS1M") ? "AB-VECSS-DFU-1M-L" : "ab-vectronix-dfu";
        BluetoothDevice device = device(bootloader ? BOOT_ADDRESS : ADDRESS);
        shadowOf(device).setName(name);
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[5 + text.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (text.length + 1);
        record[4] = 0x09;
        System.arraycopy(text, 0, record, 5, text.length);
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record), -55, SystemClock.elapsedRealtimeNanos());
        scanner().addScanResult(advertisement);
        pushAdvertisement();

        synchronized (this)
        {
            BluetoothGatt attempt = waiting;
            waiting = null;

            if (attempt != null && attempt.getDevice() == device && link == null && !shadowOf(attempt).isClosed())
            {
                attach(attempt);
            }
        }
    }

    private void pushAdvertisement()
    {
        if (visible && advertisement != null)
        {
            for (ScanCallback callback : scanner().getScanCallbacks())
            {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
            }
        }
    }

    private void unlist()
    {
        Set<ScanResult> stored = ReflectionHelpers.getField(scanner(), "scanResults");
        stored.remove(advertisement);
        advertisement = null;
    }

    private synchronized void connecting(BluetoothGatt gatt, boolean toBootloader)
    {
        if (link != null && shadowOf(link.gatt).isClosed())
        {
            link = null;
        }

        if (visible && bootloader == toBootloader && link == null)
        {
            attach(gatt);
        }
        else
        {
            waiting = gatt;
        }
    }

    private void attach(BluetoothGatt gatt)
    {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(rx);

        Link l = new Link(gatt, shadowOf(gatt).getGattCallback(), rx);
        shadowOf(gatt).setGattCallback(l);
        link = l;
        radio.execute(() -> shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress()));
    }

    /**
     * Ends the connection from the device's side, as when it leaves range or restarts.
     */
    private void dropLink()
    {
        Link l;

        synchronized (this)
        {
            l = link;
            link = null;
        }

        if (l != null && !shadowOf(l.gatt).isClosed())
        {
            shadowOf(l.gatt).notifyDisconnection(l.gatt.getDevice().getAddress());
        }
    }

    private void reboot(boolean toBootloader)
    {
        dropLink();
        bootloader = toBootloader;
        onMain(() ->
        {
            unlist();
            advertise();
        });
    }

    /**
     * The device's side of one connection: sees what the app writes and passes every callback on
     * to the app.
     */
    private final class Link extends BluetoothGattCallback
    {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic rx;
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        volatile int payload = 20;
        volatile boolean notifying = false;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic rx)
        {
            this.gatt = gatt;
            this.app = app;
            this.rx = rx;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
        {
            if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                synchronized (Rangefinder.this)
                {
                    if (link == this)
                    {
                        link = null;
                    }
                }
            }

            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status)
        {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status)
        {
            payload = mtu - 3;
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status)
        {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status)
        {
            byte[] data = characteristic.getValue().clone();
            radio.execute(() -> input(this, data));
            app.onCharacteristicWrite(g, characteristic, status);
        }

        void send(String text)
        {
            if (!notifying || link != this)
            {
                return;
            }

            byte[] bytes = (text + "\r").getBytes(StandardCharsets.US_ASCII);

            if (garbleNext)
            {
                garbleNext = false;
                bytes[text.lastIndexOf(",*") > 0 ? text.lastIndexOf(",*") - 1 : text.length() / 2] ^= 1;
            }

            for (int offset = 0; offset < bytes.length; offset += payload)
            {
                byte[] piece = Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + payload));
                rx.setValue(piece);
                app.onCharacteristicChanged(gatt, rx, piece);
            }
        }
    }
    //endregion

    //region Protocol
    private void input(Link l, byte[] data)
    {
        for (byte b : data)
        {
            if (image != null && image.size() < imageSize)
            {
                image.write(b);
            }
            else if (b == '\r' || b == '\n')
            {
                if (l.line.size() > 0)
                {
                    String text = l.line.toString(StandardCharsets.US_ASCII);
                    l.line.reset();
                    received.add(text);

                    try
                    {
                        if (bootloader)
                        {
                            bootloaderCommand(l, text.split(","));
                        }
                        else
                        {
                            command(l, text, text.split(","));
                        }
                    }
                    catch (RuntimeException e)
                    {
                        // A malformed command is ignored, as by the device.
                    }
                }
            }
            else
            {
                l.line.write(b);
            }
        }
    }

    private void command(Link l, String text, String[] f)
    {
        switch (f[0])
        {
            case ":DD":
                l.send(String.join(",", settings));
                l.send(":VR," + firmware + "," + abVersion);
                l.send(":RC," + laserClass + "," + calibration);
                break;
            case ":GS":
                l.send(checked(String.format(Locale.ENGLISH, ":GS,%.1f,%.2f,%.1f,0,0,%s,%s,0,0,%.2f,%s",
                        overridden(9) ? Double.parseDouble(settings[TEMP]) : temperature,
                        overridden(11) ? Double.parseDouble(settings[10]) : pressure,
                        overridden(13) ? Double.parseDouble(settings[12]) : humidity,
                        settings[WS1], settings[WD], battery, settings[WS2])));
                break;
            case ":MR":
                double[] h = nearestHolds();
                l.send(checked(String.format(Locale.ENGLISH, ":SL,%.1f,0,%.2f,%.2f,%.3f,%.0f,%.0f,0,%.1f,%.1f,0,0,%.2f,0,%.2f,0,0,0,0,%s",
                        "1".equals(settings[DISTANCE_UNITS]) ? range * 0.9144 : range, h[1], h[2], h[4], h[6], h[5],
                        inclination, azimuth, battery, h[3], profileName())));
                break;
            case ":BS":
                if (f.length == settings.length)
                {
                    System.arraycopy(f, 0, settings, 0, f.length);
                }
                break;
            case ":TS":
                targets[Integer.parseInt(f[1])] = text;
                break;
            case ":DT":
                int slot = Integer.parseInt(f[1]);
                l.send(targets[slot] != null ? targets[slot] : String.format(Locale.ENGLISH, ":TS,%02d,MIL,0", slot) + ",0".repeat(23) + ",None");
                break;
            case ":SW":
                stopwatch = text;
                break;
            case ":SC":
                calibration = text.substring(4);
                break;
            case ":AU":
                editSlot = Integer.parseInt(f[1]);
                settings[PROFILE] = String.valueOf(editSlot);
                editing = new TreeMap<>();
                break;
            case ":AN":
            case ":AP":
            case ":AV":
            case ":AC":
            case ":AM":
                editing.put(f[0], text);
                break;
            case ":AS":
                profiles.put(editSlot, editing);
                editing = new TreeMap<>();
                break;
            case ":AG":
                int count = Integer.parseInt(f[1]);
                profiles.keySet().removeIf(s -> s > count);
                break;
            case ":GB":
                reboot(true);
                break;
            default:
                break;
        }
    }

    private void bootloaderCommand(Link l, String[] f) throws RuntimeException
    {
        if (f[0].equals(":FW"))
        {
            imageSize = Long.parseLong(f[1]);
            imageCrc = Long.parseLong(f[2], 16);
            image = new ByteArrayOutputStream();
            l.send(":FW,OK");
        }
        else if (f[0].equals(":FE") && image != null)
        {
            byte[] file = image.toByteArray();
            image = null;
            CRC32 crc = new CRC32();
            crc.update(file);
            Properties manifest = file.length == imageSize && crc.getValue() == imageCrc ? manifest(file) : new Properties();

            if (laserClass.equalsIgnoreCase(manifest.getProperty("class")) && manifest.getProperty("version") != null)
            {
                firmware = Integer.parseInt(manifest.getProperty("version").trim());
                l.send(":FE,OK");
                reboot(false);
            }
            else
            {
                l.send(":FE,ERR");
            }
        }
    }

    private static Properties manifest(byte[] zip)
    {
        Properties manifest = new Properties();

        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
        {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
            {
                if (entry.getName().equals("manifest.txt"))
                {
                    manifest.load(in);
                }
            }
        }
        catch (IOException e)
        {
            manifest.clear();
        }

        return manifest;
    }

    private boolean overridden(int field)
    {
        return !settings[field].equals("0");
    }

    private double[] nearestHolds()
    {
        double[] nearest = null;

        for (double[] row : holds)
        {
            if (nearest == null || Math.abs(row[0] - range) < Math.abs(nearest[0] - range))
            {
                nearest = row;
            }
        }

        return nearest != null ? nearest : new double[7];
    }

    private String profileName()
    {
        Map<String, String> profile = profiles.get(Integer.parseInt(settings[PROFILE]));
        return profile != null && profile.containsKey(":AN") ? profile.get(":AN").substring(4) : "Profile " + settings[PROFILE];
    }

    public static String checked(String line)
    {
        int sum = 0;

        for (byte b : line.getBytes(StandardCharsets.US_ASCII))
        {
            sum ^= b & 0xFF;
        }

        return line + String.format(",*%02X", sum);
    }
    //endregion
}
