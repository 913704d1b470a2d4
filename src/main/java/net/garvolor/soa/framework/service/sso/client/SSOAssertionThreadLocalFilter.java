package net.garvolor.soa.framework.service.sso.client;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.jasig.cas.client.util.AssertionThreadLocalFilter;

/**
 * 把 Session 中的 Assertion 放入当前线程(AssertionHolder), 交给 cas-client-core 的 AssertionThreadLocalFilter。
 */
public class SSOAssertionThreadLocalFilter implements Filter
{
    private final Filter delegate = new AssertionThreadLocalFilter();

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
