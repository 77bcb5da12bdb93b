/*
 * Points Smack's URL-based initializer at two classpath resources, one for extension configuration
 * and one for provider registrations, so the custom providers load when Smack initializes.
 */
package com.syvitec.sdk.smack.ext;

import org.jivesoftware.smack.initializer.UrlInitializer;

/**
 * 自定义协议初始化
 *
 */
public class ExtensionsInitializer extends UrlInitializer {

	private static final String DEF_CONFIG_URL = "classpath:com.syvitec.sdk.smack.extensions/extensions.xml";

	private static final String DEF_PROVIDERS_URL = "classpath:com.syvitec.sdk.smack.extensions/extensions.providers";
	
	@Override
	protected String getProvidersUrl() {
		return DEF_PROVIDERS_URL;
	}

	@Override
	protected String getConfigUrl() {
		return DEF_CONFIG_URL;
	}
	 
}
