package com.st.stm32cube.ide.cmake.utils;

/**
 * A build target of a CMake project: a name and the arguments it runs CMake with.
 */
public class CMakeBuildTarget {

	/**
	 * Target name and arguments.
	 */
	private final String fName;
	private final String fArguments;

	/**
	 * @param name      target name
	 * @param arguments the arguments CMake is run with
	 */
	public CMakeBuildTarget(String name, String arguments) {
		// CMakeUtils makes the name a settings node name, so a '/' in it nests nodes; a null
		// argument string throws there.
		fName = name;
		fArguments = arguments;
	}

	/**
	 * @return target name
	 */
	public String getName() {
		return fName;
	}

	/**
	 * @return the arguments CMake is run with
	 */
	public String getArguments() {
		return fArguments;
	}
}
