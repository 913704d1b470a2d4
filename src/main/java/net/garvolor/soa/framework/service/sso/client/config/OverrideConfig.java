/*
 * Resolves the SSO server and client addresses from three sources in order: a JVM system property,
 * then a value loaded once from a properties file, then a default the caller passes in. The static
 * initializer finds the file by reflection, asking a config class, looked up by name, for the URL
 * of "system.properties". Any failure there leaves the properties empty. Each getter reads the
 * system property with the file value as its fallback, treats a blank result as unset, and then
 * returns the default or a value built from the setting.
 */
package net.garvolor.soa.framework.service.sso.client.config;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Properties;

public final class OverrideConfig
{
    public static final String SSO_SERVER = "sso.server";

    public static final String SSO_CLIENT = "sso.client";

    /**
     * Filled once by the static block below and only read afterwards; it stays empty when the file
     * can't be found or read.
     */
    private static Properties props = new Properties();

    static
    {
        // A null URL, from a missing class or a failed call, skips loading, so only system
        // properties and defaults apply.
        URL configUrl = getURLFromConfigClass();
        if (configUrl != null)
        {
            try (InputStream in = configUrl.openStream())
            {
                // A read error is swallowed, so class initialization still succeeds and the
                // getters keep working.
                props.load(in);
            }
            catch (IOException ioe)
            {
                // no stack trace
            }
        }
    }

    private static URL getURLFromConfigClass()
    {
        try
        {
            // loadClass signals a missing class by throwing ClassNotFoundException, which the
            // catch below turns into null.
            Class configClass = OverrideConfig.class.getClassLoader().loadClass(
                    "net.garvolor.soa.framework.service.config.Config");
            if (configClass == null)
            {
                return null;
            }
            Method method = configClass.getMethod("getConfigFileAsURL",
                    new Class[] { String.class });
            // Any exception from the lookup or the reflective call, such as a missing method or a
            // wrong return type, yields null rather than failing class loading.
            return (URL) method.invoke(configClass,
                    new Object[] { "system.properties" });

        }
        catch (Exception ex)
        {
            return null;
        }
    }

    private OverrideConfig()
    {
    }

    public static String getSsoServerLoginUrl(String defValue)
    {
        // The system property wins over the file value. For example, with sso.server set to /sso
        // the result is /sso/login, while a value of only spaces returns defValue.
        String ssoServer = System.getProperty(OverrideConfig.SSO_SERVER,
                props.getProperty(OverrideConfig.SSO_SERVER));
        if (ssoServer == null || ssoServer.trim().length() == 0)
        {
            return defValue;
        }
        else
        {
            return ssoServer + "/login";
        }
    }

    public static String getSsoServerLogoutUrl(String defValue)
    {
        String ssoServer = System.getProperty(OverrideConfig.SSO_SERVER,
                props.getProperty(OverrideConfig.SSO_SERVER));
        if (ssoServer == null || ssoServer.trim().length() == 0)
        {
            return defValue;
        }
        else
        {
            return ssoServer + "/logout";
        }
    }

    public static String getSsoServerUrlPrefix(String defValue)
    {
        String ssoServer = System.getProperty(OverrideConfig.SSO_SERVER,
                props.getProperty(OverrideConfig.SSO_SERVER));
        if (ssoServer == null || ssoServer.trim().length() == 0)
        {
            return defValue;
        }
        else
        {
            return ssoServer;
        }
    }

    public static String getServerName(String defValue)
    {
        // sso.client follows the same precedence as sso.server, and its value is returned exactly
        // as set, without trimming.
        String ssoClient = System.getProperty(OverrideConfig.SSO_CLIENT,
                props.getProperty(OverrideConfig.SSO_CLIENT));
        if (ssoClient == null || ssoClient.trim().length() == 0)
        {
            return defValue;
        }
        else
        {
            return ssoClient;
        }
    }
}
