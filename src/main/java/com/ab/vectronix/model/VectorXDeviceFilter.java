/*
 * Device filter that accepts every scan record and derives an integer unlock code from a device id
 * string.
 */
package com.ab.vectronix.model;

import com.telradex.common.bluetooth.DeviceFilter;

public class VectorXDeviceFilter extends DeviceFilter {

    @Override
    public boolean isDeviceType(String scanRecord) {
        return true;
    }

    /**
     * Each byte of id is added into result together with the running value and its remainder
     * modulo 34. Int arithmetic wraps silently on overflow. The final step multiplies by 3, or by
     * -3 when the tripled value is negative.
     */
    @Override
    public  int getUnlockCode(String id) {

        byte[] array = id.getBytes();
        int result = 0;
        for(int i=0; i < id.length(); i++)
        {
            result += (array[i] + result + (result %34) *11 +7 ) * 570;
        }
        if(result*3 < 0) result *=-3;
        else result *=3;

        return result;
    }
}
