/*
 * Reports whether a request URI matches one of the exclusion patterns configured on a filter. The
 * constructor reads the "excludes" init parameter, or "skipUrls" when "excludes" is absent, splits
 * it and stores the patterns. skip prefixes the context path where it is missing and tests each
 * pattern both as a Java regex and as an Ant path, returning true on the first match.
 */
package net.garvolor.soa.framework.service.sso.client.skip.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;

import net.garvolor.soa.framework.service.sso.client.single.internal.util.AntPathMatcher;
import net.garvolor.soa.framework.service.sso.client.skip.SkipChecker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CustomUrlSkipChecker implements SkipChecker
{
    private static final Log log = LogFactory.getLog(CustomUrlSkipChecker.class);

    @Deprecated
    private static final String skipUrlsParameterName = "skipUrls";

    private static final String excludesParameterName = "excludes";

    private static final AntPathMatcher pathMatcher = new AntPathMatcher();

    /**
     * Each pattern is inserted at index 0, so the list holds them in reverse of the configured
     * order and skip tests the last one configured first.
     */
    private List<String> skipUrls = new ArrayList<String>();

    @SuppressWarnings("rawtypes")
    public CustomUrlSkipChecker(FilterConfig filterConfig)
    {
        String urls = filterConfig.getInitParameter(excludesParameterName);
        if (urls == null)
        {
            // The fallback applies only when "excludes" is absent altogether. An empty "excludes"
            // stops at the next check.
            urls = filterConfig.getInitParameter(skipUrlsParameterName);
        }
        if (null == urls || urls.trim().length() <= 0)
        {
            return;
        }
        urls = urls.trim();
        String[] skips = urls.split(urls.indexOf(';') > 0 ? ";" : ",");
        for (String s : skips)
        {
            // Empty pieces such as the one between ",," are dropped. A piece of only spaces is
            // trimmed to "" and still added.
            if (s == null || s.length() <= 0)
            {
                continue;
            }
            skipUrls.add(0, s.trim());
        }
    }

    @Override
    public boolean skip(HttpServletRequest request)
    {
        for (String regex : skipUrls)
        {
            String uri = request.getRequestURI();
            String contextPath = request.getContextPath();

            // For example, with context "/app", pattern "/api/.*" and URI "/app/api/x", the
            // pattern becomes "/app/api/.*". With an empty context path nothing changes. Only the
            // loop variable changes, never the stored list.
            if ((!uri.startsWith(contextPath)) || (!regex.startsWith(contextPath)))
            {
                if (!uri.startsWith(contextPath))
                {
                    uri = contextPath + uri;
                }
                if (!regex.startsWith(contextPath))
                {
                    regex = contextPath + regex;
                }
            }

            if (match(regex, uri))
            {

                if (log.isDebugEnabled())
                {
                    log.debug("skip custom url(pattern=" + regex + "): " + request.getRequestURI());
                }
                return true;
            }
        }
        return false;
    }

    private boolean match(String regex, String uri)
    {
        boolean jdkMatch = false;
        boolean antMatch = false;
        try
        {
            // The whole URI must match. A pattern that isn't a valid regex, such as one containing
            // "**", throws here, and only the Ant test can then match.
            jdkMatch = Pattern.matches(regex, uri);
        }
        catch (PatternSyntaxException e)
        {
            // ignore
        }
        try
        {
            antMatch = pathMatcher.match(regex, uri);
        }
        catch (Exception e)
        {
            // ignore
        }
        // A match in either syntax is enough to skip the request.
        if (jdkMatch || antMatch)
        {
            return true;
        }
        return false;
    }
}
