package com.telradex.common.rangecard;

/**
 * Outcome of an export. The e-mail exports call it on their background thread.
 */
public interface ExportResult
{
    void ExportSucceeded();

    void ExportFailed(String message);
}
