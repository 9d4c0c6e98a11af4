/*
 * Run-mode checker for mixed mode: it checks for the single M start script and M binary through
 * FesaLaunchUtils and reports Mixed as its one mode name.
 */
package cern.fesa.plugin.launch.util;

public class MixedModeFilesChecker implements RunModeFilesChecker
{

	/**
	 * Entry i of extensions pairs with entry i of names. Both arrays are returned as the same
	 * instances on every call.
	 */
	private String[] extensions = { "M" };
	private String[] names = { "Mixed" };

	public MixedModeFilesChecker()
	{}

	@Override
	public boolean checkScripts(final String projectName, final String fecName)
	{
		return FesaLaunchUtils.checkScript(projectName, fecName, "M");
	}

	@Override
	public boolean checkBinaries(final String fecToProjectPath, final String projectName, final String fecName)
	{
		return FesaLaunchUtils.checkBinary(fecToProjectPath, projectName, fecName, "M");
	}

	@Override
	public String scriptsErrMsg()
	{
		return "Mixed mode script not found, try to compile again and / or add mixed mode to the executables in the deploy unit.";
	}

	@Override
	public String binariesErrMsg()
	{
		return "Mixed mode binary not found, try to compile again and / or add mixed mode to the executables in the deploy unit.";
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
