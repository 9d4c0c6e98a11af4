package cern.fesa.plugin.launch;

import static cern.fesa.plugin.launch.FesaLaunchConstants.ACCESS_DENIED_MSG;
import static cern.fesa.plugin.launch.FesaLaunchConstants.ADITIONAL_ARGUMENTS;
import static cern.fesa.plugin.launch.FesaLaunchConstants.EXEC_COMMAND;
import static cern.fesa.plugin.launch.FesaLaunchConstants.FEC_NAME;
import static cern.fesa.plugin.launch.FesaLaunchConstants.FEC_USER_NAME;
import static cern.fesa.plugin.launch.FesaLaunchConstants.HOST_ATTR;
import static cern.fesa.plugin.launch.FesaLaunchConstants.INSTANCE_ATTR;
import static cern.fesa.plugin.launch.FesaLaunchConstants.LD_LIB_PATH;
import static cern.fesa.plugin.launch.FesaLaunchConstants.MIXED_MODE;
import static cern.fesa.plugin.launch.FesaLaunchConstants.MIXED_MODE_SUFFIX;
import static cern.fesa.plugin.launch.FesaLaunchConstants.PID_COMMAND;
import static cern.fesa.plugin.launch.FesaLaunchConstants.PID_EXTENSION;
import static cern.fesa.plugin.launch.FesaLaunchConstants.PORT_ATTR;
import static cern.fesa.plugin.launch.FesaLaunchConstants.PORT_NOT_FOUND_MSG;
import static cern.fesa.plugin.launch.FesaLaunchConstants.PROJECT_NAME;
import static cern.fesa.plugin.launch.FesaLaunchConstants.REMOTE_TCP_ATTR;
import static cern.fesa.plugin.launch.FesaLaunchConstants.RUN_MODE;
import static cern.fesa.plugin.launch.FesaLaunchConstants.RUN_SCRIPT_EXTENSION;
import static cern.fesa.plugin.launch.FesaLaunchConstants.RUN_SCRIPT_NAME;
import static cern.fesa.plugin.launch.FesaLaunchConstants.SERVER_MODE;
import static cern.fesa.plugin.launch.FesaLaunchConstants.SERVER_MODE_SUFFIX;
import static cern.fesa.plugin.launch.FesaLaunchConstants.SERVER_RT_MODE;
import static cern.fesa.plugin.launch.FesaLaunchConstants.SHARED_LIB_ATTR;
import static cern.fesa.plugin.launch.FesaLaunchConstants.SSH_FORCE_TTY_ARG;
import static cern.fesa.plugin.launch.FesaLaunchConstants.SSH_PORT;

import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.launch.util.FesaLaunchUtils;
import cern.fesa.plugin.launch.util.MixedModeFilesChecker;
import cern.fesa.plugin.launch.util.RunModeFilesChecker;
import cern.fesa.plugin.launch.util.SSH;
import cern.fesa.plugin.launch.util.ServerModeFilesChecker;
import cern.fesa.plugin.launch.util.ServerRTModeFilesChecker;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.debug.internal.ui.views.console.ProcessConsole;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;

public class FesaLaunchConfigurationDelegate extends LaunchConfigurationDelegate {

	private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(FesaLaunchConfigurationDelegate.class.getName());

	/**
	 * Instance state: launch() sets it per run mode and run() reads it to build debug binary and
	 * script names. It outlives a launch, so a reused delegate starts from the previous suffix.
	 * For SERVER_RT_MODE it holds the whole SERVER_RT_MODE key.
	 */
	private String modeSuffix = MIXED_MODE_SUFFIX;

	/**
	 * Launches the configured deploy-unit on the FEC
	 * 
	 */
	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		// Remove pre-existant launches of the same type
		preLaunchClean(configuration);

		// Retrieve configuration attributes
		String fecName = configuration.getAttribute(FEC_NAME, "");
		String arguments = configuration.getAttribute(ADITIONAL_ARGUMENTS, "");
		String projectName = configuration.getAttribute(PROJECT_NAME, "");
		String runMode = configuration.getAttribute(RUN_MODE, "");
		String password = "";

