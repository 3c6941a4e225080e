package com.telradex.common.firmware;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.telradex.common.Log;
import com.telradex.common.R;
import com.telradex.common.Utilities;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.GattAttributesBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * Updates the rangefinder's firmware through its bootloader. The caller sets the statics, puts
 * the device into its bootloader (":GB") and closes its own link first.
 *
 * Finds the bootloader by a LE scan for a device named like one of dfuNameSearch (ignoring
 * case), connects, takes the GATT layout of BluetoothLeService.gattHandlers, requests its MTU and
 * enables notifications on RX, then sends the asset firmwareSource:
 *   app:    ":FW,<size in bytes>,<CRC-32 as 8 upper-case hex digits>\r"
 *   device: ":FW,OK\r" when ready to receive
 *   app:    the file's raw bytes, in writes of at most MTU - 3 bytes, each confirmed
 *   app:    ":FE\r"
 *   device: ":FE,OK\r" when size and CRC-32 match and the image is stored, else ":FE,ERR\r"
 * Each reply must come within 10 s. The outcome is shown by FirmwareNotificationActivity.
 */
public class FirmwareUpdater extends Activity
{
    /**
     * Asset name of the firmware file.
     */
    public static String firmwareSource = "";
    /**
     * How the bootloader is found: 1 = by its advertised name (dfuNameSearch), the one method.
     */
    public static int DeviceIdentificationMethod = 1;
    public static String[] dfuNameSearch = new String[]{};

