package com.st.stm32cube.ide.cmake.utils;

import com.st.stm32cube.ide.cmake.wizards.templates.CmakeTemplate;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Set-up of CMake projects: checks of CMake sources and the tasks that create
 * the projects and record their CMake settings.
 */
public class CMakeUtils {

	/**
	 * The plug-in's identifier, also the node of a project's CMake settings.
	 */
	public static final String PLUGIN_ID = "com.st.stm32cube.ide.cmake";

	/**
	 * Settings keys and nodes.
	 */
	private static final String TOOLCHAIN_ID = "toolchainId";
	private static final String PROJECT_TYPE_ID = "projectTypeId";
	private static final String CONFIGURATIONS = "configurations";
	private static final String TARGETS = "targets";
	private static final String TOOLCHAIN_OPTIONS = "toolchainOptions";

	/**
	 * A step of a project's set-up, run in the same workspace operation that
	 * creates the project.
	 */
	private interface ProjectSetup {
		void run(IProject project, Preferences settings, IProgressMonitor monitor) throws CoreException;
	}

	/**
	 * @param path a folder, may be given with variables
	 * @return true if the folder holds a CMakeLists.txt
	 */
	public static boolean checkCmakeSourceDirectory(String path) {
		try {
			// An unknown variable counts as no CMakeLists.txt found, and a folder of that name
			// does not count.
			return new File(resolve(path), "CMakeLists.txt").isFile();
		} catch (CoreException e) {
			return false;
		}
	}

	/**
	 * Creates the task that sets up a project around existing CMake sources.
	 * 
	 * @param projectName     project name
	 * @param projectLocation project location
	 * @param sourceDirectory CMake source directory, linked into the project when
	 *                        it is not the project location
	 * @param toolchainId     tool-chain identifier
	 * @param projectTypeId   project type identifier
	 * @param configurations  build configurations
	 * @param targets         build targets
	 * @return the task
	 */
	public static IRunnableWithProgress createCmakeProjectSetupTask(String projectName, IPath projectLocation,
			IPath sourceDirectory, String toolchainId, String projectTypeId,
			List<CMakeBuildConfigurationSetup> configurations, List<CMakeBuildTarget> targets) {
		return createSetupTask(projectName, projectLocation, toolchainId, projectTypeId,
				(project, settings, monitor) -> {
					// Only locations are resolved; values written to the settings below keep their
					// variables, e.g. ${workspace_loc:/linked/blinky}.
					IPath source = new Path(resolve(sourceDirectory.toString()));
					// Sources at the project location are used in place; any other folder is
					// linked under its last segment, so .../sources/blinky appears as the project
					// folder blinky.
					if (!source.equals(project.getLocation())) {
						project.getFolder(source.lastSegment()).createLink(source, IResource.NONE, monitor);
					}
					for (CMakeBuildConfigurationSetup configuration : configurations) {
						// Keys run configurations/<name>/buildDirectory and makeArguments, then
						// .../cmake/<option> and .../toolchainOptions/<id>. A second configuration
						// of the same name overwrites the first one's values and adds to its
						// tool-chain options.
						Preferences node = settings.node(CONFIGURATIONS).node(configuration.getName());
						node.put("buildDirectory", configuration.getBuildDirectory());
						node.put("makeArguments", configuration.getMakeArguments());
						CMakeOptions options = configuration.getCmakeOptions();
						Preferences cmake = node.node("cmake");
						cmake.put("sourceDirectory", options.getSourceDirectory());
						cmake.put("buildDirectory", options.getBuildDirectory());
						cmake.put("generator", options.getGenerator());
						cmake.put("toolset", options.getToolset());
						cmake.put("platform", options.getPlatform());
						cmake.put("toolchainFile", options.getToolchainFile());
						cmake.put("installPrefix", options.getInstallPrefix());
						configuration.getToolchainOptions().forEach(node.node(TOOLCHAIN_OPTIONS)::put);
					}
					for (CMakeBuildTarget target : targets) {
						// Targets go to targets/<name>/arguments, e.g. targets/CMake
						// config_default/arguments; a repeated name keeps the last arguments.
						settings.node(TARGETS).node(target.getName()).put("arguments", target.getArguments());
					}
				});
	}

