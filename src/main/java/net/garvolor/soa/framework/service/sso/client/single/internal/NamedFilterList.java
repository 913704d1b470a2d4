/*
 * An ordered list of filters that carries a name and can wrap a container FilterChain.
 */
package net.garvolor.soa.framework.service.sso.client.single.internal;

import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;

public interface NamedFilterList extends List<Filter> {

	String getName();
	
	FilterChain proxy(FilterChain original);
}
