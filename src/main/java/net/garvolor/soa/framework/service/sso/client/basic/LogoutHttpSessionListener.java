/*
 * Removes a destroyed HTTP session from the CAS session mapping storage. The storage is taken from
 * LogoutFilter on the first destroy event and cached in the field for later events.
 */
package net.garvolor.soa.framework.service.sso.client.basic;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.jasig.cas.client.session.SessionMappingStorage;

/**
 * 销毁Session Listener.
 *
 */
public final class LogoutHttpSessionListener implements HttpSessionListener
{
	private SessionMappingStorage sessionMappingStorage;

	public void sessionCreated(HttpSessionEvent event)
	{

	}

	public void sessionDestroyed(HttpSessionEvent event)
	{
		// The storage is looked up on first use instead of at construction, then reused for every
		// later event.
		if (sessionMappingStorage == null)
		{
			sessionMappingStorage = getSessionMappingStorage();
		}

		final HttpSession session = event.getSession();
		// The entry is removed by the destroyed session's id.
		sessionMappingStorage.removeBySessionById(session.getId());
	}

	protected static SessionMappingStorage getSessionMappingStorage()
	{
		return LogoutFilter.getSessionMappingStorage();
	}
}
