/*
 * Handles three kinds of request in order: proxy-callback receptor calls, requests without a
 * ticket, which pass straight through, and requests with a ticket, which are validated against the
 * sign-in server. One ProxyGrantingTicketStorage per filter instance is shared by the receptor and
 * every validator, so a PGT that arrives on the callback can be found during validation. The
 * validation prefix can be remapped per request with the same strategy and mapAddress helper that
 * SSOFilter uses.
 */
package net.garvolor.soa.framework.service.sso.client;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.garvolor.soa.framework.service.sso.client.addressmapping.AddressMappingStrategy;
import net.garvolor.soa.framework.service.sso.client.config.OverrideConfig;

import org.jasig.cas.client.proxy.Cas20ProxyRetriever;
import org.jasig.cas.client.proxy.ProxyGrantingTicketStorage;
import org.jasig.cas.client.proxy.ProxyGrantingTicketStorageImpl;
import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.Cas20ServiceTicketValidator;
import org.jasig.cas.client.validation.TicketValidationException;

/**
 * 票据验证 Filter (CAS 2.0).<br>
 * 带票据的请求到 casServerUrlPrefix 验证票据: 成功时 Assertion 放入 Session, 并重定向到去掉票据的地址; 失败时返回 403。<br>
 * /proxyCallback 请求作为代理回调, 保存收到的 PGT; 配置了 proxyCallbackUrl 时, 验证票据的同时向该地址申请 PGT。
 */
public class TicketValidationFilter extends AbstractCasFilter
{
    /**
     * Matched as a suffix of the URI, so any path ending in it counts as a callback, whatever the
     * context.
     */
    private static final String PROXY_RECEPTOR_URL = "/proxyCallback";

    private final ProxyGrantingTicketStorage proxyGrantingTicketStorage = new ProxyGrantingTicketStorageImpl();

    private String casServerUrlPrefix;

    private String proxyCallbackUrl;

    private AddressMappingStrategy addressMappingStrategy;

    @Override
    protected void initInternal(FilterConfig filterConfig) throws ServletException
    {
        setServerName(OverrideConfig.getServerName(getPropertyFromInitParams(filterConfig, "serverName", null)));
        casServerUrlPrefix = OverrideConfig.getSsoServerUrlPrefix(
                getPropertyFromInitParams(filterConfig, "casServerUrlPrefix", null));
        // Read straight from the init parameters, not through OverrideConfig; when it is null, no
        // proxy setup happens.
        proxyCallbackUrl = getPropertyFromInitParams(filterConfig, "proxyCallbackUrl", null);
        addressMappingStrategy = SSOFilter.createAddressMappingStrategy(filterConfig);
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException
    {
        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;
        // Checked before the ticket, so a callback is answered even without a ticket and never
        // reaches the application.
        if (request.getRequestURI().endsWith(PROXY_RECEPTOR_URL))
        {
            CommonUtils.readAndRespondToProxyReceptorRequest(request, response, proxyGrantingTicketStorage);
            return;
        }
        final String ticket = CommonUtils.safeGetParameter(request, getArtifactParameterName());
        if (CommonUtils.isBlank(ticket))
        {
            chain.doFilter(request, response);
            return;
        }
        final String serverUrlPrefix = SSOFilter.mapAddress(casServerUrlPrefix,
                addressMappingStrategy.mappingTicketValidationAddress(request));
        // A new validator is built for each request because the mapped prefix can differ between
        // requests.
        final Cas20ServiceTicketValidator validator = new Cas20ServiceTicketValidator(serverUrlPrefix);
        if (proxyCallbackUrl != null)
        {
            validator.setProxyCallbackUrl(proxyCallbackUrl);
            validator.setProxyGrantingTicketStorage(proxyGrantingTicketStorage);
            // The proxy retriever uses the same mapped prefix as validation.
            validator.setProxyRetriever(new Cas20ProxyRetriever(serverUrlPrefix, null));
        }
        // constructServiceUrl leaves out the ticket parameter, so this one value serves both as
        // the service sent for validation and as the redirect target.
        final String serviceUrl = constructServiceUrl(request, response);
        try
        {
            // getSession() creates a session when none exists, so a browser without one still gets
            // signed in here.
            request.getSession().setAttribute(CONST_CAS_ASSERTION, validator.validate(ticket, serviceUrl));
            // The chain is not continued here: the redirect takes the ticket out of the address,
            // and the page is served on the follow-up request.
            response.sendRedirect(serviceUrl);
        }
        catch (TicketValidationException e)
        {
            log.warn("票据[" + ticket + "]验证失败: " + e.getMessage());
            // A refused ticket ends the request with 403; no session attribute is set and the
            // chain is not continued.
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
    }
}
