/*
 * Run-mode checker for server plus real-time mode, which needs files for both the S and R
 * extensions. A check passes only when both exist.
 */
package cern.fesa.plugin.launch.util;

public class ServerRTModeFilesChecker implements RunModeFilesChecker
{

	/**
	 * These are parallel arrays in which S pairs with Server and R with RealTime, in that order.
	 */
	private String[] extensions = { "S",
			"R" };
	private String[] names = { "Server",
			"RealTime" };

	public ServerRTModeFilesChecker()
	{}

	@Override
	public boolean checkScripts(final String projectName, final String fecName)
	{
		// The && short-circuits, so the R script is looked up only after the S script is found,
		// and either one missing gives false.
		if (FesaLaunchUtils.checkScript(projectName, fecName, "S") && FesaLaunchUtils.checkScript(projectName, fecName, "R"))
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean checkBinaries(final String fecToProjectPath, final String projectName, final String fecName)
	{
		if (FesaLaunchUtils.checkBinary(fecToProjectPath, projectName, fecName, "S") && FesaLaunchUtils.checkBinary(fecToProjectPath, projectName, fecName, "R"))
		{
			return true;
		}
		return false;
	}

	@Override
	public String scriptsErrMsg()
	{
		return "Server + RT mode scripts not found, try to compile again and / or add both server and rt modes to the executables in the deploy unit.";
	}

	@Override
	public String binariesErrMsg()
	{
		return "Server + RT mode binaries not found, try to compile again and / or add both server and rt modes to the executables in the deploy unit.";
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
