/*
 * Exercises SSOSingleFilter with Spring's servlet mocks. One CasServerStub server runs on a free
 * port for the whole class. filter() and init() build a configured filter, get() builds a request
 * under context /app, and run() pushes it through with a terminal chain that writes what the page
 * saw into seen. An empty seen therefore means the request was redirected, refused or answered
 * before it reached the page.
 */
package net.garvolor.soa.framework.service.sso.client.single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSessionEvent;

import net.garvolor.soa.framework.service.sso.client.basic.LogoutFilter;
import net.garvolor.soa.framework.service.sso.client.basic.LogoutHttpSessionListener;
import net.garvolor.soa.framework.service.sso.client.util.OrgModelHelper;

import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.validation.AssertionImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

import com.sun.net.httpserver.HttpServer;

import sso.CasServerStub;

/**
 * Drives SSOSingleFilter as a web app wires it; ticket tests go through the sign-in server stand-in.
 */
public class SSOSingleFilterTest
{
    /**
     * The URL that a request for /page.jsp resolves to under the serverName and context path used
     * here; tickets are issued for it, and validation redirects back to it.
     */
    private static final String PAGE = "http://localhost:8080/app/page.jsp";

    private static HttpServer server;

    private static String serverPrefix;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** What the web app's page saw: set by the end of the chain. */
    private final List<String> seen = new ArrayList<String>();

    @BeforeClass
    public static void startServer() throws IOException
    {
        // Port 0 lets the system choose a free port; serverPrefix is built from the port actually
        // bound and serves as the validation prefix in config().
        server = CasServerStub.start(0);
        serverPrefix = "http://localhost:" + server.getAddress().getPort() + "/sso";
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop(0);
    }

    @Test
    public void redirectsNestedPageToLogin() throws Exception
    {
        // With no session and no ticket the filter redirects, and the service parameter keeps the
        // nested path in URL-encoded form.
        MockHttpServletResponse response = run(filter(), get("/a/b.jsp", null));
        assertEquals("http://sso.example/sso/login?service="
                + URLEncoder.encode("http://localhost:8080/app/a/b.jsp", "UTF-8"), response.getRedirectedUrl());
        assertTrue(seen.isEmpty());
    }

    @Test
    public void excludesAndOlderSkipUrlsSkipLogin() throws Exception
    {
        // excludes takes Ant patterns and skipUrls takes regular expressions separated by
        // semicolons; both skipped requests reach the page and add two entries to seen.
        run(filter("excludes", "/static/**"), get("/static/css/a.css", null));
        run(filter("skipUrls", "/public/.*;/open/.*"), get("/open/a.html", null));
        assertEquals(2, seen.size());
        // A path that no skip rule matches still gets the login redirect.
        assertNotNull(run(filter("skipUrls", "/public/.*"), get("/page.jsp", null)).getRedirectedUrl());
    }

    @Test
    public void includesLimitTheChain() throws Exception
    {
        Filter filter = filter("includes", "/secure/**");
        // A path outside includes bypasses sign-in and reaches the page; only matching paths are
        // redirected.
        assertNull(run(filter, get("/open.jsp", null)).getRedirectedUrl());
        assertEquals(1, seen.size());
        assertNotNull(run(filter, get("/secure/a/b.jsp", null)).getRedirectedUrl());
    }

    @Test
    public void userFilterRunsAfterWrapperAndBadRoleClassFailsInit() throws Exception
    {
        MockHttpSession session = new MockHttpSession();
        // An assertion already in the session stands for a signed-in user, so no redirect happens.
        session.setAttribute(AbstractCasFilter.CONST_CAS_ASSERTION, new AssertionImpl("alice"));
        Filter filter = filter("userInitFilterClass", UserFilter.class.getName());
        run(filter, get("/page.jsp", session));
        // UserFilter only sees the principal through getRemoteUser if it runs after the request
        // wrapper.
        assertEquals("alice", UserFilter.remoteUser);
        // seen holds only the remote user, so getLoginUID returned null for this assertion, which
        // has no attributes.
        assertEquals("[alice]", seen.toString());
        try
        {
            // A role filter class that can't be loaded must make init throw ServletException.
            filter("roleFilterClass", "no.such.RoleFilter");
            fail("init passed without the role filter");
        }
        catch (ServletException expected)
        {
        }
    }

    @Test
    public void addressMappingFileChangesLoginRedirect() throws Exception
    {
        File dir = folder.newFolder();
        // The mapped login address differs from the configured one; the ticket-validation address
        // is not used in this test.
        writeMappings(new File(dir, "mappings.xml"), "http://login.mapped:9000", "http://localhost:1");
        // The temporary directory becomes the servlet context's base, so /mappings.xml resolves to
        // the file just written.
        MockFilterConfig config = config(new MockServletContext("file:" + dir.getAbsolutePath()));
        config.addInitParameter("addressMappingConfigLocation", "/mappings.xml");
        String redirect = run(init(config), get("/page.jsp", null)).getRedirectedUrl();
        // The host and port come from the mapping, while /sso/login is kept from the configured
        // URL, as mapAddress does.
        assertTrue(redirect, redirect.startsWith("http://login.mapped:9000/sso/login?service="));
    }

