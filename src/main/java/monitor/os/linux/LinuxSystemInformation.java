package monitor.os.linux;

import monitor.os.SystemInformation;

/**
 * System information on Linux: settings in a hidden folder of the home folder.
 */
public class LinuxSystemInformation extends SystemInformation
{
	@Override
	protected String getSettingsParentDir()
	{
		return System.getProperty("user.home");
	}
	
	@Override
	protected String getSettingsDirName()
	{
		return ".monitor";
	}
}