		// Ask for root password (only if the local machine is not the FEC)
		try {
			String hostname = InetAddress.getLocalHost().getHostName();
			// Substring test: the local host counts as the FEC when its name contains the FEC
			// name. An empty FEC name matches every host, so no password is asked.
			if (!hostname.contains(fecName)) {
				password = FesaLaunchUtils.getPassword();
			}
		} catch (UnknownHostException e) {
			// The password stays empty and the access check below runs with it.
			LOGGER.error(e.getMessage());
		}

		// Check if I can acces the FEC
		if (!FesaLaunchUtils.canAccess(fecName, password)) {
			PluginUtils.createErrDialog("FESA", ACCESS_DENIED_MSG);
			return;
		}

		// Check if the fec can access the local workspace
		boolean needShareFiles = !FesaLaunchUtils.canFecAccessPath(fecName, PluginUtils.correctCdPath(PluginUtils.getWorkspaceProject(projectName).toString()), password);

		RunModeFilesChecker filesChecker = null;

		// Select the proper checker
		if (mode.equals(ILaunchManager.DEBUG_MODE)) {
			if (runMode.equals(MIXED_MODE)) {
				filesChecker = new MixedModeFilesChecker();
				modeSuffix = MIXED_MODE_SUFFIX;
			}
			if (runMode.equals(SERVER_MODE)) {
				filesChecker = new ServerModeFilesChecker();
				modeSuffix = SERVER_MODE_SUFFIX;
			}
		} else {
			if (runMode.equals(MIXED_MODE)) {
				filesChecker = new MixedModeFilesChecker();
				modeSuffix = MIXED_MODE_SUFFIX;
			} else if (runMode.equals(SERVER_MODE)) {
				filesChecker = new ServerModeFilesChecker();
				modeSuffix = SERVER_MODE_SUFFIX;
			} else if (runMode.equals(SERVER_RT_MODE)) {
				filesChecker = new ServerRTModeFilesChecker();
				// Only read in the debug branch, which this run mode never reaches, because debug
				// mode gives it no checker.
				modeSuffix = SERVER_RT_MODE;
			} else {
				throw new RuntimeException("Run mode not recognized");
			}
		}

