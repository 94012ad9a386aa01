/*
 * Part of the stand-in for the STM32CubeIDE host: tells OSGi which bundle a class of the
 * application class path belongs to, by the jar that the class was loaded from.
 */
package com.st.stm32cube.ide.host;

import java.security.CodeSource;
import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Maps a class's code source to the bundle that {@link WizardHost} installed from it.
 */
public class HostFrameworkUtilHelper implements FrameworkUtilHelper {

	@Override
	public Optional<Bundle> getBundle(Class<?> classFromBundle) {
		CodeSource source = classFromBundle.getProtectionDomain().getCodeSource();
		if (source == null || source.getLocation() == null) {
			return Optional.empty();
		}
		return Optional.ofNullable(WizardHost.fBundlesByLocation.get(source.getLocation().toString()));
	}
}
