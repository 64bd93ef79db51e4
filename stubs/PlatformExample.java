/*
 * Example that does the platform's part: it makes a Context with a few objects, starts the
 * exchange-server stand-in, and calls the two programs the way the platform does.
 */
import java.util.HashMap;
import java.util.Hashtable;

import matrix.db.Context;
import matrix.db.JPO;

public class PlatformExample
{
    public static void main(String[] args) throws Exception
    {
        Context context = makeContext();
        XpdmExchangeServer server = XpdmExchangeServer.start();
        try
        {
            XPGExchangeRequest_mxJPO exchangeRequest = new XPGExchangeRequest_mxJPO(context, new String[0]);
            String[] sites = exchangeRequest.getDeclaredTargetXpdmSites(context, new String[0]).toArray(new String[0]);
            System.out.println("Declared target sites: " + String.join(", ", sites));

            for (String objectId : new String[] {"1", "2", "3", "5", "6"})
            {
                int result = exchangeRequest.sendRequest(context, requestArgs(objectId, sites));
                System.out.println("sendRequest(" + objectId + ") = " + result + ", "
                        + context.getMessageKind() + ": " + context.getMessage());
            }

            xpgPull_mxJPO pull = new xpgPull_mxJPO(context, new String[0]);
            for (String eventId : server.events.keySet().toArray(new String[0]))
            {
                Hashtable<String, Object> status = pull.handleEvent(context, eventArgs(eventId, String.join(",", sites)));
                System.out.println("handleEvent(" + eventId + ") = " + status);
            }
        }
        finally
        {
            server.stop();
        }
    }

    /** A context for a user, with parts, a subtype of Part, a document and an object of a type not configured. */
    static Context makeContext()
    {
        Context context = new Context("Engineer", "en");
        context.addType("Part", "");
        context.addType("Mechanical Part", "Part");
        context.addType("Document", "");
        context.addType("Route", "");
        context.addObject("1", "Part", "P-1", "A", "Release", "PHY-1");
        context.addObject("2", "Part", "P-2", "A", "In Work", "PHY-2");
        context.addObject("3", "Mechanical Part", "MP-3", "A", "Release", "PHY-3");
        context.addObject("4", "Mechanical Part", "MP-4", "A", "In Work", "PHY-4");
        context.addObject("5", "Document", "D-5", "1", "In Work", "PHY-5");
        context.addObject("6", "Route", "R-6", "1", "Active", "PHY-6");
        return context;
    }

    /** The packed args of the "Send To XPDM" command for an object and the selected sites. */
    static String[] requestArgs(String objectId, String[] sites) throws Exception
    {
        HashMap<String, Object> requestMap = new HashMap<String, Object>();
        requestMap.put("SELECTED_TARGET_XPDM_SITE_LIST", sites);
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("objectId", objectId);
        HashMap<String, Object> programMap = new HashMap<String, Object>();
        programMap.put("requestMap", requestMap);
        programMap.put("paramMap", paramMap);
        return JPO.packArgs(programMap);
    }

    /** The packed args of a pull event, as the exchange server sends them. */
    static String[] eventArgs(String eventId, String targetSiteIds) throws Exception
    {
        HashMap<String, String> eventArgs = new HashMap<String, String>();
        eventArgs.put("EventId", eventId);
        eventArgs.put("SourceSiteId", "Local");
        eventArgs.put("TargetSiteIds", targetSiteIds);
        return JPO.packArgs(eventArgs);
    }
}
