package com.telradex.common;

import com.telradex.common.model.Profile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Locale;

public class Utilities
{
    /**
     * The app's web services are reached through this one setting: when the system property
     * vectronix.server is set (for example "http://127.0.0.1:8123"), it replaces the scheme, host
     * and port of url; the path and query stay. Without it the url is returned as it is.
     */
    public static String serverUrl(String url)
    {
        String server = System.getProperty("vectronix.server");

        if (server == null || server.isEmpty())
        {
            return url;
        }

        int path = url.indexOf('/', url.indexOf("//") + 2);
        return server + (path < 0 ? "" : url.substring(path));
    }

    /**
     * Everything the stream still holds (InputStream.readAllBytes needs API 33; the app runs from 26).
     */
    public static byte[] readAll(InputStream input) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];

        for (int n; (n = input.read(buffer)) > 0; )
        {
            bytes.write(buffer, 0, n);
        }

        return bytes.toByteArray();
    }

    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The first name of the form format (with %d from 1 up) that no profile uses yet.
     */
    public static String getNextProfileName(String format, Collection<Profile> profiles)
    {
        for (int n = 1; ; n++)
        {
            String name = String.format(Locale.ENGLISH, format, n);

            if (!getIsDuplicateName(name, null, profiles))
            {
                return name;
            }
        }
    }

    /**
     * True when a profile other than the one with the given guid already has this name, ignoring
     * case and surrounding blanks.
     */
    public static boolean getIsDuplicateName(String name, String guid, Collection<Profile> profiles)
    {
        for (Profile p : profiles)
        {
            if (p.pro != null && p.pro.trim().equalsIgnoreCase(name.trim()) && !p.guid.equals(guid))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Density altitude in feet from temperature (F), station pressure (inHg) and relative
     * humidity (percent): the air density with its water vapour, expressed as the height at which
     * the standard atmosphere has that density.
     */
    public static Double calc_density_altitude(double temperatureF, double pressureInHg, double humidity)
    {
        double celsius = (temperatureF - 32.0) * 5.0 / 9.0;
        double kelvin = celsius + 273.15;
        double saturation = 6.1078 * Math.pow(10.0, 7.5 * celsius / (237.3 + celsius));
        double vapour = humidity / 100.0 * saturation;
        double dry = Convert.inhg2hpa(pressureInHg) - vapour;
        double density = dry * 100.0 / (287.058 * kelvin) + vapour * 100.0 / (461.495 * kelvin);
        double meters = 44330.8 * (1.0 - Math.pow(density / 1.225, 0.234969));
        return meters * 3.28084;
    }
}
