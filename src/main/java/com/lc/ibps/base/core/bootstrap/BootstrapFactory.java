package com.lc.ibps.base.core.bootstrap;

/**
 * The application's bootstrap, initialised once the service has started.
 */
public interface BootstrapFactory {

	/**
	 * Called once, after the service has started.
	 */
	void initialization();
}
