package com.telradex.common.model;

/**
 * One entry of a selection dialog: its text and what picking it does.
 */
public class DialogOption
{
    public String text;
    public DialogOptionCallback callback;

    public DialogOption(String text, DialogOptionCallback callback)
    {
        this.text = text;
        this.callback = callback;
    }
}
