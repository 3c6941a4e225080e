package com.ab.vectronix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.ab.vectronix.model.VectronixDeviceData;
import com.telradex.common.PreferencesManager;
import com.telradex.common.bluetooth.BluetoothLeService;

import org.junit.Test;

import stub.device.Rangefinder;

public class RangefinderLinkTest extends AppTestBase {

    @Test
    public void thePairedRangefinderConnectsByItselfWhenInRangeAndReportsItsSettings() {
        Rangefinder rf = pair();
        rf.settings[Rangefinder.DISTANCE_UNITS] = "1";
        rf.firmware = 174;
        MainActivity menu = launch(MainActivity.class);
        waitFor("the data dump", AppTestBase::dumpReceived);

        assertTrue(rf.received.contains(":DD"));
        assertEquals(174, VectronixDeviceData.device_sw_version);
        assertEquals(1, VectronixDeviceData.distanceUnits);
        assertEquals("meters in the app too", 2, PreferencesManager.getInstance().getRangeUnits());
        assertEquals(Rangefinder.ADDRESS, VectronixDeviceData.deviceID);
        menu.refresh();
        assertEquals("connected icon", 0xFFFFFFFF, iconColour(menu));

        rf.outOfRange();
        waitFor("the link to drop", () -> !BluetoothLeService.mBluetoothLeService.isReady());
        assertEquals("disconnected icon", 0xFF888888, iconColour(menu));
        rf.inRange();
        waitFor("the link to come back", AppTestBase::dumpReceived);
        assertEquals(0xFFFFFFFF, iconColour(menu));
    }

    private static int iconColour(MainActivity screen) {
        Drawable icon = ((ImageView) screen.findViewById(R.id.btConnectedStatusIcon)).getDrawable();
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 48, 48);
        icon.draw(new Canvas(bitmap));
        return bitmap.getPixel(12, 15);
    }
}
