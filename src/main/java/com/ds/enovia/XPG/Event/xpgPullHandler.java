package com.ds.enovia.XPG.Event;

import com.ds.enovia.XPG.AdaptorInfra.Util.LoggerUtil;
import com.matrixone.apps.domain.util.MqlUtil;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import matrix.db.Context;

import org.slf4j.Logger;

/**
 * Pulls the objects of an XPDM event out of the platform and hands their data to the XPDM exchange server
 * for the target sites.
 */
public class xpgPullHandler
{
    /** Logging mechanism. */
    private static Logger _logger = LoggerUtil.getAdaptorInfraServerLogger(xpgPullHandler.class);

    /**
     * Pull the objects of the event 'EventId' from 'SourceSiteId' to 'TargetSiteIds'.
     * Failures are thrown as an unchecked exception.
     * @param context
     * @param params the event arguments
     * @return the status table: 'returnCode' 0 and 'returnMsg'
     */
    public Hashtable<String, Object> pull(Context context, HashMap params)
    {
        // This cast is outside the try, so a non-String EventId throws ClassCastException
        // unwrapped.
        String strEventId = (String) params.get("EventId");
        _logger.debug("Pulling event {}", strEventId);
        try
        {
            // The server answers the kept event as properties text, loaded back just below.
            String strEvent = XPGEventUtil.callXpdmServer("GET", "/events/" + strEventId, null);
            if (null == strEvent)
            {
                throw new Exception("Event not known by the XPDM server");
            }
            Properties event = new Properties();
            event.load(new StringReader(strEvent));

            Properties pulled = new Properties();
            // Properties rejects null values, so a missing site argument throws
            // NullPointerException, which the catch below wraps.
            pulled.setProperty("SourceSiteId", (String) params.get("SourceSiteId"));
            pulled.setProperty("TargetSiteIds", (String) params.get("TargetSiteIds"));
            // Each identifier is 'Type/physicalid'
            String[] strIdentifiers = event.getProperty("SourceObjectsIdentifiers", "").split(",");
            // An event without identifiers still gives one element, because "".split(",") returns
            // [""]. The count in the message includes it.
            for (String strIdentifier : strIdentifiers)
            {
                // Everything after the last '/' is the physical id: "Mechanical Part/PHY-3" gives
                // "PHY-3". An identifier with no '/' is used whole.
                String strPhysicalId = strIdentifier.substring(strIdentifier.lastIndexOf('/') + 1);
                // Keyed by the full identifier. The value is the fields joined by commas, e.g.
                // "Part,P-1,A,Release".
                pulled.setProperty(strIdentifier, MqlUtil.mqlCommand(context,
                        "print bus $1 select type name revision current dump", new String[]{strPhysicalId}));
            }
            // Posted only after every object was read, so a failed query sends nothing to the
            // server.
            if (null == XPGEventUtil.callXpdmServer("POST", "/events/" + strEventId + "/pulled", pulled))
            {
                throw new Exception("XPDM server refused the pulled data");
            }

            Hashtable<String, Object> status = new Hashtable<String, Object>();
            // Only success reaches here. Every failure is thrown rather than returned as a code.
            status.put("returnCode", 0);
            status.put("returnMsg", "Event " + strEventId + ": " + strIdentifiers.length + " object(s) pulled");
            return status;
        }
        catch (Exception e)
        {
            // Checked exceptions, XPGServerException included, are wrapped so that pull declares
            // none.
            throw new IllegalStateException("Pull of event " + strEventId + " failed: " + e.getMessage(), e);
        }
    }
}
