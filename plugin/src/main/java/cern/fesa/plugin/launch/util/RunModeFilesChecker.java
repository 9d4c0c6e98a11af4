package cern.fesa.plugin.launch.util;

public interface RunModeFilesChecker
{

	/**
	 * Check that the start scripts for the run mode are present
	 *
	 * @param projectName
	 * @param fecName
	 * @return boolean true if the start scripts exist
	 */
	public boolean checkScripts(String projectName, String fecName);

	/**
	 * check that the binaries for the run mode are present
	 *
	 * @param projectName
	 * @param fecName
	 * @return boolean true if the binary exists
	 */
	public boolean checkBinaries(String fecToProjectPath, String projectName, String fecName);

	/**
	 * message for the error message in case not all required start scripts are present
	 *
	 * @return
	 */
	public String scriptsErrMsg();

	/**
	 * message for the error message in case not all required binaries are present
	 *
	 * @return
	 */
	public String binariesErrMsg();

	/**
	 * extensions of the run mode
	 *
	 * @return
	 */
	public String[] runModeFileExtensions();

	/**
	 * names of the run mode
	 *
	 * @return
	 */
	public String[] runModeNames();

}
