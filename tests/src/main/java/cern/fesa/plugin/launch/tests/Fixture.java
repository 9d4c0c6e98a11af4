package cern.fesa.plugin.launch.tests;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.TextConsole;

import cern.fesa.plugin.launch.FesaLaunchConstants;

/** The example deploy unit in the workspace, FESA configurations on it, and waiting for consoles and dialogs. */
final class Fixture {

	static final String PROJECT = "DeployUnit";

	/** The FEC name that is this machine's host name: the local ssh -tt path */
	static final String LOCAL_FEC;

	/** The FEC name that takes the remote path (JSch) to the FEC stand-in */
	static final String REMOTE_FEC = "localhost";

	/** Runs each task on a thread of its own: tasks wait for dialogs and launches that wait for each other */
	static final Executor THREADS = task -> new Thread(task).start();

	static final String PASSWORD = System.getenv().getOrDefault("FESA_FEC_ROOT_PASSWORD", "fesa");

	static {
		try {
			LOCAL_FEC = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Makes (again) the example deploy unit as a workspace project */
	static IProject project() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(PROJECT);
		if (project.exists()) {
			project.delete(true, true, null);
		}
		String script = FileLocator.toFileURL(Platform.getBundle("cern.fesa.plugin.launch.tests").getEntry("data/make-deploy-unit.sh")).getPath();
		String folder = ResourcesPlugin.getWorkspace().getRoot().getLocation().append(PROJECT).toString();
		shell("sh", script, folder, PROJECT, LOCAL_FEC, REMOTE_FEC);
		project.create(null);
		project.open(null);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		return project;
	}

	static String shell(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	static ILaunchConfigurationWorkingCopy config(String name, String fec, String runMode, String arguments) throws Exception {
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType(FesaLaunchConstants.CONFIGURATION_TYPE_ID).newInstance(null, name);
		wc.setAttribute(FesaLaunchConstants.PROJECT_NAME, PROJECT);
		wc.setAttribute(FesaLaunchConstants.FEC_NAME, fec);
		wc.setAttribute(FesaLaunchConstants.RUN_MODE, runMode);
		wc.setAttribute(FesaLaunchConstants.ADITIONAL_ARGUMENTS, arguments);
		wc.setAttribute(FesaLaunchConstants.INSTANCE_FILE_NAME, "DeviceData_" + PROJECT + ".instance");
		return wc;
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	static TextConsole console(String name) {
		for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			if (console.getName().endsWith(name)) {
				return (TextConsole) console;
			}
		}
		return null;
	}

	static String text(String consoleName) {
		TextConsole console = console(consoleName);
		return console == null ? "" : console.getDocument().get();
	}

	/** Waits until the console shows the text, and returns the foreground colour of its first character */
	static Object colourOf(String consoleName, String text) throws InterruptedException {
		waitFor(text + " in " + consoleName, () -> text(consoleName).contains(text));
		IDocument document = console(consoleName).getDocument();
		return sync(() -> {
			int offset = document.get().indexOf(text);
			var ranges = ((org.eclipse.ui.console.IConsoleDocumentPartitioner) document.getDocumentPartitioner()).getStyleRanges(offset, 1);
			return ranges == null || ranges.length == 0 || ranges[0].foreground == null ? null : ranges[0].foreground.getRGB();
		});
	}

	static IProcess[] processes(ILaunch launch, int count) throws InterruptedException {
		waitFor(count + " processes", () -> launch.getProcesses().length >= count);
		return launch.getProcesses();
	}

	interface UiCall<T> {
		T call();
	}

	/** Runs the call on the UI thread, and throws here what it threw there */
	@SuppressWarnings("unchecked")
	static <T> T sync(UiCall<T> call) {
		Object[] result = new Object[1];
		Display.getDefault().syncExec(() -> {
			try {
				result[0] = call.call();
			} catch (Throwable t) {
				result[0] = t;
			}
		});
		if (result[0] instanceof Error) {
			throw (Error) result[0];
		} else if (result[0] instanceof RuntimeException) {
			throw (RuntimeException) result[0];
		}
		return (T) result[0];
	}

	/**
	 * Answers the next dialog with the given title from another thread: types the input into its text field (when
	 * not null) and presses the button. The future gives the texts of the dialog's labels.
	 */
	static CompletableFuture<String> answer(String title, String input, String button) {
		return CompletableFuture.supplyAsync(() -> {
			long end = System.currentTimeMillis() + 30000;
			while (System.currentTimeMillis() < end) {
				String labels = sync(() -> {
					for (Shell shell : Display.getDefault().getShells()) {
						if (shell.isVisible() && title.equals(shell.getText())) {
							StringBuilder texts = new StringBuilder();
							press(shell, input, button, texts);
							return texts.toString();
						}
					}
					return null;
				});
				if (labels != null) {
					return labels;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}
			throw new IllegalStateException("no dialog " + title);
		}, THREADS);
	}

	/** All controls below the parent, depth first */
	static List<Control> widgets(Composite parent, List<Control> all) {
		for (Control child : parent.getChildren()) {
			all.add(child);
			if (child instanceof Composite) {
				widgets((Composite) child, all);
			}
		}
		return all;
	}

	private static void press(Composite parent, String input, String button, StringBuilder texts) {
		Button pressed = null;
		for (Control child : widgets(parent, new ArrayList<Control>())) {
			if (child instanceof Label) {
				texts.append(((Label) child).getText()).append('\n');
			} else if (child instanceof Text && input != null) {
				((Text) child).setText(input);
			} else if (child instanceof Button && button.equals(((Button) child).getText()) && pressed == null) {
				pressed = (Button) child;
			}
		}
		pressed.notifyListeners(SWT.Selection, new Event());
	}
}
