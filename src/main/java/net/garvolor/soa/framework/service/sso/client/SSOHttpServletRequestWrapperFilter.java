package net.garvolor.soa.framework.service.sso.client;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.jasig.cas.client.util.HttpServletRequestWrapperFilter;

/**
 * 用 Session 中的 Assertion 包装请求(getRemoteUser、getUserPrincipal、isUserInRole), 交给 cas-client-core 的 HttpServletRequestWrapperFilter。
 */
public class SSOHttpServletRequestWrapperFilter implements Filter
{
    private final Filter delegate = new HttpServletRequestWrapperFilter();

    public void init(FilterConfig filterConfig) throws ServletException
    {
        delegate.init(filterConfig);
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {
        delegate.doFilter(request, response, chain);
    }

    public void destroy()
    {
        delegate.destroy();
    }
}
