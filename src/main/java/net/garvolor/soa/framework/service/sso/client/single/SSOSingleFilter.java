/*
 * Acts as one servlet filter that picks a chain of SSO filters by URL pattern and runs it. init
 * first fills two instance maps in buildFilters: filter names to instances, and URL patterns to
 * comma-separated lists of filter names. It then passes both maps to a DefaultFilterChainManager,
 * which a PathMatchingFilterChainResolver consults. For each request, doFilter asks the resolver
 * for the chain matching that request and runs it, or runs the container's own chain when nothing
 * is resolved. Both maps are filled only during init, so buildFilters must run before
 * createFilterChainManager reads them.
 */
package net.garvolor.soa.framework.service.sso.client.single;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import net.garvolor.soa.framework.service.sso.client.SSOAssertionThreadLocalFilter;
import net.garvolor.soa.framework.service.sso.client.SSOFilter;
import net.garvolor.soa.framework.service.sso.client.SSOHttpServletRequestWrapperFilter;
import net.garvolor.soa.framework.service.sso.client.TicketValidationFilter;
import net.garvolor.soa.framework.service.sso.client.basic.LogoutFilter;
import net.garvolor.soa.framework.service.sso.client.single.internal.DefaultFilterChainManager;
import net.garvolor.soa.framework.service.sso.client.single.internal.FilterChainManager;
import net.garvolor.soa.framework.service.sso.client.single.internal.FilterChainResolver;
import net.garvolor.soa.framework.service.sso.client.single.internal.PathMatchingFilterChainResolver;
import net.garvolor.soa.framework.service.sso.client.single.internal.util.CollectionUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SSOSingleFilter implements Filter {
	
	private static final Log log = LogFactory.getLog(SSOSingleFilter.class);
	
    /**
     * Keys are the names that chain definitions refer to, such as "SF" or "UserFilter".
     */
    private Map<String, Filter> filters = new HashMap<String, Filter>();
	
    /**
     * Maps a URL pattern to its chain definition, for example "/proxyCallback" to "TVF".
     */
    private Map<String, String> filterChainDefinitionMap = new HashMap<String, String>();
    
    private FilterChainResolver filterChainResolver;

	/**
	 * Order matters: the manager is built from the maps that buildFilters has just filled, and the
	 * resolver stays null until the last line.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		buildFilters(filterConfig);
        FilterChainManager manager = createFilterChainManager(filterConfig);
        PathMatchingFilterChainResolver chainResolver = new PathMatchingFilterChainResolver();
        chainResolver.setFilterChainManager(manager);
        this.filterChainResolver = chainResolver;
	}

	public void destroy() {

	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
        executeChain(request, response, chain);
	}
	
	protected void buildFilters(FilterConfig filterConfig) throws ServletException{
		Map<String, Filter> filters = getFilters();
		Map<String, String> filterChains = getFilterChainDefinitionMap();
        // These five are registered on every init, and the default definition below lists them in
        // this order.
        filters.put("LF", new LogoutFilter());
        filters.put("SF", new SSOFilter());
        filters.put("TVF", new TicketValidationFilter());
        filters.put("ATLF", new SSOAssertionThreadLocalFilter());
        filters.put("RWF", new SSOHttpServletRequestWrapperFilter());
        // User filter
        Filter userFilter = null;
        try {
			// This is optional and needs a public no-argument constructor. If it is unset, or
			// there is no context class loader, no UserFilter is added. If loading fails, only a
			// warning is logged and init goes on without it.
			String userFilterClass = filterConfig.getInitParameter("userInitFilterClass");
			ClassLoader currentLoader = Thread.currentThread()
					.getContextClassLoader();
			if (currentLoader!=null&&userFilterClass != null) {
				Class cls = currentLoader.loadClass(userFilterClass);
				userFilter = (Filter) cls.newInstance();
				filters.put("UserFilter", userFilter);
			}
		} catch (Exception ex) {
			String userFilterClass = filterConfig.getInitParameter("userInitFilterClass");
			log.warn("加载指定的userInitFilterClass["+userFilterClass+"]出错: "+ex.getMessage());
		}
        // Role Filter
        Filter roleFilter = null;
        // roleFilterClass is optional, but unlike the user filter a failure fails init, so that no
        // chain runs without the role checks.
        try {
			String roleFilterClass = filterConfig.getInitParameter("roleFilterClass");
			ClassLoader currentLoader = Thread.currentThread()
					.getContextClassLoader();
			if (currentLoader!=null&&roleFilterClass != null) {
				Class cls = currentLoader.loadClass(roleFilterClass);
				roleFilter = (Filter) cls.newInstance();
				filters.put("RoleFilter", roleFilter);
			}
		} catch (Exception ex) {
			String roleFilterClass = filterConfig.getInitParameter("roleFilterClass");
			throw new ServletException("加载指定的roleFilterClass["+roleFilterClass+"]出错: "+ex.getMessage(), ex);
		}
        //chain
        String proxyCallback = "/proxyCallback";
        // Only ticket validation runs here. An includes entry of exactly "/proxyCallback" replaces
        // this with the full chain, because put overwrites an existing key.
        filterChains.put(proxyCallback, "TVF");
        
        String includes = filterConfig.getInitParameter("includes");
        
        // For example, with both optional filters loaded the definition becomes "LF, SF, TVF,
        // ATLF, RWF, UserFilter, RoleFilter".
        String filtersStr = "LF, SF, TVF, ATLF, RWF";
        if(userFilter!=null){
        	filtersStr+=", UserFilter";
        }
        if(roleFilter!=null){
        	filtersStr+=", RoleFilter";
        }
        
        if(includes==null||includes.trim().length()==0){
	        filterChains.put("/**", filtersStr);
        }else{
	        // The pieces are not trimmed, so "a, b" yields the patterns "a" and " b". A repeated
	        // pattern just overwrites the same key.
	        String[] includeUrls = includes.split(",");
	        for(String include : includeUrls){
	        	filterChains.put(include, filtersStr);
	        }
        }
	}

    protected void executeChain(ServletRequest request, ServletResponse response, FilterChain origChain)
            throws IOException, ServletException {
        FilterChain chain = getExecutionChain(request, response, origChain);
        chain.doFilter(request, response);
    }
	
    /**
     * Before init has set the resolver, requests pass straight to the container chain.
     */
    protected FilterChain getExecutionChain(ServletRequest request, ServletResponse response, FilterChain origChain) {
        FilterChain chain = origChain;

        FilterChainResolver resolver = getFilterChainResolver();
        if (resolver == null) {
        	log.debug("No FilterChainResolver configured.  Returning original FilterChain.");
            return chain;
        }

        // The resolver receives origChain, and a null result means no pattern matched this
        // request.
        FilterChain resolved = resolver.getChain(request, response, origChain);
        if (resolved != null) {
        	log.trace("Resolved a configured FilterChain for the current request.");
            chain = resolved;
        } else {
        	log.trace("No FilterChain configured for the current request.  Using the default.");
        }

        return chain;
    }
    
    protected FilterChainResolver getFilterChainResolver() {
        return this.filterChainResolver;
    }
    
    protected Map<String, Filter> getFilters(){
		return filters;
	}
    
    protected Map<String, String> getFilterChainDefinitionMap(){
    	return filterChainDefinitionMap;
    }
    
    @SuppressWarnings("rawtypes")
    protected FilterChainManager createFilterChainManager(FilterConfig filterConfig) {

        // Filters are registered before any chain is created. Chain definitions name them by the
        // keys of the filters map.
        DefaultFilterChainManager manager = new DefaultFilterChainManager(filterConfig);
        Map<String, Filter> defaultFilters = getFilters();
        //add the default filters:
        if (!CollectionUtils.isEmpty(defaultFilters)) {
            for (Map.Entry<String, Filter> entry : defaultFilters.entrySet()) {
                String name = entry.getKey();
                Filter filter = entry.getValue();
                manager.addFilter(name, filter, true);
            }
        }

        //build up the chains:
        Map<String, String> chains = getFilterChainDefinitionMap();
        if (!CollectionUtils.isEmpty(chains)) {
            for (Map.Entry<String, String> entry : chains.entrySet()) {
                String url = entry.getKey();
                String chainDefinition = entry.getValue();
                // Each chain takes its URL pattern as its name, so there is one chain per pattern.
                manager.createChain(url, chainDefinition);
            }
        }

        return manager;
    }
}
