/*
 * generate builds the text in three parts. First comes the title line, then the parameters as
 * name,value pairs wrapped at parametersPerRow per line. Last come a header of column names with
 * units and one row per solution, whose cells getField reads by reflection. generateCSV strips
 * degree signs, writes the file through CSVExportRaw and passes it to CSVGPSExport.viewCSV.
 */
package com.telradex.common.rangecard;

import android.content.Context;

import com.telradex.common.model.Solution;
import com.telradex.common.units.FieldFormatter;

import java.lang.reflect.Field;

/**
 * The range card counterpart of CSVGPSExport: the title, the parameter block and the table as
 * comma-separated text, one line per Solution, written to a file that is handed to a share intent.
 */
public class CSVExport
{
    public static int parametersPerRow = 4;
    public RangecardExport exportSettings;
    public Context context;

    public CSVExport(Context c, RangecardExport settings)
    {
        context = c;
        exportSettings = settings;
    }

    public void generateCSV(String provider)
    {
        new CSVGPSExport(context, null).viewCSV(new CSVExportRaw(context).write("partner_export_", generate().replace("°", "")), provider);
    }

    public String generate()
    {
        StringBuilder text = new StringBuilder(exportSettings.title).append("\n");

        int p = 0;
        for (RangecardParameter param : exportSettings.parameters)
        {
            // With parametersPerRow 4, pairs 1 to 4 share the first line and the fifth starts a
            // new one. Resetting p lets the p != 0 check skip the leading comma.
            if (p >= parametersPerRow)
            {
                text.append("\n");
                p = 0;
            }
            if (p != 0)
            {
                text.append(",");
            }
            text.append(param.Name);
            if (param.Unit != null && !param.Unit.isEmpty())
            {
                // A degree unit gets no brackets; a unit such as "m" gives "Name [m]".
                if (!param.Unit.equals("°"))
                {
                    text.append(" [").append(param.Unit).append("]");
                }
            }
            text.append(",").append(param.Value);
            ++p;
        }
        text.append("\n");

        // With no columns, the output ends after the parameter block, without a header row.
        if (exportSettings.columns.isEmpty())
        {
            return text.toString();
        }

        int i = 0;
        for (RangecardColumn col : exportSettings.columns)
        {
            String unit = FieldFormatter.FormatUnits(col.fieldType);
            text.append(i++ != 0 ? "," : "").append(col.name);
            if (unit != null && !unit.isEmpty())
            {
                text.append(" [").append(unit).append("]");
            }
        }

        for (Solution solution : exportSettings.solutionList)
        {
            text.append("\n");
            i = 0;
            for (RangecardColumn col : exportSettings.columns)
            {
                // A field that cannot be read yields an empty cell, so every row keeps the
                // header's width.
                text.append(i++ != 0 ? "," : "").append(getField(solution, col));
            }
        }

        return text.toString();
    }

    /**
     * Reads the Solution field named by the column; type 26 is a text field. Unknown names give
     * an empty string.
     */
    public static String getField(Solution solution, RangecardColumn col)
    {
        try
        {
            Field f = Solution.class.getDeclaredField(col.fieldName);
            // Text fields are returned as they are, with null as empty. Every other type is read
            // with getDouble and formatted by FieldFormatter in that type's units.
            if (col.fieldType == 26)
            {
                Object value = f.get(solution);
                return value == null ? "" : value.toString();
            }
            return FieldFormatter.Format(f.getDouble(solution), col.fieldType);
        }
        catch (NoSuchFieldException | IllegalAccessException ex)
        {
            return "";
        }
    }
}
