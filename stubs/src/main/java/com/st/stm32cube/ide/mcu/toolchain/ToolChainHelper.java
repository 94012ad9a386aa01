/*
 * Stand-in for STM32CubeIDE's tool-chain registry: knows only the GNU tool-chain for STM32.
 */
package com.st.stm32cube.ide.mcu.toolchain;

/**
 * Tool-chain look-up.
 */
public class ToolChainHelper {

	/**
	 * Prefix of the GNU tool-chain for STM32's option ids.
	 */
	private static final String OPTION_PREFIX = "com.st.stm32cube.ide.mcu.gnu.managedbuild.option.";

	/**
	 * @return the GNU tool-chain for STM32
	 */
	public static IToolChainInfo getDefaultToolChain() {
		return new IToolChainInfo() {

			@Override
			public String getBuildOptionMcuId() {
				return OPTION_PREFIX + "target_mcu";
			}

			@Override
			public String getBuildOptionCpuId() {
				return OPTION_PREFIX + "target_cpuid";
			}

			@Override
			public String getBuildOptionCoreId() {
				return OPTION_PREFIX + "target_coreid";
			}
		};
	}
}
