/*
 * Forwards every Filter lifecycle call unchanged to one wrapped filter, so a subclass only picks
 * the delegate in its constructor. init, doFilter and destroy reach the delegate in the order the
 * container calls them.
 */
package net.garvolor.soa.framework.service.sso.client;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * 把 Filter 的全部调用交给另一个 Filter (cas-client-core 中不能继承的 final Filter)。
 */
abstract class AbstractDelegatingFilter implements Filter
{
    /**
     * Set once by the subclass constructor and never replaced.
     */
    private final Filter delegate;

    AbstractDelegatingFilter(Filter delegate)
    {
        this.delegate = delegate;
    }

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