    @Test
    public void systemPropertiesOverrideServerAndClient() throws Exception
    {
        // Set before the filter is built; cleared in finally so that later tests use the
        // configured addresses.
        System.setProperty("sso.server", "http://other.example:8443/cas");
        System.setProperty("sso.client", "app.example:81");
        try
        {
            // sso.server replaces the login base, and sso.client replaces the host and port in the
            // service URL.
            assertEquals("http://other.example:8443/cas/login?service="
                    + URLEncoder.encode("http://app.example:81/app/page.jsp", "UTF-8"),
                    run(filter(), get("/page.jsp", null)).getRedirectedUrl());
        }
        finally
        {
            System.clearProperty("sso.server");
            System.clearProperty("sso.client");
        }
    }

    @Test
    public void ticketSignsInAndOrgModelReadsDecodedAttributes() throws Exception
    {
        Filter filter = filter();
        // The display name contains a space and non-ASCII characters, to check that attributes
        // come back decoded.
        String ticket = signIn("zhang", "张 三");
        MockHttpSession session = new MockHttpSession();
        MockHttpServletResponse response = run(filter, get("/page.jsp", session, "ticket", ticket));
        // Validation stores the assertion and redirects to PAGE without the ticket; the page is
        // not reached on this request.
        assertEquals(PAGE, response.getRedirectedUrl());
        assertNotNull(session.getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION));
        assertTrue(seen.isEmpty());

