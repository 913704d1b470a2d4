/*
 * Subclasses override only the lookups they need; any method left alone returns null, which
 * SSOFilter.mapAddress treats as keeping the configured URL.
 */
package net.garvolor.soa.framework.service.sso.client.addressmapping;

import javax.servlet.http.HttpServletRequest;

/**
 * AddressMappingStrategy 的空实现: 每个方法都返回 null, 即不映射, 使用配置的地址。
 */
public abstract class AddressMappingStrategyAdapter implements AddressMappingStrategy
{
    @Override
    public String mappingAppServerAddress(HttpServletRequest request)
    {
        return null;
    }

    @Override
    public String mappingSsoLoginAddress(HttpServletRequest request)
    {
        return null;
    }

    @Override
    public String mappingTicketValidationAddress(HttpServletRequest request)
    {
        return null;
    }
}
