/*
 * Runs on the FEC named by this machine's host name, the path that goes through ssh -tt. The first
 * test launches server and real-time mode with an extra argument. It checks process labels, server
 * console colours, the command in the FESA console and that the pid files are gone. The second
 * test terminates a mixed launch and checks the kill sent to the detected pid. It then launches
 * twice more to see what happens to earlier launches and consoles. The FESA console is read from
 * an offset taken before launching, so output from earlier tests is skipped.
 */
package cern.fesa.plugin.launch.tests;

import static cern.fesa.plugin.launch.tests.Fixture.LOCAL_FEC;
import static cern.fesa.plugin.launch.tests.Fixture.PROJECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.junit.Test;

import cern.fesa.plugin.launch.FesaLaunchConstants;

/** Jobs 4 and 5: runs on a FEC that is this machine, terminating and launching again. */
public class RunLocalTest {

	@Test
	public void eachRunModeRunsOverSshInItsColouredConsole() throws Exception {
		String folder = Fixture.project().getLocation() + "/src/test/" + LOCAL_FEC;
		// The configuration is saved, and -x is passed on to the start script.
		ILaunchConfiguration conf = Fixture.config("Local run", LOCAL_FEC, FesaLaunchConstants.SERVER_RT_MODE, "-x").doSave();
		int before = Fixture.text("FESA").length();
		ILaunch launch = conf.launch("run", null);
		try {
			// The server process is listed first, then the real-time one.
			IProcess[] processes = Fixture.processes(launch, 2);
			assertEquals("Server", processes[0].getLabel());
			assertEquals("RealTime", processes[1].getLabel());
			String console = "Local run [FESA] Server";
			assertEquals(new RGB(40, 145, 40), Fixture.colourOf(console, "info line"));
			assertEquals(new RGB(235, 185, 0), Fixture.colourOf(console, "warning line"));
			assertEquals(new RGB(230, 0, 230), Fixture.colourOf(console, "debug line"));
			assertEquals(new RGB(255, 0, 0), Fixture.colourOf(console, "error line"));
			// A plain line keeps the same colour as the started line, whatever that colour is.
			assertEquals(Fixture.colourOf(console, "started"), Fixture.colourOf(console, "plain line"));
			// These lines must follow the started line in this order, each ending with a newline.
			assertTrue(Fixture.text(console).contains("started startManually_" + PROJECT + "_S.sh -x\nsplit code\nafter breaks\n"));
			assertEquals(new RGB(255, 0, 0), Fixture.colourOf(console, "code"));
			Fixture.waitFor("the RealTime PID", () -> Fixture.text("FESA").substring(before).contains("Detected PID for remote RealTime process: "));
			String fesa = Fixture.text("FESA").substring(before);
			// The ssh command changes into the folder, writes the remote shell's pid to Server.pid
			// and execs the script with -x.
			assertTrue(fesa, fesa.contains("ssh -tt " + LOCAL_FEC + " \"cd " + folder + "/;echo $$ > Server.pid;exec " + folder + "/startManually_" + PROJECT
					+ "_S.sh -x\""));
			assertTrue(fesa, fesa.contains("Detected PID for remote Server process: "));
			// Neither pid file may remain in the folder once both pids have been detected.
			assertFalse(new File(folder, "Server.pid").exists());
			assertFalse(new File(folder, "RealTime.pid").exists());
		} finally {
			launch.terminate();
		}
	}

	@Test
	public void terminateInterruptsTheRemoteProcessAndRelaunchCleansUp() throws Exception {
		Fixture.project();
		ILaunchConfiguration conf = Fixture.config("Local stop", LOCAL_FEC, FesaLaunchConstants.MIXED_MODE, "").doSave();
		int before = Fixture.text("FESA").length();
		ILaunch first = conf.launch("run", null);
		IProcess mixed = Fixture.processes(first, 1)[0];
		Fixture.waitFor("the PID", () -> Fixture.text("FESA").substring(before).contains("Detected PID for remote Mixed process: "));
		String fesa = Fixture.text("FESA").substring(before);
		// (?s) lets .* cross newlines, and because the prefix is greedy, the last reported pid is
		// the one extracted.
		String pid = fesa.replaceAll("(?s).*Detected PID for remote Mixed process: (\\d+).*", "$1");
		mixed.terminate();
		Fixture.waitFor("terminated", mixed::isTerminated);
		// Terminating sends SIGINT (kill -2) over ssh to that pid, and the missing /proc entry
		// shows the process has ended.
		assertTrue(Fixture.text("FESA").contains("ssh -tt " + Fixture.LOCAL_FEC + " \"kill -2 " + pid + "\""));
		assertFalse(new File("/proc/" + pid).exists());

		ILaunch second = conf.launch("run", null);
		// A console of an earlier launch of this configuration; the other console's name starts
		// with the configuration name but ends differently.
		IConsole console = Fixture.console("Local stop [FESA] Mixed");
		MessageConsole other = new MessageConsole("Local stopped", null);
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { other });
		ILaunch third = conf.launch("run", null);
		try {
			// Launching again ends the previous launch of the same configuration and removes its
			// console, but a console matching only by prefix is kept.
			assertTrue(second.isTerminated());
			List<IConsole> consoles = Arrays.asList(ConsolePlugin.getDefault().getConsoleManager().getConsoles());
			assertFalse(consoles.contains(console));
			assertTrue(consoles.contains(other));
			assertFalse(third.isTerminated());
		} finally {
			// The newest launch is still running and must be stopped, even when an assertion
			// fails.
			third.terminate();
		}
	}
}
