package cern.fesa.plugin.launch;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IFlushableStreamMonitor;
import org.eclipse.debug.internal.ui.views.console.ProcessConsole;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;

/**
 * Reads one process stream on its own thread. Text following an escape code with a colour entry
 * goes to a coloured console stream. All other text is appended to the contents and sent to
 * listeners.
 */
public class FesaOutputStreamMonitor implements IFlushableStreamMonitor {
	
	/**
	 * Underlying stream being monitored
	 */
	private InputStream fStream;
	
	/**
	 * Collection of listeners
	 */
	private ListenerList fListeners= new ListenerList();
	
	/**
	 * Whether output is buffered. If not buffered, content is not appended
	 * to contents, and contents is empty.
	 */
	private boolean fBuffered = true;
	
	/**
	 * the contents of the stream thus far.
	 */
	private StringBuffer fContents;
	
	/**
	 * Thread reading from the stream
	 */
	private Thread fThread;
	
	/**
	 * Size of buffer used to read stream
	 */
	private static final int BUFFER_SIZE= 8192;
	
	/**
	 * Set only by kill(). The read loop checks it before each read, so a read already blocked
	 * still completes first.
	 */
	private volatile boolean fKilled = false;

	private long lastSleep;
	
	/**
	 * Codes "31", "32", "33" and "36" map through streamsId to indexes 0 to 3 of streams. "39" has
	 * no entry, so its text goes to contents and listeners.
	 */
	private String FESA_ERROR_CODE = "31";
	
	private int FESA_ERROR_INDEX = 0;
	
	private String FESA_INFO_CODE = "32";
	
	private int FESA_INFO_INDEX = 1;
	
	private String FESA_WARNING_CODE = "33";
	
	private int FESA_WARNING_INDEX = 2;
	
	private String FESA_DEBUG_CODE = "36";
	
	private int FESA_DEBUG_INDEX = 3;
	
	private String FESA_TRACE_CODE = "39";
	
	/**
	 * Starts at the trace code, so text before the first escape goes to contents and listeners.
	 */
	private String currentStream = FESA_TRACE_CODE;

	private String launchName;
	
	/**
	 * Starts as a non-newline so that a leading newline in the very first chunk is kept.
	 */
	private char lastChar = 'a';
	
	private IOConsoleOutputStream[] streams;
	
	private Map<String, Integer> streamsId;

	/**
	 * Constructs a new monitor on the given stream
	 * 
	 * @param stream the stream to monitor
	 */
	public FesaOutputStreamMonitor(InputStream stream, String launchName) {
		fStream = new BufferedInputStream(stream, BUFFER_SIZE);
		fContents = new StringBuffer();
		streams = new IOConsoleOutputStream[4];
		streamsId = new HashMap<String, Integer>();
		streamsId.put(FESA_ERROR_CODE, FESA_ERROR_INDEX);
		streamsId.put(FESA_INFO_CODE, FESA_INFO_INDEX);
		streamsId.put(FESA_WARNING_CODE, FESA_WARNING_INDEX);
		streamsId.put(FESA_DEBUG_CODE, FESA_DEBUG_INDEX);
		this.launchName = launchName;
	}

	public synchronized void addListener(IStreamListener listener) {
		fListeners.add(listener);
	}

	/**
	 * Waits for the stream monitor thread to finish and removes all listeners.
	 * Stream contents remain unchanged.
	 */
	protected void close() {
		// Joins without a timeout, so this blocks until read() returns on EOF, kill or an
		// exception. Clearing fThread first makes a second close return at once.
		if (fThread != null) {
			Thread thread = fThread;
			fThread = null;
			try {
				thread.join();
			} catch (InterruptedException e) {
				// do nothing;
			}
			fListeners = new ListenerList();
		}
	} 
	
	/**
	 * Notifies all listeners that new output is available on this
	 * stream from the underlying stream.
	 * 
	 * @param text new output from this stream
	 */
	private void fireStreamAppended(String text) {
		getNotifier().notifyAppend(text);
	}

