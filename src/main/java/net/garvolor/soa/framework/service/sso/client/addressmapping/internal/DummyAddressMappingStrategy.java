package net.garvolor.soa.framework.service.sso.client.addressmapping.internal;

import net.garvolor.soa.framework.service.sso.client.addressmapping.AddressMappingStrategyAdapter;

/**
 *一个不会映射任何地址的策略。<br>
 */
public class DummyAddressMappingStrategy extends AddressMappingStrategyAdapter
{
}
