/*
 * Looks up a named file through the current thread's context class loader and returns its URL, or
 * null when absent.
 */
package net.garvolor.soa.framework.service.config;

import java.net.URL;

/**
 * 配置文件定位: 配置文件放在应用的类路径下(如 WEB-INF/classes)。
 */
public final class Config
{
	private Config()
	{
	}

	/**
	 * 按名称在类路径中查找配置文件, 找不到时返回 null。
	 */
	public static URL getConfigFileAsURL(String fileName)
	{
		return Thread.currentThread().getContextClassLoader().getResource(fileName);
	}
}
