/*
 * Renders the same GPSTargetExport settings as HTML: a title banner, a parameter table and a range
 * card table. It posts that HTML, with the recipient and subject, as a form-encoded body to a mail
 * endpoint on a background thread, then reports the result to the optional handler. Field lookup
 * by reflection matches CSVGPSExport.
 */
package com.telradex.common.rangecard;

import android.text.TextUtils;

import com.telradex.common.Utilities;
import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.Solution;
import com.telradex.common.units.FieldFormatter;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class EmailGPSExport {
    /**
     * Static and separate from CSVGPSExport's setting; here each parameter fills one table cell.
     */
    public static int parametersPerRow = 4;
    public GPSTargetExport exportSettings;
    public String to;
    public String subject;

    /**
     * Called on the background send thread, not the main thread, so any UI work it does must be
     * posted back to the main thread.
     */
    public ExportResult handler = null;

    public EmailGPSExport(String to, String subject, GPSTargetExport settings) {
        this.to = to;
        this.subject = subject;
        exportSettings = settings;
    }

    /**
     * The title, parameter values and cells are HTML-encoded; parameter names, units and column
     * names are inserted as they are.
     */
    public String generateHTML() {
        String html;

        html = "<center><div style=\"width:65%\"><center><div style=\"background-color:#1c232b; color:#ffffff\"><h2>" + TextUtils.htmlEncode(exportSettings.title) + "</h2></div></center>";
        html += "<br />";
        html += this.generateParametersHTML();
        html += "<br />";
        html += this.generateRangecardHTML();
        html += "</div></center>";

        return html;
    }

    /**
     * Example: 6 parameters give a row of 4 cells, then a row of 2. An empty list gives a table
     * with no rows. Unlike the CSV export, a "°" unit is shown, and capitalizeUnits overwrites
     * param.Unit in place.
     */
    public String generateParametersHTML() {
        String html = "<table style=\"width:100%; text-align:center\">";
        int p = 0;
        if (exportSettings.parameters.size() > 0) {
            html += "<tr>";
            for (RangecardParameter param : exportSettings.parameters) {
                if (p >= parametersPerRow) {
                    html += "</tr>";
                    html += "<tr>";
                    p = 0;
                }

                html += "<td>";
                html += "<b>" + param.Name + "</b>: " + TextUtils.htmlEncode(param.Value);
                if (param.Unit != null && !param.Unit.isEmpty()) {
                    if (exportSettings.capitalizeUnits) {
                        param.Unit = param.Unit.toUpperCase();
                    }
                    html += " [<b>" + param.Unit + "</b>]";
                }

                html += "</td>";
                ++p;
            }
            html += "</tr>";
        }
        html += "</table>";

        return html;
    }

    /**
     * A grey header row comes first, then one row per target; with no columns the table is empty
     * and the targets are ignored.
     */
    public String generateRangecardHTML() {
        String html = "<table style=\"width:100%; text-align:center\">";
        if (exportSettings.columns.size() > 0) {
            html += "<tr bgcolor=\"#A0A0A0\">";

            for (RangecardColumn col : exportSettings.columns) {
                String unit = FieldFormatter.FormatUnits(col.fieldType);
                if (exportSettings.capitalizeUnits) {
                    unit = unit.toUpperCase();
                }
                html += "<td>";
                html += "<b>" + col.name;
                if (unit != null && !unit.isEmpty()) {
                    html += " [" + unit + "]";
                }
                html += "</b></td>";
            }

            html += "</tr>";

            for (GPSTarget solution : exportSettings.solutionList) {
                html += "<tr>";

                for (RangecardColumn col : exportSettings.columns) {
                    html += "<td>";
                    html += TextUtils.htmlEncode(this.getField(solution, col));
                    html += "</td>";
                }

                html += "</tr>";
            }
        }
        html += "</table>";

        return html;
    }

    public void sendEmail() {
        // Builds the HTML on the calling thread; the send itself runs in the background, so this
        // returns before the mail is sent.
        sendEmail(this.to, this.subject, this.generateHTML());
    }

    /**
     * The body has the form email=…&subject=…&body=…, each part URL-encoded as UTF-8, so "a b"
     * becomes "a+b". Any exception, including the IOException that getInputStream throws for a
     * status of 400 or higher, ends in ExportFailed. Reading the reply to its end counts as
     * success; its content is not checked.
     */
    public void sendEmail(String to, String subject, String message) {
        // network access runs on a separate thread, it is not allowed on the main thread
        new Thread(() -> {
            try {
                String data = "email=" + URLEncoder.encode(to, "UTF-8")
                        + "&subject=" + URLEncoder.encode(subject, "UTF-8")
                        + "&body=" + URLEncoder.encode(message, "UTF-8");
                byte[] out = data.getBytes(StandardCharsets.UTF_8);

                URL url = new URL(Utilities.serverUrl("https://mail.example/mail_ses.php?encoding=UTF-8"));
                HttpURLConnection urlconn = (HttpURLConnection) url.openConnection();

                urlconn.setDoOutput(true);
                // With redirects not followed, a 3xx reply is read like any other and counts as
                // success.
                urlconn.setInstanceFollowRedirects(false);
                urlconn.setRequestMethod("POST");

                OutputStream os = urlconn.getOutputStream();
                DataOutputStream dos = new DataOutputStream(os);
                dos.write(out);

                StringBuilder response = new StringBuilder();
                InputStream input = urlconn.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(input));
                String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line).append("\r\n");
                }

                input.close();
                System.out.println("---> " + response.toString());
                urlconn.disconnect();

                if (handler != null) {
                    handler.ExportSucceeded();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (handler != null) {
                    handler.ExportFailed(ex.getLocalizedMessage());
                }
            }
        }).start();
    }

    /**
     * Same lookup as CSVGPSExport.getField, so a change to one should be made to both to keep CSV
     * and e-mail exports alike.
     */
    public String getField(GPSTarget solution, RangecardColumn col) {
        String value = "";

        String[] arr = col.fieldName.split("\\.");
        try {
            if (arr.length == 1) // top level field?
            {
                Field f = GPSTarget.class.getDeclaredField(col.fieldName);
                // field type 26 holds a string value
                if (col.fieldType == 26) {
                    value = (String) f.get(solution);
                } else {
                    value = FieldFormatter.Format(f.getDouble(solution), col.fieldType);
                }
            } else if (arr.length > 1 && arr[0].equals("solution")) {
                Field f = Solution.class.getDeclaredField(arr[1]);
                if (col.fieldType == 26) {
                    value = (String) f.get(solution.solution);
                } else {
                    value = FieldFormatter.Format(f.getDouble(solution.solution), col.fieldType);
                }
            }
        } catch (NoSuchFieldException | IllegalAccessException ex) {
        }

        return value;
    }
}
