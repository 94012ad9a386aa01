/*
 * Stand-in for STM32CubeIDE's tool-chain description.
 */
package com.st.stm32cube.ide.mcu.toolchain;

/**
 * A tool-chain and the ids of its target build options.
 */
public interface IToolChainInfo {

	/**
	 * @return id of the target device option
	 */
	String getBuildOptionMcuId();

	/**
	 * @return id of the target CPU option
	 */
	String getBuildOptionCpuId();

	/**
	 * @return id of the target core option
	 */
	String getBuildOptionCoreId();
}
