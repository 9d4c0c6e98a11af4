/*
 * Launches that must fail before any process starts, each returning the label texts of the last
 * dialog answered so the message can be checked. The access cases answer the FESA password prompt
 * in a chain, and the file cases delete one start script or binary from the fresh project.
 */
package cern.fesa.plugin.launch.tests;

import static cern.fesa.plugin.launch.tests.Fixture.LOCAL_FEC;
import static cern.fesa.plugin.launch.tests.Fixture.REMOTE_FEC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import org.eclipse.debug.core.ILaunch;
import org.junit.Test;

import cern.fesa.plugin.launch.FesaLaunchConstants;

/** What the user is shown when access is refused or the deploy unit lacks files. */
public class ErrorPathsTest {

	private static String launchAnswering(String fec, String runMode, CompletableFuture<String> dialogs) throws Exception {
		ILaunch launch = Fixture.config("Errors", fec, runMode, "").launch("run", null);
		// A refused or incomplete launch must create no process at all.
		assertEquals(0, launch.getProcesses().length);
		return dialogs.get();
	}

	@Test
	public void refusedAccessAndCancelShowTheAccessError() throws Exception {
		Fixture.project();
		// Empty, wrong, then no input: each answer is chained to the one before, so the dialogs
		// are taken in order. The texts returned come from the last one, the access error.
		String refused = launchAnswering(REMOTE_FEC, FesaLaunchConstants.MIXED_MODE, Fixture.answer("FESA", "", "OK")
				.thenCompose(empty -> Fixture.answer("FESA", "wrong", "OK")).thenCompose(wrong -> Fixture.answer("FESA", null, "OK")));
		assertTrue(refused, refused.contains(FesaLaunchConstants.ACCESS_DENIED_MSG));
		// Cancel on the prompt leads to the same access error.
		String cancelled = launchAnswering(REMOTE_FEC, FesaLaunchConstants.MIXED_MODE, Fixture.answer("FESA", null, "Cancel")
				.thenCompose(cancel -> Fixture.answer("FESA", null, "OK")));
		assertTrue(cancelled, cancelled.contains(FesaLaunchConstants.ACCESS_DENIED_MSG));
	}

	@Test
	public void missingScriptsOrBinariesShowTheCheckersMessage() throws Exception {
		String location = Fixture.project().getLocation().toString();
		new File(location + "/src/test/" + LOCAL_FEC + "/startManually_DeployUnit_M.sh").delete();
		String scripts = launchAnswering(LOCAL_FEC, FesaLaunchConstants.MIXED_MODE, Fixture.answer("FESA Launch", null, "OK"));
		assertTrue(scripts, scripts.contains(FesaLaunchConstants.MIXED_SCRIPTS_ERR_MSG));
		// The mixed script is already gone, but server and real-time mode does not need it, so
		// only the missing _R binary is reported.
		new File(location + "/build/bin/x86_64/DeployUnit_R").delete();
		String binaries = launchAnswering(LOCAL_FEC, FesaLaunchConstants.SERVER_RT_MODE, Fixture.answer("FESA Launch", null, "OK"));
		assertTrue(binaries, binaries.contains(FesaLaunchConstants.SERVER_RT_BINARIES_ERR_MSG));
	}
}
