package com.ds.enovia.xpg.utils;

import com.ds.enovia.XPG.Event.XPGEventUtil;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.HashMap;

import matrix.db.BusinessObject;
import matrix.db.Context;

/**
 * Checks run before sending an XPDM request.
 */
public class xpgMiscUtilities
{
    /** The only state in which an object may be sent to XPDM. */
    private static final String STATE_RELEASE = "Release";

    /**
     * Check that the object is in state Release.
     * @param context
     * @param strObjectId
     * @return 'resultCheckCode' (Boolean), and when false, 'resultCheckMessage'
     * @throws Exception
     */
    public static HashMap checkBeforeSendingXPDMRequest(Context context, String strObjectId) throws Exception
    {
        HashMap hmResult = new HashMap();
        // Compared exactly, so the state name must match "Release" in case and spelling.
        String strCurrent = MqlUtil.mqlCommand(context, "print bus $1 select current dump", new String[]{strObjectId});
        boolean bReleased = STATE_RELEASE.equals(strCurrent);
        // resultCheckCode is always set; resultCheckMessage only when the check fails.
        hmResult.put("resultCheckCode", Boolean.valueOf(bReleased));
        if (!bReleased)
        {
            // The object is opened only to build the message and is closed right after.
            BusinessObject boObject = new BusinessObject(strObjectId);
            boObject.open(context);
            StringBuilder strBDescription = new StringBuilder();
            XPGEventUtil.getEventDescriptionFromBO(context, boObject, strBDescription);
            boObject.close(context);
            // The description starts with a space: "Object Part P-2 A is in state In Work: ...".
            hmResult.put("resultCheckMessage", "Object" + strBDescription + " is in state " + strCurrent
                    + ": only an object in state " + STATE_RELEASE + " can be sent to XPDM.");
        }
        return hmResult;
    }
}
