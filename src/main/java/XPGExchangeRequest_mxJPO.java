import com.ds.enovia.XPG.AdaptorInfra.Util.LoggerUtil;
import com.ds.enovia.XPG.AdaptorInfra.Util.XPGAdaptorInfraConfigLoader;
import com.ds.enovia.XPG.Event.XPGEventUtil;
import com.ds.enovia.XPG.Event.XPGServerException;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MqlUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Properties;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.StringList;

import org.slf4j.Logger;

/**
 * This class has for main use to send XPDM events with the 'Send To XPDM' feature.
 * Just be careful to modify this file without deep understanding of the workflow and classes used.
 */
public class XPGExchangeRequest_mxJPO
{
    /** Logging mechanism. */
    private static Logger logger = LoggerUtil.getAdaptorInfraServerLogger(XPGExchangeRequest_mxJPO.class);

    /** Name for the method to call to execute a specific check before sending XPDM request. */
    private static final String METHOD_CHECK_BEFORE_SENDING_XPDM_REQUEST = "checkBeforeSendingXPDMRequest";
    /** The name of the suite XPGAdaptorInfra. To be used to get some StringResource. */
    private static final String XPGADAPTORINFRA_SUITE = "XPGAdaptorInfra";

    /** Link between a select business type name and the name of the class to execute for checking before sending XPDM request. */
    private static HashMap<String, String> sCheckBeforeSendingXpdmRequestClassNames = null;

    /**
     * Constructor.
     * 
     * @param context
     * @param args
     * @throws Exception
     */
    public XPGExchangeRequest_mxJPO(Context context, String[] args) throws Exception
    {
    }

    /**
     * Return target xPdm Sites declared in the configuration properties as a StringList.
     * @param context
     * @param args
     * @return
     * @throws Exception
     */
    public StringList getDeclaredTargetXpdmSites(Context context, String[] args) throws Exception
    {
        logger.debug("Entering getDeclaredTargetXpdmSites() ...");
        
        // The property is read without a null check, so a missing "xPDMSiteIDs" key fails at the
        // split below with a NullPointerException.
        String strXPDMSiteIDs = XPGAdaptorInfraConfigLoader.getInstance().getProperty("xPDMSiteIDs");
        
        logger.debug("Target Xpdm Sites from property = " + strXPDMSiteIDs);
        
        // Entries are kept exactly as written, spaces included, and a trailing comma adds nothing
        // because split drops trailing empty strings; "A,B" gives two sites, "" gives one empty
        // entry.
        String[] strArraySiteIDs = strXPDMSiteIDs.split(",");
        StringList strListSiteIDs = new StringList();

        for (int i = 0; i < strArraySiteIDs.length; i++)
        {
            strListSiteIDs.addElement(strArraySiteIDs[i]);
        }
        
        logger.debug("Target Xpdm Sites from list:" + strListSiteIDs);

        logger.debug("Exiting getDeclaredTargetXpdmSites() ...");
        
        return strListSiteIDs;
    }

