/*
 * Builds a workbench wizard that creates a CDT project around CMake sources that already exist on
 * disk. The workbench runs the wizard through init, addPages and the navigation overrides. The
 * name-and-location page gathers the project name, project location, source directory and build
 * directory, using the status enums to check each text field after resolving variables. The
 * tool-chain page shows one sub-page per tool-chain in a stacked composite, and each sub-page
 * fills an options map. getNextPage and getPreviousPage walk the page list that addPages fills,
 * and configurePage loads the tool-chain choices each time that page is entered. performFinish
 * turns the collected values into one CMake build configuration and one build target, runs the
 * project setup task in the wizard container and then records an analytics event.
 */
package com.st.stm32cube.ide.cmake.wizards;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;
import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.cmake.utils.CMakeBuildConfigurationSetup;
import com.st.stm32cube.ide.cmake.utils.CMakeBuildTarget;
import com.st.stm32cube.ide.cmake.utils.CMakeOptions;
import com.st.stm32cube.ide.cmake.utils.CMakeUtils;
import com.st.stm32cube.ide.cmake.wizards.templates.CmakeTemplate;
import com.st.stm32cube.ide.mcu.analytics.core.MCUAnalytics;
import com.st.stm32cube.ide.mcu.externaltools.IMCUExternalTool;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;
import com.st.stm32cube.ide.mcu.ide.core.TargetHelper;
import com.st.stm32cube.ide.mcu.productdb.core.Core;
import com.st.stm32cube.ide.mcu.productdb.core.Cpu;
import com.st.stm32cube.ide.mcu.productdb.core.Mcu;
import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;
import com.st.stm32cube.ide.mcu.toolchain.ui.TargetWidget;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Implementation of the wizard for creating a new CMake-based STM32 project.
 */
public class STM32CmakeImportWizard extends Wizard implements INewWizard {

	/**
	 * The main wizard dialog title.
	 */
	private static final String DIALOG_TITLE = "New STM32 CMake Project";

	/**
	 * enumeration of supported use cases
	 */
	public enum UseCase {
		PROJECT_FROM_TEMPLATE, // wizard is used for creating a new project from a predefined CMake template
		PROJECT_WITH_EXISTING // wizard is used for creating a new project using existing CMake sources
	}

