/*
 * Launches a FESA configuration in debug mode and checks the remote debug configuration it
 * creates, once for the FEC that is this machine and once for the FEC reached over the remote
 * path. debug() launches a working copy, then finds the remote configuration among all launches by
 * its name and checks its type, program, host, port and library paths. The local test reads the
 * FESA console and the mixed console. The remote test answers the password dialog, waits for the
 * pid file in the FEC folder, and stops gdbserver by its command line at the end.
 */
package cern.fesa.plugin.launch.tests;

import static cern.fesa.plugin.launch.tests.Fixture.LOCAL_FEC;
import static cern.fesa.plugin.launch.tests.Fixture.PASSWORD;
import static cern.fesa.plugin.launch.tests.Fixture.PROJECT;
import static cern.fesa.plugin.launch.tests.Fixture.REMOTE_FEC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.junit.Test;

import cern.fesa.plugin.launch.FesaLaunchConstants;

/** Job 7: gdbserver on the FEC, then the CDT remote debug launch with program, host, port and library paths. */
public class DebugTest {

	private static ILaunch debug(String fec) throws Exception {
		ILaunchConfigurationWorkingCopy wc = Fixture.config("Debug", fec, FesaLaunchConstants.MIXED_MODE, "");
		// One extra library folder, so the assertion below can check that it comes first in the
		// list.
		wc.setAttribute(FesaLaunchConstants.SHARED_LIBRARIES, Arrays.asList("/opt/fesa-libs"));
		ILaunch launch = wc.launch("debug", null);
		String name = "FESA Debug (" + PROJECT + " on " + fec + ")";
		ILaunchConfiguration remote = null;
		// If several launches carry the name, the last one listed is kept; if none does, remote
		// stays null and the next line throws.
		for (ILaunch l : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			remote = l.getLaunchConfiguration() != null && name.equals(l.getLaunchConfiguration().getName()) ? l.getLaunchConfiguration() : remote;
		}
		assertEquals("org.eclipse.cdt.launch.remoteApplicationLaunchType", remote.getType().getIdentifier());
		// Mixed mode means the _M binary, for example
		// <workspace>/DeployUnit/build/bin/x86_64/DeployUnit_M.
		assertEquals(ResourcesPlugin.getWorkspace().getRoot().getLocation() + "/" + PROJECT + "/build/bin/x86_64/" + PROJECT + "_M",
				remote.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", ""));
		assertEquals(fec, remote.getAttribute(FesaLaunchConstants.HOST_ATTR, ""));
		assertEquals("46697", remote.getAttribute(FesaLaunchConstants.PORT_ATTR, ""));
		// The comparison is order sensitive: the configured folder first, then the three system
		// folders.
		assertEquals(List.of("/opt/fesa-libs", "/lib64", "/usr/lib", "/usr/lib64"), remote.getAttribute(FesaLaunchConstants.SHARED_LIB_ATTR, List.of()));
		return launch;
	}

	@Test
	public void gdbserverRunsTheStartScriptOnThisMachine() throws Exception {
		Fixture.project();
		ILaunch launch = debug(LOCAL_FEC);
		try {
			// The double-quoted command records the shell's pid in Mixed.pid, appends
			// /opt/fesa-libs to LD_LIBRARY_PATH and execs the start script with -g.
			assertTrue(Fixture.text("FESA").contains(";echo $$ > Mixed.pid;export LD_LIBRARY_PATH=$LD_LIBRARY_PATH:/opt/fesa-libs;exec ./startManually_" + PROJECT + "_M.sh -g\""));
			// gdbserver prints this once a debugger has connected to it.
			Fixture.waitFor("the debugger at gdbserver", () -> Fixture.text("Debug [FESA] Mixed").contains("Remote debugging from host"));
		} finally {
			launch.terminate();
		}
	}

	@Test
	public void gdbserverRunsTheBinaryOnAnotherFec() throws Exception {
		Fixture.project();
		// An empty FEC folder means any Mixed.pid found later was written by this launch.
		Fixture.shell("sh", "-c", "rm -rf " + RemoteTest.FEC_FOLDER + " && mkdir -p " + RemoteTest.FEC_FOLDER);
		// Started before debug(), so the password dialog is answered from another thread while
		// this thread is inside the launch.
		CompletableFuture<String> password = Fixture.answer("FESA", PASSWORD, "OK");
		try {
			debug(REMOTE_FEC);
			password.get();
			Fixture.waitFor("Mixed.pid in the FEC's test folder", () -> new File(RemoteTest.FEC_FOLDER, "Mixed.pid").exists());
			// On another FEC, gdbserver runs the binary itself and listens on all interfaces at
			// port 46697.
			assertTrue(Fixture.text("FESA").contains(":/opt/fesa-libs:/usr/lib/;exec gdbserver 0.0.0.0:46697 "));
			assertTrue(Fixture.text("FESA").contains(" -instance DeviceData_" + PROJECT + ".instance"));
		} finally {
			// The launch returned by debug() is not kept here, so gdbserver is stopped by matching
			// its command line.
			Fixture.shell("pkill", "-f", "gdbserver 0.0.0.0:46697");
		}
	}
}
