/*
 * Checks in one test what the workbench registered for the FESA launch type: its name, the first
 * tab of its run tab group, a shortcut that offers debug mode, and that a saved configuration
 * reads back its FEC name. Internal debug UI classes give access to the tab group and the shortcut
 * registry.
 */
package cern.fesa.plugin.launch.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationPresentationManager;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchShortcutExtension;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;
import org.junit.Test;

import cern.fesa.plugin.launch.FesaLaunchConstants;

/** Job 1: the workbench knows the type FESA, its tab group and the shortcut. */
public class LoadTest {

	@Test
	public void fesaTypeTabGroupAndShortcutAreContributed() throws Exception {
		ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(FesaLaunchConstants.CONFIGURATION_TYPE_ID);
		assertNotNull(type);
		assertEquals("FESA", type.getName());
		ILaunchConfigurationTabGroup group = LaunchConfigurationPresentationManager.getDefault().getTabGroup(type, "run");
		// Tabs exist only after createTabs; no dialog is open, so null is passed for it.
		group.createTabs(null, "run");
		ILaunchConfigurationTab[] tabs = group.getTabs();
		assertEquals("Fesa Instance configuration", tabs[0].getName());
		boolean shortcut = false;
		for (LaunchShortcutExtension extension : DebugUIPlugin.getDefault().getLaunchConfigurationManager().getLaunchShortcuts()) {
			// True as soon as any shortcut has the FESA id and lists debug among its modes.
			shortcut |= "cern.fesa.plugin.launch.fesaLaunchShortcut".equals(extension.getId()) && extension.getModes().contains("debug");
		}
		assertTrue(shortcut);

		ILaunchConfigurationWorkingCopy wc = type.newInstance(null, "load test");
		wc.setAttribute(FesaLaunchConstants.FEC_NAME, "fec");
		ILaunchConfiguration saved = wc.doSave();
		// Reading back through the memento rather than the returned handle shows that the
		// attribute was stored; the configuration is then deleted.
		assertEquals("fec", DebugPlugin.getDefault().getLaunchManager().getLaunchConfiguration(saved.getMemento()).getAttribute(FesaLaunchConstants.FEC_NAME, ""));
		saved.delete();
	}
}
