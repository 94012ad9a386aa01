/*
 * Stand-in for the STM32CubeIDE product database's CPU of a device.
 */
package com.st.stm32cube.ide.mcu.productdb.core;

import java.util.List;

/**
 * A CPU of an STM32 device with its cores.
 */
public class Cpu {

	/**
	 * CPU identifier and cores.
	 */
	private final String fId;
	private final List<Core> fCores;

	/**
	 * @param id    CPU identifier, e.g. Cortex-M4
	 * @param cores the CPU's cores
	 */
	public Cpu(String id, List<Core> cores) {
		fId = id;
		fCores = cores;
	}

	/**
	 * @return CPU identifier
	 */
	public String getId() {
		return fId;
	}

	/**
	 * @return the CPU's cores
	 */
	public List<Core> getCores() {
		return fCores;
	}
}
