package com.ab.vectronix.model;

import com.telradex.common.string.ABStringTokenizer;

public class CalData {

    /**
     * Columns are read in fixed order and the leading part number is discarded. Text in any of the
     * four numeric columns throws NumberFormatException, so no object is built.
     */
    public CalData(String csv_record) {
        // need to pass in a line like:
        // PM3BI3011,PM3BI,1098.9426,16.012665,-17927,9960,PM3BI3011

        ABStringTokenizer tokenizer = new ABStringTokenizer(csv_record, ",");

        // the leading part number is skipped, the one at the end is kept
        tokenizer.nextToken(); // PM3BI3011

        laserClass = tokenizer.nextToken(); // PM3BI
        rangeOffset = Double.parseDouble(tokenizer.nextToken()); // 1098.9426
        incOffset = Double.parseDouble(tokenizer.nextToken()); // 16.012665
        // May be negative, as the sample row shows.
        txhv = Integer.parseInt(tokenizer.nextToken()); // -17927
        offsetfarcal = Integer.parseInt(tokenizer.nextToken()); // 9960
        partnumber = tokenizer.nextToken(); // PM3BI3011

    }

    public Double rangeOffset;
    public Double incOffset;
    public Integer txhv;
    public Integer offsetfarcal;
    public String partnumber;
    public String laserClass;

}
