/*
 * Stand-in for STM32CubeIDE's target helper: looks devices up in the stand-in product data.
 */
package com.st.stm32cube.ide.mcu.ide.core;

import com.st.stm32cube.ide.mcu.productdb.core.Mcu;

import java.util.Optional;

/**
 * Target device look-up.
 */
public class TargetHelper {

	/**
	 * @param refName device reference name
	 * @return the device of that reference name, empty for an unknown or null name
	 */
	public static Optional<Mcu> getMcu(String refName) {
		return Mcu.loadAll().stream().filter(mcu -> mcu.getRefName().equals(refName)).findFirst();
	}
}
