/*
 * Adapts Spring's AntPathMatcher to PatternMatcher by forwarding matches(pattern, source) to match
 * with the same argument order.
 */
package net.garvolor.soa.framework.service.sso.client.single.internal.util;

/**
 * Ant-style path matching (?, *, **), handed on to Spring's matcher.
 */
public class AntPathMatcher extends org.springframework.util.AntPathMatcher implements PatternMatcher {

	public boolean matches(String pattern, String source) {
		return match(pattern, source);
	}
}