	public synchronized String getContents() {
		return fContents.toString();
	}

	/**
	 * Writes the given text to the console stream selected by the current
	 * color code, or otherwise appends it to the contents of this monitor
	 * and notifies all registered listeners.
	 * 
	 * @param s text read from the stream
	 * @throws IOException 
	 */
	private void write(String s) throws IOException {
		String wString;
		// Drops a newline that would directly follow another across two writes. This keeps a line
		// break split around an escape sequence from producing a blank line.
		if (lastChar == '\n' && s.charAt(0) == '\n') {
			wString = s.substring(1);
		}else {
			wString = s;
		}
		if(wString.length() > 0) {
			// Coloured text bypasses fContents and listeners entirely.
			if(streamsId.containsKey(currentStream)) {
				streams[streamsId.get(currentStream)].write(wString);
			}else {
				synchronized (this) {
					if (isBuffered()) {
						fContents.append(wString);
					}
					fireStreamAppended(wString);
				}
			}
			// lastChar is updated on both paths.
			lastChar = wString.charAt(wString.length()-1);
		}
	}

	/**
	 * The console is found by name equal to launchName. If none exists, a RuntimeException is
	 * thrown and the reading thread ends. Colours are set inside syncExec so they are applied on
	 * the display thread.
	 */
	private void initializeStreams() {
		ProcessConsole console = null;
		for(IConsole iConsole: ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			if(iConsole.getName().equals(launchName)) {
				console = (ProcessConsole) iConsole;
				break;
			}
		}
		if(console == null) {
			throw new RuntimeException("ProcessConsole for FESA process not created");
		}else {
			streams[0] = console.newOutputStream();
			streams[1] = console.newOutputStream();
			streams[2] = console.newOutputStream();
			streams[3] = console.newOutputStream();
			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					streams[streamsId.get(FESA_ERROR_CODE)].setColor(new Color(Display.getDefault(), 255, 0, 0));
					streams[streamsId.get(FESA_INFO_CODE)].setColor(new Color(Display.getDefault(), 40, 145, 40));
					streams[streamsId.get(FESA_WARNING_CODE)].setColor(new Color(Display.getDefault(), 235, 185, 0));
					streams[streamsId.get(FESA_DEBUG_CODE)].setColor(new Color(Display.getDefault(), 230, 0, 230));
				}
				
			});

		}
	}
	
	/**
	 * Reads from stream until EOF or this monitor is killed.
	 */
	private void read() {
		lastSleep = System.currentTimeMillis();
		long currentTime = lastSleep;
		int read = 0;
		byte[] bytes = new byte[BUFFER_SIZE];
		try {
			
	    	while (read >= 0) {
	    		if (fKilled) {
	    			// discard remaining output
	    			break;
	    		}
	    		
	    		read = fStream.read(bytes);
	    		
	    		if (read > 0) {
	    			// Streams are created on the first output, so the console only has to exist by
	    			// then.
	    			if(streams[0] == null) {
	    				initializeStreams();
	    			}
	    			// A run of line breaks collapses to one \n, e.g. "a\r\n\r\nb" becomes "a\nb".
	    			String text= new String(bytes, 0, read).replaceAll("\\R+", "\n");
	    			String preText;
	    			
	    			// Write text and, if necessary, forward to proper stream
	    			int index=text.indexOf(27);
	    			while(index != -1) {
	    				preText = text.substring(0, index);
	    				if (preText.length() > 0) {
	    					write(preText);
	    				}
	    				// An escape occupies 5 characters. While fewer than that remain, further reads
	    				// are appended so the whole code is present; at end of stream the cut code is dropped.
	    				while(index > text.length() - 5 && (read = fStream.read(bytes)) > 0) {
	    					text += new String(bytes, 0, read).replaceAll("\\R+", "\n");
	    				}
	    				if(read < 0) {
	    					text = "";
	    					break;
	    				}
	    				// For an escape at index 3, characters 5 and 6 become the code and the
	    				// text resumes at index 8.
	    				currentStream = text.substring(index+2, index+4);
	    				text = text.substring(index+5);
	    				index=text.indexOf(27);
	    			}
					if (text.length() > 0) {
						write(text);
					}
	    		}
	    		
	    		// make sure we're not hogging all the resources
	    		currentTime = System.currentTimeMillis();
	    		// Sleeps 1 ms at most once per second of reading.
	    		if ((currentTime - lastSleep) > 1000) {
	    			lastSleep = currentTime; 
	    			try { 
	    				Thread.sleep(1); 
	    			} catch (InterruptedException e1) {
					}
	    		}
	    	}
	    } catch (IOException ioe) {
	    	// An IOException after kill() is expected and is not logged.
	    	if (!fKilled ) {
	    		DebugPlugin.log(ioe);
	    	}
	    	return;
	    } catch (NullPointerException e) {
	    	// in order to kill the thread a null field is set, 
	    	// but this thread may be performing an operation on the
			// field at the same time
	    	if (!fKilled && fThread != null) {
	    		DebugPlugin.log(e);
	    	}
	    	return;
	    }
	    try {
			// Reached only on EOF or kill. The exception paths above return without closing.
			fStream.close();
		} catch (IOException e) {
			DebugPlugin.log(e);
		}
	}
	
	protected void kill() {
		fKilled = true;
	}

	public synchronized void removeListener(IStreamListener listener) {
		fListeners.remove(listener);
	}
	
	/**
	 * Does nothing while a thread exists. The thread is a daemon so it never keeps the JVM alive.
	 */
	protected void startMonitoring() {
		if (fThread == null) {
			fThread = new Thread(new Runnable() {
				public void run() {
					read();
				}
			}, "FESA output stream monitor");
			fThread.setDaemon(true);
			fThread.setPriority(Thread.MIN_PRIORITY);
			fThread.start();
		}
		
	}

	public synchronized void setBuffered(boolean buffer) {
		fBuffered= buffer;
	} 
	
	public synchronized void flushContents() {
		fContents.setLength(0);
	}
	
	public synchronized boolean isBuffered() {
		return fBuffered;
	}
	
	/**
	 * Returns a stream notifier
	 * 
	 * @return a notifier to notify listeners of new content
	 */
	private ContentNotifier getNotifier() {
		// A fresh notifier per call keeps fListener and fText private to one notification.
		return new ContentNotifier();
	}  

	/**
	 * A runnable that notifies a listener of content.
	 */
	class ContentNotifier implements ISafeRunnable {
 
		/**
		 * A listener to notify
		 */
		private IStreamListener fListener;

		/** 
		 * The text to notify the listener with
		 */
		private String fText;

		/**
		 * @see org.eclipse.core.runtime.ISafeRunnable#handleException(java.lang.Throwable)
		 */
		public void handleException(Throwable exception) {
			DebugPlugin.log(exception);
		}

		/**
		 * @see org.eclipse.core.runtime.ISafeRunnable#run()
		 */
		public void run() throws Exception {
			fListener.streamAppended(fText, FesaOutputStreamMonitor.this);
		}

		/**
		 * Notifies all listeners of the new text
		 */
		public void notifyAppend(String text) {
			if (text == null) {
				return;
			}
			fText= text;
			// Notification works over an array of the listeners, so a listener may be removed
			// while notification runs.
			Object[] copiedListeners= fListeners.getListeners();
			for (int i=0; i < copiedListeners.length; i++) {
				fListener= (IStreamListener)copiedListeners[i];
				// SafeRunner logs a listener's exception through handleException and carries on
				// with the remaining listeners.
				SafeRunner.run(this);
			}
			fListener=null;
			fText=null;
		}
	}
}
