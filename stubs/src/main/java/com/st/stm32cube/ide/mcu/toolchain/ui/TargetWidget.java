/*
 * Stand-in for STM32CubeIDE's target selection widget: plain combos for the device, its CPU
 * and its core, filled from the stand-in product data.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui;

import com.st.stm32cube.ide.mcu.productdb.core.Core;
import com.st.stm32cube.ide.mcu.productdb.core.Cpu;
import com.st.stm32cube.ide.mcu.productdb.core.Mcu;

import java.util.List;
import java.util.Optional;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Selection of an STM32 device, its CPU and its core.
 */
public class TargetWidget extends Composite {

	/**
	 * Known devices and the controls.
	 */
	private final List<Mcu> fMcus = Mcu.loadAll();
	private final Combo fCmbMcu;
	private final Combo fCmbCpu;
	private final Combo fCmbCore;

	/**
	 * @param parent   parent composite
	 * @param style    composite style
	 * @param onChange run after every change of the selection
	 */
	public TargetWidget(Composite parent, int style, Runnable onChange) {
		super(parent, style);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(this);
		fCmbMcu = createCombo("Device:");
		fCmbCpu = createCombo("CPU:");
		fCmbCore = createCombo("Core:");
		fMcus.forEach(mcu -> fCmbMcu.add(mcu.getRefName()));

		fCmbMcu.addListener(SWT.Selection, e -> {
			fCmbCpu.removeAll();
			getSelectedMcu().ifPresent(mcu -> mcu.getCpus().forEach(cpu -> fCmbCpu.add(cpu.getId())));
			fCmbCpu.select(0);
			fCmbCpu.notifyListeners(SWT.Selection, null);
		});
		fCmbCpu.addListener(SWT.Selection, e -> {
			fCmbCore.removeAll();
			getSelectedCpu().ifPresent(cpu -> cpu.getCores().forEach(core -> fCmbCore.add(core.getId())));
			fCmbCore.select(0);
			fCmbCore.notifyListeners(SWT.Selection, null);
		});
		fCmbCore.addListener(SWT.Selection, e -> onChange.run());
	}

	/**
	 * @param label label of the combo
	 * @return a read-only combo following its label
	 */
	private Combo createCombo(String label) {
		new Label(this, SWT.NONE).setText(label);
		Combo combo = new Combo(this, SWT.READ_ONLY);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(combo);
		return combo;
	}

	/**
	 * @return the chosen device
	 */
	public Optional<Mcu> getSelectedMcu() {
		int index = fCmbMcu.getSelectionIndex();
		return index < 0 ? Optional.empty() : Optional.of(fMcus.get(index));
	}

	/**
	 * @return the chosen CPU of the chosen device
	 */
	public Optional<Cpu> getSelectedCpu() {
		int index = fCmbCpu.getSelectionIndex();
		return getSelectedMcu().filter(mcu -> index >= 0).map(mcu -> mcu.getCpus().get(index));
	}

	/**
	 * @return the chosen core of the chosen CPU
	 */
	public Optional<Core> getSelectedCore() {
		int index = fCmbCore.getSelectionIndex();
		return getSelectedCpu().filter(cpu -> index >= 0).map(cpu -> cpu.getCores().get(index));
	}
}
