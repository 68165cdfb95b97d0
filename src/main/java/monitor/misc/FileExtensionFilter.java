package monitor.misc;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that accepts folders and files with given extensions.
 */
public class FileExtensionFilter extends FileFilter
{
	private final String description;
	
	private final String[] extensions;
	
	/**
	 * @param description
	 *            the description shown in the chooser.
	 * @param extensions
	 *            the extensions, without the dot.
	 */
	public FileExtensionFilter(String description, String... extensions)
	{
		this.description = description;
		this.extensions = extensions;
	}
	
	public String[] getFileExtensions()
	{
		return this.extensions;
	}
	
	@Override
	public boolean accept(File file)
	{
		if (file.isDirectory())
		{
			return true;
		}
		String name = file.getName().toLowerCase();
		for (String extension : this.extensions)
		{
			if (name.endsWith("." + extension.toLowerCase()))
			{
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String getDescription()
	{
		return this.description;
	}
}
