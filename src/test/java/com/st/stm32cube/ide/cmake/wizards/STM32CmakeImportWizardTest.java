/*
 * Drives the import wizard end to end through its SWT widgets inside one in-process platform,
 * started once for the class, then checks the projects and the preference file that Finish writes.
 * Each test opens a new non-blocking dialog, types into text fields and fires selection events by
 * hand, and pumps the display after each step so listeners and page validation run before the
 * asserts. Controls are found by position in a depth-first walk of the shell, so the indices
 * follow widget order. Message dialogs are answered by a timer set up before the action that opens
 * them. All tests share one temp folder and workspace, so each uses its own project name.
 */
package com.st.stm32cube.ide.cmake.wizards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stm32cube.ide.host.WizardHost;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drives the wizard as the host opens it: its fields, buttons and the dialogs it opens.
 */
class STM32CmakeImportWizardTest {

	/**
	 * Option id under which the chosen OpenSTLinux version is expected among the default
	 * configuration's tool-chain options.
	 */
	private static final String SDK_VERSION = "com.st.stm32cube.ide.mpu.option.sdkversion";
	/**
	 * Settings key prefix; tests append the option's last part, such as target_mcu, to read one
	 * tool-chain option.
	 */
	private static final String OPTION = "configurations/config_default/toolchainOptions/com.st.stm32cube.ide.mcu.gnu.managedbuild.option.";

	private static Path fTemp;
	/**
	 * Set by open(); closeDialog dereferences it, so every test must call open() first.
	 */
	private WizardDialog fDialog;
	/** Label texts of the message dialogs answered. */
	private final List<String> fAnswered = new ArrayList<>();

	@BeforeAll
	static void startPlatform() throws Exception {
		// startPlatform returns at once if the platform is already running, so the workspace
		// folder chosen here stays for all tests in the JVM.
		fTemp = Files.createTempDirectory("cmake-wizard-test");
		WizardHost.startPlatform(fTemp.resolve("workspace").toFile());
	}

	@AfterEach
	void closeDialog() {
		// The shell is null once the dialog has closed, for example after a successful Finish, so
		// only a dialog that is still open is closed.
		if (fDialog.getShell() != null) {
			fDialog.close();
		}
		// Cleared so an SDK folder set by one test does not reach the next one.
		System.clearProperty("openstlinux.sdk.dir");
	}

	@Test
	void opensOnExistingSourcesPageAndGoesToToolchainPageAndBack() throws Exception {
		open();
		assertEquals("New STM32 CMake Project", fDialog.getShell().getText());
		assertEquals("Project with existing CMake sources", page().getTitle());
		assertFalse(button("Next >").isEnabled());

		fill("nav", sources("nav"));
		press("Next >");
		assertEquals("Configure default tool-chain settings for the project", page().getTitle());
		assertEquals(List.of("MCU ARM GCC", "OpenSTLinux SDK"), Arrays.asList(combo(0).getItems()));
		press("< Back");
		assertEquals("Project with existing CMake sources", page().getTitle());
	}

	@Test
	void mcuArmGccCompletesOnceDeviceCpuAndCoreAreChosen() throws Exception {
		open();
		fill("mcu", sources("mcu"));
		press("Next >");
		assertEquals("Select STM32 device", page().getMessage());
		assertFalse(button("Finish").isEnabled());

		// Choosing a device fills the CPU combo; for this device two CPUs are expected.
		select(combo(1), "STM32H745ZITx");
		assertEquals(List.of("Cortex-M7", "Cortex-M4"), Arrays.asList(combo(2).getItems()));
		select(combo(2), "Cortex-M4");
		// The second listed CPU is expected to give core 1, where the device in the Finish test
		// records core 0.
		assertEquals("1", combo(3).getText());
		assertTrue(button("Finish").isEnabled());
	}

	@Test
	void openSTLinuxListsInstalledSdksOrSaysThereAreNone() throws Exception {
		System.setProperty("openstlinux.sdk.dir", sdks().toString());
		open();
		fill("sdks", sources("sdks"));
		press("Next >");
		select(combo(0), "OpenSTLinux SDK");
		// Only the folder holding an environment-setup file is expected in the list; the downloads
		// folder is not.
		assertEquals(List.of("4.1.0-openstlinux-6.1"), Arrays.asList(combo(4).getItems()));
		assertTrue(button("Finish").isEnabled());
		// Closed here because the next open() replaces fDialog, and closeDialog only closes the
		// last one.
		fDialog.close();

		System.setProperty("openstlinux.sdk.dir", fTemp.resolve("no-sdks").toString());
		open();
		fill("nosdk", sources("nosdk"));
		press("Next >");
		select(combo(0), "OpenSTLinux SDK");
		assertEquals("No installed OpenSTLinux version found", page().getMessage());
		assertFalse(button("Finish").isEnabled());
	}

