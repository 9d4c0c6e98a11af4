/*
 * Runs the plugin's test classes inside a live workbench and turns the outcome into the process
 * exit code. start blocks in createAndRunWorkbench. When startup completes, the Advisor starts a
 * separate test thread, which records the counts in the Advisor's fields and asks the UI thread to
 * close the workbench. start then reads those counts.
 */
package cern.fesa.plugin.launch.tests;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Application "cern.fesa.plugin.launch.tests.app": starts the workbench, runs the test classes on a thread of their
 * own once startup is complete, prints "N passed, N failed", closes the workbench and exits 1 on any failure.
 */
public class TestApplication implements IApplication {

	static final Class<?>[] TESTS = { LoadTest.class, TabTest.class, ShortcutTest.class, RunLocalTest.class, RemoteTest.class, DebugTest.class, ErrorPathsTest.class,
			RulesTest.class };

	@Override
	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		Advisor advisor = new Advisor();
		try {
			PlatformUI.createAndRunWorkbench(display, advisor);
		} finally {
			display.dispose();
		}
		// Zero tests run also gives 1, so a run that never reached the tests does not pass.
		return (advisor.ran > 0 && advisor.failed == 0) ? EXIT_OK : Integer.valueOf(1);
	}

	@Override
	public void stop() {
	}

	static final class Advisor extends WorkbenchAdvisor {
		/**
		 * Written on the test thread and read by start only after the workbench has closed.
		 */
		int ran, failed;

		@Override
		public String getInitialWindowPerspectiveId() {
			return "org.eclipse.ui.resourcePerspective";
		}

		@Override
		public void initialize(IWorkbenchConfigurer configurer) {
			// Keeps the workbench from restoring or saving its window layout between runs.
			configurer.setSaveAndRestore(false);
		}

		@Override
		public void preStartup() {
			IEventBroker broker = PlatformUI.getWorkbench().getService(IEventBroker.class);
			// Tests run off the UI thread so it stays free for the work they hand it through sync
			// and asyncExec; running them on it would stall any test that waits for a dialog.
			broker.subscribe(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE, event -> new Thread(this::runTests, "FESA tests").start());
		}

		private void runTests() {
			try {
				Result r = new JUnitCore().run(TESTS);
				for (Failure f : r.getFailures()) {
					System.out.println("FAILED: " + f.getTestHeader());
					System.out.println(f.getTrace());
				}
				ran = r.getRunCount();
				failed = r.getFailureCount();
			} catch (Throwable t) {
				t.printStackTrace(System.out);
				failed++;
			}
			System.out.println((ran - failed) + " passed, " + failed + " failed");
			System.out.flush();
			// Closing must happen on the UI thread; once it closes, createAndRunWorkbench returns
			// and start computes the exit code.
			Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().close());
		}
	}
}
