package com.telradex.common.string;

import java.util.NoSuchElementException;

/**
 * Like java.util.StringTokenizer, but keeps empty tokens, so fields stay at their position:
 * "a,,b" gives "a", "" and "b", and "a," gives "a" and "". Any character of delim separates.
 */
public class ABStringTokenizer
{
    private final String text;
    private final String delim;
    private int position = 0;

    public ABStringTokenizer(String text, String delim)
    {
        this.text = text;
        this.delim = delim;
    }

    public String nextToken()
    {
        if (position > text.length())
        {
            throw new NoSuchElementException();
        }

        int end = position;

        while (end < text.length() && delim.indexOf(text.charAt(end)) < 0)
        {
            end++;
        }

        String token = text.substring(position, end);
        position = end + 1;
        return token;
    }
}
