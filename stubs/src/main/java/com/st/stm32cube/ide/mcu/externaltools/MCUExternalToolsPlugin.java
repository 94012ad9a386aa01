/*
 * Stand-in for STM32CubeIDE's external tools plug-in: finds the OpenSTLinux SDKs installed
 * under the folder named by the system property openstlinux.sdk.dir.
 */
package com.st.stm32cube.ide.mcu.externaltools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * External tools look-up.
 */
public class MCUExternalToolsPlugin {

	/**
	 * System property naming the folder that holds the OpenSTLinux SDKs.
	 */
	public static final String SDK_DIR_PROPERTY = "openstlinux.sdk.dir";

	/**
	 * @return one SDK a sub-folder holding an environment-setup-* script, by name;
	 *         none when the property is unset or nothing is there
	 */
	public static List<IMCUExternalTool> getOpenSTLinuxSDKLocations() {
		List<IMCUExternalTool> sdks = new ArrayList<>();
		String location = System.getProperty(SDK_DIR_PROPERTY, "");
		File[] folders = location.isEmpty() ? null : new File(location).listFiles(File::isDirectory);
		if (folders == null) {
			return sdks;
		}
		Arrays.sort(folders);
		for (File folder : folders) {
			String[] scripts = folder.list((dir, name) -> name.startsWith("environment-setup-"));
			if (scripts != null && scripts.length > 0) {
				sdks.add(folder::getName);
			}
		}
		return sdks;
	}
}