	/**
	 * Load CMakePresets.json file and check for toolchainFile variable. If this
	 * variable is present then return its value from file
	 * 
	 * @param dir directory to search for the presets file
	 * @return string containing value set for toolchainFile
	 * @throws Exception if the presets file cannot be read or parsed
	 */
	private String getToolchainfileValue(File dir) throws Exception {
		// Starts empty, so the method returns an empty string for a directory without a presets
		// file or for presets that lack the key. The caller passes the result straight into
		// CMakeOptions.
		String toolchainValue = "";
		// listFiles returns null when the path is not a readable directory, and in that case the
		// empty default is returned at once.
		File files[] = dir.listFiles();
		if (files == null)
			return toolchainValue;
		for (File file : files) {
			if (file.isDirectory()) {
				getToolchainfileValue(file);
			} else {
				// The name match is exact and case-sensitive, so only a file named exactly
				// CMakePresets.json is parsed.
				if (file.getName().equals("CMakePresets.json")) {
					Gson gson = new Gson();

					// try-with-resources closes the reader on both normal exit and a parse
					// failure. Read and parse exceptions leave this method and are swallowed by
					// the caller, which then uses an empty tool-chain value.
					try (final Reader reader = new FileReader(file.getAbsolutePath())) {
						final JsonReader presetFile = gson.newJsonReader(reader);
						final JsonElement jsonElement = gson.fromJson(presetFile, JsonElement.class);
						// The whole JSON tree is serialised back to compact text and searched as a
						// string rather than walked, so a toolchainFile key in any preset matches.
						// The first match whose file exists wins.
						if (jsonElement.toString().contains("toolchainFile")) {
							// Splitting the compact JSON on commas isolates each key/value pair,
							// for example the fragment
							// "toolchainFile":"${sourceDir}/cmake/gcc-arm-none-eabi.cmake"} when
							// that key ends an object.
							String[] elements = jsonElement.toString().split(",");
							for (String element : elements) {
								if (element.contains("toolchainFile")) {
									// Splitting on the colon separates key from value. For the
									// fragment above this gives two pieces, and index 1 is
									// "${sourceDir}/cmake/gcc-arm-none-eabi.cmake"} with its
									// quotes and closing brace still attached.
									String[] toolchainElements = element.split(":");
									if (toolchainElements.length > 1) {
										toolchainValue = toolchainElements[1];
										if (toolchainValue != null && !toolchainValue.isEmpty()) {
											// Removes every double quote, a ${sourceDir}/ prefix
											// and any } or ] characters, then trims whitespace.
											// The example value therefore becomes
											// cmake/gcc-arm-none-eabi.cmake, a path relative to
											// the scanned directory.
											toolchainValue = toolchainValue.replaceAll("\"", "").replaceAll("\\$\\{sourceDir\\}/", "")
													.replaceAll("[}\\]]", "").strip();
											// The candidate is resolved against the directory
											// being scanned, which is the directory that holds
											// this presets file.
											final java.nio.file.Path path = Paths.get(dir.getAbsolutePath() + File.separator + toolchainValue);
											if (Files.exists(path)) {
												// The first candidate that exists on disk is
												// returned at once, and later presets entries are
												// not examined.
												return toolchainValue;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// When no candidate exists on disk, the last parsed value is returned, which may name a
		// missing file; the result is empty only if nothing was parsed.
		return toolchainValue;
	}

	/**
	 * enumeration of possible status values for a name of the new CMake project
	 */
	public enum ProjectNameStatus {

		OK("", IMessageProvider.NONE), // name is valid
		ERROR("Invalid project name", IMessageProvider.ERROR), // something went wrong
		NAME_EMPTY("Project name must be specified", IMessageProvider.INFORMATION), // name is empty
		NAME_BUSY("A project with that name already exists in the workspace", IMessageProvider.ERROR); // name is OK but
																										// there is alread
																										// a project with
																										// an equal name
																										// in the
																										// workspace

		private String fMessage;
		/**
		 * Holds an IMessageProvider severity for WizardPage.setMessage. NAME_EMPTY uses
		 * INFORMATION, so an untouched field shows a hint instead of an error.
		 */
		private int fType;

		ProjectNameStatus(String message, int type) {
			fMessage = message;
			fType = type;
		}

		public String getMessage() {
			return fMessage;
		}

		public int getType() {
			return fType;
		}

		/**
		 * Checks run in order and the first failure wins. A blank name never reaches the workspace
		 * lookup, and this method never returns ERROR, only OK, NAME_EMPTY or NAME_BUSY.
		 */
		public static ProjectNameStatus validate(String name) {
			ProjectNameStatus ret = OK;

			if (name.isBlank()) {
				ret = NAME_EMPTY;
			}

			// check if project doesn't exist yet
			if (ret == OK && ResourcesPlugin.getWorkspace().getRoot().getProject(name).exists()) {
				ret = NAME_BUSY;
			}
			return ret;
		}
	}

	/**
	 * enumeration of possible status values for the new CMake project location
	 */
	public enum ProjectLocationStatus {

		OK("", IMessageProvider.NONE), // location is valid
		ERROR("Invalid project location", IMessageProvider.ERROR), // something went wrong
		INVALID_PATH("Project location directory is not a valid file system path", IMessageProvider.ERROR), // location is
																											// not a
																											// valid file
																											// system
																											// path
		PATH_EMPTY("Project location directory must be specified", IMessageProvider.INFORMATION), // path is empty
		LOCATION_BUSY("Project location directory already contains an existing project", IMessageProvider.ERROR); // location
																													// is
																													// OK
																													// but
																													// there
																													// is
																													// already
																													// a
																													// project
																													// at
																													// that
																													// location

		private String fMessage;
		/**
		 * Severity from IMessageProvider that the pages pass to setMessage together with fMessage.
		 */
		private int fType;

		ProjectLocationStatus(String message, int type) {
			fMessage = message;
			fType = type;
		}

		public String getMessage() {
			return fMessage;
		}

		public int getType() {
			return fType;
		}

		/**
		 * The path is first resolved through the string variable manager, so values such as
		 * ${workspace_loc} expand. Any exception from substitution, for example an undefined
		 * variable, maps to ERROR. A resolved string that Path.ROOT rejects maps to INVALID_PATH.
		 */
		public static ProjectLocationStatus validate(String path) {
			ProjectLocationStatus ret = OK;
			String projectLocResolved = "";

			try {
				// location may be specified using a BuildVariable
				if (!path.isBlank()) {
					IStringVariableManager manager = VariablesPlugin.getDefault().getStringVariableManager();
					projectLocResolved = manager.performStringSubstitution(path);

					if (!Path.ROOT.isValidPath(projectLocResolved)) {
						ret = INVALID_PATH;
					}

				} else {
					ret = PATH_EMPTY;
				}
			} catch (Exception e) {
				ret = ERROR;
			}

			// The metadata check runs only after the earlier checks passed, so projectLocResolved
			// is then a non-empty, syntactically valid path.
			if (ret == OK) {
				// check if there is not an existing project at the given location
				File proj = new File(projectLocResolved + "/.project");
				File cproj = new File(projectLocResolved + "/.cproject");
				// Either an Eclipse .project or a .cproject file in the resolved directory marks
				// the location as already holding a project.
				if (proj.exists() || cproj.exists()) {
					ret = LOCATION_BUSY;
				}
			}
			return ret;
		}
	}

	/**
	 * enumeration of possible status values for CMake build directory location
	 */
	public enum BuildDirectoryStatus {

		OK("", IMessageProvider.NONE), // location is valid
		ERROR("Invalid build directory location", IMessageProvider.ERROR), // something went wrong
		INVALID_PATH("Build directory location is not a valid file system path", IMessageProvider.ERROR), // location
																											// is not a
																											// valid file
																											// system
																											// path
		PATH_EMPTY("Location of a CMake build directory must be specified", IMessageProvider.INFORMATION), // path is
																											// empty
		PATH_EXIST("Specified build directory already exists and might be corrupted/overwritten by this configuration",
				IMessageProvider.INFORMATION); // location is OK but there is already a build container at that location

		private String fMessage;
		/**
		 * Severity passed to setMessage. PATH_EXIST carries INFORMATION because WithExistingPage
		 * lets the page complete in that state.
		 */
		private int fType;

		BuildDirectoryStatus(String message, int type) {
			fMessage = message;
			fType = type;
		}

		public String getMessage() {
			return fMessage;
		}

		public int getType() {
			return fType;
		}

		/**
		 * Follows the same order as the other validators: blank becomes PATH_EMPTY, a substitution
		 * failure becomes ERROR, an invalid resolved path becomes INVALID_PATH, and only an
		 * otherwise valid path is checked for existence.
		 */
		public static BuildDirectoryStatus validate(String path) {
			BuildDirectoryStatus ret = OK;
			String buildLocResolved = "";

			try {
				if (!path.isBlank()) {

					// location can be specified using a BuildVariable
					IStringVariableManager manager = VariablesPlugin.getDefault().getStringVariableManager();
					buildLocResolved = manager.performStringSubstitution(path);

					if (!Path.ROOT.isValidPath(buildLocResolved)) {
						ret = INVALID_PATH;
					}
				} else {
					ret = PATH_EMPTY;
				}
			} catch (Exception e) {
				ret = ERROR;
			}

			if (OK == ret && new Path(path).toFile().exists()) {
				ret = PATH_EXIST;
			}
			return ret;
		}
	}

	/**
	 * enumeration of possible status values for CMake source directory location
	 */
	public enum SourceDirectoryStatus {

		OK("", IMessageProvider.NONE), // location is valid
		ERROR("Invalid source directory location", IMessageProvider.ERROR), // something went wrong
		INVALID_PATH("Source directory location is not a valid file system path", IMessageProvider.ERROR), // location
																											// is not a
																											// valid file
																											// system
																											// path
		NO_SRC_DIR("Invalid source directory location. No 'CMakeList.txt' found.", IMessageProvider.ERROR),
		// no CMake project found in the given path
		PATH_EMPTY("Location of a CMake source directory location must be specified", IMessageProvider.INFORMATION); // path
																														// is
																														// empty

		private String fMessage;
		/**
		 * Severity handed to setMessage. NO_SRC_DIR is an error, so a directory without CMake
		 * sources blocks the page.
		 */
		private int fType;

		SourceDirectoryStatus(String message, int type) {
			fMessage = message;
			fType = type;
		}

		public String getMessage() {
			return fMessage;
		}

		public int getType() {
			return fType;
		}

		/**
		 * The path is resolved through the variable manager and checked for syntax before
		 * CMakeUtils inspects the directory, so NO_SRC_DIR is only reported for well-formed paths.
		 */
		public static SourceDirectoryStatus validate(String path) {
			SourceDirectoryStatus ret = OK;
			String sourceLocResolved = "";

			try {
				// location may be specified using a BuildVariable
				if (!path.isBlank()) {
					IStringVariableManager manager = VariablesPlugin.getDefault().getStringVariableManager();
					sourceLocResolved = manager.performStringSubstitution(path);
					if (!Path.ROOT.isValidPath(sourceLocResolved)) {
						ret = INVALID_PATH;
					}
				} else {
					ret = PATH_EMPTY;
				}
			} catch (Exception e) {
				ret = ERROR;
			}
			// check if location has a '/CMakeLists.txt' file
			if (OK == ret) {
				// Uses the resolved path, so a source directory typed with a variable is checked
				// at its expanded location.
				if (!CMakeUtils.checkCmakeSourceDirectory(sourceLocResolved)) {
					ret = NO_SRC_DIR;
				}
			}
			return ret;
		}
	}

	/**
	 * The use-case selection page.
	 */
	private class UseCaseSelectionPage extends WizardPage {

		/**
		 * Use-case explanation messages.
		 */
		private static final String UC_EXPLAINED_PROJECT_FROM_TEMPLATE = "Creates a new STM32 CubeIDE CMake project using one of the available templates";
		/**
		 * Shown as the page message when the existing-sources choice is active.
		 */
		private static final String UC_EXPLAINED_WITH_EXISTING = "Creates a new STM32 CubeIDE CMake project using existing CMake sources";

		/**
		 * Controls.
		 */
		private Button fBtnFromTemplate;
		private Button fBtnWithExisting;

		/**
		 * Default constructor
		 * 
		 * @param pageName
		 */
		public UseCaseSelectionPage(String pageName) {
			super(pageName);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
		 */
		@Override
		public void createControl(Composite parent) {

			// Controls
			Composite baseComposite = new Composite(parent, SWT.NONE);
			// A single column stacks the two radio buttons vertically.
			GridLayoutFactory.swtDefaults().numColumns(1).applyTo(baseComposite);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(baseComposite);

			// Both radio buttons share one parent composite, and SWT makes radio buttons in the
			// same parent mutually exclusive.
			fBtnFromTemplate = new Button(baseComposite, SWT.RADIO);
			fBtnFromTemplate.setText(PAGE_TITLE_UC_PROJECT_FROM_TEMPLATE);
			fBtnFromTemplate.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					useCaseChanged();
				}
			});

			fBtnWithExisting = new Button(baseComposite, SWT.RADIO);
			fBtnWithExisting.setText(PAGE_TITLE_UC_WITH_EXISTING);
			fBtnWithExisting.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					useCaseChanged();
				}
			});

			// initUi runs before setControl so that the title, message and completion state are
			// already set when the page is first shown.
			initUi();
			setControl(baseComposite);
		}

		public UseCase getUseCase() {
			return UseCase.PROJECT_WITH_EXISTING;
		}

		/**
		 * Handle change of the use-case - update the information messages.
		 */
		private void useCaseChanged() {

			switch (getUseCase()) {
			case PROJECT_FROM_TEMPLATE:
				setTitle(PAGE_TITLE_UC_PROJECT_FROM_TEMPLATE);
				setMessage(UC_EXPLAINED_PROJECT_FROM_TEMPLATE);
				break;

			case PROJECT_WITH_EXISTING:
				setTitle(PAGE_TITLE_UC_WITH_EXISTING);
				setMessage(UC_EXPLAINED_WITH_EXISTING);
				break;

			default:
				break;
			}
		}

		/**
		 * Initialize the UI.
		 */
		private void initUi() {
			// Selects the template option at start; setSelection does not fire the selection
			// listener, so useCaseChanged is called explicitly next.
			fBtnFromTemplate.setSelection(true);
			useCaseChanged();
			validate();
		}

		/**
		 * Validate input.
		 */
		private void validate() {
			// No input on this page can be invalid, so it is marked complete at once.
			setPageComplete(true);
		}
	}

	/**
	 * The template selection page.
	 */
	private class FromTemplatePage extends WizardPage {

		/**
		 * Template selection warning
		 */
		private static final String TEMPLATE_EMPTY_MSG = "Select template";

		/**
		 * Controls
		 */
		private Text fTxtProjectName;
		private Button fBtnUseDefaultLocation;
		private Label fLblProjectLocation;
		private Text fTxtProjectLocation;
		private Button fBtnBrowseProjectLocation;

		private Combo fCmbTemplateSelection;

		/**
		 * Pre-set selection
		 */
		private IContainer fProjectContainer;

		/**
		 * Default constructor
		 * 
		 * @param pageName
		 */
		protected FromTemplatePage(String pageName, IContainer projectContainer) {
			super(pageName);

			setTitle(PAGE_TITLE_UC_PROJECT_FROM_TEMPLATE);
			// Stores the pre-set container that getDefaultLocationContainer reads.
			fProjectContainer = projectContainer;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
		 */
		@Override
		public void createControl(Composite parent) {
			// Controls
			Composite baseComposite = new Composite(parent, SWT.NONE);
			GridLayoutFactory.swtDefaults().numColumns(1).applyTo(baseComposite);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(baseComposite);

			createNameLocationGroup(baseComposite);

			createTemplateGroup(baseComposite);

			initUi();
			setControl(baseComposite);
		}

		/**
		 * @return proposed name of the project
		 */
		public String getProjectName() {
			return fTxtProjectName.getText();
		}

		/**
		 * @return proposed location of the project
		 */
		public IPath getProjectLocation() {
			return new Path(fTxtProjectLocation.getText());
		}

		/**
		 * @return user selected template definition object
		 */
		public CmakeTemplate getTemplate() {
			// Finds the template by its display name in the combo. The result is null when nothing
			// is selected or no name matches, and the first template wins if two share a name.
			return CmakeTemplate.getTemplates().stream().filter(item -> item.getName().equals(fCmbTemplateSelection.getText()))
					.findFirst().orElse(null);
		}

		/**
		 * Create the name and location group of controls.
		 * 
		 * @param parent parent composite
		 */
		private void createNameLocationGroup(Composite parent) {
			Composite baseComp = new Composite(parent, SWT.NONE);
			GridLayoutFactory.swtDefaults().numColumns(3).applyTo(baseComp);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(baseComp);

			Label lblProjectName = new Label(baseComp, SWT.NONE);
			lblProjectName.setText("Project name:");

			fTxtProjectName = new Text(baseComp, SWT.BORDER | SWT.SINGLE);
			// The name field spans the remaining two columns of the three-column grid.
			GridDataFactory.fillDefaults().span(2, 1).applyTo(fTxtProjectName);

			fTxtProjectName.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					// While the default-location box is checked, the location follows the name.
					// For example, the name blinky gives <container or workspace>/blinky in OS
					// path form.
					if (fBtnUseDefaultLocation.getSelection()) {
						fTxtProjectLocation.setText(
								getDefaultLocationContainer().append(fTxtProjectName.getText()).toOSString());
					}
					// Validation runs on every keystroke, so the page message and Next/Finish
					// state track the field as it is typed.
					validate();
				}
			});

			fBtnUseDefaultLocation = new Button(baseComp, SWT.CHECK);
			GridDataFactory.fillDefaults().span(3, 1).applyTo(fBtnUseDefaultLocation);
			// Checked from the start, which is why the location text and Browse button below are
			// created disabled.
			fBtnUseDefaultLocation.setSelection(true);
			fBtnUseDefaultLocation.setText("Use default location");

			fBtnUseDefaultLocation.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// The label, text and Browse button are editable only while the default
					// location is off.
					fLblProjectLocation.setEnabled(!fBtnUseDefaultLocation.getSelection());
					fTxtProjectLocation.setEnabled(!fBtnUseDefaultLocation.getSelection());
					fBtnBrowseProjectLocation.setEnabled(!fBtnUseDefaultLocation.getSelection());

					if (fBtnUseDefaultLocation.getSelection()) {
						fTxtProjectLocation
								.setText(fWorkspaceLoc.append(fTxtProjectName.getText()).toOSString());
					}
					validate();
				}
			});

			fLblProjectLocation = new Label(baseComp, SWT.NONE);
			fLblProjectLocation.setText("Location:");

			fTxtProjectLocation = new Text(baseComp, SWT.BORDER | SWT.SINGLE);
			fTxtProjectLocation.setEnabled(false);

			fTxtProjectLocation.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					validate();
				}
			});
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(fTxtProjectLocation);

			fBtnBrowseProjectLocation = new Button(baseComp, SWT.NONE);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).applyTo(fBtnBrowseProjectLocation);
			fBtnBrowseProjectLocation.setText("Browse...");
			fBtnBrowseProjectLocation.setEnabled(false);

			fBtnBrowseProjectLocation.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					DirectoryDialog dialog = new DirectoryDialog(getShell());
					dialog.setText("Select Folder");
					String selected = dialog.open();
					// open returns null when the dialog is cancelled, and the location text is
					// then left unchanged.
					if (selected != null) {
						fTxtProjectLocation.setText(selected);
					}
				}
			});
		}

		private void createTemplateGroup(Composite parent) {
			Composite baseComp = new Composite(parent, SWT.NONE);
			GridLayoutFactory.swtDefaults().numColumns(2).applyTo(baseComp);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(baseComp);

			Label lblSelectTemplate = new Label(baseComp, SWT.NONE);
			lblSelectTemplate.setText("Template:");

			// READ_ONLY means the text is empty until a template is picked, and validate relies on
			// that to show TEMPLATE_EMPTY_MSG.
			fCmbTemplateSelection = new Combo(baseComp, SWT.READ_ONLY);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(fCmbTemplateSelection);

			fCmbTemplateSelection.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					validate();
				}
			});
			// Items are the template names in the order getTemplates returns them, and getTemplate
			// maps a chosen name back to its object.
			fCmbTemplateSelection
					.setItems(CmakeTemplate.getTemplates().stream().map(s -> s.getName()).toArray(String[]::new));
		}

		/**
		 * Initialize the UI.
		 */
		private void initUi() {
			fBtnUseDefaultLocation.setSelection(true);
			// Setting the text also fires the location modify listener, so validation runs again
			// with the filled-in default.
			fTxtProjectLocation.setText(getDefaultLocationContainer().append(fTxtProjectName.getText()).toOSString());

			validate();
		}

		private IPath getDefaultLocationContainer() {
			// Falls back to the workspace root location when no container was pre-set.
			return fProjectContainer == null ? fWorkspaceLoc : fProjectContainer.getLocation();
		}

		/**
		 * Validate entered project data
		 */
		private void validate() {
			// Checks name, then location, then template, and stops at the first failure so only
			// one message is shown. Messages are cleared first so that a stale message from an
			// earlier run does not stay on screen.
			boolean pageValid = true;

			setMessage(null);
			setErrorMessage(null);

			ProjectNameStatus nameStatus = ProjectNameStatus.validate(fTxtProjectName.getText());
			if (!(ProjectNameStatus.OK == nameStatus)) {
				setMessage(nameStatus.getMessage(), nameStatus.getType());
				pageValid = false;
			}

			if (pageValid) {
				ProjectLocationStatus locStatus = ProjectLocationStatus.validate(fTxtProjectLocation.getText());
				if (!(ProjectLocationStatus.OK == locStatus)) {
					setMessage(locStatus.getMessage(), locStatus.getType());
					pageValid = false;
				}
			}
			if (pageValid) {
				pageValid = !fCmbTemplateSelection.getText().isEmpty();
				if (!pageValid) {
					setMessage(TEMPLATE_EMPTY_MSG, IMessageProvider.INFORMATION);
				}
			}
			setPageComplete(pageValid);
		}
	}

	/**
	 * The 'WithExisting' import page. *
	 */
	private class WithExistingPage extends WizardPage {

		/**
		 * Default build directory name, relative to the source directory
		 */
		private static final String DEFAULT_BUILD_DIR = "config_default";

		/**
		 * Controls
		 */
		private Text fTxtProjectName;

		private Button fBtnUseDefaultLocation;
		private Label fLblProjectLocation;
		private Text fTxtProjectLocation;
		private Button fBtnBrowseProjectLocation;

		private Text fTxtLinkSourceLocation;
		private Button fBtnBrowseLinkSourceLocation;

		private Button fBtnUseDefaultBuildDirectory;
		private Label fLblBuildDirectory;
		private Text fTxtBuildDirectory;
		private Button fBtnBrowseBuildDirectory;

		private Label fLblSourcesLocation;

		private Composite fLocationGroup;

		/**
		 * Pre-set selection
		 */
		private IContainer fProjectContainer;

		/**
		 * True when the project location itself holds CMake sources. The location listener sets
		 * it, validate then skips the source-directory check, and doFinishUcWithExisting uses it
		 * to choose between its two setup branches.
		 */
		private boolean fSourceAtLocation = false;

		/**
		 * Default constructor
		 * 
		 * @param pageName
		 */
		public WithExistingPage(String pageName, IContainer projectContainer) {
			super(pageName);

			setTitle(PAGE_TITLE_UC_WITH_EXISTING);
			fProjectContainer = projectContainer;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
		 */
		@Override
		public void createControl(Composite parent) {

			// Controls
			Composite baseComposite = new Composite(parent, SWT.NONE);
			GridLayoutFactory.swtDefaults().numColumns(1).applyTo(baseComposite);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(baseComposite);

			createNameLocationGroup(baseComposite);

			createLinkedSourcesGroup(baseComposite);

			createBuildLocationGroup(baseComposite);

			initUi();
			setControl(baseComposite);
		}

		/**
		 * @return proposed name of the project
		 */
		public String getProjectName() {
			return fTxtProjectName.getText();
		}

		/**
		 * @return proposed location of the project
		 */
		public IPath getProjectLocation() {
			return new Path(fTxtProjectLocation.getText());
		}

		public boolean getSourceAtLocation() {
			return fSourceAtLocation;
		}

		/**
		 * @return user selected source directory
		 */
		public Path getSourceLocation() {
			return new Path(fTxtLinkSourceLocation.getText());
		}

		/**
		 * @return user selected build directory
		 */
		public Path getBuildDirectory() {
			return new Path(fTxtBuildDirectory.getText());
		}

		/**
		 * Create the name and location group of controls.
		 * 
		 * @param parent parent composite
		 */
		private void createNameLocationGroup(Composite parent) {
			Composite baseComp = new Composite(parent, SWT.NONE);
			GridLayoutFactory.swtDefaults().numColumns(3).applyTo(baseComp);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(baseComp);

			Label lblProjectName = new Label(baseComp, SWT.NONE);
			lblProjectName.setText("Project name:");

			fTxtProjectName = new Text(baseComp, SWT.BORDER | SWT.SINGLE);
			GridDataFactory.fillDefaults().span(2, 1).applyTo(fTxtProjectName);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(fTxtProjectName);

			fTxtProjectName.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					if (fBtnUseDefaultLocation.getSelection()) {
						fTxtProjectLocation.setText(
								getDefaultLocationContainer().append(fTxtProjectName.getText()).toOSString());
					}
					validate();
				}
			});

			// Nested three-column composite that spans the whole outer row and holds the checkbox,
			// label, location text and Browse button.
			fLocationGroup = new Composite(baseComp, SWT.NONE);
			GridLayoutFactory.swtDefaults().numColumns(3).applyTo(fLocationGroup);
			GridDataFactory.fillDefaults().span(3, 1).grab(true, false).applyTo(fLocationGroup);

			fBtnUseDefaultLocation = new Button(fLocationGroup, SWT.CHECK);
			GridDataFactory.fillDefaults().span(3, 1).applyTo(fBtnUseDefaultLocation);
			// Unlike the template page, the box is not checked here; initUi checks it before the
			// first validation.
			fBtnUseDefaultLocation.setText("Use default location");

			fBtnUseDefaultLocation.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// The location controls can be edited only when the default location is off.
					fLblProjectLocation.setEnabled(!fBtnUseDefaultLocation.getSelection());
					fTxtProjectLocation.setEnabled(!fBtnUseDefaultLocation.getSelection());
					fBtnBrowseProjectLocation.setEnabled(!fBtnUseDefaultLocation.getSelection());

					if (fBtnUseDefaultLocation.getSelection()) {
						// Re-checking the box restores <default container>/<name>, which also
						// re-runs the source detection in the location listener.
						fTxtProjectLocation.setText(
								getDefaultLocationContainer().append(fTxtProjectName.getText()).toOSString());
					}
					validate();
				}
			});

			fLblProjectLocation = new Label(fLocationGroup, SWT.NONE);
			fLblProjectLocation.setText("Location:");

			fTxtProjectLocation = new Text(fLocationGroup, SWT.BORDER | SWT.SINGLE);
			fTxtProjectLocation.setEnabled(false);

			fTxtProjectLocation.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					// Runs on every change to the location. When that directory already holds
					// CMake sources, the source field is forced to the same path and locked.
					if (CMakeUtils.checkCmakeSourceDirectory(fTxtProjectLocation.getText())) {
						// CMakeLists.txt found at location
						// enforce the linked directory
						fLblSourcesLocation.setEnabled(false);
						fBtnBrowseLinkSourceLocation.setEnabled(false);
						fTxtLinkSourceLocation.setEnabled(false);
						// This setText fires the source listener, which resets the build directory
						// to <location>/config_default and validates while fSourceAtLocation still
						// holds its old value. The validate call at the end of this handler then
						// runs again with the updated flag.
						fTxtLinkSourceLocation.setText(fTxtProjectLocation.getText());
						fSourceAtLocation = true;
						// The information dialog opens each time the location text changes to a
						// directory where sources are found.
						MessageDialog.openInformation(getShell(), DIALOG_TITLE, "Existing CMake sources found at project location.");
					} else {
						fLblSourcesLocation.setEnabled(true);
						fBtnBrowseLinkSourceLocation.setEnabled(true);
						fTxtLinkSourceLocation.setEnabled(true);
						// Unlocks the source field and clears the flag so that the typed source
						// directory is validated again.
						fSourceAtLocation = false;
					}
					validate();
				}
			});
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(fTxtProjectLocation);

			fBtnBrowseProjectLocation = new Button(fLocationGroup, SWT.NONE);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).applyTo(fBtnBrowseProjectLocation);
			fBtnBrowseProjectLocation.setText("Browse...");
			fBtnBrowseProjectLocation.setEnabled(false);

			fBtnBrowseProjectLocation.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					DirectoryDialog dialog = new DirectoryDialog(getShell());
					dialog.setText("Select Folder");
					String selected = dialog.open();
					if (selected != null) {
						fTxtProjectLocation.setText(selected);
					}
				}
			});
		}

		/**
		 * Create the source directory location group of controls.
		 * 
		 * @param parent parent composite
		 */
		private void createLinkedSourcesGroup(Composite parent) {
			Composite baseComp = new Composite(parent, SWT.NONE);
			GridLayoutFactory.swtDefaults().numColumns(3).applyTo(baseComp);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(baseComp);

			fLblSourcesLocation = new Label(baseComp, SWT.NONE);
			fLblSourcesLocation.setText("Source directory:");

			// Editable from the start; the location listener disables it when sources are found at
			// the project location.
			fTxtLinkSourceLocation = new Text(baseComp, SWT.BORDER | SWT.SINGLE);

			fTxtLinkSourceLocation.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					// Any change to the source directory rewrites the build directory whatever the
					// default-build checkbox shows. For example, /work/app becomes
					// /work/app/config_default in OS path form.
					String linkLocation = fTxtLinkSourceLocation.getText();
					if (!linkLocation.isBlank()) {
						fTxtBuildDirectory.setText(new Path(linkLocation).append(DEFAULT_BUILD_DIR).toOSString());
					} else {
						// A blank source clears the build directory, which validate would then
						// report as PATH_EMPTY.
						fTxtBuildDirectory.setText("");
					}
					validate();
				}
			});
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(fTxtLinkSourceLocation);

			fBtnBrowseLinkSourceLocation = new Button(baseComp, SWT.NONE);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).applyTo(fBtnBrowseLinkSourceLocation);
			fBtnBrowseLinkSourceLocation.setText("Browse...");

			fBtnBrowseLinkSourceLocation.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					DirectoryDialog dialog = new DirectoryDialog(getShell());
					dialog.setText("Select CMake Folder");
					String selected = dialog.open();
					if (selected != null) {
						fTxtLinkSourceLocation.setText(selected);
					}
				}
			});
		}

		/**
		 * Create the build location group of controls.
		 * 
		 * @param parent parent composite
		 */
		private void createBuildLocationGroup(Composite parent) {
			Composite baseComp = new Composite(parent, SWT.NONE);
			GridLayoutFactory.swtDefaults().numColumns(3).applyTo(baseComp);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(baseComp);

			fBtnUseDefaultBuildDirectory = new Button(baseComp, SWT.CHECK);
			GridDataFactory.fillDefaults().span(3, 1).applyTo(fBtnUseDefaultBuildDirectory);
			// Checked at start, which is why the build text and Browse button are created
			// disabled.
			fBtnUseDefaultBuildDirectory.setSelection(true);
			fBtnUseDefaultBuildDirectory.setText("Use default build directory");

			fBtnUseDefaultBuildDirectory.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					boolean useDefault = fBtnUseDefaultBuildDirectory.getSelection();

					fLblBuildDirectory.setEnabled(!useDefault);
					fTxtBuildDirectory.setEnabled(!useDefault);
					fBtnBrowseBuildDirectory.setEnabled(!useDefault);

					if (useDefault) {
						// Re-checking the box restores <source>/config_default from the current
						// source text.
						fTxtBuildDirectory.setText(new Path(fTxtLinkSourceLocation.getText()).append(DEFAULT_BUILD_DIR)
								.toOSString());
					}
					validate();
				}
			});

			fLblBuildDirectory = new Label(baseComp, SWT.NONE);
			fLblBuildDirectory.setText("Build directory:");

			fTxtBuildDirectory = new Text(baseComp, SWT.BORDER | SWT.SINGLE);
			fTxtBuildDirectory.setEnabled(false);

			fTxtBuildDirectory.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					// Manual edits to the build directory are revalidated at once, including the
					// PATH_EXIST information message.
					validate();
				}
			});
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(fTxtBuildDirectory);

			fBtnBrowseBuildDirectory = new Button(baseComp, SWT.NONE);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).applyTo(fBtnBrowseBuildDirectory);
			fBtnBrowseBuildDirectory.setText("Browse...");
			fBtnBrowseBuildDirectory.setEnabled(false);

			fBtnBrowseBuildDirectory.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					DirectoryDialog dialog = new DirectoryDialog(getShell());
					dialog.setText("Select Folder");
					String selected = dialog.open();
					if (selected != null) {
						fTxtBuildDirectory.setText(selected);
					}
				}
			});
		}

		/**
		 * Initialize the UI.
		 */
		private void initUi() {
			// The checkbox is set first because the location setText below fires listeners that
			// read it.
			fBtnUseDefaultLocation.setSelection(true);
			// Filling the default location fires the location listener, so CMake sources already
			// present at <container>/<empty name> are detected at start.
			fTxtProjectLocation.setText(getDefaultLocationContainer().append(fTxtProjectName.getText()).toOSString());

			validate();
		}

		private IPath getDefaultLocationContainer() {
			// Uses the pre-set container when there is one and otherwise the workspace root
			// location.
			return fProjectContainer == null ? fWorkspaceLoc : fProjectContainer.getLocation();
		}

		/**
		 * Validate entered project data
		 */
		private void validate() {
			boolean pageValid = true;

			setMessage(null);
			setErrorMessage(null);

			ProjectNameStatus nameStatus = ProjectNameStatus.validate(fTxtProjectName.getText());
			if (!(ProjectNameStatus.OK == nameStatus)) {
				setMessage(nameStatus.getMessage(), nameStatus.getType());
				pageValid = false;
			}

			if (pageValid) {
				ProjectLocationStatus locStatus = ProjectLocationStatus.validate(fTxtProjectLocation.getText());
				if (!(ProjectLocationStatus.OK == locStatus)) {
					setMessage(locStatus.getMessage(), locStatus.getType());
					pageValid = false;
				}
			}

			// The source directory is not checked when sources were found at the project location,
			// because the source field then only mirrors that location.
			if (pageValid && !fSourceAtLocation) {
				SourceDirectoryStatus srcDirStatus = SourceDirectoryStatus.validate(fTxtLinkSourceLocation.getText());
				if (!(SourceDirectoryStatus.OK == srcDirStatus)) {
					setMessage(srcDirStatus.getMessage(), srcDirStatus.getType());
					pageValid = false;
				}
			}

			if (pageValid) {
				BuildDirectoryStatus bStatus = BuildDirectoryStatus.validate(fTxtBuildDirectory.getText());
				if (!(BuildDirectoryStatus.OK == bStatus)) {
					setMessage(bStatus.getMessage(), bStatus.getType());
					// PATH_EXIST only informs, so the page stays complete; doFinishUcWithExisting
					// asks for confirmation before overwriting an existing build directory.
					if (!(BuildDirectoryStatus.PATH_EXIST == bStatus)) {
						pageValid = false;
					}
				}
			}

			setPageComplete(pageValid);
		}
	}

	/**
	 * Workspace location path.
	 */
	private IPath fWorkspaceLoc = ResourcesPlugin.getWorkspace().getRoot().getLocation();

	/*
	 * Use-case and container pre-set by the caller
	 */
	private UseCase fUseCase;
	/**
	 * Passed to WithExistingPage as the parent of the default project location; it is null through
	 * the no-argument constructor, which means the workspace root.
	 */
	private IContainer fContainer;

	/**
	 * UseCase dependent page groups
	 */
	/* use-case #1 pages */
	private List<IWizardPage> ucFromTemplatePages = new ArrayList<>();
	/* use-case #2 pages */
	private List<IWizardPage> ucWithExistingPages = new ArrayList<>();

	/**
	 * The UseCase page titles
	 */
	private static final String PAGE_TITLE_UC_PROJECT_FROM_TEMPLATE = "Project from CMake template";
	/**
	 * Also used as radio-button labels on the use-case page.
	 */
	private static final String PAGE_TITLE_UC_WITH_EXISTING = "Project with existing CMake sources";

	/**
	 * The wizard page IDs.
	 */
	private static final String PAGE_ID_USE_CASE_SELECTION = "PAGE_ID_USE_CASE_SELECTION";
	private static final String PAGE_ID_PROJECT_FROM_TEMPLATE_TEMPLATE_SELECT = "PAGE_ID_PROJECT_FROM_TEMPLATE_TEMPLATE_SELECT";
	/**
	 * The ID string differs from the constant's name; it only has to match between the addPage
	 * call and the getPage lookups.
	 */
	private static final String PAGE_ID_TOOLCHAIN_SETTINGS = "PAGE_ID_TARGET_SETTINGS";
	private static final String PAGE_ID_PROJECT_WITH_EXISTING_NAME_LOCATION = "PAGE_ID_PROJECT_WITH_EXISTING_NAME_LOCATION";

	/**
	 * Class implementing tool-chain settings page for the project wizard
	 */
	public class ToolchainSettingsPage extends WizardPage {

		/**
		 * Intended as the page's hint text, but validate clears the message on its first run.
		 */
		private static final String DEVICE_SETTINGS_MSG = "Tool-chain settings can be changed, per build configuration, later.";

		/**
		 * Each sub-page holds a tool-chain ID, a project type ID, a display name, controls that
		 * are created lazily and an options map. activateToolChains treats fControls == null as
		 * the sign that createControl has not run yet.
		 */
		public abstract class ToolchainSettingsSubpage {

			// tool-chain id
			private String fToolchainId;
			// project type id
			private String fProjectTypeId;
			// sub-page name
			private String fName;
			// controls, to be created after construction of this object
			protected Composite fControls;
			/* sub-page selection options */
			/* key and value for these options depend on tool-chain sub-page type */
			// map key obtained from
			// ToolChainHelper.getDefaultToolChain().getBuildOption<Opt>Id()
			protected Map<String, String> fOptions;

			/**
			 * Default constructor
			 * 
			 * @param name          sub-page name
			 * @param toolchainId   tool-chain identifier
			 * @param projectTypeId project type identifier
			 */
			public ToolchainSettingsSubpage(String name, String toolchainId, String projectTypeId) {
				fName = name;
				fToolchainId = toolchainId;
				fProjectTypeId = projectTypeId;
				// The same map is returned and refilled by getOptions on every call, so callers
				// see the current widget state and not a snapshot.
				fOptions = new HashMap<>();
			}

			/**
			 * @return sub-page choice tool-chain ID
			 */
			public String getToolchainId() {
				return fToolchainId;
			}

			/**
			 * @return sub-page choice project type ID
			 */
			public String getProjectTypeId() {
				return fProjectTypeId;
			}

			/**
			 * @return sub-page choice name
			 */
			public String getName() {
				return fName;
			}

			/**
			 * @return subpage UI controls
			 */
			public Composite getControls() {
				return fControls;
			}

			/**
			 * @return template/toolchain additional options (key,value) pairs
			 */
			public Map<String, String> getOptions() {
				return fOptions;
			}

			/**
			 * Create the UI controls, controls must be isolated to proper {@link fControls
			 * Composite}.
			 * 
			 * @param parent parent composite
			 */
			public abstract void createControl(Composite parent);

			/**
			 * Validate controls.
			 */
			public abstract void validate();
		}

		/**
		 * Class for displaying ARM GCC tool-chain selection
		 *
		 */
		public class McuArmGccPage extends ToolchainSettingsSubpage {

			private static final String NO_SELECTION_MESSAGE = "Select STM32 device";

			/**
			 * Controls
			 */
			private TargetWidget fTargetWidget;

			/**
			 * Default constructor
			 * 
			 * @param name          sub-page name
			 * @param toolchainId   tool-chain identifier
			 * @param projectTypeId project type identifier
			 */
			public McuArmGccPage(String name, String toolchainId, String projectTypeId) {
				super(name, toolchainId, projectTypeId);
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * com.st.stm32cube.ide.cmake.wizards.STM32CmakeImportWizard.ToolchainSettingsPage.ToolchainSettingsSubpage#createControl(org.eclipse.swt.widgets.
			 * Composite)
			 */
			@Override
			public void createControl(Composite parent) {
				fControls = new Composite(parent, SWT.NONE);
				GridLayoutFactory.swtDefaults().numColumns(1).applyTo(fControls);
				GridDataFactory.fillDefaults().grab(true, false).applyTo(fControls);

				Group devSettingsGrp = new Group(fControls, SWT.NONE);
				devSettingsGrp.setText("STM32 device");
				GridLayoutFactory.swtDefaults().applyTo(devSettingsGrp);
				GridDataFactory.fillDefaults().grab(true, false).applyTo(devSettingsGrp);

				// The callback re-validates whenever the selected MCU, CPU or core changes in the
				// widget.
				fTargetWidget = new TargetWidget(devSettingsGrp, SWT.NONE, () -> validate());
				GridDataFactory.fillDefaults().grab(true, false).span(3, 1).applyTo(fTargetWidget);
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * com.st.stm32cube.ide.cmake.wizards.STM32CmakeImportWizard.ToolchainSettingsPage.ToolchainSettingsSubpage#validate()
			 */
			@Override
			public void validate() {
				// setMessage and setPageComplete act on the enclosing ToolchainSettingsPage,
				// because this sub-page is an inner class of that wizard page.
				boolean pageValid = true;

				setMessage(null);

				// An incomplete target blocks the page only when fIsOptional is false, and
				// addPages passes false.
				if (!validTargetSettings() && !fIsOptional) {
					setMessage(NO_SELECTION_MESSAGE, IMessageProvider.INFORMATION);
					pageValid = false;
				}

				setPageComplete(pageValid);
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * com.st.stm32cube.ide.cmake.wizards.STM32CmakeImportWizard.ToolchainSettingsPage.ToolchainSettingsSubpage#getOptions()
			 */
			@Override
			public Map<String, String> getOptions() {
				// CPU and core are read only when an MCU is selected. Each missing part is stored
				// as an empty string, so all three keys are always present.
				Mcu mcu = fTargetWidget.getSelectedMcu().orElse(null);
				Cpu cpu = null;
				Core core = null;
				if (mcu != null) {
					cpu = fTargetWidget.getSelectedCpu().orElse(null);
					core = fTargetWidget.getSelectedCore().orElse(null);
				}
				// The map keys come from the default tool-chain's build option IDs, so the same
				// keys serve for later lookups such as the MCU option in doFinishUcWithExisting.
				IToolChainInfo tcInfo = ToolChainHelper.getDefaultToolChain();
				fOptions.put(tcInfo.getBuildOptionMcuId(), mcu != null ? mcu.getRefName() : "");
				fOptions.put(tcInfo.getBuildOptionCpuId(), cpu != null ? cpu.getId() : "");
				fOptions.put(tcInfo.getBuildOptionCoreId(), core != null ? core.getId() : "");

				return fOptions;
			}

			/**
			 * Target settings are valid if the STM32 base MCU, CPU and Core were selected.
			 * 
			 * @return true if valid and false otherwise
			 */
			private boolean validTargetSettings() {
				// The target counts as valid only when MCU, CPU and core are all selected.
				if (fTargetWidget.getSelectedMcu().isPresent() && fTargetWidget.getSelectedCpu().isPresent()
						&& fTargetWidget.getSelectedCore().isPresent()) {
					return true;
				} else {
					return false;
				}
			}

		}

		/**
		 * Class for displaying OpenSTLinux tool-chain selection
		 *
		 */
		public class OpenSTLinuxPage extends ToolchainSettingsSubpage {

			private static final String MISSING_SDK_MESSAGE = "No installed OpenSTLinux version found";

			/**
			 * Controls
			 */
			private Combo fOstlVersionCombo;

			/**
			 * Default constructor
			 * 
			 * @param name          sub-page name
			 * @param toolchainId   tool-chain identifier
			 * @param projectTypeId project type identifier
			 */
			public OpenSTLinuxPage(String name, String toolchainId, String projectTypeId) {
				super(name, toolchainId, projectTypeId);
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * com.st.stm32cube.ide.cmake.wizards.STM32CmakeImportWizard.ToolchainSettingsPage.ToolchainSettingsSubpage#createControl(org.eclipse.swt.widgets.
			 * Composite)
			 */
			@Override
			public void createControl(Composite parent) {
				fControls = new Composite(parent, SWT.NONE);
				// A two-column grid holds the OpenSTLinux group.
				GridLayoutFactory.swtDefaults().numColumns(2).applyTo(fControls);
				GridDataFactory.fillDefaults().grab(true, false).applyTo(fControls);

				Group ostlGroup = new Group(fControls, SWT.NONE);
				ostlGroup.setText("OpenSTLinux");
				GridLayoutFactory.swtDefaults().numColumns(2).applyTo(ostlGroup);
				GridDataFactory.fillDefaults().grab(true, false).applyTo(ostlGroup);

				Label lblVersion = new Label(ostlGroup, SWT.NONE);
				lblVersion.setText("Version:");
				fOstlVersionCombo = new Combo(ostlGroup, SWT.READ_ONLY);
				GridDataFactory.fillDefaults().grab(true, false).applyTo(fOstlVersionCombo);
				// list all installed versions of OpenSTLinux SDK
				for (IMCUExternalTool tool : MCUExternalToolsPlugin.getOpenSTLinuxSDKLocations()) {
					// Each installed SDK contributes its identifier as a combo item.
					fOstlVersionCombo.add(tool.getIdentifier());
				}
				// select first entry
				fOstlVersionCombo.select(0);
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * com.st.stm32cube.ide.cmake.wizards.STM32CmakeImportWizard.ToolchainSettingsPage.ToolchainSettingsSubpage#validate()
			 */
			@Override
			public void validate() {
				boolean pageValid = true;

				setMessage(null);

				// An empty combo text means no SDK is available, and the page is then blocked with
				// a warning.
				if (fOstlVersionCombo.getText().isEmpty()) {
					setMessage(MISSING_SDK_MESSAGE, IMessageProvider.WARNING);
					pageValid = false;
				}
				setPageComplete(pageValid);
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * com.st.stm32cube.ide.cmake.wizards.STM32CmakeImportWizard.ToolchainSettingsPage.ToolchainSettingsSubpage#getOptions()
			 */
			@Override
			public Map<String, String> getOptions() {
				// The chosen SDK identifier is stored under this option ID, which the project
				// setup receives with the other options.
				final String SDK_VERSION_OPTION_ID = "com.st.stm32cube.ide.mpu.option.sdkversion";
				fOptions.put(SDK_VERSION_OPTION_ID, fOstlVersionCombo.getText());

				return fOptions;
			}
		}

		/** The tool-chain settings page title. */
		private static final String PAGE_TITLE_TOOLCHAIN_SETTINGS = "Configure default tool-chain settings for the project";
		/** Sub-pages definition */
		private List<ToolchainSettingsSubpage> fToolchainPages = Arrays.asList(
				new McuArmGccPage("MCU ARM GCC", "com.st.stm32cube.ide.mcu.gnu.managedbuild.toolchain.exe.debug",
						"com.st.stm32cube.ide.mcu.gnu.managedbuild.projecttype.exe"),
				new OpenSTLinuxPage("OpenSTLinux SDK", "com.st.stm32cube.ide.mpu.gnu.managedbuild.toolchain.base",
						"com.st.stm32cube.ide.mpu.gnu.managedbuild.projecttype.exe"));

		/**
		 * Controls.
		 */
		private Composite fBaseComposite;
		private Combo fCmbToolchainSelection;
		private Label fLblToolchainSelection;
		private StackLayout fStackLayout;

		private Composite fToolchainSettings;

		/**
		 * When true, a McuArmGccPage without a full target selection does not block the page.
		 */
		private boolean fIsOptional;

		/**
		 * Default constructor
		 * 
		 * @param pageName
		 */
		public ToolchainSettingsPage(String pageName, boolean isOptional) {
			super(pageName);

			setTitle(PAGE_TITLE_TOOLCHAIN_SETTINGS);
			setMessage(DEVICE_SETTINGS_MSG);

			// addPages passes false, so the target must be fully selected before the page can
			// complete.
			fIsOptional = isOptional;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
		 */
		@Override
		public void createControl(Composite parent) {
			// Controls
			fBaseComposite = new Composite(parent, SWT.NONE);
			GridLayoutFactory.swtDefaults().numColumns(2).applyTo(fBaseComposite);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(fBaseComposite);

			fLblToolchainSelection = new Label(fBaseComposite, SWT.NONE);
			fLblToolchainSelection.setText("Toolchain:");

			fCmbToolchainSelection = new Combo(fBaseComposite, SWT.READ_ONLY);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(fCmbToolchainSelection);

			fCmbToolchainSelection.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					toolchainSelectionChanged();
				}
			});

			// Every sub-page composite is created as a child here. StackLayout shows only
			// topControl, so switching tool-chains swaps the visible settings without rebuilding
			// them.
			fToolchainSettings = new Composite(fBaseComposite, SWT.NONE);
			GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(fToolchainSettings);
			fStackLayout = new StackLayout();
			fToolchainSettings.setLayout(fStackLayout);

			// The combo is still empty at this point, so validate marks the page incomplete with
			// "Select default tool-chain".
			initUi();
			setControl(fBaseComposite);
		}

		/**
		 * Fills the tool-chain selection with the sub-pages of the given tool-chain
		 * IDs and selects the first one
		 * 
		 * @param active tool-chain IDs to activate
		 */
		public void activateToolChains(List<String> active) {

			// remove current combo-box entries
			fCmbToolchainSelection.removeAll();

			// get selection sub-pages
			for (String tsId : active) {
				// get toolchain controllers
				ToolchainSettingsSubpage controls = getToolchainControls(tsId);
				// IDs with no matching sub-page in fToolchainPages are skipped without any
				// message.
				if (controls != null) {
					// initialize when first time activated
					if (controls.getControls() == null) {
						// Controls are built only the first time, so later activations reuse the
						// same composite and keep the user's earlier choices.
						controls.createControl(fToolchainSettings);
					}
					fCmbToolchainSelection.add(controls.getName());
					// The display name is the data key, and getToolchainPage and
					// toolchainSelectionChanged look the sub-page up by the combo's visible text.
					fCmbToolchainSelection.setData(controls.getName(), controls);
				}
			}

			// select first entry
			fCmbToolchainSelection.select(0);
			toolchainSelectionChanged();
		}

		/**
		 * @return selected toolchain selection sub-page
		 */
		public ToolchainSettingsSubpage getToolchainPage() {
			ToolchainSettingsSubpage ret = null;
			// The combo text is the display name, which is also the key stored with setData.
			String selectedId = fCmbToolchainSelection.getText();
			if (!selectedId.isEmpty()) {
				Object data = fCmbToolchainSelection.getData(selectedId);
				if (data instanceof ToolchainSettingsSubpage) {
					ret = (ToolchainSettingsSubpage) data;
				}
			}
			return ret;
		}

		/**
		 * Gets UI controls for the given tool-chain ID
		 * 
		 * @param id the tool-chain ID
		 * @return the UI controls for the given tool-chain ID
		 */
		private ToolchainSettingsSubpage getToolchainControls(String id) {
			for (ToolchainSettingsSubpage tsControls : fToolchainPages) {
				// Matches on the tool-chain ID, for example the MCU debug tool-chain ID maps to
				// the ARM GCC sub-page.
				if (id.equals(tsControls.getToolchainId())) {
					return tsControls;
				}
			}
			return null;
		}

		/**
		 * Handle change of the tool-chain selection.<br>
		 * Update the UI with the corresponding tool-chain selection controls
		 */
		private void toolchainSelectionChanged() {

			if (fCmbToolchainSelection.getItemCount() > 0) {
				// Looks up the sub-page stored under the selected name and brings its composite to
				// the top of the stack.
				fStackLayout.topControl = ((ToolchainSettingsSubpage) fCmbToolchainSelection
						.getData(fCmbToolchainSelection.getText())).getControls();
			} else {
				// A new placeholder label is created on each call that finds the combo empty.
				Label na = new Label(fToolchainSettings, SWT.NONE);
				na.setText("No supported toolchains available");
				fStackLayout.topControl = na;
			}
			// layout(true, true) recomputes sizes down the whole tree, which is needed after
			// changing topControl.
			fBaseComposite.layout(true, true);
			// The visible sub-page changed, so the page and sub-page are validated again.
			validate();
		}

		/**
		 * Initialize the UI.
		 */
		private void initUi() {
			validate();
		}

		/**
		 * Validate input.
		 */
		private void validate() {
			boolean pageValid = true;
			setMessage(null);
			setErrorMessage(null);

			// The result is null when the combo has no selection or its text is not a data key.
			ToolchainSettingsSubpage subPage = getToolchainPage();
			if (subPage == null) {
				setMessage("Select default tool-chain", IMessageProvider.INFORMATION);
				pageValid = false;
			}

			// The page is marked complete before the sub-page validates, because sub-page validate
			// may call setPageComplete(false). The reverse order would let this line overwrite the
			// sub-page's result.
			setPageComplete(pageValid);
			if (pageValid) {
				/// validate provided options
				subPage.validate();
			}
		}
	}

	public STM32CmakeImportWizard() {
		// Passes nulls, which leaves the use case unset and makes the default project location the
		// workspace root.
		this(null, null);
	}

	public STM32CmakeImportWizard(UseCase useCase, IContainer container) {
		fUseCase = useCase;
		fContainer = container;
	}

	@Override
	public void addPages() {

		// Page names double as lookup keys for getPage and must match the constants used in the
		// finish and navigation code.
		addPage(new WithExistingPage(PAGE_ID_PROJECT_WITH_EXISTING_NAME_LOCATION, fContainer));

		addPage(new ToolchainSettingsPage(PAGE_ID_TOOLCHAIN_SETTINGS, false));

		// The order added here sets the order used by getNextPage, getPreviousPage and canFinish.
		ucWithExistingPages.add(getPage(PAGE_ID_PROJECT_WITH_EXISTING_NAME_LOCATION));
		ucWithExistingPages.add(getPage(PAGE_ID_TOOLCHAIN_SETTINGS));
	}

	@Override
	public boolean performFinish() {
		// Returning false keeps the wizard open, which happens on a declined build-directory
		// confirmation or a failed setup task.
		return doFinishUcWithExisting();
	}

	/**
	 * Process project creation using template project setup
	 * 
	 * @return true if successful and false otherwise
	 */
	private boolean doFinishUcFromTemplate() {
		boolean ret = true;
		FromTemplatePage templatePage = (FromTemplatePage) getPage(PAGE_ID_PROJECT_FROM_TEMPLATE_TEMPLATE_SELECT);
		ToolchainSettingsPage toolchainPage = (ToolchainSettingsPage) getPage(PAGE_ID_TOOLCHAIN_SETTINGS);

		String projectName = templatePage.getProjectName();
		IPath projectLocation = templatePage.getProjectLocation();
		CmakeTemplate template = templatePage.getTemplate();
		// template selections
		ToolchainSettingsPage.ToolchainSettingsSubpage tsControls = toolchainPage.getToolchainPage();
		String tsToolchainId = tsControls.getToolchainId();
		String tsProjectTypeId = tsControls.getProjectTypeId();
		Map<String, String> tsOptions = tsControls.getOptions();

		if (projectName != null) {

			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			if (!project.exists()) {
				try {
					getContainer().run(true, true,
							CMakeUtils.createCmakeTemplateSetupTask(template, projectName, projectLocation,
									tsToolchainId, tsProjectTypeId, tsOptions));
				} catch (InvocationTargetException | InterruptedException e) {
					ret = false;
					MCULoggerPlugin.logException(CMakeUtils.PLUGIN_ID, e, "Failed to setup project");
				}
			} else {
				MessageDialog.openError(getShell(), DIALOG_TITLE,
						"Project '" + projectName + "' already exists in workspace.");
			}
			IToolChainInfo tcInfo = ToolChainHelper.getDefaultToolChain();
			String mcuOptStr = tsOptions.get(tcInfo.getBuildOptionMcuId());
			String mcu = TargetHelper.getMcu(mcuOptStr).map(Mcu::getName).orElse(null);
			MCUAnalytics.registerEvent(project, "project_cmak_CubeIde");
			MCUAnalytics.registerData(project, "project_cmak_CubeIde", mcu);
			MCUAnalytics.sendAnalyticsData();

		} else {
			MessageDialog.openError(getShell(), DIALOG_TITLE, "Project creation failed.");
		}
		return ret;
	}

	/**
	 * Process project creation using existing CMake sources
	 * 
	 * @return true if successful and false otherwise
	 */
	private boolean doFinishUcWithExisting() {
		boolean ret = true;
		// Both pages are fetched by ID and cast; the IDs match the ones registered in addPages.
		WithExistingPage nameLocationPage = (WithExistingPage) getPage(PAGE_ID_PROJECT_WITH_EXISTING_NAME_LOCATION);
		ToolchainSettingsPage toolchainPage = (ToolchainSettingsPage) getPage(PAGE_ID_TOOLCHAIN_SETTINGS);

		String projectName = nameLocationPage.getProjectName();
		IPath projectLocation = nameLocationPage.getProjectLocation();
		IPath buildDirectory = nameLocationPage.getBuildDirectory();
		IPath sourceDirectory = nameLocationPage.getSourceLocation();
		boolean sourceAtLocation = nameLocationPage.getSourceAtLocation();
		// template selections
		ToolchainSettingsPage.ToolchainSettingsSubpage tsControls = toolchainPage.getToolchainPage();
		String tsToolchainId = tsControls.getToolchainId();
		String tsProjectTypeId = tsControls.getProjectTypeId();
		// getOptions reads the current widget state into the sub-page's map; McuArmGccPage returns
		// MCU, CPU and core, and OpenSTLinuxPage returns the SDK version.
		Map<String, String> tsOptions = tsControls.getOptions();

		// check if build directory exists and ask user if he want's to proceed
		File buildDirectoryFile = buildDirectory.toFile();
		// The page let an existing build directory pass with an information message, so this is
		// where the user confirms it. Cancelling returns false and the wizard stays open.
		if (buildDirectoryFile.exists()) {
			if (!MessageDialog.openConfirm(getShell(), DIALOG_TITLE,
					"Specified build directory already exists and might be corrupted/overwritten. Proceed?")) {
				return false;
			}
		}
		// Load value of toolchainFile from CMakePresets.json from source directory if
		// any
		String cmakeToolchainInfo = "";
		try {
			File sourceDir = sourceDirectory.toFile();
			// Scans the source directory for a presets file. Failures are swallowed, leaving an
			// empty tool-chain file value.
			cmakeToolchainInfo = getToolchainfileValue(sourceDir);
		} catch (Exception e) {
		}

		if (ret) {
			if (projectName != null) {

				IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
				if (!project.exists()) {
					if (sourceAtLocation) {
						// source directory is the project directory
						IPath buildDirectorySourceRelative = buildDirectory.makeRelativeTo(sourceDirectory);

						String cdtConfigurationName = buildDirectorySourceRelative.lastSegment();
						// The sources sit at the project location, so the configuration's build
						// directory is the project root, referenced through the workspace_loc
						// variable.
						String cdtConfigurationBuildDirectory = "${workspace_loc:" + project.getFullPath() + "}";
						// For the example this gives -C config_default VERBOSE=1 -j, running make
						// inside the relative build directory.
						String makeArgs = "-C " + buildDirectorySourceRelative.toString() + " VERBOSE=1 -j";
						String cmakeSrcArg = ".";
						String cmakeBuildArg = buildDirectorySourceRelative.toString();

						// One build configuration is created, with CMake run from source "." into
						// the relative build directory using the Unix Makefiles generator and the
						// tool-chain file read from the presets.
						List<CMakeBuildConfigurationSetup> cdtConfigs = Arrays.asList(
								new CMakeBuildConfigurationSetup(cdtConfigurationName, cdtConfigurationBuildDirectory,
										makeArgs,
										new CMakeOptions(cmakeSrcArg, cmakeBuildArg, "Unix Makefiles", "", "",
												cmakeToolchainInfo, ""),
										tsOptions));
						// The target is named after the configuration. For the example its
						// arguments are -S . -B config_default -G"Unix Makefiles".
						List<CMakeBuildTarget> buildTargets = Arrays.asList(new CMakeBuildTarget(
								"CMake " + cdtConfigurationName,
								"-S " + cmakeSrcArg + " -B " + cmakeBuildArg + " -G\"Unix Makefiles\""));
						try {
							// run(true, true) forks the setup task with a cancellable progress
							// monitor in the wizard dialog. Task failures arrive wrapped in
							// InvocationTargetException.
							getContainer()
									.run(true, true,
											CMakeUtils.createCmakeProjectSetupTask(projectName, projectLocation,
													sourceDirectory, tsToolchainId, tsProjectTypeId, cdtConfigs,
													buildTargets));
						} catch (InvocationTargetException | InterruptedException e) {
							ret = false;
							// The failure is logged and ret becomes false, so the wizard stays
							// open.
							MCULoggerPlugin.logException(CMakeUtils.PLUGIN_ID, e, "Failed to setup project");
						}
					} else {
						// existing project's '/<src_container>'
						IPath buildDirectorySourceRelative = buildDirectory.makeRelativeTo(sourceDirectory);

						String cdtConfigurationName = buildDirectorySourceRelative.lastSegment();
						// With sources elsewhere, the build directory refers to a folder in the
						// project named after the source directory's last segment. For example,
						// project demo with source /work/app gives ${workspace_loc:/demo/app}.
						String cdtConfigurationBuildDirectory = "${workspace_loc:/" + projectName + "/"
								+ sourceDirectory.lastSegment() + "}";
						String makeArgs = "-C " + buildDirectorySourceRelative.toString() + " VERBOSE=1 -j";
						String cmakeSrcArg = ".";
						String cmakeBuildArg = buildDirectorySourceRelative.toString();

						// Built the same way as the other branch; only the configuration's build
						// directory differs.
						List<CMakeBuildConfigurationSetup> cdtConfigs = Arrays.asList(
								new CMakeBuildConfigurationSetup(cdtConfigurationName, cdtConfigurationBuildDirectory,
										makeArgs,
										new CMakeOptions(cmakeSrcArg, cmakeBuildArg, "Unix Makefiles", "", "",
												cmakeToolchainInfo, ""),
										tsOptions));
						List<CMakeBuildTarget> buildTargets = Arrays.asList(new CMakeBuildTarget(
								"CMake " + cdtConfigurationName,
								"-S " + cmakeSrcArg + " -B " + cmakeBuildArg + " -G\"Unix Makefiles\""));
						try {
							getContainer()
									.run(true, true,
											CMakeUtils.createCmakeProjectSetupTask(projectName, projectLocation,
													sourceDirectory, tsToolchainId, tsProjectTypeId, cdtConfigs,
													buildTargets));
						} catch (InvocationTargetException | InterruptedException e) {
							ret = false;
							MCULoggerPlugin.logException(CMakeUtils.PLUGIN_ID, e, "Failed to setup project");
						}
					}
				} else {
					MessageDialog.openError(getShell(), DIALOG_TITLE,
							"Project '" + projectName + "' already exists in workspace.");
				}

				IToolChainInfo tcInfo = ToolChainHelper.getDefaultToolChain();
				// Reads the MCU reference name stored under the default tool-chain's MCU option
				// ID, then maps it to an MCU name for the analytics data, or null when no MCU
				// matches.
				String mcuOptStr = tsOptions.get(tcInfo.getBuildOptionMcuId());
				String mcu = TargetHelper.getMcu(mcuOptStr).map(Mcu::getName).orElse(null);
				MCUAnalytics.registerEvent(project, "project_cmak_CubeIde");
				MCUAnalytics.registerData(project, "project_cmak_CubeIde", mcu);
				MCUAnalytics.sendAnalyticsData();
			} else {
				MessageDialog.openError(getShell(), DIALOG_TITLE, "Project creation failed.");
			}
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#getNextPage(org.eclipse.jface.wizard.IWizardPage)
	 */
	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		// Navigation follows only the page list filled in addPages. The last page and any page not
		// in the list get null, which disables Next.
		List<IWizardPage> pages = getPagesForImportProject();
		int index = pages.indexOf(page);

		if (index != pages.size() - 1 && index != -1) {
			// configurePage runs on the page about to be shown, so the tool-chain choices are
			// rebuilt each time that page is entered.
			return configurePage(pages.get(index + 1));
		}

		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#getPreviousPage(org.eclipse.jface.wizard.IWizardPage)
	 */
	@Override
	public IWizardPage getPreviousPage(IWizardPage page) {
		List<IWizardPage> pages = getPagesForImportProject();
		int index = pages.indexOf(page);
		// The first page and any page outside the list have no previous page, which disables Back.
		if (index != 0 && index != -1) {
			return configurePage(pages.get(index - 1));
		}

		return null;
	}

	/**
	 * Switch off/on tool-chain sub-pages based on platform selection.<br>
	 * Platform specific tool-chains and project types are provided in platformFilter
	 * 
	 * @param page
	 * @return input page with optional updates
	 */
	private IWizardPage configurePage(final IWizardPage page) {

		// Only the tool-chain page needs preparing; other pages are returned unchanged.
		if (page instanceof ToolchainSettingsPage) {
			ToolchainSettingsPage targetPage = (ToolchainSettingsPage) getPage(PAGE_ID_TOOLCHAIN_SETTINGS);

			List<String> platformFilter = new ArrayList<>(); // toolchain IDs
			// The MCU ARM GCC tool-chain is offered on every OS, and the OpenSTLinux tool-chain is
			// added only on Linux.
			platformFilter.add("com.st.stm32cube.ide.mcu.gnu.managedbuild.toolchain.exe.debug");
			if (Platform.getOS().equals(Platform.OS_LINUX)) {
				platformFilter.add("com.st.stm32cube.ide.mpu.gnu.managedbuild.toolchain.base");
			}
			// Repopulating resets the selection to the first entry, so an earlier tool-chain
			// choice is replaced each time the page is entered.
			targetPage.activateToolChains(platformFilter);
		}

		return page;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#canFinish()
	 */
	@Override
	public boolean canFinish() {
		// The tool-chain page marks itself incomplete while its combo is empty, so Finish stays
		// disabled until that page has been reached through Next and a tool-chain is active.
		List<IWizardPage> pages = getPagesForImportProject();
		// trivially check completeness of all pages
		for (IWizardPage page : pages) {
			if (!page.isPageComplete()) {
				return false;
			}
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench,
	 * org.eclipse.jface.viewers.IStructuredSelection)
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle(DIALOG_TITLE);
		// Required because performFinish runs the setup task with a progress monitor through
		// getContainer().run.
		setNeedsProgressMonitor(true);

	}

	/**
	 * @return project setup use-case
	 */
	private UseCase getUseCase() {
		return UseCase.PROJECT_WITH_EXISTING;
	}

	/**
	 * @return set of pages related to current use-case
	 */
	private List<IWizardPage> getPagesForImportProject() {
		return ucWithExistingPages;
	}
}
