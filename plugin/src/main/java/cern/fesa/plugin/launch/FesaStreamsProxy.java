package cern.fesa.plugin.launch;

import java.io.IOException;

import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.debug.core.model.IStreamsProxy2;

/**
 * Proxy holding one FESA monitor for stdout and one for stderr. Input is not supported.
 */
public class FesaStreamsProxy implements IStreamsProxy, IStreamsProxy2 {
	
	/**
	 * Process output monitor
	 */
	private FesaOutputStreamMonitor fOutputMonitor;
	
	
	/**
	 * Process error monitor
	 */
	private FesaOutputStreamMonitor fErrorMonitor;
	
	/**
	 * Whether this proxy has been closed
	 */
	private boolean fClosed;

	/**
	 * Constructs a new stream proxy on the given process.
	 * 
	 * @param process the process to create a proxy for
	 */
	public FesaStreamsProxy(Process process, String launchName) {
		// With no process, both monitors stay null and the getters return null.
		if (process == null) {
			return;
		}
		fOutputMonitor = new FesaOutputStreamMonitor(process.getInputStream(), launchName);
		fErrorMonitor = new FesaOutputStreamMonitor(process.getErrorStream(), launchName);
		fOutputMonitor.startMonitoring(); 
		fErrorMonitor.startMonitoring();
	}

	public void close() {
		// Marks the proxy closed and returns the previous state, so only the first close joins the
		// reader threads.
		if (isClosed(true) || fOutputMonitor == null) {
			return;
		}
			
		fOutputMonitor.close();
		fErrorMonitor.close();
	} 
	
	/**
	 * Sets whether this stream proxy has been closed, and
	 * returns the previous state. Synchronized for thread-safe update.
	 * 
	 * @param setClosed whether to mark the proxy as closed
	 * @return whether the stream was previously closed
	 */
	private synchronized boolean isClosed(boolean setClosed) {
		boolean closed = fClosed;
		if (setClosed) {
			fClosed = true;
		}
		return closed;
	}

	/**
	 * Kills this stream proxy. Streams can no longer be used. 
	 * Stream output remains unchanged.
	 */
	public void kill() {
		// Marks the proxy closed, so a later close() returns without joining the reader threads.
		synchronized (this) {
			fClosed= true;
		}
		if (fOutputMonitor != null) {
			fOutputMonitor.kill();
			fErrorMonitor.kill();
		}
	}
	
	public IStreamMonitor getErrorStreamMonitor() {
		return fErrorMonitor;
	}

	public IStreamMonitor getOutputStreamMonitor() {
		return fOutputMonitor;
	}

	public void write(String input) throws IOException {
		// Writing input and closing input both always throw.
		throw new IOException();
	}

	public void closeInputStream() throws IOException {
		throw new IOException();
	}
}
