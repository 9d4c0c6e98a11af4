/*
 * Static helpers that prepare a launch on a FEC. They probe SSH access with JSch by running an
 * echo command and scanning its output, and they decide the run mode from which start scripts
 * exist in the local workspace project. They also build the binary and test-folder paths. Sharing
 * exports the workspace project over NFS with sudo and mounts it on the FEC under a fresh random
 * folder in /tmp, and the returned folder must later be handed to revertShareProject, which undoes
 * those steps. Each local sudo process gets the password on its standard input through
 * writePassword.
 */
package cern.fesa.plugin.launch.util;

import static cern.fesa.plugin.launch.FesaLaunchConstants.FEC_USER_NAME;
import static cern.fesa.plugin.launch.FesaLaunchConstants.SSH_PORT;

import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.launch.ui.PasswordDialog;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import gsi.fesa.plugin.logging.LoggingManagerConsole;
import gsi.fesa.utils.logging.ILogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.swt.widgets.Display;

/**
 * Utility class for launching servers
 *
 */
public class FesaLaunchUtils
{
	private static final ILogger LOGGER = LoggingManagerConsole.getConsoleLogger(FesaLaunchUtils.class.getName());

	/**
	 *
	 * Check if the specified host can be accessed using ssh
	 *
	 * @param fecName
	 * @return
	 */
	public static boolean canAccess(final String fecName, final String password)
	{
		// A null password means there are no credentials, so the method reports no access without
		// trying to connect.
		if (password == null)
		{
			return false;
		}

		try
		{
			final String hostname = InetAddress.getLocalHost().getHostName();

			// This is a substring test, not an equality test: a local host named devfec01 matches
			// FEC fec01, and access is then assumed without any SSH check.
			if (hostname.contains(fecName))
			{
				return true; // Local host is always accessible
			}
			LOGGER.info("Trying to access the FEC {} via ssh.", fecName);

			// Check access
			final JSch jsch = new JSch();
			// The login uses the fixed FEC_USER_NAME on SSH_PORT with the given password.
			final Session session = jsch.getSession(FEC_USER_NAME, fecName, SSH_PORT);
			session.setPassword(password);

			jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");

			final Properties prop = new Properties();
			// Host keys are checked against the user's ~/.ssh/known_hosts with
			// StrictHostKeyChecking=yes, so connect() throws for a FEC whose key is absent or
			// different there, and the catch below turns that into false.
			prop.setProperty("StrictHostKeyChecking", "yes");
			session.setConfig(prop);

			System.out.println("Establishing Connection...");
			session.connect();

			// The exec channel runs echo on the FEC, and seeing its text come back shows that both
			// login and command execution worked.
			final Channel channel = session.openChannel("exec");
			((ChannelExec) channel).setCommand("echo huhu");
			channel.connect();

			final InputStream output = channel.getInputStream();
			// Reading byte by byte until -1 drains stdout until the remote command ends and the
			// stream closes. Each byte is cast to a char, which matches the text only for
			// single-byte output.
			int readByte = output.read();
			final StringBuilder outputBuffer = new StringBuilder();
			while (readByte != -1)
			{
				outputBuffer.append((char) readByte);
				System.out.print((char) readByte);
				readByte = output.read();
			}

			// This is a substring check, so a trailing newline or any extra output still counts as
			// success.
			final boolean bReturn = outputBuffer.toString().contains("uhu");

			channel.disconnect();
			LOGGER.info("Disconnected from echo channel");
			session.disconnect();
			LOGGER.info("Disconnected from " + fecName);

			if (bReturn)
			{
				LOGGER.info("FEC {} is accessible via SSH.", fecName);

				return true;
			}
			LOGGER.error("FEC {} is not accessible via SSH.", fecName);

			return false;
		}
		catch (final Exception e)
		{
			// Any failure lands here and gives false, whether it is the host name lookup,
			// authentication, the host key check or reading the channel.
			System.err.println(e.getMessage());
			LOGGER.error(e.getMessage());
		}

		return false;

	}

