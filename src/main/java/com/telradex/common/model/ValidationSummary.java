package com.telradex.common.model;

import java.util.Hashtable;

/**
 * Result of a profile validation: valid until an error is added and marked, errors keyed by field.
 */
public class ValidationSummary
{
    private final Hashtable<String, ValidationError> errors = new Hashtable<>();
    private boolean valid = true;

    public Hashtable<String, ValidationError> getErrors()
    {
        return errors;
    }

    public boolean getValid()
    {
        return valid;
    }

    public void setValid(boolean valid)
    {
        this.valid = valid;
    }
}
