/*
 * Edits the settings for launching a FEC from a C project. The settings are a project name, a FEC
 * picked among the folders under the project's src/test folder, an instance file in that FEC
 * folder, a run mode, extra arguments and shared-library directories. Choices cascade through
 * modify listeners: editing the project text refills the FEC combo, a FEC change refills the
 * instance combo, and each edit calls updateLaunchConfigurationDialog. initializeFrom copies
 * stored attributes into the widgets and performApply writes them back under the same keys.
 * isValid judges the stored configuration, not the widgets.
 */
package cern.fesa.plugin.launch.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.ui.CElementLabelProvider;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * Keeps no settings of its own beyond its widgets; the launch configuration is read in
 * initializeFrom and isValid and written in performApply.
 */
public class FesaTab extends AbstractLaunchConfigurationTab {
	
	/**
	 * Project name, typed or set by Browse; each change refills the FEC combo from that project's
	 * src/test folder.
	 */
	private Text fProjectText;
	
	private Label fProjectLabel;
	
	private Button fProjectButton;
	
	/**
	 * Read-only, so it can hold only the names listed by updateFECCombo; its modify listener
	 * refills the instance combo.
	 */
	private Combo fFecNameCombo;
	
	private Label fFecNameLabel;
	
	/**
	 * Read-only list of the .instance file names found in the selected FEC folder.
	 */
	private Combo fInstancesCombo;
	
	private Label fInstanceNameLabel;
	
	private Text fArgumentsText;
	
	private Label fArgumentsLabel;
	
	/**
	 * The three run-mode radios share one group, so SWT keeps at most one of them selected;
	 * performApply maps them to a runMode value.
	 */
	private Button fMixedModeButton;
	
	private Button fServerModeButton;
	
	private Button fServerRtModeButton;
	
	/**
	 * Directory paths, stored in list order as one list attribute.
	 */
	private List fSharedLibraries;
	
	private Label fSharedLibrariesLabel;
	
	@Override
	public void createControl(final Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
	    setControl(comp);
	    GridLayout mainLayout = new GridLayout();
	    comp.setLayout(mainLayout);
	    
	    // Sections stack top to bottom in this order in the one-column layout; the project
	    // listener uses the FEC combo, which exists before any text can be entered because every
	    // section is built here first.
	    createProjectControl(comp);
	    createFecControl(comp);
	    
	    createRunModeControl(comp);
	   
	    createArgumentsControl(comp);
	    
	    createSharedLibrariesControl(comp);
	    comp.pack();
	}

	/**
	 * Two columns: the directory list on the left, the Add and Remove buttons on the right, with a
	 * label spanning both above.
	 */
	private void createSharedLibrariesControl(final Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(2, false));
		comp.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		fSharedLibrariesLabel = new Label(comp, SWT.NONE);
		fSharedLibrariesLabel.setText("Additional shared libraries includes (debug)");
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		fSharedLibrariesLabel.setLayoutData(gd);
		
		// The list sits in a scrolled composite so that a long list scrolls inside the
		// fixed-height area.
		final ScrolledComposite listComposite = new ScrolledComposite(comp, SWT.V_SCROLL);
		listComposite.setExpandHorizontal(true);
		listComposite.setExpandVertical(true);
		gd = new GridData(GridData.FILL_BOTH);
		listComposite.setLayoutData(gd);
		
