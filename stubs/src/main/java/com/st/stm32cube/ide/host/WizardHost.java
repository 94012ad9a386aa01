/*
 * Stand-in for STM32CubeIDE, the host program that calls this plug-in: starts the
 * Eclipse platform in-process and opens the wizard as the host's File > New dialog does.
 */
package com.st.stm32cube.ide.host;

import com.st.stm32cube.ide.cmake.wizards.STM32CmakeImportWizard;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Starts the platform with a workspace folder and opens the "New STM32 CMake Project" wizard.
 */
public class WizardHost {

	/**
	 * Bundles the host starts, in this order, since lazy activation never fires here.
	 */
	private static final String[] START_ORDER = { "org.apache.felix.scr", "org.eclipse.equinox.common",
			"org.eclipse.core.jobs", "org.eclipse.equinox.registry", "org.eclipse.equinox.preferences",
			"org.eclipse.core.contenttype", "org.eclipse.equinox.app", "org.eclipse.core.runtime",
			"org.eclipse.core.filesystem", "org.eclipse.core.expressions", "org.eclipse.core.resources",
			"org.eclipse.core.variables", "org.eclipse.debug.core" };

	/**
	 * Bundles installed from the class path, by the location of their jar.
	 */
	static final Map<String, Bundle> fBundlesByLocation = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Starts the platform on the workspace folder, opens the wizard and, when it
	 * closes, saves the workspace and shuts the platform down.
	 * 
	 * @param args the workspace folder
	 * @throws Exception if the platform cannot be started or stopped
	 */
	public static void main(String[] args) throws Exception {
		startPlatform(new File(args.length > 0 ? args[0] : "workspace"));
		createDialog().open();
		ResourcesPlugin.getWorkspace().save(true, null);
		EclipseStarter.shutdown();
		System.exit(0);
	}

	/**
	 * Starts the Eclipse platform in-process, once, with the given workspace folder.
	 * 
	 * @param workspace the workspace folder
	 * @throws Exception if the platform cannot be started
	 */
	public static synchronized void startPlatform(File workspace) throws Exception {
		if (EclipseStarter.isRunning()) {
			return;
		}
		File scratch = Files.createTempDirectory("wizard-host").toFile();
		Map<String, String> props = new HashMap<>();
		props.put("osgi.instance.area", workspace.getAbsoluteFile().toURI().toString());
		props.put("osgi.configuration.area", new File(scratch, "configuration").toURI().toString());
		props.put("osgi.install.area", new File(scratch, "install").toURI().toString());
		props.put("osgi.user.area", new File(scratch, "user").toURI().toString());
		props.put("osgi.parentClassloader", "app");
		props.put("org.osgi.framework.bootdelegation", "*");
		props.put("osgi.clean", "true");
		props.put("osgi.noShutdown", "true");
		props.put("eclipse.ignoreApp", "true");
		props.put("osgi.bundles", "");
		EclipseStarter.setInitialProperties(props);
		BundleContext context = EclipseStarter.startup(new String[0], null);

		List<Bundle> installed = new ArrayList<>();
		for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/MANIFEST.MF"))) {
			String name;
			try (InputStream in = url.openStream()) {
				name = new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName");
			}
			if (name == null || name.startsWith("org.eclipse.osgi") || name.startsWith("org.eclipse.ui.workbench")
					|| !"jar".equals(url.getProtocol())) {
				continue;
			}
			String jar = url.getPath().substring(0, url.getPath().indexOf("!/"));
			Bundle bundle = context.installBundle("reference:" + jar);
			fBundlesByLocation.put(jar, bundle);
			installed.add(bundle);
		}
		context.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(installed);
		for (String name : START_ORDER) {
			for (Bundle bundle : installed) {
				if (name.equals(bundle.getSymbolicName())) {
					bundle.start();
				}
			}
		}
	}

	/**
	 * Creates the wizard as the host's New dialog does and the dialog that shows it.
	 * 
	 * @return the wizard dialog, not yet open
	 */
	public static WizardDialog createDialog() {
		Display.getDefault();
		STM32CmakeImportWizard wizard = new STM32CmakeImportWizard();
		// Gives a null workbench and an empty selection, unlike Eclipse's New wizard dialog, which
		// passes the running workbench and the current selection.
		wizard.init(null, StructuredSelection.EMPTY);
		return new WizardDialog(null, wizard);
	}
}
