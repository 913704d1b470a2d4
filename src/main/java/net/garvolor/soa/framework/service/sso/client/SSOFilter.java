/*
 * Decides for each request whether to let it through or send the browser to the sign-in server.
 * initInternal resolves the server name, the login URL, the skip rules and an address-mapping
 * strategy once, and doFilter then only reads them. The login URL's scheme, host and port can be
 * replaced per request through mapAddress. TicketValidationFilter reuses both static helpers so
 * that login and validation addresses are mapped the same way.
 */
package net.garvolor.soa.framework.service.sso.client;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.garvolor.soa.framework.service.config.Config;
import net.garvolor.soa.framework.service.sso.client.addressmapping.AddressMappingStrategy;
import net.garvolor.soa.framework.service.sso.client.addressmapping.ConfigurableAddressMappingStrategy;
import net.garvolor.soa.framework.service.sso.client.addressmapping.internal.DummyAddressMappingStrategy;
import net.garvolor.soa.framework.service.sso.client.addressmapping.internal.InternalAddressMappingStrategy;
import net.garvolor.soa.framework.service.sso.client.addressmapping.internal.ServletAddressMappingStrategy;
import net.garvolor.soa.framework.service.sso.client.config.OverrideConfig;
import net.garvolor.soa.framework.service.sso.client.skip.SkipChecker;
import net.garvolor.soa.framework.service.sso.client.skip.impl.CustomUrlSkipChecker;

import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.CommonUtils;

/**
 * 统一登录 Filter.<br>
 * 被跳过的请求、Session 中已有 Assertion 的请求、带票据的请求继续往下走; 其他请求重定向到统一登录地址, service 为当前页面的地址。
 */
public class SSOFilter extends AbstractCasFilter
{
    /**
     * Login URL as OverrideConfig returns it for the casServerLoginUrl init parameter; when a
     * mapping applies, only its path survives.
     */
    private String casServerLoginUrl;

    private SkipChecker skipChecker;

    private AddressMappingStrategy addressMappingStrategy;

    @Override
    protected void initInternal(FilterConfig filterConfig) throws ServletException
    {
        // serverName feeds constructServiceUrl, so it decides the host and port in the service
        // parameter sent to the login server.
        setServerName(OverrideConfig.getServerName(getPropertyFromInitParams(filterConfig, "serverName", null)));
        casServerLoginUrl = OverrideConfig.getSsoServerLoginUrl(
                getPropertyFromInitParams(filterConfig, "casServerLoginUrl", null));
        skipChecker = new CustomUrlSkipChecker(filterConfig);
        addressMappingStrategy = createAddressMappingStrategy(filterConfig);
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException
    {
        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;
        // false avoids creating a session for anonymous requests that are only going to be
        // redirected.
        final HttpSession session = request.getSession(false);
        // Any of three conditions lets the request continue: a skip rule matches, the session
        // already holds an assertion, or a non-blank ticket parameter is present, which is passed
        // on instead of being redirected again.
        if (skipChecker.skip(request) || (session != null && session.getAttribute(CONST_CAS_ASSERTION) != null)
                || CommonUtils.isNotBlank(CommonUtils.safeGetParameter(request, getArtifactParameterName())))
        {
            chain.doFilter(request, response);
            return;
        }
        // A null mapping keeps the configured login URL unchanged.
        final String loginUrl = mapAddress(casServerLoginUrl, addressMappingStrategy.mappingSsoLoginAddress(request));
        // The service parameter is this request's own URL, so after sign-in the browser returns to
        // the page it asked for; the two false flags leave renew and gateway off.
        response.sendRedirect(CommonUtils.constructRedirectUrl(loginUrl, getServiceParameterName(),
                constructServiceUrl(request, response), false, false));
    }

    /**
     * 地址映射策略: 指定了 addressMappingConfigLocation 时用该 Web 资源; 否则类路径中有 sso/address-mappings.xml
     * 时用它; 都没有时不映射。
     */
    static AddressMappingStrategy createAddressMappingStrategy(FilterConfig filterConfig) throws ServletException
    {
        // The init parameter is checked first, so it takes precedence over a class-path file.
        final String location = filterConfig.getInitParameter("addressMappingConfigLocation");
        final ConfigurableAddressMappingStrategy strategy;
        if (location != null)
        {
            strategy = new ServletAddressMappingStrategy();
            try
            {
                // getResource needs a path that starts with a slash; a MalformedURLException is
                // wrapped in a ServletException so init fails.
                strategy.setConfigLocation(filterConfig.getServletContext().getResource(location));
            }
            catch (MalformedURLException e)
            {
                throw new ServletException("addressMappingConfigLocation[" + location + "]无效", e);
            }
        }
        else if (Config.getConfigFileAsURL("sso/address-mappings.xml") != null)
        {
            strategy = new InternalAddressMappingStrategy();
        }
        else
        {
            // Returns before refresh, which only the two configurable strategies receive.
            return new DummyAddressMappingStrategy();
        }
        strategy.refresh();
        return strategy;
    }

    /**
     * 用映射后的地址(protocol://host:port)替换 url 中的协议、主机和端口, 路径不变; address 为 null 时返回 url。
     */
    static String mapAddress(String url, String address)
    {
        if (address == null)
        {
            return url;
        }
        final int path = url.indexOf('/', url.indexOf("://") + 3);
        return path < 0 ? address : address + url.substring(path);
    }
}
