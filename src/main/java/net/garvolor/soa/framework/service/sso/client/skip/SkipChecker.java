package net.garvolor.soa.framework.service.sso.client.skip;

import javax.servlet.http.HttpServletRequest;

/**
 * Returns true when the given request is to be skipped.
 */
public abstract interface SkipChecker
{
    public abstract boolean skip(HttpServletRequest paramHttpServletRequest);
}
