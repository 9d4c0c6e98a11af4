/*
 * Checks, on the fresh example project, that the run mode follows the start scripts present and
 * that each checker needs exactly the files of its mode. Each call to file() rebuilds the project
 * through Fixture.project(), so the files deleted in one loop pass are back in the next.
 */
package cern.fesa.plugin.launch.tests;

import static cern.fesa.plugin.launch.tests.Fixture.LOCAL_FEC;
import static cern.fesa.plugin.launch.tests.Fixture.PROJECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import cern.fesa.plugin.launch.FesaLaunchConstants;
import cern.fesa.plugin.launch.util.FesaLaunchUtils;
import cern.fesa.plugin.launch.util.MixedModeFilesChecker;
import cern.fesa.plugin.launch.util.RunModeFilesChecker;
import cern.fesa.plugin.launch.util.ServerModeFilesChecker;
import cern.fesa.plugin.launch.util.ServerRTModeFilesChecker;

/** The run mode found from the start scripts present, and the files each run mode's checker asks for. */
public class RulesTest {

	/**
	 * Every call deletes and recreates the project, restoring all of its files.
	 */
	private static File file(String path) throws Exception {
		return new File(Fixture.project().getLocation().toString(), path);
	}

	private static final String SCRIPTS = "src/test/" + LOCAL_FEC + "/startManually_" + PROJECT + "_";

	@Test
	public void runModeFollowsTheScriptsPresent() throws Exception {
		// The order of preference is mixed, then server and real-time, then server, then null once
		// no script is left.
		assertEquals(FesaLaunchConstants.MIXED_MODE, FesaLaunchUtils.getRunMode(PROJECT, LOCAL_FEC));
		File mixed = file(SCRIPTS + "M.sh");
		mixed.delete();
		assertEquals(FesaLaunchConstants.SERVER_RT_MODE, FesaLaunchUtils.getRunMode(PROJECT, LOCAL_FEC));
		new File(mixed.getParent(), "startManually_" + PROJECT + "_R.sh").delete();
		assertEquals(FesaLaunchConstants.SERVER_MODE, FesaLaunchUtils.getRunMode(PROJECT, LOCAL_FEC));
		new File(mixed.getParent(), "startManually_" + PROJECT + "_S.sh").delete();
		assertNull(FesaLaunchUtils.getRunMode(PROJECT, LOCAL_FEC));
	}

	@Test
	public void checkersNeedEachScriptAndBinaryOfTheirMode() throws Exception {
		RunModeFilesChecker[] checkers = { new MixedModeFilesChecker(), new ServerModeFilesChecker(), new ServerRTModeFilesChecker() };
		String[] modes = { "M", "S", "R" };
		for (int i = 0; i < modes.length; i++) {
			File script = file(SCRIPTS + modes[i] + ".sh");
			// From <project>/src/test/<fec>/script, four levels up gives the project folder.
			String path = script.getParentFile().getParentFile().getParentFile().getParent();
			File binary = new File(path, "build/bin/x86_64/" + PROJECT + "_" + modes[i]);
			for (RunModeFilesChecker checker : checkers) {
				assertTrue(checker.checkScripts(PROJECT, LOCAL_FEC) && checker.checkBinaries(path, PROJECT, LOCAL_FEC));
			}
			script.delete();
			binary.delete();
			for (int c = 0; c < checkers.length; c++) {
				// Checker c fails when it owns mode i, and the server and real-time checker (c =
				// 2) also fails for the S and R files. For example, i = 1 fails the server checker
				// and that checker, and i = 0 fails the mixed checker only.
				boolean needs = c == i || (c == 2 && i > 0);
				assertEquals(checkers[c].getClass() + " " + modes[i], !needs, checkers[c].checkScripts(PROJECT, LOCAL_FEC));
				assertEquals(checkers[c].getClass() + " " + modes[i], !needs, checkers[c].checkBinaries(path, PROJECT, LOCAL_FEC));
			}
		}
	}
}
