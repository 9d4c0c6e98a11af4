/*
 * Stand-in for the GSI FESA logging library, which no registry reached here serves: console loggers writing to
 * standard output (the workbench runs with -consoleLog).
 */
package gsi.fesa.plugin.logging;

import gsi.fesa.utils.logging.ILogger;

public class LoggingManagerConsole {

	public static ILogger getConsoleLogger(final String name) {
		return new ILogger() {

			@Override
			public void info(String message, Object... args) {
				log("INFO", name, message, args);
			}

			@Override
			public void error(String message, Object... args) {
				log("ERROR", name, message, args);
			}

			@Override
			public void trace(String message, Object... args) {
				log("TRACE", name, message, args);
			}
		};
	}

	/**
	 * Writes one line with level and name, each "{}" of the message replaced by the next argument; a Throwable given
	 * last is printed with its stack trace after the line.
	 */
	static void log(String level, String name, String message, Object... args) {
		StringBuilder line = new StringBuilder(level).append(' ').append(name).append(" - ");
		int from = 0;
		int next = 0;
		int at;
		while (next < args.length && (at = message.indexOf("{}", from)) >= 0) {
			line.append(message, from, at).append(args[next++]);
			from = at + 2;
		}
		line.append(message.substring(from));
		synchronized (System.out) {
			System.out.println(line);
			if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
				((Throwable) args[args.length - 1]).printStackTrace(System.out);
			}
		}
	}
}
