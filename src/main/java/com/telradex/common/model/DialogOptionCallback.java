package com.telradex.common.model;

/**
 * What a DialogOption does when it is picked.
 */
public interface DialogOptionCallback
{
    void run();
}
