package monitor.os.windows;

import monitor.os.SystemInformation;

/**
 * System information on Windows: settings under the application data folder.
 */
public class WindowsSystemInformation extends SystemInformation
{
	@Override
	protected String getSettingsParentDir()
	{
		String appData = System.getenv("APPDATA");
		return appData != null ? appData : System.getProperty("user.home");
	}
	
	@Override
	protected String getSettingsDirName()
	{
		return "monitor";
	}
}
