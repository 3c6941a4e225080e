package com.telradex.common.model;

/**
 * Handles the received lines that start with prefix (e.g. ":BS"). run returns false when it
 * rejects the line.
 */
public abstract class BTMessageHandler
{
    public String prefix;

    public BTMessageHandler(String prefix)
    {
        this.prefix = prefix;
    }

    public abstract boolean run(String message);
}
