/*
 * Maps an incoming servlet request to the SSO login address or the ticket validation address
 * listed in an XML file. setConfigLocation supplies the file's URL, and refresh parses it through
 * the inner ConfigParser into a list of AddressMapping entries held by the instance. Each mapping
 * method rebuilds the request URL and returns the target of the first entry whose clientApp value
 * is a prefix of it, or null when none matches. refresh must be called before either mapping
 * method, since the list stays null until then.
 */
package net.garvolor.soa.framework.service.sso.client.addressmapping;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 可配置的地址映射策略
 */
public abstract class ConfigurableAddressMappingStrategy extends AddressMappingStrategyAdapter
{
    /**
     * 保存日志实例，以备调试及运行需要
     */
    protected final Log log = LogFactory.getLog(ConfigurableAddressMappingStrategy.class);

    /**
     * URL of the XML mapping file; it is read only when refresh runs, so changing it has no effect
     * until the next refresh.
     */
    private URL configLocation;

    /**
     * Entries in document order; each refresh replaces the whole list.
     */
    private List<AddressMapping> mappings;

    /**
     * 针对 configLocation, 重新解析配置文件，并生成映射关系列表
     */
    public void refresh()
    {
        // A missing location fails here instead of at openStream inside the parser, where the
        // exception would only be logged.
        if (configLocation == null)
        {
            throw new NullPointerException("configLocation 必须指定!");
        }

        // On a parse error the list holds only the entries read before the failure, and it is
        // empty if no document builder could be made, so the mapping methods then return null.
        mappings = new ConfigParser().parse(configLocation);
    }

    /**
     * 设置配置文件的地址
     *
     * @param configLocation
     */
    public void setConfigLocation(URL configLocation)
    {
        this.configLocation = configLocation;
    }

    /**
     * 实现父类 AddressMappingStrategy 中的 mappingSsoLoginAddress(HttpServletRequest req)
     *
     * 映射关系配置文件中的请求资源地址前缀=clientApp,环境目录下的地址前缀=ssoLogin
     *
     */
    @Override
    public String mappingSsoLoginAddress(HttpServletRequest request)
    {
        String reqUrl = getRequestURL(request);

        // Order matters: the first entry whose prefix matches wins, so a broader prefix listed
        // earlier hides a more specific one listed later.
        for (AddressMapping am : mappings)
        {
            if (reqUrl.startsWith(am.clientApp))
            {
                log.trace("映射关系[" + am.name + "], clientApp: " + am.clientApp//
                        + " ==> ssoLogin: " + am.ssoLogin);

                return am.ssoLogin;
            }
        }

        // null means this request has no mapping; callers must handle it.
        return null;
    }

    /**
     * 实现父类 AddressMappingStrategy 中的 mappingTicketValidationAddress()
     *
     * 映射关系配置文件中的请求资源地址前缀=clientApp,环境目录下的地址前缀=ticketValidation
     *
     */
    @Override
    public String mappingTicketValidationAddress(HttpServletRequest request)
    {
        String reqUrl = getRequestURL(request);

        // Same first-match rule as mappingSsoLoginAddress, but this returns the entry's
        // ticketValidation value.
        for (AddressMapping am : mappings)
        {
            if (reqUrl.startsWith(am.clientApp))
            {
                log.trace("映射关系[" + am.name + "], clientApp: " + am.clientApp//
                        + " ==> ticketValidation: " + am.ticketValidation);

                return am.ticketValidation;
            }
        }

        return null;
    }

    /**
     * 提取 HttpServletRequest 中的完整url地址
     */
    private static String getRequestURL(HttpServletRequest req)
    {
        StringBuffer url = new StringBuffer(48);
        synchronized (url)
        {
            String scheme = req.getScheme();
            int port = req.getServerPort();

            url.append(scheme); // http, https
            url.append("://");
            url.append(req.getServerName());
            if (port > 0)
            {
                url.append(':');
                url.append(port);
            }
            url.append(req.getRequestURI());

            return url.toString();
        }
    }

    /**
     * Holder for one mapping element; a field stays null when the element has no address of that
     * type.
     */
    private static class AddressMapping
    {
        String name;

        String clientApp;

        String ssoLogin;

        String ticketValidation;
    }

    private class ConfigParser
    {
        /**
         *  Get configuration file DocumentBuilder
         */
        private DocumentBuilder getDocumentBuilder()
        {
            // Stays null if the factory cannot build a parser, and parse then returns an empty
            // list.
            DocumentBuilder documentBuilder = null;
            try
            {
                // Create document builder
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Failures to set these features are ignored, so parsing still proceeds on parsers
                // that do not support them.
                try
                {
                    // Do not resolve external entities in the configuration file
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }
                catch (ParserConfigurationException e)
                {
                }
                factory.setExpandEntityReferences(false);
                documentBuilder = factory.newDocumentBuilder();
            }
            catch (ParserConfigurationException e)
            {
            }
            return documentBuilder;
        }

        public List<AddressMapping> parse(URL url)
        {
            DocumentBuilder docBuilder = getDocumentBuilder();
            List<AddressMapping> result = new ArrayList<AddressMapping>();

            if (docBuilder == null)
            {
                return result;
            }

            try (InputStream in = url.openStream())
            {
                final Document doc = docBuilder.parse(in);

                // 构建 XPath 表达式
                XPath xpath = XPathFactory.newInstance().newXPath();

                //获取所有的映射条目
                NodeList mappingList = (NodeList)xpath.evaluate(//
                        "/address-mappings//mapping", //
                        doc, XPathConstants.NODESET);

                // "//mapping" selects mapping elements at any depth below the root
                // address-mappings element, in document order.
                for (int mappingIndex = 0; mappingIndex < mappingList.getLength(); mappingIndex++)
                {
                    Node mapping = mappingList.item(mappingIndex);
                    AddressMapping am = new AddressMapping();
                    am.name = (String) xpath.evaluate("./@name", mapping, XPathConstants.STRING);

                    NodeList addressList = (NodeList)xpath.evaluate("./address", mapping, XPathConstants.NODESET);
                    for (int addressIndex = 0; addressIndex < addressList.getLength(); addressIndex++)
                    {
                        Node address = addressList.item(addressIndex);
                        String type = (String) xpath.evaluate("./@type", address, XPathConstants.STRING);
                        String value = (String) xpath.evaluate("concat(./@protocol,\"://\", ./@host,\":\",./@port)",
                                address, XPathConstants.STRING);

                        // If a mapping has several address elements of the same type, the last one
                        // wins.
                        if ("clientApp".equals(type))
                            am.clientApp = value;

                        if ("ssoLogin".equals(type))
                            am.ssoLogin = value;

                        if ("ticketValidation".equals(type))
                            am.ticketValidation = value;
                    }

                    result.add(am);
                }
            }
            catch (Exception e)
            {
                // The error is logged, not rethrown, so result keeps whatever entries were added
                // before the failure.
                log.error("解析SSO地址映射配置文件[" + url + "]时发生错误: ", e);
            }

            return result;
        }
    }
}
