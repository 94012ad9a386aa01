/*
 * Stand-in for STM32CubeIDE's analytics service, which is not rebuilt: it keeps what is
 * registered and, on send, writes it to standard output and forgets it. No network.
 */
package com.st.stm32cube.ide.mcu.analytics.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;

/**
 * Usage analytics.
 */
public class MCUAnalytics {

	/**
	 * What is registered and not yet sent.
	 */
	private static final List<String> fPending = new ArrayList<>();

	/**
	 * @param project the project the event is about
	 * @param event   the event
	 */
	public static synchronized void registerEvent(IProject project, String event) {
		fPending.add(project.getName() + ": " + event);
	}

	/**
	 * @param project the project the data is about
	 * @param event   the event the data belongs to
	 * @param data    the data
	 */
	public static synchronized void registerData(IProject project, String event, String data) {
		fPending.add(project.getName() + ": " + event + " = " + data);
	}

	/**
	 * Writes what is registered to standard output and forgets it.
	 */
	public static synchronized void sendAnalyticsData() {
		fPending.forEach(line -> System.out.println("analytics: " + line));
		fPending.clear();
	}
}