	/**
	 * Creates the task that sets up a project from a CMake template.
	 * 
	 * @param template        the template whose files are copied into the project
	 * @param projectName     project name
	 * @param projectLocation project location
	 * @param toolchainId     tool-chain identifier
	 * @param projectTypeId   project type identifier
	 * @param options         tool-chain options, by option id
	 * @return the task
	 */
	public static IRunnableWithProgress createCmakeTemplateSetupTask(CmakeTemplate template, String projectName,
			IPath projectLocation, String toolchainId, String projectTypeId, Map<String, String> options) {
		return createSetupTask(projectName, projectLocation, toolchainId, projectTypeId,
				(project, settings, monitor) -> {
					java.nio.file.Path from = template.getFolder().toPath();
					java.nio.file.Path to = project.getLocation().toFile().toPath();
					// The walk keeps directory handles open until closed. Only regular files are
					// copied, so empty template folders are not recreated; files already at the
					// project location are replaced, others kept.
					try (Stream<java.nio.file.Path> files = Files.walk(from)) {
						for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
							if (Files.isRegularFile(file)) {
								java.nio.file.Path target = to.resolve(from.relativize(file).toString());
								Files.createDirectories(target.getParent());
								Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
							}
						}
					} catch (IOException e) {
						throw new CoreException(Status.error("Failed to copy template " + template.getName(), e));
					}
					// Files written through java.nio stay unknown to the workspace until this
					// refresh.
					project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
					// Unlike the existing-sources task, these options go directly under
					// toolchainOptions, not under a configuration.
					options.forEach(settings.node(TOOLCHAIN_OPTIONS)::put);
				});
	}

	/**
	 * Creates the task that, as one workspace operation, creates and opens the
	 * project, records its tool-chain and project type, runs the given set-up and
	 * saves the settings to the project's .settings folder.
	 */
	private static IRunnableWithProgress createSetupTask(String projectName, IPath projectLocation,
			String toolchainId, String projectTypeId, ProjectSetup setup) {
		return monitor -> {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			try {
				// The workspace root is the scheduling rule, so no other workspace change runs
				// meanwhile, and AVOID_UPDATE holds change notifications until the whole set-up is
				// done.
				workspace.run(m -> {
					IProject project = workspace.getRoot().getProject(projectName);
					IProjectDescription description = workspace.newProjectDescription(projectName);
					IPath location = new Path(resolve(projectLocation.toString()));
					// The default location, <workspace root>/<name>, stays unset in the
					// description; only other locations are recorded.
					if (!location.equals(workspace.getRoot().getLocation().append(projectName))) {
						description.setLocation(location);
					}
					project.create(description, m);
					project.open(m);

					// Opened before its settings are written; project-scope settings are kept in
					// the project's .settings folder.
					Preferences settings = new ProjectScope(project).getNode(PLUGIN_ID);
					settings.put(TOOLCHAIN_ID, toolchainId);
					settings.put(PROJECT_TYPE_ID, projectTypeId);
					setup.run(project, settings, m);
					try {
						// Writes .settings/com.st.stm32cube.ide.cmake.prefs in one go; until then
						// the values set above exist only in memory.
						settings.flush();
					} catch (BackingStoreException e) {
						throw new CoreException(Status.error("Failed to save the settings of " + projectName, e));
					}
				}, workspace.getRoot(), IWorkspace.AVOID_UPDATE, monitor);
			} catch (CoreException e) {
				// IRunnableWithProgress can only throw InvocationTargetException or
				// InterruptedException, so the cause travels as the target.
				throw new InvocationTargetException(e);
			}
		};
	}

	/**
	 * @param path a path, may be given with variables
	 * @return the path with its variables substituted
	 * @throws CoreException if a variable is unknown
	 */
	private static String resolve(String path) throws CoreException {
		return VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(path);
	}
}
