/*
 * Wraps a FESA process started on a remote FEC through ssh. The constructor waits briefly, then
 * polls the FEC for a "<name>.pid" file in cdPath and deletes the file once it has been read.
 * terminate sends signal 2 to that PID over ssh and spins until the local process ends. It falls
 * back to the default terminate when no PID is known or the ssh call fails, then kills the stream
 * monitors. terminated closes them before the superclass marks the process ended.
 */
package cern.fesa.plugin.launch;

import cern.fesa.plugin.core.PluginUtils;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.debug.core.model.RuntimeProcess;

public class FesaRuntimeProcess extends RuntimeProcess {

	private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(FesaRuntimeProcess.class.getName());

	/**
	 * Each try is a full ssh round trip with no pause between tries.
	 */
	private static final int PID_MAX_TRIES = 100;

	String processPid;

	String fecName;

	String name;

	public FesaRuntimeProcess(ILaunch launch, Process process, String name, Map<String, String> attributes) {
		super(launch, process, name, attributes);
		// The attributes must carry fecName, used as the ssh host, and cdPath.
		fecName = attributes.get("fecName");
		this.name = name;
		try {
			// Wait 100ms before detecting the PID
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Runs inside the constructor, so construction blocks until a PID is read or all tries are
		// used.
		getPid(attributes.get("cdPath"));
	}

	private void getPid(String cdPath) {
		try {
			// For example, cdPath "/opt/run" and name "dev" give "cd /opt/run;cat dev.pid".
			String fecCommand = String.format("cd %s;cat %s.pid", cdPath, name);
			
			int tries = 0;			
			LOGGER.info("Trying to detect the PID of the launched FESA software.");
			do {
				ProcessBuilder pb = new ProcessBuilder("ssh", fecName, fecCommand);
				Process p = pb.start();
				BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
				p.waitFor();
				// readLine gives null when cat printed nothing, which keeps the loop polling.
				processPid = br.readLine();
				tries++;
			} while (processPid == null && tries != PID_MAX_TRIES);

			//PID found, remove .pid file.
			if(processPid != null) {
				fecCommand = fecCommand.replace("cat", "rm");
				
				ProcessBuilder pb = new ProcessBuilder("ssh", fecName, fecCommand);
				Process p = pb.start();
				p.waitFor();
				
				PluginUtils.printlnToFesaConsole("Detected PID for remote " + name + " process: " + processPid);
				LOGGER.info("Detected PID for remote " + name + " process: " + processPid);
			}else {
				PluginUtils.printlnToFesaConsole("Unable to detect remote PID for " + name + " process. Process will use terminate() at shutdown");
			}

		} catch (Exception e) {
			LOGGER.error("Unable to retrieve the PID for remote " + name + " process", e);
		}
	}

	@Override
	protected IStreamsProxy createStreamsProxy() {
		// The process label becomes the console name that the output monitors look up.
		return new FesaStreamsProxy(getSystemProcess(), getAttribute(ATTR_PROCESS_LABEL));
	}

	@Override
	public void terminate() throws DebugException {
		if(!isTerminated()) {
			try {
				if (processPid != null) {
						// Held here: the system process is dropped once the process monitor sees it end.
						Process process = getSystemProcess();
						PluginUtils.printlnToFesaConsole("Killing remote " + name + " process:");
						PluginUtils.printlnToFesaConsole("==================================");
						PluginUtils.printlnToFesaConsole("ssh -tt " + fecName + " \"kill -2 "+ processPid + "\"\n");
						// Signal 2 is SIGINT; -tt forces a terminal on the remote side.
						Process p = new ProcessBuilder("ssh", "-tt", fecName, "kill -2 " + processPid).start();
						p.waitFor();
						// Busy-waits until the local process exits after the remote one stops.
						while(process.isAlive()) {
							//WAIT
						}
				}else {
					super.terminate();
				}
			} catch (InterruptedException | IOException e) {
				e.printStackTrace();
				super.terminate();
			}
			
			if(getStreamsProxy() instanceof FesaStreamsProxy) {
				((FesaStreamsProxy)getStreamsProxy()).kill();
			}
		}
	}

	@Override
	protected void terminated() {
		// Closing joins the monitor threads, so remaining output is handled first.
		if(getStreamsProxy() instanceof FesaStreamsProxy) {
			((FesaStreamsProxy)getStreamsProxy()).close();
		}
		super.terminated();
	}

}
