/*
 * Stand-in for the STM32CubeIDE product database's device: read from the small
 * devices.txt beside this class instead of the real database.
 */
package com.st.stm32cube.ide.mcu.productdb.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An STM32 device with its CPUs.
 */
public class Mcu {

	/**
	 * Device reference name, device name and CPUs.
	 */
	private final String fRefName;
	private final String fName;
	private final List<Cpu> fCpus;

	/**
	 * @param refName device reference name, e.g. STM32F407VGTx
	 * @param name    device name
	 * @param cpus    the device's CPUs
	 */
	public Mcu(String refName, String name, List<Cpu> cpus) {
		fRefName = refName;
		fName = name;
		fCpus = cpus;
	}

	/**
	 * @return device reference name
	 */
	public String getRefName() {
		return fRefName;
	}

	/**
	 * @return device name
	 */
	public String getName() {
		return fName;
	}

	/**
	 * @return the device's CPUs
	 */
	public List<Cpu> getCpus() {
		return fCpus;
	}

	/**
	 * Reads the devices of the data file, one a line:
	 * {@code refName;name;cpu:core,core;cpu:core}.
	 * 
	 * @return all known devices
	 */
	public static List<Mcu> loadAll() {
		List<Mcu> mcus = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(Mcu.class.getResourceAsStream("devices.txt"), StandardCharsets.UTF_8))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				String[] fields = line.strip().split(";");
				if (line.startsWith("#") || fields.length < 3) {
					continue;
				}
				List<Cpu> cpus = new ArrayList<>();
				for (String cpu : Arrays.copyOfRange(fields, 2, fields.length)) {
					String[] cpuCores = cpu.split(":");
					List<Core> cores = new ArrayList<>();
					for (String core : cpuCores[1].split(",")) {
						cores.add(new Core(core));
					}
					cpus.add(new Cpu(cpuCores[0], cores));
				}
				mcus.add(new Mcu(fields[0], fields[1], cpus));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return mcus;
	}
}