		fSharedLibraries = new List(listComposite, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		listComposite.setContent(fSharedLibraries);
		// keeps the list area at a fixed height when resized
		listComposite.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				listComposite.setSize(listComposite.getSize().x, 100);
			}
		});
		gd = new GridData(GridData.FILL_BOTH);
		fSharedLibraries.setLayoutData(gd);
	
		final Composite buttonsComp = new Composite(comp, SWT.NONE);
		gd = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		buttonsComp.setLayoutData(gd);
		buttonsComp.setLayout(new GridLayout());
	
		final Button bAdd = new Button(buttonsComp, SWT.PUSH);
		bAdd.setText("Add");
		bAdd.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bAdd.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				// DirectoryDialog.open returns null on cancel, so only an accepted path is
				// appended; the same path can be added twice.
				DirectoryDialog dialog = new DirectoryDialog(parent.getShell());
				String path = dialog.open();
				if(path != null) {
					fSharedLibraries.add(path);
					updateLaunchConfigurationDialog();
				}
			}
		});
		final Button bRemove = new Button(buttonsComp, SWT.PUSH);
		bRemove.setText("Remove");
		bRemove.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Remove starts disabled and is enabled only by a selection in the list, below, since
		// there is nothing to remove without one.
		bRemove.setEnabled(false);
		
		bRemove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				fSharedLibraries.remove(fSharedLibraries.getSelectionIndices());
				// After removal nothing is selected, so the button stays off until the next list
				// selection.
				bRemove.setEnabled(false);
				updateLaunchConfigurationDialog();
			}
		});
		
		fSharedLibraries.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				bRemove.setEnabled(true);
			}
		});
	}

	/**
	 * Create the Run mode section in the GUI and attaches the corresponding
	 * listeners
	 * 
	 * @param parent the parent of this element
	 */
	private void createRunModeControl(final Composite parent) {
		Group buildGroup= new Group(parent, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		GridLayout gridLayout = new GridLayout();
		// Three equal columns put the three radio buttons on one row.
		gridLayout.numColumns = 3;
		gridLayout.makeColumnsEqualWidth = true;
		buildGroup.setLayoutData(gridData);
		buildGroup.setLayout(gridLayout);
		buildGroup.setText("Run mode");
		
		fMixedModeButton = new Button(buildGroup, SWT.RADIO);
		fMixedModeButton.setText("Mixed mode");
		fMixedModeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent evt) {
				// Only notifies the dialog; the chosen mode is read from the button states in
				// performApply.
				updateLaunchConfigurationDialog();
			}
		});
		
		fServerModeButton = new Button(buildGroup, SWT.RADIO);
		fServerModeButton.setText("Server mode");
		fServerModeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent evt) {
				updateLaunchConfigurationDialog();
			}
		});
		
		fServerRtModeButton = new Button(buildGroup, SWT.RADIO);
		fServerRtModeButton.setText("Server + RT mode");
		fServerRtModeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent evt) {
				updateLaunchConfigurationDialog();
			}
		});
	}
	
	/**
	 * Create the Project section in the GUI and attaches the corresponding
	 * listeners
	 * 
	 * @param parent the parent of this element
	 */
	private void createProjectControl(final Composite parent) {
		Composite projectComp = new Composite(parent, SWT.NONE);
		GridLayout projectLayout = new GridLayout();
		projectLayout.numColumns = 2;
		projectLayout.marginHeight = 0;
		projectComp.setLayout(projectLayout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		projectComp.setLayoutData(gd);

		fProjectLabel = new Label(projectComp, SWT.NONE);
		fProjectLabel.setText("Deploy Unit project");
		gd = new GridData();
		gd.horizontalSpan = 2;
		fProjectLabel.setLayoutData(gd);

		fProjectText = new Text(projectComp, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		fProjectText.setLayoutData(gd);
		fProjectText.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent evt) {
				// Runs for typing and for setText from handleProjectButtonSelected or
				// initializeFrom, so every route to a new project name refills the FEC list.
				updateFECCombo(fProjectText.getText());
				updateLaunchConfigurationDialog();
			}
		});

		fProjectButton = createPushButton(projectComp, "Browse...", null);

		fProjectButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent evt) {
				// handleProjectButtonSelected sets the project text, whose listener has already
				// refilled the FEC combo by the time the dialog is notified.
				handleProjectButtonSelected();
				updateLaunchConfigurationDialog();
			}
		});
	}

	/**
	 * Updates the Combo with the FECs present in the specified Deploy Unit C project
	 * 
	 * @param projectName
	 */
	private void updateFECCombo(final String projectName) {
		// Cleared first so that both early returns below leave an empty combo instead of the
		// previous project's FECs.
		fFecNameCombo.setItems(new String[0]);
		java.util.List<String> fecs = new ArrayList<String>();
		if(projectName.equals("")) {
			return;
		}
		// Example: project "du" gives the folder du/src/test, with the platform separator; each
		// subfolder name there becomes a FEC entry and plain files are skipped.
		String testFolderPath = "src" + File.separator + "test";
		IFolder testFolder = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName).
				getFolder(testFolderPath);
		try {
			for (IResource member : testFolder.members()) {
				if(member instanceof IContainer) {
					fecs.add(member.getName());
				}
			}
		} catch (CoreException e) {
			// members() throws when the folder does not exist or its project is closed; the combo
			// then stays empty.
			return;
		}
		fFecNameCombo.setItems(fecs.toArray(new String[fecs.size()]));
	}
	
	/**
	 * Updates the instances Combo with the instance Files found in the specified FEC
	 * and Project
	 * 
	 * @param projectName
	 * @param fecName
	 */
	private void updateInstancesCombo(final String projectName, final String fecName) {
		// Remembered so that a refill keeps the current choice when the new folder has a file of
		// the same name.
		String previousSelected = fInstancesCombo.getText();
		fInstancesCombo.setItems(new String[0]);
		java.util.List<String> instanceFiles = new ArrayList<String>();
		// An empty project or FEC name leaves the instance combo empty.
		if(projectName.equals("") || fecName.equals("")) {
			return;
		}
		String testFolderPath = "src" + File.separator + "test";
		IFolder fecFolder = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName).
				getFolder(testFolderPath).getFolder(fecName);
		try {
			for (IResource member : fecFolder.members()) {
				// getFileExtension gives the part after the last dot, or null, which the
				// concatenation turns into ".null" so it never matches. Example: "dev.instance"
				// gives "instance" and is listed; "dev.instance.bak" gives "bak" and is not.
				if(("."+member.getFileExtension()).equals(".instance")) {
					instanceFiles.add(member.getName());
				}
			}
		} catch (CoreException e) {
			return;
		}
		fInstancesCombo.setItems(instanceFiles.toArray(new String[instanceFiles.size()]));
		// Restored only when still present; otherwise the combo is left with no selection.
		if(Arrays.asList(fInstancesCombo.getItems()).contains(previousSelected)){
			fInstancesCombo.setText(previousSelected);
		}
	}
	
	/**
	 * Creates the section with the FEC specific controls
	 * 
	 * @param parent the parent control
	 */
	private void createFecControl(final Composite parent) {
		Composite mainComp = new Composite(parent, SWT.NONE);
		// Two equal columns: the two labels on the first row, the FEC and instance combos under
		// them.
		GridLayout mainLayout = new GridLayout(2, true);
		mainComp.setLayout(mainLayout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		mainComp.setLayoutData(gd);

		fFecNameLabel = new Label(mainComp, SWT.NONE);
		fFecNameLabel.setText("FEC Name");
		gd = new GridData();
		fFecNameLabel.setLayoutData(gd);
		
		fInstanceNameLabel = new Label(mainComp, SWT.NONE);
		fInstanceNameLabel.setText("Instance file");
		gd = new GridData();
		fInstanceNameLabel.setLayoutData(gd);

		fFecNameCombo = new Combo(mainComp, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		fFecNameCombo.setLayoutData(gd);
		fFecNameCombo.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent evt) {
				// Passes the current project text and FEC name, so the instance list always
				// matches the FEC shown.
				updateInstancesCombo(fProjectText.getText(), fFecNameCombo.getText());
				updateLaunchConfigurationDialog();
			}
		});
		
		fInstancesCombo = new Combo(mainComp, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		fInstancesCombo.setLayoutData(gd);
		fInstancesCombo.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
		
	}

	/**
	 * Creates the section for the additional arguments to pass to the FEC
	 * 
	 * @param parent the parent
	 */
	private void createArgumentsControl(final Composite parent) {
		Composite argumentsComp = new Composite(parent, SWT.NONE);
		GridLayout argumentsLayout = new GridLayout();
		argumentsLayout.numColumns = 2;
		argumentsLayout.marginHeight = 0;
		argumentsComp.setLayout(argumentsLayout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		argumentsComp.setLayoutData(gd);

		fArgumentsLabel = new Label(argumentsComp, SWT.NONE);
		fArgumentsLabel.setText("Additional arguments");
		gd = new GridData();
		gd.horizontalSpan = 2;
		fArgumentsLabel.setLayoutData(gd);

		fArgumentsText = new Text(argumentsComp, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		fArgumentsText.setLayoutData(gd);
		fArgumentsText.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent evt) {
				updateLaunchConfigurationDialog();
			}
		});
	}

	/**
	 * Pops-up the project browser
	 */
	private void handleProjectButtonSelected() {
		// null when the dialog is cancelled or the C projects cannot be read; the project text
		// then keeps its value.
		ICProject project = chooseProject();
		if (project == null) {
			return;
		}
		String projectName = project.getElementName();
		fProjectText.setText(projectName);
	}

	private ICProject getProject() {
		// Blank or whitespace-only text means no project, so the browse dialog opens without a
		// preselection.
		String projectName = fProjectText.getText().trim();
		if (projectName.length() < 1) {
			return null;
		}
		return CoreModel.getDefault().getCModel().getCProject(projectName);
	}

	private ICProject chooseProject() {
		try {
			// Every C project in the workspace is offered as a choice.
			ICProject[] projects = CoreModel.getDefault().getCModel().getCProjects();

			ILabelProvider labelProvider = new CElementLabelProvider();
			ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), labelProvider);
			dialog.setTitle("Project selection");
			dialog.setMessage("Choose a FESA deploy unit project to constraint the search for a FEC");
			dialog.setElements(projects);

			ICProject cProject = getProject();
			if (cProject != null) {
				// The current project is preselected when the text names one.
				dialog.setInitialSelections(new Object[] { cProject });
			}
			if (dialog.open() == Window.OK) {
				// The first result is cast to ICProject because only ICProject elements were
				// offered.
				return (ICProject) dialog.getFirstResult();
			}
		} catch (CModelException e) {
			// A failure to read the projects falls through to null, handled like a cancel.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes nothing, so a new configuration has none of the required attributes and isValid
	 * rejects it until performApply has stored them.
	 */
	@Override
	public void setDefaults(final ILaunchConfigurationWorkingCopy configuration) {

	}

	@Override
	public void initializeFrom(final ILaunchConfiguration configuration) {

		try {
			// Order matters: setting the project text fires its listener and fills the FEC list,
			// so the read-only FEC combo then has the stored name among its items; a name missing
			// from that folder cannot be shown.
			String projectText = configuration.getAttribute("cern.fesa.plugin.launch.projectName", "");
			fProjectText.setText(projectText);

			String fecNameText = configuration.getAttribute("cern.fesa.plugin.launch.fecName", "");
			fFecNameCombo.setText(fecNameText);

			String argumentsText = configuration.getAttribute("cern.fesa.plugin.launch.aditionalArguments", "");
			fArgumentsText.setText(argumentsText);
			
			String instanceNameText = configuration.getAttribute("cern.fesa.plugin.launch.instanceFileName", "");
			fInstancesCombo.setText(instanceNameText);
			
			java.util.List<String> sharedLibraries = configuration.getAttribute(
					"cern.fesa.plugin.launch.sharedLibraries", new ArrayList<String>());
			// Cleared before adding so that loading another configuration does not append to the
			// previous list.
			fSharedLibraries.removeAll();
			for(String lib : sharedLibraries) {
				fSharedLibraries.add(lib);
			}
			
			// Only the two exact values select mixed or server mode; anything else, including an
			// absent attribute, selects Server + RT mode.
			String runModeText = configuration.getAttribute("cern.fesa.plugin.launch.runMode", "");
			if(runModeText.equals("cern.fesa.plugin.launch.mixedMode")) {
				fMixedModeButton.setSelection(true);
				fServerModeButton.setSelection(false);
				fServerRtModeButton.setSelection(false);
				return;
			} 
			if(runModeText.equals("cern.fesa.plugin.launch.serverMode")) {
				fMixedModeButton.setSelection(false);
				fServerModeButton.setSelection(true);
				fServerRtModeButton.setSelection(false);
				return;
			} 
			fMixedModeButton.setSelection(false);
			fServerModeButton.setSelection(false);
			fServerRtModeButton.setSelection(true);
			
			
		} catch (CoreException e) {
			
		}

	}

	@Override
	public void performApply(final ILaunchConfigurationWorkingCopy configuration) {
		// Widget values are stored as shown, including empty strings, which isValid rejects for
		// FEC, project and instance.
		configuration.setAttribute("cern.fesa.plugin.launch.fecName", fFecNameCombo.getText());
		configuration.setAttribute("cern.fesa.plugin.launch.projectName", fProjectText.getText());
		configuration.setAttribute("cern.fesa.plugin.launch.aditionalArguments", fArgumentsText.getText());
		configuration.setAttribute("cern.fesa.plugin.launch.sharedLibraries",
				Arrays.asList(fSharedLibraries.getItems()));
		configuration.setAttribute("cern.fesa.plugin.launch.instanceFileName", fInstancesCombo.getText());
		
		// The else branch also covers the case of no button selected, storing the Server + RT
		// value.
		if(fMixedModeButton.getSelection()) {
			configuration.setAttribute("cern.fesa.plugin.launch.runMode", "cern.fesa.plugin.launch.mixedMode");
		} else if(fServerModeButton.getSelection()) {
			configuration.setAttribute("cern.fesa.plugin.launch.runMode", "cern.fesa.plugin.launch.serverMode");
		} else {
			configuration.setAttribute("cern.fesa.plugin.launch.runMode", "cern.fesa.plugin.launch.serverRTMode");
		}
	}

	@Override
	public String getName() {
		return "Fesa Instance configuration";
	}
	
	
	@Override
	public boolean isValid(final ILaunchConfiguration launchConfig) {
		try {
			// Only these four attributes are required; additional arguments and shared libraries
			// may be empty.
			if (launchConfig.getAttribute("cern.fesa.plugin.launch.fecName", "").equals("")) {
				return false;
			}
			if (launchConfig.getAttribute("cern.fesa.plugin.launch.projectName", "").equals("")) {
				return false;
			}
			if(launchConfig.getAttribute("cern.fesa.plugin.launch.runMode", "").equals("")) {
				return false;
			}
			if(launchConfig.getAttribute("cern.fesa.plugin.launch.instanceFileName", "").equals("")){
				return false;
			}
		} catch (CoreException e) {
			// An attribute that cannot be read makes the configuration invalid.
			return false;
		}
		return true;
	}
}
