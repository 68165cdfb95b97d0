package monitor.os;

import java.io.File;

/**
 * Information about the machine the program runs on.
 */
public abstract class SystemInformation
{
	/**
	 * Returns the Quartus installation folder (environment variable
	 * QUARTUS_ROOTDIR), or <code>null</code> when it is not set.
	 */
	public String getQuartusRootDir()
	{
		return System.getenv("QUARTUS_ROOTDIR");
	}
	
	/**
	 * Returns the Nios II installation folder (environment variable
	 * SOPC_KIT_NIOS2), or <code>null</code> when it is not set.
	 */
	public String getNiosRootDir()
	{
		return System.getenv("SOPC_KIT_NIOS2");
	}
	
	/**
	 * Returns the folder of the program's settings, which exists after the
	 * call.
	 */
	public String getSettingsDir()
	{
		File dir = new File(getSettingsParentDir(), getSettingsDirName());
		dir.mkdirs();
		return dir.getPath();
	}
	
	/**
	 * Returns the folder in which the settings folder lies.
	 */
	protected abstract String getSettingsParentDir();
	
	/**
	 * Returns the name of the settings folder.
	 */
	protected abstract String getSettingsDirName();
}
