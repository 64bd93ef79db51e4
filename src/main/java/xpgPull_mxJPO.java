/*
 * Unpacks and checks the JPO arguments of a pull event, then passes the map to xpgPullHandler.pull
 * and returns its status table. processEventArguments throws when the array is null or empty, or
 * when EventId, SourceSiteId or TargetSiteIds is null or empty. handleEvent catches that and
 * returns a returnCode/returnMsg table built from XPGError.SendToXPDMError_22, without calling the
 * handler.
 */
import com.ds.enovia.XPG.AdaptorInfra.Util.LoggerUtil;
import com.ds.enovia.XPG.Event.XPGError;
import com.ds.enovia.XPG.Event.xpgPullHandler;

import java.util.HashMap;
import java.util.Hashtable;

import matrix.db.Context;
import matrix.db.JPO;

import org.slf4j.Logger;

public class xpgPull_mxJPO {
	private static Logger _logger = LoggerUtil.getAdaptorInfraServerLogger(xpgPull_mxJPO.class);
    public xpgPull_mxJPO(Context context, String[] args) throws Exception {
    }

    public Hashtable<String, Object> handleEvent(Context context, String[] args) {
    	
    	_logger.debug("Start of xpgPull_mxJPO#handleEvent");
        xpgPullHandler handler = null;
        Hashtable<String, Object> pullStatus = null;
        HashMap eventParamsMap = null;
        try
        {			
            
            handler = new xpgPullHandler();
            eventParamsMap = processEventArguments(args);
            _logger.debug("Event Parameters: " + eventParamsMap.toString());
        	
        }catch (Exception e) {
        	// returnMsg joins the error's status message and the exception text with ", ". For
        	// example, a missing EventId gives the status message followed by ", Error in
        	// preprocessing the Event Args:Event ID not present in the Event argument".
        	Hashtable rtnHash = new Hashtable();
			
			XPGError xpgError = XPGError.SendToXPDMError_22;
			rtnHash.put("returnCode", xpgError.getStatusCode());
			rtnHash.put("returnMsg", xpgError.getStatusMessage()+", "+e.getMessage());
			
			e.printStackTrace();
			return rtnHash;
        }    	
    	// This call is outside the try, so an exception thrown by pull is not turned into a
    	// returnCode table.
    	pullStatus=handler.pull(context, eventParamsMap);
    	_logger.debug("End of xpgPullEvent_mxJPO#handleEvent, Status: "+0+" ");
    	return pullStatus;
    }
    
    public static HashMap processEventArguments(String[] args) throws Exception {
        String EVE_ID = null;
        String SOURCE_SITE_ID = null;
        String TARGET_SITE_IDS = null;

        HashMap eveParams = new HashMap();
        _logger.debug("Start of method emxplgPreProcessEvent.");
        try {
            // A null or empty array is rejected before JPO.unpackArgs runs.
            if (args == null || args.length == 0) {
                _logger.error("IMPROPER_ARGUMENTS_MESSAGE");
                throw new Exception("IMPROPER_ARGUMENTS_MESSAGE");
            }
            
            //getting the values from the Hash map 
            eveParams = (HashMap)JPO.unpackArgs(args);
            EVE_ID = (String)eveParams.get("EventId");
            SOURCE_SITE_ID = (String)eveParams.get("SourceSiteId");
            TARGET_SITE_IDS = (String)eveParams.get("TargetSiteIds");
            
            //validating the values retrieved from the hash map
            _logger.debug("Event Parameters:"+eveParams);
            // The checks run in this order, so when several keys are missing only the EventId
            // error is reported. A value made only of spaces passes.
            if (EVE_ID == null || EVE_ID.length() <= 0) {
                _logger.error("Event ID not present in the Event argument");
                throw new Exception("Event ID not present in the Event argument");
            }

            if (SOURCE_SITE_ID == null || SOURCE_SITE_ID.length() <= 0) {
                _logger.error("Source site ID not present in the Event argument");
                throw new Exception("Source site ID not present in the Event argument");
            }

            if (TARGET_SITE_IDS == null || TARGET_SITE_IDS.length() <= 0) {
                _logger.error("Target site ID not present in the Event argument");
                throw new Exception("Target site ID not present in the Event argument");
            }

        } catch (Exception e) {
            // Every failure, including one from unpacking, is rethrown with this prefix. Only the
            // message is kept, not the cause.
            throw new Exception("Error in preprocessing the Event Args:" + e.getMessage());
        }
        _logger.debug("End of method emxplgPreProcessEvent.");
        // The whole unpacked map is returned, including keys other than the three checked.
        return eveParams;
    }

}
