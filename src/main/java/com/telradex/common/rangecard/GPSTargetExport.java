package com.telradex.common.rangecard;

import com.telradex.common.model.GPSTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * What a map export holds: title, parameter block, columns and one GPSTarget per row.
 */
public class GPSTargetExport
{
    public String title;
    public boolean capitalizeUnits = false;
    public List<RangecardParameter> parameters = new ArrayList<>();
    public List<RangecardColumn> columns = new ArrayList<>();
    public List<GPSTarget> solutionList;

    public GPSTargetExport(String title, List<GPSTarget> targets)
    {
        this.title = title;
        this.solutionList = new ArrayList<>(targets);
    }
}
