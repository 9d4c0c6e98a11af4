/*
 * Runs a FESA instance file from a selection or an open editor. Both public entry points resolve
 * the file as an IResource and pass it to the private launch. That method takes the FEC name from
 * the file's parent folder, the project name and a run mode from FesaLaunchUtils. It then reuses
 * the first stored launch configuration whose attributes match, or creates and saves a new one,
 * and launches it in the requested mode. Any CoreException is logged, not rethrown.
 */
package cern.fesa.plugin.launch;

import cern.fesa.plugin.launch.util.FesaLaunchUtils;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.ResourceUtil;

public class FesaLaunchShortcut implements ILaunchShortcut {
	private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(FesaLaunchShortcut.class.getName());

	/**
	 * Launches the FESA launch configuration matching the given instance file. If it does not exist, creates it first.
	 * 
	 * @param instanceFile instance file to run.
	 * @param mode launch mode
	 */
	private void launch(IResource instanceFile, String mode) {
		try {
			// The FEC name is the name of the folder that holds the instance file, so instance
			// files must sit in a folder named after their FEC.
			String fecName = instanceFile.getParent().getName();
			String instanceFileName = instanceFile.getName();
			String projectName = instanceFile.getProject().getName();
			String runMode = FesaLaunchUtils.getRunMode(projectName, fecName);
			
			// The empty shared-library list means only configurations with no shared libraries are
			// reused.
			ILaunchConfiguration conf = findLaunchConfiguration(fecName, instanceFileName, projectName, runMode, new ArrayList<>());
			
			// If launch configuration not present, create it and assign the default name
			if(conf == null) {
				conf = createAndSaveLaunchConfiguration(fecName, instanceFileName, projectName, runMode);
			}
			
			// A null progress monitor is passed, so the launch reports no progress here.
			conf.launch(mode, null);
		} catch (CoreException e) {
			LOGGER.error("Error while creating and launching new FESA run configuration", e);
		}
	}

	private ILaunchConfiguration createAndSaveLaunchConfiguration(String fecName, String instanceFileName, String projectName, String runMode) throws CoreException {
		// Set up default values for the context to be saved
		ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
		// This type id and the attribute keys below must be the same strings
		// findLaunchConfiguration reads, or a saved configuration is never matched and a new one
		// is made on every launch.
		ILaunchConfigurationType confType = launchManager.getLaunchConfigurationType("cern.fesa.plugin.launch.fesaLaunchConfigurationType");
		// For example, "dev.instance on fec1" is returned as is when free, and is otherwise made
		// unique by the launch manager.
		String newConfigurationName = launchManager.generateLaunchConfigurationName(String.format("%s on %s", instanceFileName, fecName));
		
		// Create and store the new configuration
		ILaunchConfigurationWorkingCopy wc = confType.newInstance(null, newConfigurationName);
		wc.setAttribute("cern.fesa.plugin.launch.fecName", fecName);
		wc.setAttribute("cern.fesa.plugin.launch.instanceFileName", instanceFileName);
		wc.setAttribute("cern.fesa.plugin.launch.projectName", projectName);
		wc.setAttribute("cern.fesa.plugin.launch.runMode", runMode);
		wc.setAttribute("cern.fesa.plugin.launch.sharedLibraries", new ArrayList<String>());
		// doSave returns the persisted configuration, which is what gets launched.
		return wc.doSave();
	}

	private ILaunchConfiguration findLaunchConfiguration(String fecName, String instanceFileName, String projectName, String runMode, List<String> sharedLibraries) throws CoreException {
		ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
 
		// All configurations of every type are scanned, and the first match wins; missing
		// attributes read as the given empty defaults.
		for (ILaunchConfiguration lc : launchManager.getLaunchConfigurations()) {
			String lcFecName = lc.getAttribute("cern.fesa.plugin.launch.fecName", "");
			String lcProjectName = lc.getAttribute("cern.fesa.plugin.launch.projectName", "");
			// A configuration carrying any additional arguments is never reused by this shortcut.
			String lcArguments = lc.getAttribute("cern.fesa.plugin.launch.aditionalArguments", "");
			String lcRunMode = lc.getAttribute("cern.fesa.plugin.launch.runMode", "");
			String lcInstanceFile = lc.getAttribute("cern.fesa.plugin.launch.instanceFileName", "");
			List<String> lcSharedLibraries =  lc.getAttribute("cern.fesa.plugin.launch.sharedLibraries", new ArrayList<String>());
			
			// The two containsAll checks make the library lists equal as sets, so order and
			// duplicates are ignored.
			if(fecName.equals(lcFecName) && projectName.equals(lcProjectName) && "".equals(lcArguments) && runMode.equals(lcRunMode) 
					&& sharedLibraries.containsAll(lcSharedLibraries) && instanceFileName.equals(lcInstanceFile) && lcSharedLibraries.containsAll(sharedLibraries)) {
				return lc;
			}
		}
		return null;
	}
	
	/**
	 * Launches the instance file that is the first element of the given selection.
	 */
	@Override
	public void launch(ISelection selection, String mode) {
		// The selection must be structured and its first element must be an IResource, or the
		// casts throw.
		IStructuredSelection ss = (IStructuredSelection) selection;
		Object element = ss.getFirstElement();
		
		IResource instanceFile = (IResource) element;
		launch(instanceFile, mode);
	}

	/**
	 * Launches the instance file opened in the given editor.
	 */
	@Override
	public void launch(IEditorPart editor, String mode) {
		// The editor input must map to a workspace resource for the instance file to be resolved.
		IResource instanceFile = ResourceUtil.getResource(editor.getEditorInput());
		launch(instanceFile, mode);
	}
}
