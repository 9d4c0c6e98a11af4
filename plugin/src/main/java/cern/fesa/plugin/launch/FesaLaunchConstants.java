/*
 * Holds the constants shared by the FESA launch code: the keys under which launch configuration
 * attributes are stored, the error texts shown to the user, and the pieces from which the delegate
 * builds shell commands, script names and the attributes of a CDT remote-debug launch.
 */
package cern.fesa.plugin.launch;

public interface FesaLaunchConstants {

	// fesa launch configuration type id
	String CONFIGURATION_TYPE_ID = "cern.fesa.plugin.launch.fesaLaunchConfigurationType";

	// constant of configuration attributes
	String FEC_NAME = "cern.fesa.plugin.launch.fecName";
	/**
	 * Attribute keys read from the launch configuration; RUN_MODE holds one of the three mode
	 * values below, and a run launch with any other value throws.
	 */
	String PROJECT_NAME = "cern.fesa.plugin.launch.projectName";
	String ADITIONAL_ARGUMENTS = "cern.fesa.plugin.launch.aditionalArguments";
	String RUN_MODE = "cern.fesa.plugin.launch.runMode";
	String MIXED_MODE = "cern.fesa.plugin.launch.mixedMode";
	String SERVER_MODE = "cern.fesa.plugin.launch.serverMode";
	String SERVER_RT_MODE = "cern.fesa.plugin.launch.serverRTMode";
	String SHARED_LIBRARIES = "cern.fesa.plugin.launch.sharedLibraries";
	String INSTANCE_FILE_NAME = "cern.fesa.plugin.launch.instanceFileName";

	// constant of error message
	String MIXED_BINARIES_ERR_MSG = "Mixed mode binary not found, try to compile again and / or add mixed mode to the executables in the deploy unit.";
	String SERVER_BINARIES_ERR_MSG = "Server mode binary not found, try to compile again and / or add server mode to the executables in the deploy unit.";
	String SERVER_RT_BINARIES_ERR_MSG = "Server + RT mode binaries not found, try to compile again and / or add both server and rt modes to the executables in the deploy unit.";
	String MIXED_SCRIPTS_ERR_MSG = "Mixed mode script not found, try to compile again and / or add mixed mode to the executables in the deploy unit.";
	String SERVER_SCRIPTS_ERR_MSG = "Server mode script not found, try to compile again and / or add server mode to the executables in the deploy unit.";
	String SERVER_RT_SCRIPTS_ERR_MSG = "Server + RT mode scripts not found, try to compile again and / or add both server and rt modes to the executables in the deploy unit.";
	String BINARY_FILES_ERR_MSG = "Binaries not found, try to compile again and / or add some modes to the executables in the deploy unit.";
	String ACCESS_DENIED_MSG = "Can't access the FEC, please check your access rights";
	String PORT_NOT_FOUND_MSG = "Couldn't find an open port in the FEC.";
	String WORKSPACE_NOT_ACCESSIBLE_MSG = "The local workspace is not accesible from the FEC.";
	String PASSWORD_NEEDED_MSG = "Please provide the root password to access the FEC:";

	// script
	String RUN_SCRIPT_NAME = "startManually_";
	/**
	 * Script names are built as RUN_SCRIPT_NAME + project + "_" + mode suffix + this extension, so
	 * project Foo debugged in mixed mode gives startManually_Foo_M.sh.
	 */
	String RUN_SCRIPT_EXTENSION = ".sh";

	// modes
	String SERVER_MODE_SUFFIX = "S";
	String RT_MODE_SUFFIX = "R";
	String MIXED_MODE_SUFFIX = "M";

	// file for process id
	String PID_EXTENSION = ".pid";

	// fec username
	String FEC_USER_NAME = "root";

	// ssh commands
	String SSH = "ssh";
	/**
	 * Forces pseudo-terminal allocation even though the ssh process started by the plugin has no
	 * terminal of its own.
	 */
	String SSH_FORCE_TTY_ARG = "-tt";
	String SSH_FORCE_PUBLIC_KEY_ARG = "-o PasswordAuthentication=no";

	// ssh default port
	int SSH_PORT = 22;

	// ssh commands arch
	String ARCH_ARG = "-arch";

	// commands
	String PID_COMMAND = "echo $$ > ";
	/**
	 * Joined with ';' into one shell line: "echo $$ > Mixed.pid" records the shell's PID, then
	 * exec replaces that shell with the program, so the recorded PID stays that of the program.
	 */
	String EXEC_COMMAND = "exec ";
	/**
	 * The delegate appends ':' plus each configured shared library path to this export.
	 */
	String LD_LIB_PATH = "export LD_LIBRARY_PATH=$LD_LIBRARY_PATH";
	String INSTANCE_ATTR = "-instance";

	// constant of launch configuration
	String REMOTE_TCP_ATTR = "org.eclipse.cdt.dsf.gdb.REMOTE_TCP";
	/**
	 * Keys of the CDT gdb remote launch created for debugging; the port is stored as a string.
	 */
	String HOST_ATTR = "org.eclipse.cdt.dsf.gdb.HOST";
	String PORT_ATTR = "org.eclipse.cdt.dsf.gdb.PORT";
	String SHARED_LIB_ATTR = "org.eclipse.cdt.dsf.gdb.SOLIB_PATH";

}
