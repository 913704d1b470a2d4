/*
 * Registers named filters and builds named chains from them, keeping both in LinkedHashMaps so
 * iteration follows insertion order; PathMatchingFilterChainResolver walks getChainNames in that
 * order. A filter must be added before any chain that names it. proxy returns a FilterChain that
 * runs a chain's filters one by one and then falls through to the container's original chain.
 */
package net.garvolor.soa.framework.service.sso.client.single.internal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Keeps filters and chains in the order they were added. Filters added with init = true are
 * initialised with the manager's FilterConfig, so they read the enclosing filter's init parameters.
 */
public class DefaultFilterChainManager implements FilterChainManager {

	private final FilterConfig filterConfig;

	@SuppressWarnings("rawtypes")
	private final Map<String, Filter> filters = new LinkedHashMap<String, Filter>();

	private final Map<String, NamedFilterList> filterChains = new LinkedHashMap<String, NamedFilterList>();

	public DefaultFilterChainManager(FilterConfig filterConfig) {
		this.filterConfig = filterConfig;
	}

	@SuppressWarnings("rawtypes")
	public Map<String, Filter> getFilters() {
		// Returns the live map rather than a copy, so changes made through it affect later
		// addToChain lookups.
		return filters;
	}

	public NamedFilterList getChain(String chainName) {
		return filterChains.get(chainName);
	}

	public boolean hasChains() {
		return !filterChains.isEmpty();
	}

	public Set<String> getChainNames() {
		// A live key view in insertion order, so the chain created first is tried first by a
		// resolver that stops at its first match.
		return filterChains.keySet();
	}

	public FilterChain proxy(FilterChain original, String chainName) {
		NamedFilterList chain = getChain(chainName);
		if (chain == null) {
			throw new IllegalArgumentException("There is no configured chain under the name [" + chainName + "].");
		}
		return chain.proxy(original);
	}

	@SuppressWarnings("rawtypes")
	public void addFilter(String name, Filter filter) {
		addFilter(name, filter, false);
	}

	@SuppressWarnings("rawtypes")
	public void addFilter(String name, Filter filter, boolean init) {
		// With init true the filter is initialised with this manager's config before it is
		// registered; a ServletException becomes an IllegalStateException and the filter is not
		// registered.
		if (init) {
			try {
				filter.init(filterConfig);
			} catch (ServletException e) {
				throw new IllegalStateException("Unable to initialize filter [" + name + "]", e);
			}
		}
		// A repeated name replaces the earlier filter but keeps its old position in iteration
		// order; chains that already hold the old filter keep it.
		filters.put(name, filter);
	}

	public void createChain(String chainName, String chainDefinition) {
		// The definition "a, b" splits into "a" and " b", which are trimmed and appended in that
		// order.
		for (String filterName : chainDefinition.split(",")) {
			addToChain(chainName, filterName.trim());
		}
	}

	public void addToChain(String chainName, String filterName) {
		Filter filter = filters.get(filterName);
		// An unknown filter name fails before any chain is created for it.
		if (filter == null) {
			throw new IllegalArgumentException("There is no filter with name [" + filterName + "] for chain [" + chainName + "].");
		}
		NamedFilterList chain = filterChains.get(chainName);
		// A chain is created the first time a filter is added to it.
		if (chain == null) {
			chain = new SimpleNamedFilterList(chainName);
			filterChains.put(chainName, chain);
		}
		// The list allows duplicates, so a filter added twice runs twice.
		chain.add(filter);
	}

	public void addToChain(String chainName, String filterName, String chainSpecificFilterConfig) {
		throw new UnsupportedOperationException("Chain-specific filter configuration is not supported.");
	}

	@SuppressWarnings("serial")
	private static class SimpleNamedFilterList extends ArrayList<Filter> implements NamedFilterList {

		private final String name;

		SimpleNamedFilterList(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/**
		 * Runs this list's filters in order, then the original chain.
		 */
		public FilterChain proxy(final FilterChain original) {
			// Each proxy call makes a fresh chain with its own index, so separate requests never
			// share a position.
			return new FilterChain() {
				private int index;

				public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
					// Each filter receives this chain object, and its call advances index. For [A,
					// B], A runs at index 0, its chain call runs B, and B's call reaches original.
					// A filter that doesn't call the chain stops the rest.
					if (index < size()) {
						get(index++).doFilter(request, response, this);
					} else {
						original.doFilter(request, response);
					}
				}
			};
		}
	}
}