	@Test
	void finishLinksSourcesAndRecordsConfigurationAndTarget() throws Exception {
		Path source = sources("blinky");
		open();
		fill("linked", source);
		press("Next >");
		select(combo(1), "STM32F407VGTx");
		press("Finish");

		assertEquals(Window.OK, fDialog.getReturnCode());
		IProject project = project("linked");
		// Left at the default location, the project sits under the workspace and the sources are
		// linked in by their folder name.
		assertEquals(fTemp.resolve("workspace/linked").toString(), project.getLocation().toOSString());
		IResource link = project.findMember("blinky");
		assertTrue(link.isLinked());
		assertEquals(source.toString(), link.getLocation().toOSString());

		Properties settings = settings(project);
		assertEquals("${workspace_loc:/linked/blinky}", settings.get("configurations/config_default/buildDirectory"));
		assertEquals("-C config_default VERBOSE=1 -j", settings.get("configurations/config_default/makeArguments"));
		assertEquals("cmake/gcc-arm-none-eabi.cmake", settings.get("configurations/config_default/cmake/toolchainFile"));
		assertEquals("STM32F407VGTx", settings.get(OPTION + "target_mcu"));
		assertEquals("Cortex-M4", settings.get(OPTION + "target_cpuid"));
		assertEquals("0", settings.get(OPTION + "target_coreid"));
		assertEquals("-S . -B config_default -G\"Unix Makefiles\"", settings.get("targets/CMake config_default/arguments"));
	}

	@Test
	void sourcesAtProjectLocationAreUsedInPlace() throws Exception {
		Path location = sources("inplace");
		open();
		text(0).setText("inplace");
		button("Use default location").setSelection(false);
		// setSelection fires no event, so the listener is notified by hand to let the wizard
		// enable the location field.
		button("Use default location").notifyListeners(SWT.Selection, null);
		// Scheduled before the text change that opens the dialog, because that modal dialog runs
		// its own event loop, in which the timer fires.
		answer("OK");
		text(1).setText(location.toString());
		assertTrue(fAnswered.contains("Existing CMake sources found at project location."));
		// Sources found at the project location are expected to fill the source field and lock it.
		assertEquals(location.toString(), text(2).getText());
		assertFalse(text(2).isEnabled());

		press("Next >");
		select(combo(1), "STM32F407VGTx");
		press("Finish");

		IProject project = project("inplace");
		assertEquals(location.toString(), project.getLocation().toOSString());
		assertTrue(Arrays.stream(project.members()).noneMatch(IResource::isLinked));
		assertEquals("${workspace_loc:/inplace}", settings(project).get("configurations/config_default/buildDirectory"));
	}

	@Test
	void existingBuildDirectoryIsReportedAndCancelCreatesNothing() throws Exception {
		Path source = sources("rebuild");
		// Creating the default build folder in advance makes the first page warn; the page stays
		// complete, so the warning does not block.
		Files.createDirectories(source.resolve("config_default"));
		open();
		fill("rebuild", source);
		assertEquals("Specified build directory already exists and might be corrupted/overwritten by this configuration",
				page().getMessage());
		assertTrue(page().isPageComplete());

		press("Next >");
		select(combo(1), "STM32F407VGTx");
		// Cancel is queued before Finish; afterwards no project exists and the wizard stays open.
		answer("Cancel");
		press("Finish");
		assertTrue(fAnswered.contains("Specified build directory already exists and might be corrupted/overwritten. Proceed?"));
		assertFalse(project("rebuild").exists());
		assertTrue(fDialog.getShell() != null);
	}

	@Test
	void firstPageReportsWhatIsMissingOrTaken() throws Exception {
		// Created at the default location, so ${workspace_loc}/taken later points at a folder that
		// already holds this project.
		ResourcesPlugin.getWorkspace().getRoot().getProject("taken").create(null);
		open();
		assertMessage("Project name must be specified", IMessageProvider.INFORMATION);
		text(0).setText("taken");
		assertMessage("A project with that name already exists in the workspace", IMessageProvider.ERROR);

		text(0).setText("fresh");
		assertMessage("Location of a CMake source directory location must be specified", IMessageProvider.INFORMATION);
		text(2).setText(Files.createDirectories(fTemp.resolve("empty")).toString());
		assertMessage("Invalid source directory location. No 'CMakeList.txt' found.", IMessageProvider.ERROR);

		button("Use default location").setSelection(false);
		button("Use default location").notifyListeners(SWT.Selection, null);
		text(1).setText("${workspace_loc}/taken");
		assertMessage("Project location directory already contains an existing project", IMessageProvider.ERROR);
	}

	@Test
	void finishWithOpenSTLinuxRecordsSdkVersion() throws Exception {
		System.setProperty("openstlinux.sdk.dir", sdks().toString());
		open();
		fill("mpu", sources("mpu"));
		press("Next >");
		select(combo(0), "OpenSTLinux SDK");
		press("Finish");

		assertEquals(Window.OK, fDialog.getReturnCode());
		Properties settings = settings(project("mpu"));
		assertEquals("4.1.0-openstlinux-6.1", settings.get("configurations/config_default/toolchainOptions/" + SDK_VERSION));
		assertEquals("com.st.stm32cube.ide.mpu.gnu.managedbuild.toolchain.base", settings.get("toolchainId"));
	}

