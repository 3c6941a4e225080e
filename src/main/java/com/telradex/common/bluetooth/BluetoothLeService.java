package com.telradex.common.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.telradex.common.Log;
import com.telradex.common.ProfileManager;
import com.telradex.common.Utilities;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.BTRecurringEvent;
import com.telradex.common.model.GunProfile;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The link to the rangefinder over Bluetooth LE, bound by every Bluetooth screen.
 *
 * Link: connect, discover services, take the first gattHandlers entry whose RT service holds
 * its TX and RX characteristics, Activate it, request its MTU, enable notifications on RX (CCCD
 * write). Only then is the link ready and "ACTION_BT_CONNECTED" sent; a lost link sends
 * "ACTION_GATT_DISCONNECTED" and clears rx_lrf_data_dump.
 *
 * Wire: the app writes text lines to TX, each ending in "\r" (added when missing), in pieces
 * of at most MTU - 3 bytes, each piece waiting for its write confirmation. The device notifies
 * text on RX; "\r" and "\n" end a line. Each line goes to every rxHandlers entry, then out as
 * the app broadcast "com.ab.broadcast.RX" (extras "messageType" = first 3 characters,
 * "message" = the line).
 *
 * Events queued with sendMessage and recurring events run one at a time, in order, on one
 * event thread.
 */
public class BluetoothLeService extends Service
{
    public static BluetoothLeService mBluetoothLeService;

    public static String rangefinderName;
    public static String rangefinderAddress;

    /**
     * Set by the app once the device reported its settings after connecting; cleared when the
     * link drops.
     */
    public static volatile boolean rx_lrf_data_dump = false;
    public static boolean btConnected = false;
    public static boolean sync_needed = false;
    public static volatile boolean rangefinder_connect_thread_running = false;

    public static UUID rtUUID;
    public static UUID txUUID;

    public static List<DeviceData> rxHandlers = new CopyOnWriteArrayList<>();
    public static List<GattAttributesBase> gattHandlers = new CopyOnWriteArrayList<>();
    public static List<DeviceFilter> devicesFilters = new CopyOnWriteArrayList<>();

    /**
     * The auto-connect thread keeps trying while this is set. runConnectThread sets it; screens
     * clear it to keep the service from reconnecting (pairing, firmware update).
     */
    public volatile boolean bleThreadEnabled = false;

    private static final long CONNECT_TIMEOUT_MS = 20000;
    private static final long WRITE_TIMEOUT_MS = 2000;
    private static final long PACE_MS = 20;

    private static volatile Thread eventThread;
    private static final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor(r ->
    {
        Thread thread = new Thread(r, "BTEvents");
        thread.setDaemon(true);
        eventThread = thread;
        return thread;
    });
    private static final Map<String, ScheduledFuture<?>> recurringEvents = new HashMap<>();

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private volatile BluetoothGatt mBluetoothGatt;
    /**
     * The callback of the current link. Callbacks of an older link are ignored.
     */
    private volatile GattCallback mGattCallback;
    private volatile int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    private volatile boolean ready = false;
    private String mDeviceName;
    private String mDeviceAddress;
    private GattAttributesBase attributes;
    private volatile BluetoothGattCharacteristic txCharacteristic;
    private BluetoothGattCharacteristic rxCharacteristic;
    private int payloadSize = 20;
    private final ByteArrayOutputStream rxLine = new ByteArrayOutputStream();
    private final Semaphore writeDone = new Semaphore(0);
    private volatile int writeStatus;
    private final Object writeLock = new Object();

