/*
 * Stand-in for the GSI FESA logging library, which no registry reached here serves: the members the FESA launch
 * plug-in calls.
 */
package gsi.fesa.utils.logging;

/**
 * A logger whose messages take "{}" placeholders, each replaced by the next argument. A Throwable given as the last
 * argument is printed with its stack trace.
 */
public interface ILogger {

	void info(String message, Object... args);

	void error(String message, Object... args);

	void trace(String message, Object... args);
}
