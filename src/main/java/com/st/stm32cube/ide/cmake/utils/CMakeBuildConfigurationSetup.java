package com.st.stm32cube.ide.cmake.utils;

import java.util.Map;

/**
 * A build configuration of a CMake project: where and how it builds, with which
 * CMake and tool-chain options.
 */
public class CMakeBuildConfigurationSetup {

	/**
	 * Configuration name, build directory, make arguments, CMake options and
	 * tool-chain options.
	 */
	private final String fName;
	private final String fBuildDirectory;
	private final String fMakeArguments;
	private final CMakeOptions fCmakeOptions;
	private final Map<String, String> fToolchainOptions;

	/**
	 * @param name             configuration name
	 * @param buildDirectory   directory the build runs in
	 * @param makeArguments    arguments of the make command
	 * @param cmakeOptions     options CMake is configured with
	 * @param toolchainOptions tool-chain options, by option id
	 */
	public CMakeBuildConfigurationSetup(String name, String buildDirectory, String makeArguments,
			CMakeOptions cmakeOptions, Map<String, String> toolchainOptions) {
		// Nothing is checked or copied; the map is kept as given, so later changes by the caller
		// show through. CMakeUtils stores every value as a preference, where a null value throws,
		// and the name as a node name, where a '/' nests nodes.
		fName = name;
		fBuildDirectory = buildDirectory;
		fMakeArguments = makeArguments;
		fCmakeOptions = cmakeOptions;
		fToolchainOptions = toolchainOptions;
	}

	/**
	 * @return configuration name
	 */
	public String getName() {
		return fName;
	}

	/**
	 * @return directory the build runs in
	 */
	public String getBuildDirectory() {
		return fBuildDirectory;
	}

	/**
	 * @return arguments of the make command
	 */
	public String getMakeArguments() {
		return fMakeArguments;
	}

	/**
	 * @return options CMake is configured with
	 */
	public CMakeOptions getCmakeOptions() {
		return fCmakeOptions;
	}

	/**
	 * @return tool-chain options, by option id
	 */
	public Map<String, String> getToolchainOptions() {
		return fToolchainOptions;
	}
}
