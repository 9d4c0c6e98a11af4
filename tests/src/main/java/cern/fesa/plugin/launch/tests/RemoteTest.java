/*
 * Exercises the remote path to the FEC named localhost: a server and real-time run whose start
 * scripts are copied into the FEC folder, the check of whether the FEC can reach a path, and
 * sharing the project. Running scripts are found by pgrep on their path and killed by pkill in
 * finally.
 */
package cern.fesa.plugin.launch.tests;

import static cern.fesa.plugin.launch.tests.Fixture.PASSWORD;
import static cern.fesa.plugin.launch.tests.Fixture.PROJECT;
import static cern.fesa.plugin.launch.tests.Fixture.REMOTE_FEC;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import cern.fesa.plugin.launch.FesaLaunchConstants;
import cern.fesa.plugin.launch.util.FesaLaunchUtils;

/** Job 6: runs on another FEC over JSch as root, and the checks in front of it. */
public class RemoteTest {

	/**
	 * Folder on the FEC that the remote launch changes into; DebugTest empties it too.
	 */
	static final String FEC_FOLDER = "/opt/fesa/nfs/local/" + REMOTE_FEC + "/" + PROJECT;

	@Test
	public void serverAndRealTimeScriptsRunTogetherInTheFecFolderOverSsh() throws Exception {
		String test = Fixture.project().getLocation() + "/src/test/" + REMOTE_FEC;
		Fixture.shell("sh", "-c", "rm -rf " + FEC_FOLDER + " && mkdir -p " + FEC_FOLDER + " && cp -p " + test + "/* " + FEC_FOLDER);
		String server = FEC_FOLDER + "/startManually_" + PROJECT + "_S.sh";
		String realTime = FEC_FOLDER + "/startManually_" + PROJECT + "_R.sh";
		CompletableFuture<String> password = Fixture.answer("FESA", PASSWORD, "OK");
		// The launch runs on a thread of its own, leaving this thread free to wait for the
		// password answer and for the scripts.
		CompletableFuture<Void> launch = CompletableFuture.runAsync(() -> {
			try {
				Fixture.config("Remote run", REMOTE_FEC, FesaLaunchConstants.SERVER_RT_MODE, "").launch("run", null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, Fixture.THREADS);
		password.get();
		try {
			Fixture.waitFor("both start scripts on the FEC", () -> running(server) && running(realTime));
			// Once both scripts run, the launch call must also return within 10 seconds.
			launch.get(10, TimeUnit.SECONDS);
			assertTrue(running(server) && running(realTime));
			assertTrue(Fixture.text("FESA").contains("cd " + FEC_FOLDER + "/;exec " + realTime));
		} finally {
			Fixture.shell("pkill", "-f", FEC_FOLDER + "/startManually_");
		}
	}

	private static boolean running(String script) {
		try {
			// pgrep prints the matching pids, so empty output, or any failure, counts as not
			// running.
			return Fixture.shell("pgrep", "-f", script).trim().length() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void theFecMustReachTheWorkspacePath() throws Exception {
		String workspace = Fixture.project().getLocation().toString();
		assertTrue(FesaLaunchUtils.canFecAccessPath(REMOTE_FEC, workspace, PASSWORD));
		// A folder that does not exist below the project must be refused.
		assertFalse(FesaLaunchUtils.canFecAccessPath(REMOTE_FEC, workspace + "/missing", PASSWORD));
	}

	@Test
	public void aSharedProjectIsExportedToTheFecAlone() throws Exception {
		String workspace = Fixture.project().getLocation().toString();
		FesaLaunchUtils.shareProject(REMOTE_FEC, PROJECT, PASSWORD);
		// The trailing newline checks that the export goes to this host and this path with nothing
		// appended.
		Fixture.waitFor("the export to the FEC", () -> Fixture.text("FESA").contains("sudo exportfs -i -o rw " + REMOTE_FEC + ":" + workspace + "\n"));
	}
}
