package com.st.stm32cube.ide.cmake.utils;

/**
 * The options CMake is configured with, in the order of its command line.
 */
public class CMakeOptions {

	/**
	 * Source directory (-S), build directory (-B), generator (-G), toolset (-T),
	 * platform (-A), toolchain file (--toolchain) and install prefix
	 * (--install-prefix).
	 */
	private final String fSourceDirectory;
	private final String fBuildDirectory;
	private final String fGenerator;
	private final String fToolset;
	private final String fPlatform;
	private final String fToolchainFile;
	private final String fInstallPrefix;

	/**
	 * @param sourceDirectory source directory, relative to the build configuration's directory
	 * @param buildDirectory  build directory, relative to the build configuration's directory
	 * @param generator       build system generator
	 * @param toolset         generator toolset, empty for its default
	 * @param platform        generator platform, empty for its default
	 * @param toolchainFile   toolchain file, relative to the source directory, empty for none
	 * @param installPrefix   install directory, empty for CMake's default
	 */
	public CMakeOptions(String sourceDirectory, String buildDirectory, String generator, String toolset,
			String platform, String toolchainFile, String installPrefix) {
		// Stored unchecked; CMakeUtils writes each value under the configuration's cmake node, so
		// none may be null, and an empty one is written as an empty string, not left out.
		fSourceDirectory = sourceDirectory;
		fBuildDirectory = buildDirectory;
		fGenerator = generator;
		fToolset = toolset;
		fPlatform = platform;
		// The wizard tests expect a preset's ${sourceDir}/cmake/gcc-arm-none-eabi.cmake to be
		// recorded here as cmake/gcc-arm-none-eabi.cmake.
		fToolchainFile = toolchainFile;
		fInstallPrefix = installPrefix;
	}

	/**
	 * @return source directory
	 */
	public String getSourceDirectory() {
		return fSourceDirectory;
	}

	/**
	 * @return build directory
	 */
	public String getBuildDirectory() {
		return fBuildDirectory;
	}

	/**
	 * @return build system generator
	 */
	public String getGenerator() {
		return fGenerator;
	}

	/**
	 * @return generator toolset
	 */
	public String getToolset() {
		return fToolset;
	}

	/**
	 * @return generator platform
	 */
	public String getPlatform() {
		return fPlatform;
	}

	/**
	 * @return toolchain file
	 */
	public String getToolchainFile() {
		return fToolchainFile;
	}

	/**
	 * @return install directory
	 */
	public String getInstallPrefix() {
		return fInstallPrefix;
	}
}
