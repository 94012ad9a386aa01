/*
 * Stand-in for STM32CubeIDE's logger plug-in: writes to standard error.
 */
package com.st.stm32cube.common.logger;

/**
 * Logging.
 */
public class MCULoggerPlugin {

	/**
	 * Writes the message and the exception to standard error.
	 * 
	 * @param pluginId  id of the plug-in that logs
	 * @param exception the exception
	 * @param message   the message
	 */
	public static void logException(String pluginId, Throwable exception, String message) {
		System.err.println(pluginId + ": " + message);
		exception.printStackTrace();
	}
}
