/*
 * Defines a registry of named filters and of named chains built from them. A chain can be created
 * from a definition string or filter by filter, optionally with chain-specific config, and can
 * wrap a container FilterChain.
 */
package net.garvolor.soa.framework.service.sso.client.single.internal;

import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;

public interface FilterChainManager {
	
	@SuppressWarnings("rawtypes")
	Map<String, Filter> getFilters();
	
	NamedFilterList getChain(String chainName);
	
	boolean hasChains();
	
	Set<String> getChainNames();
	
	FilterChain proxy(FilterChain original, String chainName);
	
	@SuppressWarnings("rawtypes")
	void addFilter(String name, Filter filter);
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void addFilter(String name, Filter filter, boolean init);
	
    /**
     * As SSOSingleFilter uses it, chainName is a URL pattern and chainDefinition is a
     * comma-separated list of filter names.
     */
    void createChain(String chainName, String chainDefinition);
	
    void addToChain(String chainName, String filterName);
    
    void addToChain(String chainName, String filterName, String chainSpecificFilterConfig);
}
