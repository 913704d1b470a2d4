/*
 * STAND-IN for the CAS 2.0 sign-in server that the SSO filters talk to. It is not that server: it
 * keeps its sign-ins, tickets and user ids in memory, JDK only, so that login, ticket validation,
 * attributes, single sign-out and the proxy callback can run on this machine.
 *
 * Start: java stubs/sso/CasServerStub.java PORT   (its URL prefix is then http://localhost:PORT/sso)
 */
package sso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class CasServerStub implements HttpHandler
{
    private static final String COOKIE = "STUB_TGC";

    /** username -> UID, given when the username first signs in */
    private final Map<String, Integer> uids = new HashMap<String, Integer>();

    /** sign-in cookie value -> sign-in */
    private final Map<String, SignOn> signOns = new HashMap<String, SignOn>();

    /** tickets not yet validated */
    private final Map<String, Ticket> tickets = new HashMap<String, Ticket>();

    private int serial;

    private static class SignOn
    {
        String username;

        String name;

        /** every ticket issued under this sign-in -> its service */
        final Map<String, String> services = new LinkedHashMap<String, String>();
    }

    private static class Ticket
    {
        SignOn signOn;

        String service;
    }

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("CAS server stand-in: http://localhost:" + server.getAddress().getPort() + "/sso");
    }

    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/sso", new CasServerStub());
        server.start();
        return server;
    }

    public synchronized void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath().substring("/sso".length());
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod()))
            {
                params.putAll(parse(new String(readAll(exchange.getRequestBody()), "UTF-8")));
            }
            String service = params.get("service");
            SignOn signOn = signOns.get(cookie(exchange));
            if ("/login".equals(path) && "POST".equals(exchange.getRequestMethod()))
            {
                // Any non-blank username signs in with no password, unlike a CAS server, which
                // checks credentials before it sets its ticket-granting cookie.
                String username = params.get("username");
                if (username == null || username.trim().isEmpty())
                {
                    form(exchange, service, "Enter a username.");
                    return;
                }
                signOn = new SignOn();
                signOn.username = username.trim();
                signOn.name = params.containsKey("name") ? params.get("name") : "";
                if (!uids.containsKey(signOn.username))
                {
                    uids.put(signOn.username, uids.size() + 1);
                }
                String cookie = "TGC-" + (++serial);
                signOns.put(cookie, signOn);
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + cookie + "; Path=/sso; HttpOnly");
                signedIn(exchange, signOn, service);
            }
            else if ("/login".equals(path))
            {
                // The renew and gateway parameters are ignored here. A CAS server given
                // gateway=true and no sign-in sends the browser back to the service without a
                // ticket instead of showing the form, and with renew=true asks for credentials
                // again.
                if (signOn == null)
                {
                    form(exchange, service, null);
                }
                else
                {
                    signedIn(exchange, signOn, service);
                }
            }
            else if ("/serviceValidate".equals(path))
            {
                // Tickets here never expire while they wait to be validated, unlike a CAS server,
                // which drops an unvalidated service ticket after a short time.
                Ticket ticket = tickets.remove(params.get("ticket"));
                if (ticket == null || !withoutSessionId(ticket.service).equals(withoutSessionId(service)))
                {
                    // A ticket issued for another service is reported here as INVALID_TICKET,
                    // whereas CAS 2.0 answers INVALID_SERVICE for that case and INVALID_REQUEST
                    // when the ticket or service parameter is missing.
                    send(exchange, 200, "text/xml", "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>\n"
                            + "<cas:authenticationFailure code=\"INVALID_TICKET\">ticket " + escape(params.get("ticket"))
                            + " not recognized</cas:authenticationFailure>\n</cas:serviceResponse>");
                    return;
                }
                send(exchange, 200, "text/xml", "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>\n"
                        + "<cas:authenticationSuccess>\n<cas:user>" + escape(ticket.signOn.username) + "</cas:user>\n"
                        + proxyGrantingTicket(params.get("pgtUrl")) + "<cas:attributes>\n"
                        + "<cas:UID>" + uids.get(ticket.signOn.username) + "</cas:UID>\n"
                        + "<cas:LOGINNAME>" + encode(ticket.signOn.username) + "</cas:LOGINNAME>\n"
                        + "<cas:NAME>" + encode(ticket.signOn.name) + "</cas:NAME>\n"
                        + "</cas:attributes>\n</cas:authenticationSuccess>\n</cas:serviceResponse>");
            }
            else if ("/logout".equals(path))
            {
                if (signOn != null)
                {
                    signOns.values().remove(signOn);
                    for (Map.Entry<String, String> issued : signOn.services.entrySet())
                    {
                        sendLogoutRequest(issued.getValue(), issued.getKey(), signOn.username);
                    }
                }
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/sso; Max-Age=0");
                if (service != null)
                {
                    redirect(exchange, service);
                }
                else
                {
                    send(exchange, 200, "text/html; charset=UTF-8", "<html><body><p>Signed out.</p></body></html>");
                }
            }
            else
            {
                // The CAS 2.0 endpoints /proxyValidate and /proxy get 404 from this stub, so a
                // proxy ticket can't be obtained or validated here.
                send(exchange, 404, "text/plain", "not found");
            }
        }
        finally
        {
            exchange.close();
        }
    }

    /** Issues a ticket for the service and sends the browser there, or says who is signed in. */
    private void signedIn(HttpExchange exchange, SignOn signOn, String service) throws IOException
    {
        if (service == null)
        {
            send(exchange, 200, "text/html; charset=UTF-8",
                    "<html><body><p>Signed in as " + escape(signOn.username) + ".</p></body></html>");
            return;
        }
        Ticket ticket = new Ticket();
        ticket.signOn = signOn;
        ticket.service = service;
        String id = "ST-" + (++serial);
        tickets.put(id, ticket);
        signOn.services.put(id, service);
        redirect(exchange, service + (service.contains("?") ? "&" : "?") + "ticket=" + id);
    }

    /** Hands a PGT to the client's callback; the IOU goes in the answer only when the callback took it. */
    private String proxyGrantingTicket(String pgtUrl)
    {
        if (pgtUrl == null)
        {
            return "";
        }
        int n = ++serial;
        String iou = "PGTIOU-" + n;
        try
        {
            // The callback is called over whatever scheme pgtUrl has, plain HTTP included. A CAS
            // server accepts only an HTTPS pgtUrl whose certificate it trusts.
            HttpURLConnection connection = (HttpURLConnection) new URL(pgtUrl + (pgtUrl.contains("?") ? "&" : "?")
                    + "pgtIou=" + iou + "&pgtId=PGT-" + n).openConnection();
            if (connection.getResponseCode() != 200)
            {
                return "";
            }
            connection.getInputStream().close();
            return "<cas:proxyGrantingTicket>" + iou + "</cas:proxyGrantingTicket>\n";
        }
        catch (IOException e)
        {
            System.err.println("proxy callback " + pgtUrl + " failed: " + e);
            return "";
        }
    }

    private void sendLogoutRequest(String service, String ticket, String username)
    {
        String message = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"LR-" + (++serial)
                + "\" Version=\"2.0\"><saml:NameID xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">" + escape(username)
                + "</saml:NameID><samlp:SessionIndex>" + ticket + "</samlp:SessionIndex></samlp:LogoutRequest>";
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(service).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(("logoutRequest=" + encode(message)).getBytes("UTF-8"));
            out.close();
            connection.getResponseCode();
        }
        catch (IOException e)
        {
            System.err.println("logout request to " + service + " failed: " + e);
        }
    }

    private static void form(HttpExchange exchange, String service, String message) throws IOException
    {
        send(exchange, 200, "text/html; charset=UTF-8", "<html><head><meta charset=\"UTF-8\"><title>Sign in</title></head>"
                + "<body>" + (message == null ? "" : "<p>" + escape(message) + "</p>")
                + "<form method=\"post\" action=\"/sso/login\">"
                + (service == null ? "" : "<input type=\"hidden\" name=\"service\" value=\"" + escape(service) + "\">")
                + "<p>Username <input name=\"username\"></p><p>Name <input name=\"name\"></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form></body></html>");
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException
    {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String cookie(HttpExchange exchange)
    {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.<String>emptyList()))
        {
            for (String pair : header.split(";"))
            {
                String[] nameValue = pair.trim().split("=", 2);
                if (nameValue.length == 2 && COOKIE.equals(nameValue[0]))
                {
                    return nameValue[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> parse(String query) throws IOException
    {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null && !query.isEmpty())
        {
            for (String pair : query.split("&"))
            {
                String[] nameValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                        nameValue.length == 2 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String encode(String value) throws IOException
    {
        return URLEncoder.encode(value, "UTF-8");
    }

    /** As the real server, a ;jsessionid= that a client's encodeURL added doesn't make another service. */
    private static String withoutSessionId(String service)
    {
        return service == null ? null : service.replaceFirst(";jsessionid=[^?#]*", "");
    }

    private static String escape(String value)
    {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
