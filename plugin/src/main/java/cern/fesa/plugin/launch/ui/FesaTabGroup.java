/*
 * Gives the launch configuration dialog a single FesaTab, whatever launch mode it is opened in.
 */
package cern.fesa.plugin.launch.ui;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class FesaTabGroup extends AbstractLaunchConfigurationTabGroup {
	
	@Override
	public void createTabs(final ILaunchConfigurationDialog dialog, final String mode) {
		setTabs(new ILaunchConfigurationTab [] { 
			new FesaTab()
		} );
	}
}
