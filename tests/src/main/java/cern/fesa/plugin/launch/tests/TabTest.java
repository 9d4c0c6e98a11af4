/*
 * Drives FesaTab's widgets in a throwaway Shell the way a user would, then checks what
 * performApply writes, what initializeFrom shows back, and which emptied attributes make isValid
 * fail. Widgets are found by type and position with of, or by label with button, and click fires
 * the Selection event a user click would. All widget work runs through Fixture.sync, except the
 * Browse click, which is posted with asyncExec.
 */
package cern.fesa.plugin.launch.tests;

import static cern.fesa.plugin.launch.tests.Fixture.LOCAL_FEC;
import static cern.fesa.plugin.launch.tests.Fixture.PROJECT;
import static cern.fesa.plugin.launch.tests.Fixture.REMOTE_FEC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import cern.fesa.plugin.launch.FesaLaunchConstants;
import cern.fesa.plugin.launch.ui.FesaTab;

/** Job 2: editing a FESA configuration in FesaTab, and the fields it needs. */
public class TabTest {

	private static final String INSTANCE = "DeviceData_" + PROJECT + ".instance";

	/**
	 * Keeps the order of the given list, so get(0) and get(1) elsewhere pick widgets by their
	 * place in that order.
	 */
	private static <T> List<T> of(Class<T> type, List<Control> all) {
		List<T> found = new ArrayList<T>();
		for (Control control : all) {
			if (type.isInstance(control)) {
				found.add(type.cast(control));
			}
		}
		return found;
	}

	/**
	 * Returns the first button whose label matches exactly, or null if none does.
	 */
	private static Button button(List<Control> all, String text) {
		for (Button button : of(Button.class, all)) {
			if (button.getText().equals(text)) {
				return button;
			}
		}
		return null;
	}

	/**
	 * A Button gets its selection set before the event, so listeners that read getSelection, as
	 * for "Server mode", see it on; other controls get only the event, so a List keeps whatever
	 * was selected beforehand.
	 */
	private static void click(Control control) {
		if (control instanceof Button) {
			((Button) control).setSelection(true);
		}
		control.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Creates the tab's controls in a new Shell and gathers them through Fixture.widgets; SWT
	 * requires this on the display thread, hence the sync call below.
	 */
	private static List<Control> tab(FesaTab tab) {
		Shell shell = new Shell();
		tab.createControl(shell);
		return Fixture.widgets(shell, new ArrayList<Control>());
	}

	@Test
	public void applyStoresTheFieldsAndReopeningShowsThem() throws Exception {
		Fixture.project();
		ILaunchConfigurationWorkingCopy wc = Fixture.config("Tab", "", "", "");
		FesaTab tab = new FesaTab();
		List<Control> all = Fixture.sync(() -> tab(tab));
		// Posted asynchronously so that a dialog opened by the click does not hold up this thread,
		// which then polls for the "Project selection" shell and reads the rows of its first
		// table.
		Display.getDefault().asyncExec(() -> click(button(all, "Browse...")));
		List<String> projects = new ArrayList<String>();
		Fixture.waitFor("the project list", () -> Fixture.sync(() -> {
			for (Shell shell : Display.getDefault().getShells()) {
				if ("Project selection".equals(shell.getText())) {
					for (TableItem item : of(Table.class, Fixture.widgets(shell, new ArrayList<Control>())).get(0).getItems()) {
						projects.add(item.getText());
					}
				}
			}
			return !projects.isEmpty();
		}));
		assertTrue(projects.contains(PROJECT));
		// Presses OK in that dialog and waits on the result before the fields are read.
		Fixture.answer("Project selection", null, "OK").get();
		Fixture.sync(() -> {
			assertEquals(PROJECT, of(Text.class, all).get(0).getText());
			Combo fecs = of(Combo.class, all).get(0);
			// The FEC combo must list the remote FEC before the local one, and the instance combo
			// must list only the one instance file.
			assertEquals(Arrays.asList(REMOTE_FEC, LOCAL_FEC), Arrays.asList(fecs.getItems()));
			fecs.setText(LOCAL_FEC);
			Combo instances = of(Combo.class, all).get(1);
			assertEquals(Arrays.asList(INSTANCE), Arrays.asList(instances.getItems()));
			instances.setText(INSTANCE);
			click(button(all, "Server mode"));
			of(Text.class, all).get(1).setText("-v");
			org.eclipse.swt.widgets.List libraries = of(org.eclipse.swt.widgets.List.class, all).get(0);
			// With "/a" and "/b" listed and "/a" selected, Remove leaves just "/b", which is what
			// performApply must store.
			libraries.setItems("/a", "/b");
			libraries.select(0);
			click(libraries);
			click(button(all, "Remove"));
			tab.performApply(wc);
			return null;
		});
		assertEquals(LOCAL_FEC, wc.getAttribute(FesaLaunchConstants.FEC_NAME, ""));
		assertEquals(FesaLaunchConstants.SERVER_MODE, wc.getAttribute(FesaLaunchConstants.RUN_MODE, ""));
		assertEquals(List.of("/b"), wc.getAttribute(FesaLaunchConstants.SHARED_LIBRARIES, List.of()));

		// A fresh tab filled by initializeFrom must show what was applied; the values are joined
		// in the same order as the expected string below, with the radio state as true.
		String shown = Fixture.sync(() -> {
			FesaTab reopened = new FesaTab();
			List<Control> again = tab(reopened);
			reopened.initializeFrom(wc);
			return of(Text.class, again).get(0).getText() + " " + of(Combo.class, again).get(0).getText() + " " + of(Combo.class, again).get(1).getText()
					+ " " + button(again, "Server mode").getSelection() + " " + of(Text.class, again).get(1).getText() + " "
					+ Arrays.asList(of(org.eclipse.swt.widgets.List.class, again).get(0).getItems());
		});
		assertEquals(PROJECT + " " + LOCAL_FEC + " " + INSTANCE + " true -v [/b]", shown);
	}

	@Test
	public void invalidWhileARequiredFieldIsEmpty() throws Exception {
		FesaTab tab = new FesaTab();
		ILaunchConfigurationWorkingCopy wc = Fixture.config("Valid", LOCAL_FEC, FesaLaunchConstants.MIXED_MODE, "");
		assertTrue(tab.isValid(wc));
		for (String required : new String[] { FesaLaunchConstants.FEC_NAME, FesaLaunchConstants.PROJECT_NAME, FesaLaunchConstants.RUN_MODE,
				FesaLaunchConstants.INSTANCE_FILE_NAME }) {
			// Each attribute is blanked on a fresh copy of the valid configuration, so exactly one
			// is empty per check, and the attribute name serves as the failure message.
			ILaunchConfigurationWorkingCopy empty = wc.copy("Empty");
			empty.setAttribute(required, "");
			assertFalse(required, tab.isValid(empty));
		}
	}
}