	private void open() {
		fDialog = WizardHost.createDialog();
		// Without this, open() would block in the dialog's own loop and the test thread could not
		// drive the widgets.
		fDialog.setBlockOnOpen(false);
		fDialog.open();
		pump();
	}

	/** Types the project name and the source directory on the first page. */
	private void fill(String name, Path source) {
		text(0).setText(name);
		text(2).setText(source.toString());
		pump();
	}

	/** A folder of CMake sources outside the workspace, with a tool-chain file named by its presets. */
	private static Path sources(String name) throws Exception {
		// createDirectories accepts existing folders and writeString overwrites, so calling this
		// twice with a name is harmless.
		Path dir = Files.createDirectories(fTemp.resolve("sources/" + name));
		Files.createDirectories(dir.resolve("cmake"));
		Files.writeString(dir.resolve("cmake/gcc-arm-none-eabi.cmake"), "set(CMAKE_SYSTEM_NAME Generic)\n");
		Files.writeString(dir.resolve("CMakeLists.txt"), "cmake_minimum_required(VERSION 3.22)\nproject(" + name + " C)\n");
		// The preset names a tool-chain file under ${sourceDir}; the Finish test expects it
		// recorded relative to the source folder.
		Files.writeString(dir.resolve("CMakePresets.json"), "{\"version\": 3, \"configurePresets\": [{\"name\": \"default\","
				+ " \"generator\": \"Ninja\", \"toolchainFile\": \"${sourceDir}/cmake/gcc-arm-none-eabi.cmake\"}]}");
		return dir;
	}

	/** A folder with one OpenSTLinux SDK and one folder that is not an SDK. */
	private static Path sdks() throws Exception {
		Path dir = fTemp.resolve("sdks");
		Files.createDirectories(dir.resolve("4.1.0-openstlinux-6.1"));
		Files.createDirectories(dir.resolve("downloads"));
		// The file is empty; only its presence tells this folder apart from downloads.
		Files.writeString(dir.resolve("4.1.0-openstlinux-6.1/environment-setup-cortexa7t2hf-neon-vfpv4-ostl-linux-gnueabi"), "");
		return dir;
	}

	private static IProject project(String name) {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	/** The CMake settings as written to the project's .settings folder. */
	private static Properties settings(IProject project) throws Exception {
		Properties settings = new Properties();
		// ProjectScope saves the plug-in's node to a file named by the plug-in id plus .prefs,
		// with nested node paths joined by slashes into keys.
		try (Reader reader = new FileReader(new File(project.getLocation().toFile(), ".settings/com.st.stm32cube.ide.cmake.prefs"))) {
			settings.load(reader);
		}
		return settings;
	}

	private WizardPage page() {
		return (WizardPage) fDialog.getCurrentPage();
	}

	private void assertMessage(String message, int type) {
		pump();
		assertEquals(message, page().getMessage());
		assertEquals(type, page().getMessageType());
	}

	private Text text(int index) {
		// Index 0 is the project name, 1 the project location and 2 the source directory, as the
		// tests use them.
		return controls(fDialog.getShell(), Text.class).get(index);
	}

	/** The wizard's combos: tool-chain, device, CPU, core and OpenSTLinux version. */
	private Combo combo(int index) {
		return controls(fDialog.getShell(), Combo.class).get(index);
	}

	private Button button(String text) {
		return button(fDialog.getShell(), text);
	}

	private static Button button(Shell shell, String text) {
		// The ampersand mnemonic markers are removed so that "&Next >" matches "Next >"; if no
		// button matches, orElseThrow raises NoSuchElementException.
		return controls(shell, Button.class).stream().filter(b -> text.equals(b.getText().replace("&", ""))).findFirst().orElseThrow();
	}

	private void press(String text) {
		button(text).notifyListeners(SWT.Selection, null);
		pump();
	}

	private void select(Combo combo, String item) {
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Selection, null);
		pump();
	}

	/** Answers the next message dialog with the given button, keeping its texts. */
	private void answer(String text) {
		// Polls every 50 ms: if no message dialog is open yet, it schedules itself again.
		Display.getCurrent().timerExec(50, () -> {
			for (Shell shell : Display.getCurrent().getShells()) {
				// A JFace window stores itself as its shell's data, which is how a message
				// dialog's shell is recognised.
				if (shell.getData() instanceof MessageDialog) {
					// The label texts are copied before the button press, which closes the dialog
					// and disposes its labels.
					controls(shell, Label.class).forEach(label -> fAnswered.add(label.getText()));
					button(shell, text).notifyListeners(SWT.Selection, null);
					return;
				}
			}
			answer(text);
		});
	}

	private static void pump() {
		// readAndDispatch returns false once the queue is empty, and nothing here sleeps, so a
		// timer due later does not run in this loop.
		while (Display.getCurrent().readAndDispatch()) {
			// run what is pending
		}
	}

	/**
	 * Walks depth-first, adding a parent before its children, so the list follows the order in
	 * which the controls were created.
	 */
	private static <T extends Control> List<T> controls(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(controls((Composite) child, type));
			}
		}
		return found;
	}
}