    private static final long SCAN_TIMEOUT_MS = 30000;
    private static final long REPLY_TIMEOUT_MS = 10000;
    private static final long WRITE_TIMEOUT_MS = 2000;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private TextView tv_step;
    private BluetoothLeScanner scanner;
    private volatile BluetoothGatt gatt;
    private GattAttributesBase attributes;
    private BluetoothGattCharacteristic tx;
    private BluetoothGattCharacteristic rx;
    private int payloadSize = 20;
    private final Semaphore writeDone = new Semaphore(0);
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream rxLine = new ByteArrayOutputStream();
    private volatile boolean transferStarted = false;
    private volatile boolean finished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware);
        setTitle(R.string.firmware_title);
        tv_step = findViewById(R.id.tv_firmware_step);
        tv_step.setText(R.string.firmware_loading);

        // The app's link stays down while the update runs: a screen that bound the service after
        // startDFU has started reconnecting, and the rangefinder would come back to no listener.
        if (BluetoothLeService.mBluetoothLeService != null)
        {
            BluetoothLeService.mBluetoothLeService.bleThreadEnabled = false;
            BluetoothLeService.mBluetoothLeService.disconnect();
        }

        try
        {
            scanner = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
            scanner.startScan(scanCallback);
        }
        catch (Exception e)
        {
            Log.e("Firmware", e);
            finishUpdate(false);
            return;
        }

        uiHandler.postDelayed(() ->
        {
            if (gatt == null)
            {
                Log.e("Firmware", "Bootloader not found");
                finishUpdate(false);
            }
        }, SCAN_TIMEOUT_MS);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        uiHandler.removeCallbacksAndMessages(null);
        release();
    }

    private boolean isBootloader(String name)
    {
        for (String search : dfuNameSearch)
        {
            if (search.equalsIgnoreCase(name))
            {
                return true;
            }
        }

        return false;
    }

    private final ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();

            if (name == null && result.getScanRecord() != null)
            {
                name = result.getScanRecord().getDeviceName();
            }

            if (gatt == null && !finished && name != null && isBootloader(name))
            {
                Log.i("Firmware", "Bootloader found: " + name);
                scanner.stopScan(this);
                gatt = device.connectGatt(FirmwareUpdater.this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
        {
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                gatt = g;

                if (!g.discoverServices())
                {
                    finishUpdate(false);
                }
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                // During the transfer the transfer thread decides: a reply that came before the
                // link dropped still counts, and the empty line ends its wait for one.
                if (transferStarted)
                {
                    replies.add("");
                }
                else
                {
                    finishUpdate(false);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status)
        {
            for (GattAttributesBase handler : BluetoothLeService.gattHandlers)
            {
                BluetoothGattService service = g.getService(handler.GetRTUUID());

                if (service != null && service.getCharacteristic(handler.GetTXUUID()) != null && service.getCharacteristic(handler.GetRXUUID()) != null)
                {
                    attributes = handler;
                    tx = service.getCharacteristic(handler.GetTXUUID());
                    rx = service.getCharacteristic(handler.GetRXUUID());

                    if (!g.requestMtu(handler.GetMaxMTU()))
                    {
                        enableNotifications(g);
                    }

                    return;
                }
            }

            Log.e("Firmware", "Bootloader offers no supported service");
            finishUpdate(false);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                payloadSize = mtu - 3;
            }

            // The MTU may also change later, on the device's request, with the transfer running.
            if (!transferStarted)
            {
                enableNotifications(g);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                transferStarted = true;
                new Thread(FirmwareUpdater.this::transfer, "FirmwareTransfer").start();
            }
            else
            {
                finishUpdate(false);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status)
        {
            writeDone.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value)
        {
            replies.addAll(BluetoothLeService.completeLines(rxLine, value));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic)
        {
            replies.addAll(BluetoothLeService.completeLines(rxLine, characteristic.getValue()));
        }
    };

    private void enableNotifications(BluetoothGatt g)
    {
        if (!BluetoothLeService.startNotifications(g, rx, attributes))
        {
            finishUpdate(false);
        }
    }

    /**
     * Runs on its own thread once the bootloader link is ready.
     */
    private void transfer()
    {
        boolean success = false;

        try (InputStream in = getAssets().open(firmwareSource))
        {
            byte[] image = Utilities.readAll(in);
            CRC32 crc = new CRC32();
            crc.update(image);

            if (write(String.format(Locale.ENGLISH, ":FW,%d,%08X\r", image.length, crc.getValue()).getBytes(StandardCharsets.US_ASCII)) && ":FW,OK".equals(replies.poll(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS)))
            {
                int sent = 0;

                while (sent < image.length && write(Arrays.copyOfRange(image, sent, Math.min(image.length, sent + payloadSize))))
                {
                    sent = Math.min(image.length, sent + payloadSize);
                    final int percent = (int) (100L * sent / image.length);
                    runOnUiThread(() -> tv_step.setText(getString(R.string.firmware_step, percent)));
                }

                success = sent == image.length && write(":FE\r".getBytes(StandardCharsets.US_ASCII)) && ":FE,OK".equals(replies.poll(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS));
            }
        }
        catch (IOException | InterruptedException e)
        {
            Log.e("Firmware", e);
        }

        finishUpdate(success);
    }

    /**
     * One write to TX, waiting for its confirmation.
     */
    @SuppressWarnings("deprecation")
    private boolean write(byte[] data) throws InterruptedException
    {
        BluetoothGatt g = gatt;

        if (g == null || finished)
        {
            return false;
        }

        boolean started;
        writeDone.drainPermits();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            started = g.writeCharacteristic(tx, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
        }
        else
        {
            tx.setValue(data);
            started = g.writeCharacteristic(tx);
        }

        return started && writeDone.tryAcquire(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS) && !finished;
    }

    /**
     * Once only: closes the link and shows the outcome, which leads back to
     * FirmwareNotificationActivity.launchClass.
     */
    private void finishUpdate(boolean success)
    {
        runOnUiThread(() ->
        {
            if (finished)
            {
                return;
            }

            Log.i("Firmware", success ? "Update complete" : "Update failed");
            release();
            Intent intent = new Intent(this, FirmwareNotificationActivity.class);
            intent.putExtra(FirmwareNotificationActivity.EXTRA_SUCCESS, success);
            startActivity(intent);
            finish();
        });
    }

    private void release()
    {
        finished = true;
        writeDone.release();

        try
        {
            if (scanner != null)
            {
                scanner.stopScan(scanCallback);
            }

            if (gatt != null)
            {
                gatt.disconnect();
                gatt.close();
            }
        }
        catch (Exception e)
        {
            Log.e("Firmware", e);
        }
    }
}
