package com.ds.enovia.XPG.Event;

/**
 * The XPDM exchange server cannot be reached.
 */
public class XPGServerException extends Exception
{
    /**
     * Checked, so callers must handle an unreachable server apart from a refusal.
     */
    public XPGServerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
