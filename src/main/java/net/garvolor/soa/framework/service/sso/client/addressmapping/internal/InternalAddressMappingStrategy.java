/*
 * Configurable mapping whose XML file is sso/address-mappings.xml, resolved through Config;
 * refresh must still be called before any mapping.
 */
package net.garvolor.soa.framework.service.sso.client.addressmapping.internal;

import net.garvolor.soa.framework.service.config.Config;
import net.garvolor.soa.framework.service.sso.client.addressmapping.ConfigurableAddressMappingStrategy;

/**
 * 内部服务地址映射策略.
 */
public class InternalAddressMappingStrategy extends ConfigurableAddressMappingStrategy
{
	public InternalAddressMappingStrategy()
	{
		setConfigLocation(Config.getConfigFileAsURL("sso/address-mappings.xml"));
	}
}
