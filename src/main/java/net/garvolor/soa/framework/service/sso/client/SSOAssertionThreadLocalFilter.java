/*
 * Supplies cas-client-core's AssertionThreadLocalFilter as the delegate, so all of its behaviour
 * comes from that library filter.
 */
package net.garvolor.soa.framework.service.sso.client;

import org.jasig.cas.client.util.AssertionThreadLocalFilter;

/**
 * 把 Session 中的 Assertion 放入当前线程(AssertionHolder), 交给 cas-client-core 的 AssertionThreadLocalFilter。
 */
public class SSOAssertionThreadLocalFilter extends AbstractDelegatingFilter
{
    public SSOAssertionThreadLocalFilter()
    {
        super(new AssertionThreadLocalFilter());
    }
}
