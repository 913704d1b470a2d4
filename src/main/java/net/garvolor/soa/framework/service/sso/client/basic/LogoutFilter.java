/*
 * Sends each request through one static SingleSignOutHandler. Requests carrying a ticket have
 * their ticket-to-session mapping recorded and continue; sign-out requests destroy the mapped
 * session and stop. Because the handler is static, every LogoutFilter instance and every caller of
 * getSessionMappingStorage share the same mapping.
 */
package net.garvolor.soa.framework.service.sso.client.basic;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.client.session.SessionMappingStorage;
import org.jasig.cas.client.session.SingleSignOutHandler;

/**
 * 单点登出 Filter.<br>
 * 带票据的请求: 记录票据与 Session 的对应关系; SSO 服务端的登出请求(POST logoutRequest): 销毁该票据的 Session 并结束。
 * 对应关系只有一份, LogoutHttpSessionListener 通过 {@link #getSessionMappingStorage()} 共用它。
 */
public final class LogoutFilter implements Filter
{
	/**
	 * Static so that one mapping serves all filter instances loaded by the same class loader.
	 */
	private static final SingleSignOutHandler HANDLER = new SingleSignOutHandler();

	public void init(FilterConfig filterConfig) throws ServletException
	{
		HANDLER.init();
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException
	{
		final HttpServletRequest request = (HttpServletRequest) servletRequest;
		if (HANDLER.isTokenRequest(request))
		{
			HANDLER.recordSession(request);
		}
		else if (HANDLER.isLogoutRequest(request))
		{
			HANDLER.destroySession(request);
			// Returning skips chain.doFilter, so the sign-out request never reaches the
			// application.
			return;
		}
		chain.doFilter(servletRequest, servletResponse);
	}

	public void destroy()
	{

	}

	public static SessionMappingStorage getSessionMappingStorage()
	{
		return HANDLER.getSessionMappingStorage();
	}
}
