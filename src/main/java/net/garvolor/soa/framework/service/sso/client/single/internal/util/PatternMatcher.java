/*
 * Tests a source string against a pattern and leaves the pattern syntax to each implementation.
 */
package net.garvolor.soa.framework.service.sso.client.single.internal.util;

public interface PatternMatcher {
	
	boolean matches(String pattern, String source);
}
