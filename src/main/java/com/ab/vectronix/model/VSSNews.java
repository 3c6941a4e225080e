/*
 * News item whose fields default to empty strings instead of null. getDate parses date strictly as
 * "yyyy-MM-dd HH:mm:ss" and throws DateTimeParseException otherwise, including on the empty
 * default. getDateString renders the result as full month name, two-digit day and year.
 */
package com.ab.vectronix.model;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class VSSNews {

    public int id=0;
    public String excerpt="";
    public String title="";
    public String date="";
    public String mediaUrl="";
    public String newsUrl ="";
    public String post_categories="";

    public LocalDateTime getDate()
    {
        return LocalDateTime.parse(this.date, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
    public String getDateString() {
        return DateTimeFormatter.ofPattern("MMMM dd, yyyy").format(getDate());
    }
}