    /**
     * This method is called to send a Exchange Request to the selected target XpdmSite. The request can fail
     * if the selected object does not comply to some rules. In that case, this will be reported to the user
     * and the request will not be sent.
     * 
     * @param context
     * @param args
     * @return
     * @throws Exception
     */
    public int sendRequest(Context context, String[] args) throws Exception
    {
        logger.debug("Entering sendRequest() ...");

        String strResponse = "";
        // When true, the stack trace of a caught exception is logged
        boolean bMessage = true;
        int iFromError = 0;
        
        String strLanguage = context.getSession().getLanguage();

        // The generic alert is loaded first so that any failure before a more specific message is
        // chosen still reports something to the user.
        strResponse = EnoviaResourceBundle.getProperty(
                context, 
                XPGADAPTORINFRA_SUITE, 
                "XPGAdaptorInfra.Alert.Exception",
                strLanguage);

        BusinessObject boSelectedObject = null;
        try
        {
            HashMap programMap = (HashMap) JPO.unpackArgs(args);

            HashMap requestMap = (HashMap) programMap.get("requestMap");
            if (requestMap == null)
            {
                // Missing or malformed input is an expected setup error, so only the message is
                // logged and the stack trace is suppressed.
                bMessage = false;
                throw new Exception("Mandatory 'requestMap' map not found in JPO args.");
            }

            HashMap paramMap = (HashMap) programMap.get("paramMap");
            if (paramMap == null)
            {
                bMessage = false;
                throw new Exception("Mandatory 'paramMap' map not found in JPO args.");
            }

            String strObjectId = (String) paramMap.get("objectId");
            if (strObjectId == null)
            {
                bMessage = false;
                throw new Exception("Mandatory 'objectId' property not found in map 'paramMap'.");
            }
            
            logger.debug("Object Id of the current object : " + strObjectId);
            
            String[] strListDestinationServer = (String[]) requestMap.get("SELECTED_TARGET_XPDM_SITE_LIST");
            if (strListDestinationServer == null)
            {
                bMessage = false;
                throw new Exception("Mandatory 'SELECTED_TARGET_XPDM_SITE_LIST' property not found in map 'requestMap'.");
            }
            
            // Let's compute the destination server name
            StringBuilder strBDestinationServerName = new StringBuilder();
            // Joins the selected sites with commas and no spaces, e.g. {"A","B"} gives "A,B"; an
            // empty array gives "" and the send is still attempted.
            for (int i=0; i<strListDestinationServer.length; i++)
            {
                if (0 != i)
                {
                    strBDestinationServerName.append(",");
                }
                strBDestinationServerName.append(strListDestinationServer[i]);
            }
            
            logger.debug("Request will be sent to : " + strBDestinationServerName.toString());
            
            // Now, let's get the exchange name for the selected object            
            // However, first we get the business type of the selected object
            boSelectedObject = new BusinessObject(strObjectId);
            boSelectedObject.open(context);

            String strBusinessType = boSelectedObject.getTypeName();

            if (null == strBusinessType || "".equals(strBusinessType))
            {
                bMessage = false;
                throw new Exception("Cannot obtain business type of object with oid: " + strObjectId);
            }
            
            logger.debug("Business type name: " + strBusinessType);
            
            // We will use the business type of the nearest ancestor supported.
            logger.debug("Looking for top supported type for Xpdm exchange  ...");
            // The lookup and the check map both use the top supported ancestor type, not the
            // object's own type, so a subtype inherits its ancestor's exchange and pre-send check.
            String strTopType = XPGEventUtil.lookForTopSupportedType(context, strBusinessType);

            logger.debug("Get event name checking first if top supported type is really supported ...");
            if (!XPGEventUtil.isObjectTypeSupportedForXpdmExchange(strTopType))
            {
                // This path keeps bMessage true, so an unsupported type is logged with its full
                // stack trace.
                throw new Exception("Object type not supported for XPDM exchange. Business type is: " + strBusinessType);
            }
            
            // Now, get the xPDM event name for the top supported type
            String strXPGExchangeName = XPGEventUtil.getEventName(strTopType);
            if (null == strXPGExchangeName || "".equals(strXPGExchangeName))
            {
                bMessage = false;
                throw new Exception("Cannot set XPDM exchange name for object with oid: " + strObjectId);
            }
            
            // Get the physical id of the object
            String strPhysicalId = MqlUtil.mqlCommand(context, "print bus $1 select physicalid dump", 
                    new String[]{strObjectId});

            if (null == strPhysicalId || "".equals(strPhysicalId))
            {
                bMessage = false;
                throw new Exception("Cannot obtain physical id of object with oid: " + strObjectId);
            }
            
            logger.debug("Physical id: " + strPhysicalId);
            
            // Let's build the description

            Properties properties = new Properties();

            StringBuilder strEventSourceIdentifier = new StringBuilder();
            strEventSourceIdentifier.append(strBusinessType);
            strEventSourceIdentifier.append('/');
            strEventSourceIdentifier.append(strPhysicalId);
            // The identifier uses the object's own type, not the top type, e.g.
            // "Part/<physicalid>".
            properties.setProperty("SourceObjectsIdentifiers", strEventSourceIdentifier.toString());
            
            StringBuilder strBDescription = new StringBuilder(); 
            XPGEventUtil.getEventDescriptionFromBO(context, boSelectedObject, strBDescription);

            properties.setProperty("Description", "Sent from 'Send To XPDM' on object" + strBDescription.toString());
            
            logger.debug("Looking if we have a check to do before sending XPDM request ...");
            // We check if a check have to be done before sending event
            
            initCheckBeforeSendingXpdmRequestClassNames();
            // Keys are top types, so a type whose ancestor is "Part" also runs the "Part" check.
            String strCheckBeforeSendingClassName = sCheckBeforeSendingXpdmRequestClassNames.get(strTopType);
            
            if (null == strCheckBeforeSendingClassName)
            {
                logger.debug("No check to do before sending XPDM request: no class name found for type  {}", strBusinessType);
            }
            else 
            {
                logger.debug("Found class name for checking. Name of class is: {}", strCheckBeforeSendingClassName);
                logger.debug("Loading class ...");
                // Class.forName throws rather than returning null, so a missing class surfaces as
                // ClassNotFoundException caught below.
                Class class2Execute = Class.forName(strCheckBeforeSendingClassName);
                if (null == class2Execute)
                {
                    throw new Exception("Class [" + strCheckBeforeSendingClassName + "] not found.");
                }       

                Class[] parameterTypes = new Class[2];
                parameterTypes[0] = Context.class;
                parameterTypes[1] = String.class;

                logger.debug("Loading method  {}", METHOD_CHECK_BEFORE_SENDING_XPDM_REQUEST);
                // The check must be a public static method taking (Context, String); it is invoked
                // with a null target, and getMethod throws rather than returning null when it is
                // absent.
                Method CheckBeforeSendingMethod = class2Execute.getMethod(
                        METHOD_CHECK_BEFORE_SENDING_XPDM_REQUEST, parameterTypes
                );
                if (null == CheckBeforeSendingMethod)
                {
                    throw new Exception("Method [" + 
                            METHOD_CHECK_BEFORE_SENDING_XPDM_REQUEST + 
                            "] not found in class:[" + 
                            strCheckBeforeSendingClassName + "]"
                    );
                }

                // Calling check before sending XPDM request
                logger.debug("Calling method ...");
                // The check receives the object id, not the physical id, and must return a
                // HashMap, otherwise the cast fails.
                HashMap hmResultCheck = (HashMap) CheckBeforeSendingMethod.invoke(
                        null, context, strObjectId);

                if (null == hmResultCheck)
                {
                    throw new Exception("Returned Map from checking before sending XPDM request is null");
                }

                // "resultCheckCode" must be a Boolean; a String "false" would fail the cast and be
                // reported as a generic error.
                Boolean bCheckCode = (Boolean) hmResultCheck.get("resultCheckCode");
                if (null == bCheckCode)
                {
                    throw new Exception("Returned Code from checking before sending XPDM request is null");
                }

                logger.debug("Testing result ...");
                if (!bCheckCode) 
                {
                    // Returned code is false
                    String strCheckMessage = (String) hmResultCheck.get("resultCheckMessage");
                    if (null == strCheckMessage || "".equals(strCheckMessage))
                    {
                        logger.debug("Returned Message from checking before sending XPDM request is null or blank. Use default one.");
                        strCheckMessage = EnoviaResourceBundle.getProperty(
                                context, 
                                XPGADAPTORINFRA_SUITE, 
                                "XPGAdaptorInfra.Alert.CheckBeforeSendingXPDMRequestFailed",
                                strLanguage);
                    } 

                    // Replacing the response before throwing makes the check's own message, or the
                    // default one, the text shown to the user instead of the generic alert.
                    strResponse = strCheckMessage;

                    throw new Exception("Check before sending XPDM request failed.");
                }
                logger.debug("Check before sending XPDM request succeeded.");
            }

            logger.debug("Sending request ...");
            StringBuilder strResult = new StringBuilder();

            boolean bResult = false;
            try
            {
                bResult = XPGEventUtil.sendEvent(
                        strXPGExchangeName, 
                        context.getUser(), 
                        strBDestinationServerName.toString(), 
                        properties,
                        strResult
                );
            }
            catch (XPGServerException e)
            {
                // A server exception is treated the same as a false result, so the user only sees
                // the "not sent" alert and the exception detail is not logged.
                bResult = false;
            }

            if (!bResult)
            {
                bMessage =false; 
                strResponse = EnoviaResourceBundle.getProperty(
                        context, 
                        XPGADAPTORINFRA_SUITE, 
                        "XPGAdaptorInfra.Alert.RequestNotSent",
                        strLanguage);
                throw new Exception(strResponse);
            }
            else
            {
                strResponse = EnoviaResourceBundle.getProperty(
                        context, 
                        XPGADAPTORINFRA_SUITE, 
                        "XPGAdaptorInfra.Alert.RequestSent",
                        strLanguage);
                logger.debug(strResponse);
            }
        }
        catch (Exception e) 
        {
            // Any failure, including a failed check, returns 1 and raises an MQL error carrying
            // the user-facing text in strResponse.
            iFromError = 1;
            logger.error("Error : " + e.getMessage());
            if (bMessage)
            {
                StackTraceElement[] strSTE = e.getStackTrace();
                for(StackTraceElement s : strSTE )
                {
                    logger.error(s.toString());
                }
            }
        }
        finally
        {
            if (null != boSelectedObject)
            {
                boSelectedObject.close(context);
            }
        }

        if (iFromError != 0)
        {
            // "error" reports the text as an error to the caller, while "notice" below only
            // informs; both use the localized strResponse.
            MqlUtil.mqlCommand(context, "error $1", new String[]{strResponse});
        }
        else
        {
            MqlUtil.mqlCommand(context, "notice $1", new String[]{strResponse});
        }

        logger.debug("Exiting sendRequest() ...");

        return iFromError;
    }

    /**
      * 
      * Initialize the Map('sCheckBeforeSendingXpdmRequestClassNames') containing th list of class to execute, if any, before sending the request.
      * If there is no class to execute, then the request will be send.
      * Otherwise, the returned message from the class will be used as the message to notice. 
      * 
     */
    private static synchronized void initCheckBeforeSendingXpdmRequestClassNames()
    {
        logger.debug("Entering initCheckBeforeSendingXpdmRequestClassNames() ...");
        // Lazy one-time setup; it is synchronized, so a concurrent first call waits for the full map.
        if (null != sCheckBeforeSendingXpdmRequestClassNames)
        {
            return;
        }
        
        sCheckBeforeSendingXpdmRequestClassNames = new HashMap<String, String>();
        
        // Only the "Part" top type has a pre-send check; every other supported type is sent
        // without one.
        sCheckBeforeSendingXpdmRequestClassNames.put("Part", "com.ds.enovia.xpg.utils.xpgMiscUtilities");
        
        logger.debug("Exiting initCheckBeforeSendingXpdmRequestClassNames() ...");
        
        return;
    }
}
