/*
 * Runs the send-request and pull-event programs against a Context from PlatformExample and a local
 * HTTP exchange server that is started once for the whole class. Each test gets a fresh Context,
 * so the message kind and text reflect only that test's own calls. The server's kept events,
 * pulled data and request count carry over between tests, so tests compare counts with a snapshot
 * taken first. Pull tests reuse the ids that the server gave to the events they sent.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

import matrix.db.Context;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The two programs, called the way the platform calls them, against the exchange-server stand-in. */
class XpdmAdaptorTest
{
    private static final String SENT = "The request was sent to XPDM.";
    /**
     * Expected both when the server answers an error and when it cannot be reached at all.
     */
    private static final String NOT_SENT = "The request was not sent: the XPDM exchange server did not accept it.";
    private static final String GENERIC = "The request could not be sent to XPDM: an error occurred. Please contact your administrator.";

    private static XpdmExchangeServer server;
    private Context context;

    @BeforeAll
    static void startServer() throws Exception
    {
        server = XpdmExchangeServer.start();
    }

    @AfterAll
    static void stopServer()
    {
        server.stop();
    }

    @BeforeEach
    void makeContext()
    {
        context = PlatformExample.makeContext();
    }

    private int sendRequest(String objectId, String... sites) throws Exception
    {
        return new XPGExchangeRequest_mxJPO(context, new String[0]).sendRequest(context, PlatformExample.requestArgs(objectId, sites));
    }

    private Properties lastEvent()
    {
        // The server keys each new event by its count plus one, so the newest id equals the
        // current size: after three events the last one is "3".
        return server.events.get(String.valueOf(server.events.size()));
    }

    private void assertMessage(String kind, String message)
    {
        assertEquals(kind, context.getMessageKind());
        assertEquals(message, context.getMessage());
    }

    @Test
    void declaredTargetSitesAreTheSettingsSites() throws Exception
    {
        assertEquals(Arrays.asList("SiteA", "SiteB"),
                new XPGExchangeRequest_mxJPO(context, new String[0]).getDeclaredTargetXpdmSites(context, new String[0]));
    }

    @Test
    void releasedPartIsSentToTheSelectedSites() throws Exception
    {
        // The snapshot keeps this test independent of events left by earlier tests.
        int before = server.events.size();
        assertEquals(0, sendRequest("1", "SiteA", "SiteB"));
        assertMessage("notice", SENT);
        assertEquals(before + 1, server.events.size());
        Properties event = lastEvent();
        assertEquals("XPDMPartExchange", event.getProperty("EventName"));
        assertEquals("Engineer", event.getProperty("User"));
        assertEquals("SiteA,SiteB", event.getProperty("TargetSites"));
        assertEquals("Part/PHY-1", event.getProperty("SourceObjectsIdentifiers"));
        // "P-1 A" is the name and revision of object 1.
        assertEquals("Sent from 'Send To XPDM' on object Part P-1 A", event.getProperty("Description"));
    }

    @Test
    void subtypeIsSentUnderItsSupportedAncestorsEvent() throws Exception
    {
        // Object 3 is a Mechanical Part, whose parent type is Part, so it is expected under the
        // Part event while its identifier keeps the subtype name.
        assertEquals(0, sendRequest("3", "SiteA"));
        assertEquals("XPDMPartExchange", lastEvent().getProperty("EventName"));
        assertEquals("Mechanical Part/PHY-3", lastEvent().getProperty("SourceObjectsIdentifiers"));
    }

    @Test
    void partCheckStopsUnreleasedPartsAndSubtypesButNotDocuments() throws Exception
    {
        int before = server.events.size();
        assertEquals(1, sendRequest("2", "SiteA"));
        // The message joins "Object", the space-led type, name and revision, and then the state.
        assertMessage("error", "Object Part P-2 A is in state In Work: only an object in state Release can be sent to XPDM.");
        assertEquals(1, sendRequest("4", "SiteA"));
        assertMessage("error", "Object Mechanical Part MP-4 A is in state In Work: only an object in state Release can be sent to XPDM.");
        assertEquals(before, server.events.size());

        // Document 5 is In Work yet is sent, so the Release check is expected to apply to parts
        // only.
        assertEquals(0, sendRequest("5", "SiteA"));
        assertMessage("notice", SENT);
        assertEquals("XPDMDocumentExchange", lastEvent().getProperty("EventName"));
    }

