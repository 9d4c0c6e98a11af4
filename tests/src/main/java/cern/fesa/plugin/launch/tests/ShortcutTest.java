/*
 * Checks that the FESA launch shortcut, given an instance file either as a selection or through an
 * open editor, adds one configuration of its own next to an existing one with the same base name
 * and reuses it on the second launch. created finds the configurations by name prefix, and
 * runningLaunches counts live launches by configuration name. The test deletes every configuration
 * it matched at the end, so later test classes start clean.
 */
package cern.fesa.plugin.launch.tests;

import static cern.fesa.plugin.launch.tests.Fixture.LOCAL_FEC;
import static cern.fesa.plugin.launch.tests.Fixture.PROJECT;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;

import cern.fesa.plugin.launch.FesaLaunchConstants;
import cern.fesa.plugin.launch.FesaLaunchShortcut;

/** Job 3: Run As FESA on an instance file, from a selection and from an editor. */
public class ShortcutTest {

	private static final String NAME = "DeviceData_" + PROJECT + ".instance on " + LOCAL_FEC;

	/**
	 * Matches by prefix, so it returns both the pre-saved configuration named exactly NAME and any
	 * other whose name merely starts with it.
	 */
	private static List<ILaunchConfiguration> created() throws Exception {
		List<ILaunchConfiguration> found = new ArrayList<ILaunchConfiguration>();
		for (ILaunchConfiguration c : DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations()) {
			if (c.getName().startsWith(NAME)) {
				found.add(c);
			}
		}
		return found;
	}

	/** Counts the running launches of the configuration, and terminates them when asked */
	private static int runningLaunches(ILaunchConfiguration conf, boolean terminate) throws Exception {
		int running = 0;
		for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			// Compares by configuration name and skips terminated launches, so finished runs are
			// not counted; with terminate set, each launch is counted before it is stopped.
			if (conf.getName().equals(launch.getLaunchConfiguration().getName()) && !launch.isTerminated()) {
				running++;
				if (terminate) {
					launch.terminate();
				}
			}
		}
		return running;
	}

	@Test
	public void createsOrReusesTheConfigurationOfTheFile() throws Exception {
		IFile instance = Fixture.project().getFile("src/test/" + LOCAL_FEC + "/DeviceData_" + PROJECT + ".instance");
		// A configuration named exactly NAME with "-x" is saved first, so the shortcut must add
		// its own one, with empty extra arguments, rather than take this one.
		Fixture.config(NAME, LOCAL_FEC, FesaLaunchConstants.MIXED_MODE, "-x").doSave();
		new FesaLaunchShortcut().launch(new StructuredSelection(instance), "run");
		List<ILaunchConfiguration> configurations = created();
		assertEquals(2, configurations.size());
		// With exactly two matches, the one not named exactly NAME is the shortcut's.
		ILaunchConfiguration conf = configurations.get(0).getName().equals(NAME) ? configurations.get(1) : configurations.get(0);
		assertEquals("", conf.getAttribute(FesaLaunchConstants.ADITIONAL_ARGUMENTS, ""));
		assertEquals(FesaLaunchConstants.MIXED_MODE, conf.getAttribute(FesaLaunchConstants.RUN_MODE, ""));
		assertEquals(1, runningLaunches(conf, false));

		IEditorPart editor = Fixture.sync(() -> {
			try {
				return IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), instance, "org.eclipse.ui.DefaultTextEditor");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Launching again from the editor must reuse that configuration: the count stays at two
		// and one launch is running, and the next call terminates it.
		new FesaLaunchShortcut().launch(editor, "run");
		assertEquals(2, created().size());
		assertEquals(1, runningLaunches(conf, true));
		for (ILaunchConfiguration c : created()) {
			c.delete();
		}
	}
}
