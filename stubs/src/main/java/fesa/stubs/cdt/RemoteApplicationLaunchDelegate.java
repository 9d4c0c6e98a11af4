/*
 * Stand-in for Eclipse CDT's remote application debug launch (org.eclipse.cdt.launch.remoteApplicationLaunchType).
 * CDT's debugger is a host program and is not rebuilt: this delegate reads the attributes that the FESA plug-in sets,
 * connects to the gdbserver port and logs whether it reached it, for which program, with which library paths.
 */
package fesa.stubs.cdt;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

public class RemoteApplicationLaunchDelegate extends LaunchConfigurationDelegate {

	private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(RemoteApplicationLaunchDelegate.class.getName());

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		String program = configuration.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "");
		String host = configuration.getAttribute("org.eclipse.cdt.dsf.gdb.HOST", "");
		String port = configuration.getAttribute("org.eclipse.cdt.dsf.gdb.PORT", "");
		List<String> libraryPaths = configuration.getAttribute("org.eclipse.cdt.dsf.gdb.SOLIB_PATH", new ArrayList<String>());
		// Like gdb's "target remote", a refused connection is tried again for up to 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), 5000);
				LOGGER.info("Reached gdbserver at {}:{} for program {} with library paths {}", host, port, program, libraryPaths);
				return;
			} catch (IOException | NumberFormatException e) {
				if (!(e instanceof ConnectException) || System.currentTimeMillis() > end) {
					LOGGER.error("Could not reach gdbserver at {}:{} for program {}: {}", host, port, program, e.getMessage());
					return;
				}
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
