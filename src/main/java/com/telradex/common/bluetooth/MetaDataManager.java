/*
 * Reads and writes a device's key/value metadata over HTTP. getMetadata sends a GET and
 * setMetadata sends a POST with a JSON body built from its fields; both go through request.
 * request works on a new thread: 404 gives an empty array, 200 is parsed by parse, and any other
 * status or exception is only logged.
 */
package com.telradex.common.bluetooth;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telradex.common.Log;
import com.telradex.common.Utilities;
import com.telradex.common.model.MetaDataCallback;
import com.telradex.common.model.MetaDataField;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Device metadata on the web server, per device id, as key/value fields.
 * GET  /metadata/<deviceId> answers a JSON object {"KEY":"value",...} (404 = none yet).
 * POST /metadata/<deviceId> with such an object adds or replaces those fields and answers the
 * device's whole object.
 * Requests run on their own thread; the callback gets the fields the server holds and is not
 * called when the request fails.
 */
public class MetaDataManager
{
    public static MetaDataManager instance;

    private static final String METADATA_URL = "https://metadata.example/metadata/";

    public void getMetadata(String deviceId, MetaDataCallback callback)
    {
        request(deviceId, null, callback);
    }

    public void setMetadata(String deviceId, MetaDataField[] fields, MetaDataCallback callback)
    {
        JsonObject body = new JsonObject();

        for (MetaDataField field : fields)
        {
            // addProperty replaces an existing key, so when two fields share a key the later one's
            // value is sent.
            body.addProperty(field.key, field.value);
        }

        // A non-null body makes the request a POST even with no fields, in which case "{}" is
        // sent.
        request(deviceId, body.toString(), callback);
    }

    private void request(String deviceId, String body, MetaDataCallback callback)
    {
        // This check runs before the thread starts, so a null or empty id returns without calling
        // the callback.
        if (deviceId == null || deviceId.isEmpty())
        {
            Log.e("MetaData", "No device id");
            return;
        }

        // The callback runs on this worker thread, not the main thread, so callers must post any
        // UI work themselves.
        new Thread(() ->
        {
            HttpURLConnection connection = null;

            try
            {
                // The id is URL-encoded so it stays one path segment; for example "A B/1" becomes
                // "A+B%2F1".
                URL url = new URL(Utilities.serverUrl(METADATA_URL + URLEncoder.encode(deviceId, "UTF-8")));
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                // With no body the connection keeps its default method, GET.
                if (body != null)
                {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

                    // Closing the stream ends the request body before getResponseCode sends the
                    // request and reads the answer.
                    try (OutputStream out = connection.getOutputStream())
                    {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }

                int code = connection.getResponseCode();
                MetaDataField[] fields;

                if (code == HttpURLConnection.HTTP_NOT_FOUND)
                {
                    // A device with no stored metadata gets the same empty array as a device whose
                    // object has no keys.
                    fields = new MetaDataField[0];
                }
                else if (code == HttpURLConnection.HTTP_OK)
                {
                    fields = parse(connection.getInputStream());
                }
                else
                {
                    Log.e("MetaData", "HTTP " + code + " for " + url);
                    return;
                }

                // An exception thrown inside the callback is caught and logged by the catch below.
                callback.onComplete(fields);
            }
            catch (Exception e)
            {
                Log.e("MetaData", e);
            }
            finally
            {
                // This also runs after the early return for an unexpected status.
                if (connection != null)
                {
                    connection.disconnect();
                }
            }
        }, "MetaData").start();
    }

    private static MetaDataField[] parse(InputStream in) throws IOException
    {
        List<MetaDataField> fields = new ArrayList<>();
        JsonObject object;

        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
        {
            object = new Gson().fromJson(reader, JsonObject.class);
        }

        for (Map.Entry<String, JsonElement> entry : object.entrySet())
        {
            // getAsString turns a number such as 5 into "5". A nested object or array throws, and
            // request's catch then logs it with no callback.
            fields.add(new MetaDataField(entry.getKey(), entry.getValue().getAsString()));
        }

        return fields.toArray(new MetaDataField[0]);
    }
}