        // The follow-up request with the same session reaches the page and records the remote
        // user, a numeric login UID, the login name and the user name.
        run(filter, get("/page.jsp", session));
        assertEquals(4, seen.size());
        assertEquals("zhang", seen.get(0));
        assertTrue(seen.get(1), seen.get(1).matches("\\d+"));
        assertEquals("[zhang, 张 三]", seen.subList(2, 4).toString());
    }

    @Test
    public void usedTicketIsRefused() throws Exception
    {
        Filter filter = filter();
        String ticket = signIn("li", "Li");
        assertEquals(PAGE, run(filter, get("/page.jsp", null, "ticket", ticket)).getRedirectedUrl());
        // The server stub accepts a ticket only once, so the repeat is refused with 403 and no
        // redirect.
        assertEquals(403, run(filter, get("/page.jsp", null, "ticket", ticket)).getStatus());
        assertTrue(seen.isEmpty());
    }

    @Test
    public void singleSignOutDestroysTheSessionOfTheTicket() throws Exception
    {
        Filter filter = filter();
        String ticket = signIn("wang", "Wang");
        MockHttpSession session = new MockHttpSession();
        // Validating the ticket also records which session it belongs to.
        run(filter, get("/page.jsp", session, "ticket", ticket));

        // A SAML logout request naming the ticket as its SessionIndex, sent as the logoutRequest
        // parameter of a POST.
        MockHttpServletRequest logout = get("/page.jsp", null, "logoutRequest",
                "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"LR-1\" Version=\"2.0\">"
                        + "<samlp:SessionIndex>" + ticket + "</samlp:SessionIndex></samlp:LogoutRequest>");
        logout.setMethod("POST");
        // The ticket's session is invalidated and the request stops there: no redirect, and the
        // page is not reached.
        assertNull(run(filter, logout).getRedirectedUrl());
        assertTrue(session.isInvalid());
        assertTrue(seen.isEmpty());
    }

    @Test
    public void sessionListenerDropsTheMappingOfADestroyedSession() throws Exception
    {
        String ticket = signIn("zhao", "Zhao");
        MockHttpSession session = new MockHttpSession();
        run(filter(), get("/page.jsp", session, "ticket", ticket));

        // The listener and LogoutFilter share one static mapping, so destroying the session
        // removes the ticket's entry, as the null lookup shows.
        new LogoutHttpSessionListener().sessionDestroyed(new HttpSessionEvent(session));
        assertNull(LogoutFilter.getSessionMappingStorage().removeSessionByMappingId(ticket));
    }

    @Test
    public void proxyCallbackIsAnsweredAsReceptor() throws Exception
    {
        // The callback carries a PGT IOU and a PGT; the receptor answers with proxySuccess, and
        // the page is not reached.
        MockHttpServletResponse response = run(filter("proxyCallbackUrl", "http://localhost:8080/app/proxyCallback"),
                get("/proxyCallback", null, "pgtIou", "PGTIOU-1", "pgtId", "PGT-1"));
        assertTrue(response.getContentAsString(), response.getContentAsString().contains("proxySuccess"));
        assertTrue(seen.isEmpty());
    }

    @Test
    public void mappingFileOnClassPathSendsValidationToMappedAddress() throws Exception
    {
        File dir = folder.newFolder();
        new File(dir, "sso").mkdir();
        // The file is placed where the class-path lookup for sso/address-mappings.xml finds it,
        // and its ticket-validation address points at the server stub.
        writeMappings(new File(dir, "sso/address-mappings.xml"), "http://localhost:1",
                "http://localhost:" + server.getAddress().getPort());
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // Puts the directory on the context class loader, which Config consults, and keeps the old
        // loader as parent.
        thread.setContextClassLoader(new URLClassLoader(new URL[] { dir.toURI().toURL() }, loader));
        try
        {
            MockFilterConfig config = config(new MockServletContext());
            // Replaces the prefix with an unreachable host, so validation can only succeed through
            // the mapped address, which keeps the /sso path.
            config.addInitParameter("casServerUrlPrefix", "http://sso.invalid/sso");
            Filter filter = init(config);
            assertEquals(PAGE, run(filter, get("/page.jsp", null, "ticket", signIn("sun", "Sun"))).getRedirectedUrl());
        }
        finally
        {
            // Restored in finally so that the mapping file doesn't affect other tests.
            thread.setContextClassLoader(loader);
        }
    }

    /** A filter named by userInitFilterClass: records who the request says is signed in. */
    public static class UserFilter implements Filter
    {
        /**
         * Static because the test only names the class and never holds the instance that runs.
         */
        static String remoteUser;

        public void init(FilterConfig filterConfig)
        {
        }

        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException
        {
            remoteUser = ((HttpServletRequest) request).getRemoteUser();
            chain.doFilter(request, response);
        }

        public void destroy()
        {
        }
    }

    /**
     * Base init parameters that every test starts from; a later addInitParameter with the same
     * name replaces the value, which the class-path mapping test relies on.
     */
    private static MockFilterConfig config(ServletContext context)
    {
        MockFilterConfig config = new MockFilterConfig(context, "sso");
        config.addInitParameter("serverName", "localhost:8080");
        config.addInitParameter("casServerLoginUrl", "http://sso.example/sso/login");
        config.addInitParameter("casServerUrlPrefix", serverPrefix);
        return config;
    }

    private static Filter filter(String... params) throws Exception
    {
        MockFilterConfig config = config(new MockServletContext());
        // params come as name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2)
        {
            config.addInitParameter(params[i], params[i + 1]);
        }
        return init(config);
    }

    private static Filter init(FilterConfig config) throws Exception
    {
        SSOSingleFilter filter = new SSOSingleFilter();
        filter.init(config);
        return filter;
    }

    private static MockHttpServletRequest get(String path, MockHttpSession session, String... params) throws IOException
    {
        // Requests are built under context /app on port 8080, matching PAGE.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app" + path);
        request.setContextPath("/app");
        request.setServerPort(8080);
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2)
        {
            // Each pair is set both as a request parameter and in an encoded query string, since
            // building the service URL reads the query string.
            request.addParameter(params[i], params[i + 1]);
            query.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        // null rather than an empty string when there are no parameters.
        request.setQueryString(params.length == 0 ? null : query.toString());
        request.setSession(session);
        return request;
    }

    /** Runs the request; the page at the end of the chain notes the user and OrgModelHelper's values. */
    private MockHttpServletResponse run(Filter filter, MockHttpServletRequest request) throws Exception
    {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Terminal chain: it always records getRemoteUser, even when null, and adds
        // OrgModelHelper's values only when a login UID is present.
        filter.doFilter(request, response, (req, res) -> {
            seen.add(((HttpServletRequest) req).getRemoteUser());
            if (OrgModelHelper.getLoginUID() != null)
            {
                seen.add(OrgModelHelper.getLoginUID());
                seen.add(OrgModelHelper.getLoginName());
                seen.add(OrgModelHelper.getUserName());
            }
        });
        return response;
    }

    /** Signs in at the stand-in as a browser would and returns the ticket it issues for PAGE. */
    private static String signIn(String username, String name) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverPrefix + "/login").openConnection();
        // Redirects are not followed, so the Location header that carries the ticket can be read.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream())
        {
            // Form body: the page to return to, plus the user name and display name to sign in
            // with.
            out.write(("service=" + URLEncoder.encode(PAGE, "UTF-8") + "&username=" + URLEncoder.encode(username, "UTF-8")
                    + "&name=" + URLEncoder.encode(name, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        String location = connection.getHeaderField("Location");
        assertNotNull("no ticket issued", location);
        // Takes everything after ticket=, which assumes the ticket is the last parameter in
        // Location.
        return location.substring(location.indexOf("ticket=") + "ticket=".length());
    }

    private static void writeMappings(File file, String ssoLogin, String ticketValidation) throws IOException
    {
        StringBuilder xml = new StringBuilder("<address-mappings><mapping name=\"test\">\n");
        // Three address types, each split by URL into protocol, host and port attributes; a URL
        // without an explicit port would give -1.
        String[][] addresses = { { "clientApp", "http://localhost:8080" }, { "ssoLogin", ssoLogin },
                { "ticketValidation", ticketValidation } };
        for (String[] address : addresses)
        {
            URL url = new URL(address[1]);
            xml.append("<address type=\"").append(address[0]).append("\" protocol=\"").append(url.getProtocol())
                    .append("\" host=\"").append(url.getHost()).append("\" port=\"").append(url.getPort()).append("\"/>\n");
        }
        Files.write(file.toPath(), xml.append("</mapping></address-mappings>").toString().getBytes(StandardCharsets.UTF_8));
    }
}
