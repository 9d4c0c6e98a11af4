/*
 * Run-mode checker for server-only mode: scripts and binaries are checked for the S extension
 * alone, and the mode is reported as Server.
 */
package cern.fesa.plugin.launch.util;

public class ServerModeFilesChecker implements RunModeFilesChecker
{

	/**
	 * These are parallel one-entry arrays, returned as the same instances each time, so a caller's
	 * change to them is seen by later callers.
	 */
	private String[] extensions = { "S" };
	private String[] names = { "Server" };

	public ServerModeFilesChecker()
	{}

	@Override
	public boolean checkScripts(final String projectName, final String fecName)
	{
		return FesaLaunchUtils.checkScript(projectName, fecName, "S");
	}

	@Override
	public boolean checkBinaries(final String fecToProjectPath, final String projectName, final String fecName)
	{
		return FesaLaunchUtils.checkBinary(fecToProjectPath, projectName, fecName, "S");
	}

	@Override
	public String scriptsErrMsg()
	{
		return "Server mode script not found, try to compile again and / or add server mode to the executables in the deploy unit.";
	}

	@Override
	public String binariesErrMsg()
	{
		return "Server mode binary not found, try to compile again and / or add server mode to the executables in the deploy unit.";
	}

	@Override
	public String[] runModeFileExtensions()
	{
		return extensions;
	}

	@Override
	public String[] runModeNames()
	{
		return names;
	}

}