		if (filesChecker != null) {
			run(configuration.getName(), configuration, fecName, projectName, launch, arguments, mode, needShareFiles, filesChecker, monitor, password);
		}
	}

	/**
	 * Terminate pre-existing launches of the same type and remove their consoles
	 * 
	 * @param configuration
	 */
	private void preLaunchClean(ILaunchConfiguration configuration) {
		// Matches the process consoles labelled "<configuration> [FESA] <name>" by runProcess.
		for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			if (console instanceof ProcessConsole && console.getName().startsWith(configuration.getName() + " [FESA] ")) {
				IProcess process = ((ProcessConsole) console).getProcess();
				if (!process.isTerminated()) {
					try {
						process.terminate();
					} catch (DebugException e) {
						LOGGER.error("Unable to terminate the previous FESA launch process", e);
					}
				}
				// The console is removed even if terminating its process failed.
				ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[] { console });
			}
		}
	}

	@Override
	public boolean buildForLaunch(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) throws CoreException {
		// False skips the workspace build before launching; binaries are only checked for, not
		// built.
		return false;
	}

	/**
	 * run module on FEC
	 * 
	 * @param launchConfName
	 * @param configuration
	 * @param fecName
	 * @param projectName
	 * @param launch
	 * @param arguments
	 * @param launchMode
	 * @param needShareFiles
	 * @param filesChecker
	 * @param monitor
	 * @param password
	 */
	private void run(String launchConfName, ILaunchConfiguration configuration, String fecName, String projectName, ILaunch launch, String arguments, String launchMode,
			boolean needShareFiles, RunModeFilesChecker filesChecker, IProgressMonitor monitor, String password) {

		String tmpFolder = null;
		List<Process> pList = new ArrayList<Process>();
		List<Thread> connections = new ArrayList<Thread>();

		LOGGER.info("Trying to run deploy-unit {} on FEC {}.", projectName, fecName);

		if (!filesChecker.checkScripts(projectName, fecName)) {
			PluginUtils.createErrDialog("FESA Launch", filesChecker.scriptsErrMsg());
			return;
		}

		try {
			boolean stayLocal = true;
			String hostname = InetAddress.getLocalHost().getHostName();
			if (!hostname.contains(fecName)) {
				stayLocal = false;
			}

			// Check if the shared files are needed, then get the test folder path
			String fecToProjectPath;
			if (needShareFiles) {
				// Kept in tmpFolder so the finally block can revert the share on every exit path,
				// including the early returns below.
				tmpFolder = FesaLaunchUtils.shareProject(fecName, projectName, password);
				fecToProjectPath = tmpFolder + File.separator + projectName;
			} else {
				fecToProjectPath = PluginUtils.correctCdPath(PluginUtils.getWorkspaceProject(projectName).toString());
			}

			// Check if the binaries are present in the project folder
			if (!filesChecker.checkBinaries(fecToProjectPath, projectName, fecName)) {
				PluginUtils.createErrDialog("FESA Launch", filesChecker.binariesErrMsg());
				return;
			}

			String cdPath = FesaLaunchUtils.getFecTestFolder(fecToProjectPath, projectName, fecName, stayLocal);

			if (launchMode.equals(ILaunchManager.RUN_MODE)) {
				/** Run launch configuration */
				// print out execution mode
				LOGGER.info("Run deploy-unit {} on FEC {} normally.", projectName, fecName);
				PluginUtils.printlnToFesaConsole("Running scripts:");
				PluginUtils.printlnToFesaConsole("==================================");

				// execution for each run mode
				for (int i = 0; i < filesChecker.runModeNames().length; i++) {
					// cd command
					String cd = "cd " + cdPath + File.separator;
					// store echo $$ > pid if it is local
					String pid = PID_COMMAND + filesChecker.runModeNames()[i] + PID_EXTENSION;
					// execution command
					String exec = EXEC_COMMAND + cdPath + File.separator + RUN_SCRIPT_NAME + projectName + "_" + filesChecker.runModeFileExtensions()[i] + RUN_SCRIPT_EXTENSION;
					// Example: cdPath "/t", name "Server", extension "S", project "P", no
					// arguments, stayLocal gives "cd /t/;echo $$ > Server.pid;exec
					// /t/startManually_P_S.sh". Because of exec, the PID written is the script's
					// own process.
					String command;
					if (!arguments.isEmpty()) {
						// with arguments
						if (!stayLocal) {
							// if it is remote, the command does not need to store
							// echo $$ > pid
							command = String.format("%s;%s %s", cd, exec, arguments);
						} else {
							// if it is local, store echo $$ > pid
							command = String.format("%s;%s;%s %s", cd, pid, exec, arguments);
						}
					} else {
						// only cd and execution
						if (!stayLocal) {
							command = String.format("%s;%s", cd, exec);
						} else {
							command = String.format("%s;%s;%s", cd, pid, exec);
						}
					}
					// String command
					String[] sshCommand;
					// run command: remote or local
					if (stayLocal) {
						// The local ssh client runs the command with -tt, forcing a
						// pseudo-terminal although the launching process has none.
						sshCommand = new String[]{FesaLaunchConstants.SSH, SSH_FORCE_TTY_ARG, fecName, command};
						PluginUtils.printlnToFesaConsole(FesaLaunchConstants.SSH + " " + SSH_FORCE_TTY_ARG + " " + fecName + " " + "\"" + command + "\"");
					} else {
						sshCommand = new String[]{command};
						PluginUtils.printlnToFesaConsole(command);						
					}
					if (!stayLocal) {
						// SSH.connect reads until the script ends, so each script runs on a thread of
						// its own and the launch returns; waitAndCleanup waits for these threads
						// before reverting the share.
						Thread connection = new Thread(() -> SSH.connect(fecName, FEC_USER_NAME, password, SSH_PORT, command));
						connection.start();
						connections.add(connection);
					} else {
						// Only processes still alive after start are collected; cleanup waits on
						// them.
						Process p = runProcess(filesChecker.runModeNames()[i], sshCommand, launchConfName, fecName, launch, cdPath);
						if (p != null) {
							pList.add(p);
						}
					}
				}
				PluginUtils.printlnToFesaConsole("");
			} else {
				/** Debug launch configuration */
				LOGGER.info("Run deploy-unit {} on FEC {} in debug mode.", projectName, fecName);
				// binPath is the path seen from the FEC for gdbserver. localBinPath is the
				// workspace copy the local debugger loads symbols from.
				String binPath = FesaLaunchUtils.getBinariesFolder(fecToProjectPath, projectName, fecName) + File.separator + projectName + "_" + modeSuffix;
				String localBinPath = PluginUtils.getWorkspaceProject(projectName) + File.separator + FesaLaunchUtils.getRelativeBinariesFolder(fecToProjectPath, projectName, fecName) + File.separator
						+ projectName + "_" + modeSuffix;

				// find out the PID name
				String pidName = "Mixed";
				if (modeSuffix.equals(MIXED_MODE_SUFFIX)) {
					pidName = "Mixed";
				} else if (modeSuffix.equals(SERVER_MODE_SUFFIX)) {
					pidName = "Server";
				}

				// The same port goes into the gdbserver command and the remote debug
				// configuration; the two must match.
				Integer port = 46697;

				if (port != null) {
					PluginUtils.printlnToFesaConsole("Launching gdbserver:");
					PluginUtils.printlnToFesaConsole("==================================");

					// cd command
					String cd = "cd " + cdPath;

					// echo $$ > pid if it is local
					String pid = PID_COMMAND + pidName + PID_EXTENSION;

					// execute command
					String startScriptOption = " -r";
					String exec = EXEC_COMMAND + "gdbserver 0.0.0.0:" + port + " " + binPath + " " + INSTANCE_ATTR + " " + "DeviceData_" + projectName + ".instance" + " " + arguments;
					if (stayLocal) {
						startScriptOption = " -g";
						exec = EXEC_COMMAND + "./" + RUN_SCRIPT_NAME + projectName + "_" + modeSuffix + RUN_SCRIPT_EXTENSION + startScriptOption;
					}

					String ldlibpath = LD_LIB_PATH;

					List<String> sharedLibPaths = configuration.getAttribute(FesaLaunchConstants.SHARED_LIBRARIES, new ArrayList<String>());

					for (String slp : sharedLibPaths) {
						// Example: paths ["/a", "/b"] give "export
						// LD_LIBRARY_PATH=$LD_LIBRARY_PATH:/a:/b", plus ":/usr/lib/" when not
						// stayLocal.
						ldlibpath += ":" + slp;
					}

					if (!stayLocal) {
						ldlibpath += ":/usr/lib/";
					}

					LOGGER.trace("LD_LIBRARY_PATH used: {}", ldlibpath);

					// String command
					String command = String.format("%s;%s;%s;%s", cd, pid, ldlibpath, exec);

					String[] finalCommand;

					// run command: remote or local
					if (stayLocal) {
						finalCommand = new String[]{FesaLaunchConstants.SSH, SSH_FORCE_TTY_ARG, fecName, command};
						PluginUtils.printlnToFesaConsole(FesaLaunchConstants.SSH + " " + SSH_FORCE_TTY_ARG + " " + fecName + " " + "\"" + command + "\"");
					} else {
						finalCommand = new String[]{command};
						PluginUtils.printlnToFesaConsole(command);						
					}
					if (!stayLocal) {
						// SSH.connect reads until gdbserver ends, which waits for the debugger launched
						// below, so it runs on a thread of its own; waitAndCleanup waits for it before
						// reverting the share.
						Thread connection = new Thread(() -> SSH.connect(fecName, FEC_USER_NAME, password, SSH_PORT, command));
						connection.start();
						connections.add(connection);
					} else {
						Process p = runProcess(pidName, finalCommand, launchConfName, fecName, launch, cdPath);						
						if (p != null) {
							pList.add(p);
						} else {
							LOGGER.error("Process could not be launched for launch configuration {}.", launchConfName);
						}
					}
					PluginUtils.printlnToFesaConsole("");

					// launch remote debugger
					String arch = FesaLaunchUtils.getArchitecture(fecToProjectPath, projectName, fecName);
					// Started right after the gdbserver command is issued. The CDT launch connects
					// to fecName on the port above.
					launchRemoteDebugConfiguration(fecName, projectName, localBinPath, port, arch, monitor, sharedLibPaths);
				} else {
					PluginUtils.createErrDialog("FESA Debug", PORT_NOT_FOUND_MSG);
				}
			}
		} catch (Exception e) {
			// Every exception, including CoreException from the debug launch, is logged and not
			// rethrown.
			LOGGER.error("Error when running launch configuration {}: {}   {}", launchConfName, e.getMessage(), e.getStackTrace());
		} finally {
			// Always runs, so processes collected before a failure are still waited for.
			waitAndCleanup(fecName, projectName, tmpFolder, password, pList, connections);
		}
	}
	
	private Process runProcess(String name, String[] command, String launchConfName, String fecName, ILaunch launch, String cdPath) {
		try {
			
			// Working directory is cdPath on this machine; the command itself reaches the FEC
			// through ssh.
			Process p = DebugPlugin.exec(command, new File(cdPath));
			
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put(IProcess.ATTR_PROCESS_LABEL, launchConfName + " [FESA] " + name);
			attributes.put("fecName", fecName);
			attributes.put("cdPath", cdPath);
			
			// A process that has already exited is not attached to the launch and yields null, so
			// it is neither shown nor waited for.
			if (p.isAlive()) {
				new FesaRuntimeProcess(launch, p, name, attributes);
			}
			else {
				LOGGER.info("Process {} on FEC {} could not be launched", name, fecName);
				return null;
			}
			return p;					
		} catch (Exception e) {
			LOGGER.error("Erroneous launch when running process (" + Arrays.toString(command) + ")");
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}
		// Reached only when starting the process threw.
		return null;
	}

	/**
	 * Wait for the child processes to finish and cleanup
	 * 
	 * @param fecName
	 * @param projectName
	 * @param tmpFolder
	 * @param password
	 * @param processes
	 * @param connections
	 */
	private void waitAndCleanup(final String fecName, final String projectName, final String tmpFolder, final String password, final List<Process> processes,
			final List<Thread> connections) {
		// Waiting happens on its own thread, so the launch returns at once. Empty lists revert
		// the share immediately. An interrupted wait moves on to the next process.
		new Thread(new Runnable() {

			@Override
			public void run() {
				for (Thread connection : connections) {
					try {
						connection.join();
					} catch (InterruptedException e) {
						LOGGER.error("Error waiting for the FESA process to finish");
					}
				}
				for (Process p : processes) {
					try {
						p.waitFor();
					} catch (InterruptedException e) {
						LOGGER.error("Error waiting for the FESA process to finish");
					}
				}

				// remove the shared files
				if (tmpFolder != null) {
					FesaLaunchUtils.revertShareProject(fecName, projectName, tmpFolder, password);
				}
			}
		}).start();
	}

	/**
	 * Create and execute a remote debug launch configuration with the specified parameters
	 * 
	 * @param fecName
	 * @param projectName
	 * @param binPath
	 * @param port
	 * @param arch
	 * @param monitor
	 * @param sharedPaths
	 * @throws CoreException
	 */
	private void launchRemoteDebugConfiguration(String fecName, String projectName, String binPath, int port, String arch, IProgressMonitor monitor, List<String> sharedPaths)
			throws CoreException {

		LOGGER.info("Launch remote debug configuration for deploy-unit {} on FEC {}, using port {}", projectName, fecName, port);

		// launching configuration manager
		ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType lct = lm.getLaunchConfigurationType("org.eclipse.cdt.launch.remoteApplicationLaunchType");

		// new launching configuration
		String newConfigurationName = lm.generateLaunchConfigurationName("FESA Debug " + "(" + projectName + " on " + fecName + ")");
		// A null container keeps the configuration in local workspace metadata. The generated name
		// avoids clashing with existing configurations.
		ILaunchConfigurationWorkingCopy wc = lct.newInstance(null, newConfigurationName);
		// parameters of launching configuration

		List<String> shared = new ArrayList<String>(sharedPaths);
		// System directories go after the user paths, so user paths come first in the debugger's
		// library search list.
		shared.add("/lib64");
		shared.add("/usr/lib");
		shared.add("/usr/lib64");

		wc.setAttribute(SHARED_LIB_ATTR, shared);
		wc.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", projectName);
		wc.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", binPath);
		wc.setAttribute("org.eclipse.cdt.launch.DEBUGGER_START_MODE", "remote");
		wc.setAttribute(REMOTE_TCP_ATTR, true);
		wc.setAttribute(HOST_ATTR, fecName);
		// The port is stored as a string attribute.
		wc.setAttribute(PORT_ATTR, String.valueOf(port));

		wc.launch(ILaunchManager.DEBUG_MODE, monitor);
	}
}