	/**
	 *
	 * Check if the FEC can access the path specified
	 *
	 * @param fecName
	 * @param path
	 * @return
	 */
	public static boolean canFecAccessPath(final String fecName, final String path, final String password)
	{

		try
		{

			final String hostname = InetAddress.getLocalHost().getHostName();

			// This is the same local-host shortcut as in canAccess, so the path itself is not
			// checked when the names match.
			if (hostname.contains(fecName))
			{
				return true; // Local host is always accessible
			}
			LOGGER.info("Check access to FEC {} ({})", fecName, path);

			// Check access
			final JSch jsch = new JSch();
			final Session session = jsch.getSession(FEC_USER_NAME, fecName, SSH_PORT);
			session.setPassword(password);

			jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");

			final Properties prop = new Properties();
			prop.setProperty("StrictHostKeyChecking", "yes");
			session.setConfig(prop);

			LOGGER.info("Establishing Connection to FEC " + fecName);
			session.connect();

			// The && means echo runs only if cd into path succeeds, so huhu appears only when the
			// directory exists on the FEC and FEC_USER_NAME can enter it.
			final Channel channel = session.openChannel("exec");
			((ChannelExec) channel).setCommand("cd " + path + " && echo huhu");
			channel.connect();

			final InputStream output = channel.getInputStream();
			int readByte = output.read();
			final StringBuilder outputBuffer = new StringBuilder();
			while (readByte != -1)
			{
				outputBuffer.append((char) readByte);
				readByte = output.read();
			}

			LOGGER.info(outputBuffer.toString());
			channel.disconnect();
			LOGGER.info("Disconnected from cd channel");
			session.disconnect();
			LOGGER.info("Disconnected from " + fecName);

			// The result is also false when cd fails, because echo then never runs and the output
			// holds only the shell's error, if any.
			if (outputBuffer.toString().contains("uhu"))
			{
				LOGGER.info("FEC {} is accessible via SSH.", fecName);

				return true;
			}
			LOGGER.error("FEC {} is not accessible via SSH.", fecName);

			return false;

		}
		catch (final Exception e)
		{
			LOGGER.error(e.getMessage());
		}

		return false;

	}

	/**
	 *
	 * Check the run mode of the FEC
	 *
	 * @param fecName
	 * @return extension of the Mode
	 */
	public static String getRunMode(final String projectName, final String fecName)
	{

		// Mixed mode takes priority: when its M script exists, the S and R scripts are not
		// consulted at all.
		if (FesaLaunchUtils.checkScript(projectName, fecName, "M"))
		{
			return "cern.fesa.plugin.launch.mixedMode";
		}

		// Without an M script, S plus R gives the server+RT mode id and S alone gives the server
		// mode id. R alone or no script at all gives null.
		final boolean server = FesaLaunchUtils.checkScript(projectName, fecName, "S");
		final boolean realTime = FesaLaunchUtils.checkScript(projectName, fecName, "R");

		if (server && realTime)
		{
			return "cern.fesa.plugin.launch.serverRTMode";
		}
		else if (server)
		{
			return "cern.fesa.plugin.launch.serverMode";
		}

		return null;
	}

	/**
	 * validate if the password works with sudo command
	 *
	 * @param password
	 *            that needs to be validated
	 * @return boolean true if the password is correct, false if it is not
	 */
	public static boolean validatePassword(final String password)
	{
		// sudo -S reads the password from stdin. The echo with no arguments prints one empty line,
		// so any line of output shows that sudo accepted the password and ran the command.
		final ProcessBuilder pb = new ProcessBuilder("sudo", "-S", "echo");

		try
		{
			final Process process = pb.start();
			writePassword(process, password);
			final BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// readLine returns "" for the empty echo line and null only at end of stream, so a
			// rejected password, which leaves stdout empty, gives false.
			if (br.readLine() != null)
			{
				return true;
			}
			else
			{
				return false;
			}

		}
		catch (final IOException e)
		{
			// Failing to start sudo at all is also reported as an invalid password.
			return false;
		}
	}

	/**
	 * Passes the password to the standard input of a "sudo -S" process
	 *
	 * @param process
	 * @param password
	 */
	private static void writePassword(final Process process, final String password)
	{
		// Closing stdin in try-with-resources gives sudo end of input after the single password
		// line, so it does not wait for more.
		try (OutputStream stdin = process.getOutputStream())
		{
			stdin.write((password + "\n").getBytes());
		}
		catch (final IOException e)
		{
			// sudo may not ask for a password and exit before reading it
		}
	}

