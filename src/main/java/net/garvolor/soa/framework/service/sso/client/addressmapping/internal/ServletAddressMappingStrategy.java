package net.garvolor.soa.framework.service.sso.client.addressmapping.internal;

import net.garvolor.soa.framework.service.sso.client.addressmapping.ConfigurableAddressMappingStrategy;

/**
 * 服务端地址映射策略
 */
public class ServletAddressMappingStrategy extends ConfigurableAddressMappingStrategy
{
}
