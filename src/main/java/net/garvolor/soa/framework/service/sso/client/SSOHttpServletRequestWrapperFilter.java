/*
 * Supplies cas-client-core's HttpServletRequestWrapperFilter as the delegate; the base class
 * forwards init, doFilter and destroy to it unchanged.
 */
package net.garvolor.soa.framework.service.sso.client;

import org.jasig.cas.client.util.HttpServletRequestWrapperFilter;

/**
 * 用 Session 中的 Assertion 包装请求(getRemoteUser、getUserPrincipal、isUserInRole), 交给 cas-client-core 的 HttpServletRequestWrapperFilter。
 */
public class SSOHttpServletRequestWrapperFilter extends AbstractDelegatingFilter
{
    public SSOHttpServletRequestWrapperFilter()
    {
        super(new HttpServletRequestWrapperFilter());
    }
}