	/**
	 * Share project with FEC
	 *
	 * @param fecName
	 * @param projectName
	 * @return the temporary folder on the FEC below which the project is mounted
	 */
	public static String shareProject(final String fecName, final String projectName, final String password)
	{

		final String projectFolder = PluginUtils.getWorkspaceProject(projectName).toString();

		// A random UUID gives each share its own folder, for example /tmp/<uuid>/proj as the mount
		// point for project proj.
		final String tmpFolder = File.separator + "tmp" + File.separator + UUID.randomUUID().toString();

		final String mountPoint = tmpFolder + File.separator + projectName;

		try
		{
			// Share project via NFS
			PluginUtils.printlnToFesaConsole("Sharing project " + projectName + " with the FEC:");
			PluginUtils.printlnToFesaConsole("==================================");
			PluginUtils.printlnToFesaConsole("sudo exportfs -i -o rw " + fecName + ":" + projectFolder);
			// exportfs -i ignores /etc/exports, and -o rw grants only this FEC read-write access
			// to only this project folder. The console lines above merely show the user what this
			// builder runs.
			final ProcessBuilder pb = new ProcessBuilder("sudo", "-S", "exportfs", "-i", "-o", "rw", fecName + ":" + projectFolder);
			final Process export = pb.start();
			writePassword(export, password);
			// Each step waits for the previous one, so the folder is exported and the mount point
			// exists before the FEC mounts.
			export.waitFor();

			PluginUtils.printlnToFesaConsole("ssh " + fecName + " \"mkdir -p " + mountPoint + "\"");
			// The password is not handed to ssh, so this step relies on ssh logging in to the FEC
			// on its own.
			final ProcessBuilder mkdirBuilder = new ProcessBuilder("ssh", fecName, "mkdir -p " + mountPoint);
			mkdirBuilder.start().waitFor();

			// Mount project to the FEC
			final String hostname = InetAddress.getLocalHost().getHostName();

			PluginUtils.printlnToFesaConsole("ssh -tt " + fecName + " \"sudo mount -t nfs " + hostname + ":" + projectFolder + " " + mountPoint + "\"\n");
			// -tt forces a pseudo-terminal even though this process has none, which the remote
			// sudo may require. The NFS source is this host's name plus the exported folder.
			final ProcessBuilder mountBuilder = new ProcessBuilder("ssh", "-tt", fecName, "sudo mount -t nfs " + hostname + ":" + projectFolder + " " + mountPoint);

			mountBuilder.start().waitFor();

		}
		catch (InterruptedException | IOException e)
		{
			// Errors are only logged, and tmpFolder is still returned below, so the caller gets a
			// path even when nothing was mounted.
			LOGGER.error("Error in the sharing process in both FEC and local host");
		}
		return tmpFolder;
	}

	/**
	 * Remove share project with FEC
	 *
	 * @param fecName
	 * @param projectName
	 * @param tmpFolder
	 */
	public static void revertShareProject(final String fecName, final String projectName, final String tmpFolder, final String password)
	{

		try
		{
			// Remove sharing project via NFS
			PluginUtils.printlnToFesaConsole("Reverting share changes:");
			PluginUtils.printlnToFesaConsole("==================================");
			final String projectFolder = PluginUtils.getWorkspaceProject(projectName).toString();
			// The mount point is rebuilt exactly as in shareProject, so tmpFolder must be the
			// value that shareProject returned.
			final String mountPoint = tmpFolder + File.separator + projectName;
			// exportfs -u removes just the fecName:projectFolder export that shareProject added.
			final ProcessBuilder pb = new ProcessBuilder("sudo", "-S", "exportfs", "-u", fecName + ":" + projectFolder);
			final Process unexport = pb.start();
			writePassword(unexport, password);
			unexport.waitFor();
			PluginUtils.printlnToFesaConsole("sudo exportfs -u " + fecName + ":" + projectFolder);

			// Remove project from the FEC
			final ProcessBuilder umountBuilder = new ProcessBuilder("ssh", "-tt", fecName, "sudo umount " + mountPoint);
			// Unmounting comes before the rmdir calls, because rmdir only removes empty
			// directories and the mount point is not empty while mounted.
			umountBuilder.start().waitFor();

			PluginUtils.printlnToFesaConsole("ssh -tt " + fecName + " \"sudo umount " + mountPoint + "\"");

			final ProcessBuilder rmdirMountPointBuilder = new ProcessBuilder("ssh", fecName, "rmdir " + mountPoint);
			rmdirMountPointBuilder.start().waitFor();

			// tmpFolder is removed last, after the mount point inside it is gone, for the same
			// reason.
			final ProcessBuilder rmdirTmpFolderBuilder = new ProcessBuilder("ssh", fecName, "rmdir " + tmpFolder);
			rmdirTmpFolderBuilder.start().waitFor();

			PluginUtils.printlnToFesaConsole("ssh " + fecName + " \"rmdir " + mountPoint + "\"");
			PluginUtils.printlnToFesaConsole("ssh " + fecName + " \"rmdir " + tmpFolder + "\"\n");

		}
		catch (InterruptedException | IOException e)
		{
			LOGGER.error("Error reverting share process in both FEC and local host");
		}

	}

