/*
 * Supplies the fixed GATT identifiers for one device profile: string forms of three characteristic
 * UUIDs and the client configuration descriptor, their parsed UUID forms, case-insensitive
 * matchers, and an Activate step that copies the RT and TX UUIDs into static fields of
 * BluetoothLeService.
 */
package com.telradex.common.bluetooth;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

public class GattAttributes extends GattAttributesBase {

    public static String CHAR_RT_SER = "49535343-FE7D-4AE5-8FA9-9FAFD205E455";
    public static String CHAR_RX_BUF = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static String CHAR_TX_BUF = "0000fff1-0000-1000-8000-00805f9b34fb";

    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Parsed once when the class loads; reassigning one of the public strings above later does not
     * change these UUID objects.
     */
    public static UUID UUID_CHAR_RT_SER = UUID.fromString(CHAR_RT_SER);
    public static UUID UUID_CHAR_RX_BUF = UUID.fromString(CHAR_RX_BUF);
    public static UUID UUID_CHAR_TX_BUF = UUID.fromString(CHAR_TX_BUF);

    /**
     * equalsIgnoreCase lets both upper- and lowercase UUID strings match the lowercase constant.
     */
    @Override
    public boolean IsValidRX( String uuid ) { return uuid.equalsIgnoreCase(CHAR_RX_BUF); }

    @Override
    public boolean IsValidTX( String uuid ) { return uuid.equalsIgnoreCase(CHAR_TX_BUF); }

    @Override
    public boolean IsValidRT( String uuid ) { return uuid.equalsIgnoreCase(CHAR_RT_SER); }

    @Override
    public void Activate(BluetoothGatt gatt){
        // Writes static fields, so the most recent Activate call decides which RT and TX UUIDs
        // BluetoothLeService holds; RX is left as it was.
        BluetoothLeService.rtUUID = GetRTUUID();
        BluetoothLeService.txUUID = GetTXUUID();
    }

    @Override
    public String GetCharacteristicConfig() { return CLIENT_CHARACTERISTIC_CONFIG; }

    @Override
    public int GetMaxMTU() { return 244; }

    @Override
    public UUID GetRTUUID() { return UUID_CHAR_RT_SER; }

    @Override
    public UUID GetRXUUID()
    {
        return UUID_CHAR_RX_BUF;
    }

    @Override
    public UUID GetTXUUID()
    {
        return UUID_CHAR_TX_BUF;
    }

}