    public class LocalBinder extends Binder
    {
        public BluetoothLeService getService()
        {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    //region Events
    /**
     * Queues the event; events run one after another in the order queued. An event that throws
     * is logged and the next one runs.
     */
    public static void sendMessage(BTEvent event)
    {
        events.execute(() -> runEvent(event));
    }

    /**
     * Runs the event every event.period ms on the event thread, replacing an event of the same
     * name registered before.
     */
    public static synchronized void registerBTHandler(BTRecurringEvent event)
    {
        ScheduledFuture<?> previous = recurringEvents.put(event.name, events.scheduleAtFixedRate(() -> runEvent(event), event.period, event.period, TimeUnit.MILLISECONDS));

        if (previous != null)
        {
            previous.cancel(false);
        }
    }

    private static void runEvent(BTEvent event)
    {
        try
        {
            event.run();
        }
        catch (Exception e)
        {
            Log.e("BTEvent", event.name + ": " + e);
        }
    }
    //endregion

    //region Connection
    public boolean initialize()
    {
        if (mBluetoothAdapter == null)
        {
            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        }

        return mBluetoothAdapter != null;
    }

    /**
     * Connects to the stored rangefinder in the background and keeps trying (an attempt that
     * gets no answer in 20 s is dropped) until connected, until bleThreadEnabled is cleared or
     * while no rangefinder is stored. Only one such thread runs.
     */
    public void runConnectThread()
    {
        bleThreadEnabled = true;

        synchronized (BluetoothLeService.class)
        {
            if (rangefinder_connect_thread_running)
            {
                return;
            }

            rangefinder_connect_thread_running = true;
        }

        new Thread(() ->
        {
            long attemptStarted = System.currentTimeMillis();

            try
            {
                while (bleThreadEnabled && mConnectionState != BluetoothProfile.STATE_CONNECTED && rangefinderAddress != null && !rangefinderAddress.isEmpty())
                {
                    if (mConnectionState == BluetoothProfile.STATE_DISCONNECTED)
                    {
                        attemptStarted = System.currentTimeMillis();

                        // Checked again under the lock, so a disconnect() that follows clearing
                        // bleThreadEnabled also ends an attempt started just before it.
                        synchronized (this)
                        {
                            if (bleThreadEnabled)
                            {
                                connect(rangefinderName, rangefinderAddress);
                            }
                        }
                    }
                    else if (System.currentTimeMillis() - attemptStarted > CONNECT_TIMEOUT_MS)
                    {
                        disconnect();
                    }

                    Utilities.sleep(1000);
                }
            }
            finally
            {
                rangefinder_connect_thread_running = false;
            }
        }, "BTConnect").start();
    }

    public boolean connect(BTDevice device)
    {
        return connect(device.getName(), device.getAddress());
    }

    /**
     * Starts connecting, dropping any link to another device first. True when the attempt
     * started or the device is already connected or connecting; name is what
     * getConnectedDeviceName reports (the device's own name when null).
     */
    public synchronized boolean connect(String name, String address)
    {
        if (!initialize() || address == null || address.isEmpty())
        {
            return false;
        }

        if (address.equals(mDeviceAddress) && mConnectionState != BluetoothProfile.STATE_DISCONNECTED)
        {
            return true;
        }

        dropLink();

        try
        {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            mDeviceName = name != null ? name : device.getName();
            mDeviceAddress = address;
            mConnectionState = BluetoothProfile.STATE_CONNECTING;

            GattCallback callback = new GattCallback();
            mGattCallback = callback;
            BluetoothGatt gatt = device.connectGatt(this, false, callback, BluetoothDevice.TRANSPORT_LE);

            if (gatt == null)
            {
                dropLink();
                return false;
            }

            if (mGattCallback == callback)
            {
                mBluetoothGatt = gatt;
            }

            return true;
        }
        catch (IllegalArgumentException | SecurityException e)
        {
            Log.e("BLE", "connect " + address + ": " + e);
            dropLink();
            return false;
        }
    }

    public synchronized void disconnect()
    {
        BluetoothGatt gatt = mBluetoothGatt;
        mGattCallback = null;

        if (gatt != null)
        {
            try
            {
                gatt.disconnect();
            }
            catch (SecurityException e)
            {
                Log.e("BLE", "disconnect: " + e);
            }
        }

        dropLink();
    }

    /**
     * Releases the GATT client; a link still up counts as lost.
     */
    public synchronized void close()
    {
        dropLink();
    }

    /**
     * Closes the GATT client and resets the link state. Sends "ACTION_GATT_DISCONNECTED" when
     * the link had been up.
     */
    private synchronized void dropLink()
    {
        boolean wasConnected = mConnectionState == BluetoothProfile.STATE_CONNECTED;
        mGattCallback = null;

        if (mBluetoothGatt != null)
        {
            try
            {
                mBluetoothGatt.close();
            }
            catch (SecurityException e)
            {
                Log.e("BLE", "close: " + e);
            }

            mBluetoothGatt = null;
        }

        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        ready = false;
        btConnected = false;
        rx_lrf_data_dump = false;
        txCharacteristic = null;
        rxCharacteristic = null;
        payloadSize = 20;

        synchronized (rxLine)
        {
            rxLine.reset();
        }

        // Lets a writer waiting for a confirmation give up at once.
        writeDone.release();

        if (wasConnected)
        {
            broadcast(new Intent("ACTION_GATT_DISCONNECTED"));
        }
    }

    public boolean isReady()
    {
        return ready && mConnectionState == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isConnected()
    {
        return mConnectionState == BluetoothProfile.STATE_CONNECTED;
    }

    public int getConnectionState()
    {
        return mConnectionState;
    }

    /**
     * The name given when connecting (the stored rangefinder name for auto-connect), null when
     * not connected.
     */
    public String getConnectedDeviceName()
    {
        return isConnected() ? mDeviceName : null;
    }

    private void broadcast(Intent intent)
    {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
    //endregion

    //region GATT
    private class GattCallback extends BluetoothGattCallback
    {
        private boolean isCurrent()
        {
            return mGattCallback == this;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            if (!isCurrent())
            {
                return;
            }

            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                mBluetoothGatt = gatt;
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                DeviceData.deviceID = mDeviceAddress;

                if (!gatt.discoverServices())
                {
                    fail("service discovery did not start");
                }
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                Log.i("BLE", "Link lost, status " + status);
                dropLink();

                // Queued, so an event that is taking the link down on purpose (e.g. for the
                // bootloader) clears bleThreadEnabled before this runs.
                sendMessage(new BTEvent("Reconnect")
                {
                    @Override
                    public void run()
                    {
                        if (bleThreadEnabled)
                        {
                            runConnectThread();
                        }
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            if (!isCurrent())
            {
                return;
            }

            for (GattAttributesBase handler : gattHandlers)
            {
                for (BluetoothGattService service : gatt.getServices())
                {
                    if (handler.IsValidRT(service.getUuid().toString()))
                    {
                        BluetoothGattCharacteristic tx = null;
                        BluetoothGattCharacteristic rx = null;

                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
                        {
                            if (handler.IsValidTX(characteristic.getUuid().toString()))
                            {
                                tx = characteristic;
                            }
                            else if (handler.IsValidRX(characteristic.getUuid().toString()))
                            {
                                rx = characteristic;
                            }
                        }

                        if (tx != null && rx != null)
                        {
                            attributes = handler;
                            txCharacteristic = tx;
                            rxCharacteristic = rx;
                            handler.Activate(gatt);

                            if (!gatt.requestMtu(handler.GetMaxMTU()))
                            {
                                enableNotifications(gatt);
                            }

                            return;
                        }
                    }
                }
            }

            fail("no supported service");
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
        {
            if (!isCurrent())
            {
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                payloadSize = mtu - 3;
            }

            // The MTU may also change later, on the device's request, with notifications on.
            if (!ready)
            {
                enableNotifications(gatt);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            if (!isCurrent())
            {
                return;
            }

            if (status != BluetoothGatt.GATT_SUCCESS)
            {
                fail("notifications not enabled, status " + status);
                return;
            }

            ready = true;
            btConnected = true;
            Log.i("BLE", "Connected to " + mDeviceName);
            broadcast(new Intent("ACTION_BT_CONNECTED"));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            writeStatus = status;
            writeDone.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value)
        {
            if (isCurrent())
            {
                received(value);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            if (isCurrent())
            {
                received(characteristic.getValue());
            }
        }
    }

    private void fail(String reason)
    {
        Log.e("BLE", reason);
        disconnect();
    }

    private void enableNotifications(BluetoothGatt gatt)
    {
        if (!startNotifications(gatt, rxCharacteristic, attributes))
        {
            fail("notifications on RX could not be enabled");
        }
    }

    /**
     * Turns on notifications of rx by writing its configuration descriptor (onDescriptorWrite
     * follows); false when that can't start. The firmware updater's link uses it too.
     */
    @SuppressWarnings("deprecation")
    public static boolean startNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic rx, GattAttributesBase attributes)
    {
        BluetoothGattDescriptor descriptor = rx.getDescriptor(UUID.fromString(attributes.GetCharacteristicConfig()));

        if (descriptor == null)
        {
            return false;
        }

        gatt.setCharacteristicNotification(rx, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            return gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS;
        }

        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * Adds notified bytes to the line being received and returns the lines they complete (each
     * ended by CR or LF). The firmware updater's link uses it too.
     */
    public static List<String> completeLines(ByteArrayOutputStream line, byte[] value)
    {
        List<String> lines = new ArrayList<>();

        synchronized (line)
        {
            for (byte b : value)
            {
                if (b == '\r' || b == '\n')
                {
                    if (line.size() > 0)
                    {
                        lines.add(new String(line.toByteArray(), StandardCharsets.UTF_8));
                        line.reset();
                    }
                }
                else
                {
                    line.write(b);
                }
            }
        }

        return lines;
    }

    /**
     * Collects notified bytes into lines and hands on each complete line.
     */
    private void received(byte[] value)
    {
        if (value == null)
        {
            return;
        }

        for (String line : completeLines(rxLine, value))
        {
            for (DeviceData handler : rxHandlers)
            {
                handler.onMessage(line);
            }

            Intent intent = new Intent("com.ab.broadcast.RX");
            intent.putExtra("messageType", line.substring(0, Math.min(3, line.length())));
            intent.putExtra("message", line);
            broadcast(intent);
        }
    }
    //endregion

    //region Commands
    public void sendCustomCommand(String command)
    {
        sendCustomCommand(command, true, false);
    }

    /**
     * Writes one line when the link is ready (else drops it). split: write in pieces of at most
     * the link payload (MTU - 3), otherwise as one write. pace: wait PACE_MS after each piece so
     * the device can store long records (targets, profiles). A command issued outside the event
     * thread is queued as an event, so commands reach the device in the order they are issued.
     */
    public void sendCustomCommand(String command, boolean split, boolean pace)
    {
        if (Thread.currentThread() != eventThread)
        {
            sendMessage(new BTEvent(command)
            {
                @Override
                public void run()
                {
                    sendCustomCommand(command, split, pace);
                }
            });
            return;
        }

        if (!isReady())
        {
            Log.i("BLE", "Not ready, dropped " + command);
            return;
        }

        byte[] bytes = (command.endsWith("\r") ? command : command + "\r").getBytes(StandardCharsets.UTF_8);

        synchronized (writeLock)
        {
            int piece = split ? payloadSize : bytes.length;

            for (int offset = 0; offset < bytes.length; offset += piece)
            {
                if (!write(Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + piece))))
                {
                    Log.e("BLE", "Write failed: " + command);
                    return;
                }

                if (pace)
                {
                    Utilities.sleep(PACE_MS);
                }
            }
        }
    }

    /**
     * One write to TX, waiting up to WRITE_TIMEOUT_MS for its successful confirmation.
     */
    @SuppressWarnings("deprecation")
    private boolean write(byte[] data)
    {
        BluetoothGatt gatt = mBluetoothGatt;
        BluetoothGattCharacteristic tx = txCharacteristic;

        if (gatt == null || tx == null)
        {
            return false;
        }

        int writeType = (tx.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        boolean started;
        writeDone.drainPermits();

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                started = gatt.writeCharacteristic(tx, data, writeType) == BluetoothStatusCodes.SUCCESS;
            }
            else
            {
                tx.setWriteType(writeType);
                tx.setValue(data);
                started = gatt.writeCharacteristic(tx);
            }

            return started && writeDone.tryAcquire(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS) && writeStatus == BluetoothGatt.GATT_SUCCESS && isReady();
        }
        catch (SecurityException | InterruptedException e)
        {
            Log.e("BLE", "write: " + e);
            return false;
        }
    }

    public void sendGetSensors()
    {
        sendCustomCommand(":GS");
    }

    public void sendDataDump()
    {
        sendCustomCommand(":DD");
    }

    public void send_manual_range()
    {
        sendCustomCommand(":MR");
    }

    public void sendGotoBootloader()
    {
        sendCustomCommand(":GB");
    }

    /**
     * Pushes the current settings line (:BS), the one last sent to or reported by the device.
     */
    public void sendRangefinderSettings()
    {
        if (ProfileManager.last_setting_string.startsWith(":BS"))
        {
            sendCustomCommand(ProfileManager.last_setting_string);
        }
    }

    /**
     * The profile's muzzle velocity table: 6 temperatures, then 6 velocities.
     */
    public void send_mvtemp_table(GunProfile profile)
    {
        StringBuilder line = new StringBuilder(":AV");

        for (int row = 0; row < 2; row++)
        {
            for (int i = 0; i < 6; i++)
            {
                line.append(String.format(Locale.ENGLISH, ",%05.0f", profile.mv_temp[row][i]));
            }
        }

        sendCustomCommand(line.toString(), true, true);
    }
    //endregion
}
