/*
 * Stand-in for the XPDM exchange server, which commands the other sites and is not rebuilt here.
 * A small HTTP server on loopback, at the URL of the adaptor's settings, that keeps what it
 * receives and prints it; bodies and answers are properties:
 *   POST /events              keeps the event under a new id and answers the id
 *                             (an error when EventName or TargetSites is empty)
 *   GET  /events/<id>         answers the kept event
 *   POST /events/<id>/pulled  keeps the data pulled for the event
 */
import com.ds.enovia.XPG.AdaptorInfra.Util.XPGAdaptorInfraConfigLoader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public class XpdmExchangeServer
{
    /** Kept events by id. */
    public final Map<String, Properties> events = Collections.synchronizedMap(new LinkedHashMap<String, Properties>());
    /** Pulled data by event id. */
    public final Map<String, Properties> pulled = Collections.synchronizedMap(new LinkedHashMap<String, Properties>());
    /** Number of requests received. */
    public final AtomicInteger requests = new AtomicInteger();

    private final HttpServer server;

    public static void main(String[] args) throws Exception
    {
        start();
        System.out.println("XPDM server stand-in listening; stop it with Ctrl-C");
    }

    /** Starts the server on the port and path of the adaptor's setting xPDMServerURL. */
    public static XpdmExchangeServer start() throws IOException
    {
        return new XpdmExchangeServer(new URL(XPGAdaptorInfraConfigLoader.getInstance().getProperty("xPDMServerURL")));
    }

    private XpdmExchangeServer(URL url) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
        server.createContext(url.getPath() + "/events", this::handle);
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        requests.incrementAndGet();
        String method = exchange.getRequestMethod();
        // "" for /events, then the event id and "pulled"
        String[] path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length()).split("/");
        Properties body = new Properties();
        body.load(exchange.getRequestBody());
        System.out.println("XPDM server received " + method + " " + exchange.getRequestURI() + " " + body);

        Properties event = path.length > 1 ? events.get(path[1]) : null;
        int status = 200;
        String answer;
        if (path.length == 1 && "POST".equals(method))
        {
            if (body.getProperty("EventName", "").isEmpty() || body.getProperty("TargetSites", "").isEmpty())
            {
                status = 400;
                answer = "EventName and TargetSites are mandatory";
            }
            else
            {
                answer = String.valueOf(events.size() + 1);
                events.put(answer, body);
            }
        }
        else if (null == event)
        {
            status = 404;
            answer = "Unknown event";
        }
        else if (path.length == 2 && "GET".equals(method))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            event.store(out, null);
            answer = out.toString("ISO-8859-1");
        }
        else if (path.length == 3 && "pulled".equals(path[2]) && "POST".equals(method))
        {
            pulled.put(path[1], body);
            answer = "Pulled data kept for event " + path[1];
        }
        else
        {
            status = 404;
            answer = "Unknown request";
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
