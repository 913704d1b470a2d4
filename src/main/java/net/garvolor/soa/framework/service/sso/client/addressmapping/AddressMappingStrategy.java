package net.garvolor.soa.framework.service.sso.client.addressmapping;

import javax.servlet.http.HttpServletRequest;

/**
 * 统一登录地址映射策略。<br>
 * 该策略主要让 SSO 服务支持不同环境下有不同的地址映射。<br>
 * 统一登录方法提供Servlet版本的方法 {@link #mappingSsoLoginAddress(HttpServletRequest)}。<br>
 * 同样地，Ticket验证方法 {@link #mappingTicketValidationAddress(HttpServletRequest)} 也是采用HttpServletRequest版本的方法产生最后的地址。<br>
 */
public interface AddressMappingStrategy
{
	/**
	 * 映射服务端地址。<br>
	 *
	 * 通过CAS应用的地址(虚拟的)，产生相应环境中对应的应用服务地址(物理的)
	 */
	String mappingAppServerAddress(HttpServletRequest request);

	/**
	 * 映射 SSO 客户端认证地址。<br>
	 *
	 * 通过CAS应用的地址(虚拟的)，产生相应环境中对应的统一登录地址(物理的)
	 *
	 */
	String mappingSsoLoginAddress(HttpServletRequest request);

	/**
	 * 映射 票据验证地址。<br>
	 *
	 * 通过CAS应用的地址(虚拟的)，产生相应环境中对应的票据认证地址(物理的)
	 */
	String mappingTicketValidationAddress(HttpServletRequest request);
}
