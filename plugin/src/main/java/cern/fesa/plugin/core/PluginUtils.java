package cern.fesa.plugin.core;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Workspace, console and dialog helpers shared by the FESA plug-ins.
 */
public class PluginUtils {

	private static final String FESA_CONSOLE_NAME = "FESA";

	private static MessageConsoleStream fesaConsoleStream;

	/**
	 * Location of the workspace project in the file system
	 * 
	 * @param projectName
	 * @return the absolute path of the project folder
	 */
	public static IPath getWorkspaceProject(String projectName) {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(projectName).getLocation();
	}

	/**
	 * The path in the canonical absolute form that the FEC's shell changes into
	 * 
	 * @param path
	 * @return the canonical path, or the absolute one if it cannot be resolved
	 */
	public static String correctCdPath(String path) {
		File file = new File(path);
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

	/**
	 * Appends a line to the "FESA" console, which is created on first use
	 * 
	 * @param line
	 */
	public static synchronized void printlnToFesaConsole(String line) {
		if (fesaConsoleStream == null) {
			MessageConsole console = new MessageConsole(FESA_CONSOLE_NAME, null);
			ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
			fesaConsoleStream = console.newMessageStream();
		}
		fesaConsoleStream.println(line);
	}

	/**
	 * Shows an error dialog on the UI thread and returns once it is closed
	 * 
	 * @param title
	 * @param message
	 */
	public static void createErrDialog(final String title, final String message) {
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				MessageDialog.openError(Display.getDefault().getActiveShell(), title, message);
			}
		});
	}
}
