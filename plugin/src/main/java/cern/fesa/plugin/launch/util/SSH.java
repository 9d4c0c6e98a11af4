/*
 * Runs one command on a FEC over SSH with JSch, logging in by password and checking the host key
 * against ~/.ssh/known_hosts with strict checking. The command's output is echoed byte by byte to
 * standard output and the trace log. Nothing is returned, and failures are only logged.
 */
package cern.fesa.plugin.launch.util;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

/**
 *
 * Class for the SSH connection to a FEC
 *
 */
public class SSH
{
	private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(SSH.class.getName());

	public SSH()
	{}

	/**
	 * The call blocks until the remote command's output stream ends.
	 */
	public static void connect(final String fec, final String user, final String password, final int port, final String command)
	{
		try
		{
			final JSch jsch = new JSch();

			final Session session = jsch.getSession(user, fec, port);

			session.setPassword(password);

			jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");

			final Properties prop = new Properties();
			prop.setProperty("StrictHostKeyChecking", "yes");
			session.setConfig(prop);

			LOGGER.info("Establishing connection to FEC {} as user {}", fec, user);
			session.connect();

			final Channel channel = session.openChannel("exec");
			((ChannelExec) channel).setCommand(command);
			channel.connect();

			final InputStream output = channel.getInputStream();
			int readByte = output.read();
			final StringBuilder outputBuffer = new StringBuilder();
			// The loop ends only at end of stream. The isClosed check inside only logs the exit
			// status and does not stop reading.
			while (readByte != -1)
			{
				outputBuffer.append((char) readByte);
				LOGGER.trace("Read from FEC {}: {}", fec, (char) readByte);
				System.out.print((char) readByte);
				readByte = output.read();

				if (channel.isClosed())
				{
					LOGGER.error("Channel closed: " + channel.getExitStatus());
				}
			}

		}
		catch (final Exception e)
		{
			// Any failure ends the call with just this log entry, whether it is a rejected host
			// key, failed authentication or a read error.
			LOGGER.error("Connection to FEC {} failed: {}", fec, e.getMessage());
		}
	}
}
