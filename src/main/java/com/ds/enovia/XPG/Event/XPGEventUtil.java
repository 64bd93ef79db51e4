package com.ds.enovia.XPG.Event;

import com.ds.enovia.XPG.AdaptorInfra.Util.LoggerUtil;
import com.ds.enovia.XPG.AdaptorInfra.Util.XPGAdaptorInfraConfigLoader;
import com.matrixone.apps.domain.util.MqlUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import matrix.db.BusinessObject;
import matrix.db.Context;

import org.slf4j.Logger;

/**
 * XPDM events: the types supported for an exchange, their event names, and the calls to the XPDM exchange server.
 */
public class XPGEventUtil
{
    /** Logging mechanism. */
    private static Logger logger = LoggerUtil.getAdaptorInfraServerLogger(XPGEventUtil.class);

    /** Prefix of the settings that declare a supported type: XPDMEventName.<type>=<event name>. */
    private static final String EVENT_NAME_PROPERTY_PREFIX = "XPDMEventName.";
    /** Setting that holds the URL of the XPDM exchange server. */
    private static final String XPDM_SERVER_URL_PROPERTY = "xPDMServerURL";

    /**
     * Return the type itself when it is supported for XPDM exchange, else its nearest supported ancestor;
     * when none is supported, the type as given.
     * @param context
     * @param strType
     * @return
     * @throws Exception
     */
    public static String lookForTopSupportedType(Context context, String strType) throws Exception
    {
        // Walks up the type hierarchy one parent at a time. An empty or null answer (no parent)
        // ends the walk. With only XPDMEventName.Part set, "Mechanical Part" gives "Part".
        String strCurrentType = strType;
        while (null != strCurrentType && !"".equals(strCurrentType))
        {
            if (isObjectTypeSupportedForXpdmExchange(strCurrentType))
            {
                return strCurrentType;
            }
            strCurrentType = MqlUtil.mqlCommand(context, "print type $1 select derived dump", new String[]{strCurrentType});
        }
        logger.debug("No supported type found for type {}", strType);
        // When nothing matched, the type comes back unchanged. Callers must check support again:
        // getEventName gives null for it.
        return strType;
    }

    public static boolean isObjectTypeSupportedForXpdmExchange(String strType) throws IOException
    {
        // Supported means the settings hold an XPDMEventName.<type> entry. An entry with an empty
        // value still counts, since getProperty then gives "" and not null.
        return null != getEventName(strType);
    }

    /**
     * Return the XPDM event name of a supported type, or null for a type that is not supported.
     * @param strType
     * @return
     * @throws IOException
     */
    public static String getEventName(String strType) throws IOException
    {
        // The type name goes into the key as is. A type with spaces such as "Mechanical Part"
        // needs each space escaped with a backslash in the properties file. Throws IOException
        // when the settings file cannot be read.
        return XPGAdaptorInfraConfigLoader.getInstance().getProperty(EVENT_NAME_PROPERTY_PREFIX + strType);
    }

    /**
     * Append the type, name and revision of an opened object, each after a space.
     * @param context
     * @param boObject
     * @param strBDescription
     */
    public static void getEventDescriptionFromBO(Context context, BusinessObject boObject, StringBuilder strBDescription)
    {
        // Each field is preceded by a space, so a caller writes "Object" straight before it:
        // "Object Part P-1 A". The object must already be open.
        strBDescription.append(' ').append(boObject.getTypeName());
        strBDescription.append(' ').append(boObject.getName());
        strBDescription.append(' ').append(boObject.getRevision());
    }

    /**
     * Send an event to the XPDM exchange server.
     * @param strEventName
     * @param strUser
     * @param strTargetSites comma-separated target sites
     * @param properties properties of the event
     * @param strResult receives the id of the event kept by the server
     * @return true when the server keeps the event, false when it answers with an error
     * @throws XPGServerException when the server cannot be reached
     */
    public static boolean sendEvent(String strEventName, String strUser, String strTargetSites,
            Properties properties, StringBuilder strResult) throws XPGServerException
    {
        // A copy, so the caller's properties do not get the three keys added here.
        Properties event = new Properties();
        event.putAll(properties);
        // Set after putAll, so these keys override caller entries of the same name.
        event.setProperty("EventName", strEventName);
        event.setProperty("User", strUser);
        event.setProperty("TargetSites", strTargetSites);

        // On success, the body of the server's answer is the new event id.
        String strEventId = callXpdmServer("POST", "/events", event);
        // null means a non-200 answer. callXpdmServer has already logged it.
        if (null == strEventId)
        {
            return false;
        }
        logger.debug("Event {} kept by XPDM server under id {}", strEventName, strEventId);
        // Appended, not replaced, so the caller's builder must be empty to hold just the id.
        strResult.append(strEventId);
        return true;
    }

    /**
     * Call the XPDM exchange server at a path below its URL, sending a body of properties if any.
     * @return the server's answer, or null when it answers with an error
     * @throws XPGServerException when the server cannot be reached
     */
    static String callXpdmServer(String strMethod, String strPath, Properties body) throws XPGServerException
    {
        try
        {
            // Without an xPDMServerURL setting, the URL text starts with "null" and new URL throws
            // MalformedURLException. That is an IOException and is reported as unreachable.
            URL url = new URL(XPGAdaptorInfraConfigLoader.getInstance().getProperty(XPDM_SERVER_URL_PROPERTY) + strPath);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(strMethod);
            if (null != body)
            {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream())
                {
                    // Properties.store writes ISO-8859-1 text, escapes other characters, and adds
                    // a date comment line. Properties.load on the other side reads it back.
                    body.store(out, null);
                }
            }
            // getResponseCode sends the request. For status 400 and above, the body is read from
            // the error stream instead.
            int iStatus = connection.getResponseCode();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = iStatus < 400 ? connection.getInputStream() : connection.getErrorStream())
            {
                byte[] buffer = new byte[4096];
                // read gives -1 at the end, and 0 only for an empty buffer, which a 4096-byte
                // buffer never is.
                for (int n; (n = in.read(buffer)) > 0;)
                {
                    answer.write(buffer, 0, n);
                }
            }
            // Only 200 counts as success. Any other status, including other 2xx codes, is logged
            // and gives null.
            if (HttpURLConnection.HTTP_OK != iStatus)
            {
                logger.error("XPDM server answered {} to {} {}: {}", iStatus, strMethod, strPath, answer.toString("UTF-8"));
                return null;
            }
            return answer.toString("UTF-8");
        }
        catch (IOException e)
        {
            // Every IOException, including a missing settings file or a bad URL, is reported as
            // the server not being reachable.
            throw new XPGServerException("XPDM server cannot be reached: " + e, e);
        }
    }
}
