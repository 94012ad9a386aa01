/*
 * Stand-in for STM32CubeIDE's description of an installed external tool.
 */
package com.st.stm32cube.ide.mcu.externaltools;

/**
 * An installed external tool.
 */
public interface IMCUExternalTool {

	/**
	 * @return the tool's identifier
	 */
	String getIdentifier();
}
