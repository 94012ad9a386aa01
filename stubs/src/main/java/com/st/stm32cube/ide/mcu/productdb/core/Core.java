/*
 * Stand-in for the STM32CubeIDE product database's core of a CPU.
 */
package com.st.stm32cube.ide.mcu.productdb.core;

/**
 * A core of an STM32 device's CPU.
 */
public class Core {

	/**
	 * Core identifier.
	 */
	private final String fId;

	/**
	 * @param id core identifier
	 */
	public Core(String id) {
		fId = id;
	}

	/**
	 * @return core identifier
	 */
	public String getId() {
		return fId;
	}
}
