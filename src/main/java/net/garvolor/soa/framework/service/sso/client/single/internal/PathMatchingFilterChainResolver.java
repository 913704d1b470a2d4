/*
 * Resolves a request to a proxied chain from the FilterChainManager, which must be set before
 * getChain is called.
 */
package net.garvolor.soa.framework.service.sso.client.single.internal;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import net.garvolor.soa.framework.service.sso.client.single.internal.util.AntPathMatcher;
import net.garvolor.soa.framework.service.sso.client.single.internal.util.PatternMatcher;

/**
 * Matches the request path within the application against each chain name as an Ant pattern.
 * The first chain that matches wins; null when none does.
 */
public class PathMatchingFilterChainResolver implements FilterChainResolver {

	private final PatternMatcher pathMatcher = new AntPathMatcher();

	private FilterChainManager filterChainManager;

	public void setFilterChainManager(FilterChainManager filterChainManager) {
		this.filterChainManager = filterChainManager;
	}

	public FilterChain getChain(ServletRequest request, ServletResponse response, final FilterChain originalChain) {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		// Strips the context path, so the URI /app/a/b.jsp with context /app gives /a/b.jsp and
		// patterns are written relative to the application.
		String path = httpRequest.getRequestURI().substring(httpRequest.getContextPath().length());
		for (String chainName : filterChainManager.getChainNames()) {
			// The chain name goes first as the pattern and the path second, as
			// PatternMatcher.matches expects.
			if (pathMatcher.matches(chainName, path)) {
				return filterChainManager.proxy(originalChain, chainName);
			}
		}
		// Null tells the caller that no chain applies to this path.
		return null;
	}
}