    @Test
    void unsupportedTypeAndMissingObjectIdRaiseTheGenericAlert() throws Exception
    {
        int before = server.events.size();
        assertEquals(1, sendRequest("6", "SiteA"));
        assertMessage("error", GENERIC);
        // After the failure, no BusinessObject may be left open on the context.
        assertTrue(context.openObjects.isEmpty());
        assertEquals(1, sendRequest(null, "SiteA"));
        assertMessage("error", GENERIC);
        assertEquals(before, server.events.size());
    }

    @Test
    void requestIsNotSentWhenTheServerRefusesItOrIsDown() throws Exception
    {
        // With no sites selected, TargetSites is empty, so the server answers 400.
        assertEquals(1, sendRequest("1"));
        assertMessage("error", NOT_SENT);
        // Stopping the server makes the connection fail.
        server.stop();
        try
        {
            assertEquals(1, sendRequest("1", "SiteA"));
            assertMessage("error", NOT_SENT);
        }
        finally
        {
            // Restarts in finally so that later tests have a server; the new instance starts with
            // no events.
            server = XpdmExchangeServer.start();
        }
    }

    private Hashtable<String, Object> handleEvent(String[] args) throws Exception
    {
        return new xpgPull_mxJPO(context, new String[0]).handleEvent(context, args);
    }

    private static String[] eventArgs(String eventId) throws Exception
    {
        return PlatformExample.eventArgs(eventId, "SiteA,SiteB");
    }

    @Test
    void pullEventHandsTheSentObjectsDataToTheServer() throws Exception
    {
        assertEquals(0, sendRequest("1", "SiteA", "SiteB"));
        // The event's id equals the event count just after it was sent.
        String partEvent = String.valueOf(server.events.size());
        assertEquals(0, sendRequest("5", "SiteA", "SiteB"));
        String documentEvent = String.valueOf(server.events.size());

        assertEquals(0, handleEvent(eventArgs(partEvent)).get("returnCode"));
        assertEquals(0, handleEvent(eventArgs(documentEvent)).get("returnCode"));

        Properties partData = server.pulled.get(partEvent);
        // The value is the object's type, name, revision and state joined with ",", looked up by
        // the physical id after the "/".
        assertEquals("Part,P-1,A,Release", partData.getProperty("Part/PHY-1"));
        // "Local" is the SourceSiteId that PlatformExample.eventArgs always puts in the arguments.
        assertEquals("Local", partData.getProperty("SourceSiteId"));
        assertEquals("SiteA,SiteB", partData.getProperty("TargetSiteIds"));
        assertEquals("Document,D-5,1,In Work", server.pulled.get(documentEvent).getProperty("Document/PHY-5"));
    }

    @Test
    void pullEventWithWrongArgumentsAnswersError22AndAsksNothing() throws Exception
    {
        // The request count shows that wrong arguments lead to no HTTP call.
        int before = server.requests.get();
        Hashtable<String, Object> status = handleEvent(eventArgs(null));
        assertEquals(22, status.get("returnCode"));
        // The message is the text of error 22, then ", ", then the detail.
        assertEquals("Wrong arguments for the XPDM pull event, Error in preprocessing the Event Args:"
                + "Event ID not present in the Event argument", status.get("returnMsg"));
        // Empty arguments are also expected to give error 22.
        status = handleEvent(new String[0]);
        assertEquals(22, status.get("returnCode"));
        assertTrue(((String) status.get("returnMsg")).startsWith("Wrong arguments for the XPDM pull event, "));
        assertEquals(before, server.requests.get());
    }
}
