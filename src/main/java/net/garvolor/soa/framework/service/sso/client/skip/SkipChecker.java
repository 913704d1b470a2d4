/*
 * Decides for each request whether it should be skipped, where true means skip.
 */
package net.garvolor.soa.framework.service.sso.client.skip;

import javax.servlet.http.HttpServletRequest;

public interface SkipChecker
{
    boolean skip(HttpServletRequest request);
}
