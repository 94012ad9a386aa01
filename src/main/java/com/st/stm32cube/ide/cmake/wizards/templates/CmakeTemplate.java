package com.st.stm32cube.ide.cmake.wizards.templates;

import com.st.stm32cube.ide.cmake.utils.CMakeUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * A CMake project template: a name and the folder of its files.
 */
public class CmakeTemplate {

	/**
	 * The plug-in's folder that holds one template a sub-folder.
	 */
	private static final String TEMPLATES_FOLDER = "templates";

	/**
	 * Template name and folder.
	 */
	private final String fName;
	private final File fFolder;

	/**
	 * @param name   template name
	 * @param folder folder of the template's files
	 */
	public CmakeTemplate(String name, File folder) {
		fName = name;
		fFolder = folder;
	}

	/**
	 * @return template name
	 */
	public String getName() {
		return fName;
	}

	/**
	 * @return folder of the template's files
	 */
	public File getFolder() {
		return fFolder;
	}

	/**
	 * @return the templates found in the plug-in's templates folder, by folder name
	 */
	public static List<CmakeTemplate> getTemplates() {
		List<CmakeTemplate> templates = new ArrayList<>();
		Bundle bundle = Platform.getBundle(CMakeUtils.PLUGIN_ID);
		// Without the plug-in's bundle or its templates folder the list is empty.
		URL entry = bundle == null ? null : bundle.getEntry(TEMPLATES_FOLDER);
		try {
			File[] folders = entry == null ? null
					: new File(FileLocator.toFileURL(entry).getPath()).listFiles(File::isDirectory);
			for (File folder : folders == null ? new File[0] : folders) {
				templates.add(new CmakeTemplate(folder.getName(), folder));
			}
		} catch (IOException e) {
			// no templates
		}
		return templates;
	}
}