	/**
	 * The dialog reopens until getValue returns a non-empty string. syncExec runs it on the SWT UI
	 * thread and blocks the calling thread until it closes. A null value ends the loop and is
	 * returned as null.
	 */
	public static String getPassword()
	{

		final PasswordDialog dPass = new PasswordDialog("FESA", "Please provide the root password to access the FEC:");
		String password = "";
		while ("".equals(password))
		{
			Display.getDefault().syncExec(new Runnable()
			{
				@Override
				public void run()
				{
					dPass.open();
				}
			});
			password = dPass.getValue();
		}

		return password;

	}

	public static String getBinariesFolder(final String fecToProjectPath, final String projectName, final String fecName)
	{

		// For example, /tmp/u/proj gives /tmp/u/proj/build/bin/x86_64.
		return fecToProjectPath + File.separator + getRelativeBinariesFolder(fecToProjectPath, projectName, fecName);

	}

	public static String getRelativeBinariesFolder(final String fecToProjectPath, final String projectName, final String fecName)
	{

		// The folder is fixed, and all three parameters are ignored.
		return "build" + File.separator + "bin" + File.separator + "x86_64";
	}

	public static String getFecTestFolder(final String fecToProjectPath, final String projectName, final String fecName, final boolean stayLocal)
	{

		// stayLocal picks the project's own src/test/<fecName> below fecToProjectPath. Otherwise a
		// per-FEC folder is used, for example /opt/fesa/nfs/local/fec01/proj for FEC fec01 and
		// project proj.
		if (stayLocal)
		{
			return fecToProjectPath + File.separator + getRelativeFecTestFolder(fecName);
		}
		else
		{
			return "/opt/fesa/nfs/local/" + fecName + File.separator + projectName;
		}

	}

	public static String getRelativeFecTestFolder(final String fecName)
	{

		return "src" + File.separator + "test" + File.separator + fecName;
	}

	public static String getArchitecture(final String fecToProjectPath, final String projectName, final String fecName)
	{
		LOGGER.info("Trying to detect the architecture of FEC {}", fecName);

		final String folder = getFecTestFolder(fecToProjectPath, projectName, fecName, true);

		String script = null;
		// The first existing start script in the order M, S, R is chosen, and checkScript looks
		// for it in the local workspace only.
		for (final String mode : new String[] { "M", "S", "R" })
		{
			if (FesaLaunchUtils.checkScript(projectName, fecName, mode))
			{
				script = "startManually_" + projectName + "_" + mode + ".sh";
				break;
			}
		}

		if (script != null)
		{
			final String scriptPath = folder + File.separator + script;

			try
			{
				// The chosen script runs on the FEC from the test folder below fecToProjectPath,
				// with -arch as its argument.
				final ProcessBuilder pb = new ProcessBuilder("ssh", fecName, scriptPath + " " + "-arch");
				final Process p = pb.start();

				final BufferedReader bf = new BufferedReader(new InputStreamReader(p.getInputStream()));
				p.waitFor();
				// The first output line is taken as the architecture, and it is null if the script
				// printed nothing.
				return bf.readLine();

			}
			catch (final Exception e)
			{
				LOGGER.error("Error executing " + script + " to determine the FEC's architecture");
			}
		}

		// Null when no start script exists or the remote call fails.
		return null;

	}

	public static boolean checkScript(final String projectName, final String fecName, final String modeExtension)
	{
		LOGGER.info("Check whether the start script for deploy-unit {} exists for FEC {}, run mode {}", projectName, fecName, modeExtension);

		final String fecPath = PluginUtils.getWorkspaceProject(projectName) + File.separator + FesaLaunchUtils.getRelativeFecTestFolder(fecName);

		// For example, project proj, FEC fec01 and mode S give <workspace
		// project>/src/test/fec01/startManually_proj_S.sh.
		final String startScriptName = fecPath + File.separator + "startManually_" + projectName + "_" + modeExtension + ".sh";

		final File script = new File(startScriptName);
		return script.exists();
	}

	public static boolean checkBinary(final String fecToProjectPath, final String projectName, final String fecName, final String modeExtension)
	{

		LOGGER.info("Check whether the binary of deploy-unit {} exists", projectName);

		// fecToProjectPath and fecName only pass through to getRelativeBinariesFolder, which
		// ignores them, so the binary is always looked for in the local build/bin/x86_64.
		final String binPath = PluginUtils.getWorkspaceProject(projectName) + File.separator + getRelativeBinariesFolder(fecToProjectPath, projectName, fecName);

		final File binary = new File(binPath + File.separator + projectName + "_" + modeExtension);
		return binary.exists();
	}

}
