package com.telradex.common.rangecard;

import com.telradex.common.model.Environment;
import com.telradex.common.model.Profile;
import com.telradex.common.model.Solution;

import java.util.ArrayList;
import java.util.List;

/**
 * What a range card or target card export holds: title, parameter block, columns and one
 * Solution per row.
 */
public class RangecardExport
{
    public String title;
    public Environment env;
    public List<RangecardParameter> parameters = new ArrayList<>();
    public List<RangecardColumn> columns = new ArrayList<>();
    public List<Solution> solutionList = new ArrayList<>();

    public RangecardExport(String title, Profile profile, Environment env)
    {
        this.title = title;
        this.env = env;
    }
}
