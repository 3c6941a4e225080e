/*
 * Renders a RangecardExport as an HTML page and mails it. generateHTML writes a title banner, then
 * a parameter table that wraps after parametersPerRow cells, then a data table. That table's
 * header carries each column's name and unit label, and each of its rows holds one Solution, with
 * cells taken from CSVExport.getField. sendEmail builds the page and passes it, with recipient,
 * subject and handler, to an EmailGPSExport that does the sending.
 */
package com.telradex.common.rangecard;

import com.telradex.common.model.Solution;
import com.telradex.common.units.FieldFormatter;

/**
 * The range card counterpart of EmailGPSExport: the export as an HTML page, posted to the mail
 * endpoint as the form fields email, subject and body.
 */
public class EmailExport
{
    /**
     * Shared by every instance, so a change applies to all pages generated afterwards; with 4, ten
     * parameters come out as rows of 4, 4 and 2.
     */
    public static int parametersPerRow = 4;
    public RangecardExport exportSettings;
    public String to;
    public String subject;

    public ExportResult handler = null;

    public EmailExport(String to, String subject, RangecardExport settings)
    {
        this.to = to;
        this.subject = subject;
        exportSettings = settings;
    }

    public String generateHTML()
    {
        StringBuilder html = new StringBuilder("<center><div style=\"width:65%\"><center><div style=\"background-color:#1c232b; color:#ffffff\"><h2>")
                .append(exportSettings.title).append("</h2></div></center><br />");

        html.append("<table style=\"width:100%; text-align:center\">");
        if (!exportSettings.parameters.isEmpty())
        {
            html.append("<tr>");
            int p = 0;
            for (RangecardParameter param : exportSettings.parameters)
            {
                // The row break is written before the cell that would overflow, so a count that
                // fills the last row exactly, such as 8, leaves no empty trailing row.
                if (p >= parametersPerRow)
                {
                    html.append("</tr><tr>");
                    p = 0;
                }
                html.append("<td><b>").append(param.Name).append("</b>: ").append(param.Value);
                if (param.Unit != null && !param.Unit.isEmpty())
                {
                    html.append(" [<b>").append(param.Unit).append("</b>]");
                }
                html.append("</td>");
                ++p;
            }
            html.append("</tr>");
        }
        html.append("</table><br />");

        html.append("<table style=\"width:100%; text-align:center\">");
        // Without columns no header or data rows are written, even when solutionList has entries.
        if (!exportSettings.columns.isEmpty())
        {
            html.append("<tr bgcolor=\"#A0A0A0\">");
            for (RangecardColumn col : exportSettings.columns)
            {
                // Label for the user's current unit choice; types with no label, such as text
                // (26), get no bracket.
                String unit = FieldFormatter.FormatUnits(col.fieldType);
                html.append("<td><b>").append(col.name);
                if (unit != null && !unit.isEmpty())
                {
                    html.append(" [").append(unit).append("]");
                }
                html.append("</b></td>");
            }
            html.append("</tr>");

            for (Solution solution : exportSettings.solutionList)
            {
                html.append("<tr>");
                for (RangecardColumn col : exportSettings.columns)
                {
                    html.append("<td>").append(CSVExport.getField(solution, col)).append("</td>");
                }
                html.append("</tr>");
            }
        }
        html.append("</table></div></center>");

        return html.toString();
    }

    /**
     * Returns at once; the outcome reaches handler on the sending thread (EmailGPSExport's mail
     * sender).
     */
    public void sendEmail()
    {
        EmailGPSExport mail = new EmailGPSExport(to, subject, null);
        // Copied before sendEmail runs, since the outcome is reported through the sender's
        // handler.
        mail.handler = handler;
        mail.sendEmail(to, subject, generateHTML());
    }
}
