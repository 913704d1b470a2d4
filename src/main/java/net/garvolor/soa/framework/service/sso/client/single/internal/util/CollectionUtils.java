package net.garvolor.soa.framework.service.sso.client.single.internal.util;

/**
 * Collection helpers, handed on to Spring's CollectionUtils.
 */
public abstract class CollectionUtils extends org.springframework.util.CollectionUtils {
}
