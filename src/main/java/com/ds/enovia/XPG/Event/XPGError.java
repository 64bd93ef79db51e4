package com.ds.enovia.XPG.Event;

/**
 * Errors reported to the XPDM exchange server as a status code and a status message.
 */
public enum XPGError
{
    /** The arguments of a pull event are missing or wrong. */
    SendToXPDMError_22(22, "Wrong arguments for the XPDM pull event");

    private final int statusCode;
    private final String statusMessage;

    /**
     * Each constant fixes its code and message. Callers of a pull event check for code 22.
     */
    private XPGError(int statusCode, String statusMessage)
    {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }
}
