/*
 * Chooses the FilterChain for a request given the container's chain. SSOSingleFilter treats a null
 * result as a signal to use the original chain.
 */
package net.garvolor.soa.framework.service.sso.client.single.internal;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public interface FilterChainResolver {
	
	FilterChain getChain(ServletRequest request, ServletResponse response, final FilterChain originalChain);
}
