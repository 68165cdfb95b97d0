package monitor.architecture.nios2;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.Endianness;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.Devices;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.nios2.config.CachedCableStrings;
import monitor.architecture.nios2.config.PTFFile;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.ProgramType;
import monitor.architecture.nios2.config.SamplesStore;
import monitor.architecture.nios2.config.SystemConfig;
import monitor.architecture.nios2.debugger.NDebugger;
import monitor.architecture.nios2.ui.NUserInterface;
import monitor.misc.Tree;
import monitor.os.linux.LinuxSystemInformation;
import monitor.os.windows.WindowsSystemInformation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Nios2 extends Architecture
{
///////////////////////////////////////////////////////////////////////////////
//                                                                           //
//                             Instance Variables                            //
//                                                                           //
///////////////////////////////////////////////////////////////////////////////

	private NUserInterface ui;
	
	/**
	 * The filename of the Quartus installation directory.
	 */
	private String quartusRootDir;
	
	/**
	 * The filename of the Nios II installation directory.
	 */
	private String niosRootDir;
	
	/**
	 * The directory name of the Monitor Program installation directory. 
	 */
	private String monitorProgramRootDir;
	
	/**
	 * A cache of the cable names.
	 */
	private CachedCableStrings cableStrings;
	
	/**
	 * Current system configuration.
	 */
	private SystemConfig sysConfig;
	
	/**
	 * Directory where this program's settings are stored.
	 */
	private String settingsDir;

	/**
	 * Current program configuration.
	 */
	private ProgramConfig progConfig;
	
	/**
	 * The file name of the current configuration file.
	 */
	private String configFileName;
	
	private boolean configChanged;
	
	private SamplesStore samplesStore;
	
	private String osName;
	
///////////////////////////////////////////////////////////////////////////////
//                                                                           //
//                               Static Variables                            //
//                                                                           //
///////////////////////////////////////////////////////////////////////////////

	/**
	 * The Pattern object to match the "...: Assembler messages:" header line.
	 */
	private static final Pattern AS_MESSAGES = Pattern.compile(".+: Assembler messages:\\s*");
	
	/**
	 * The Pattern object to match generic GCC/GAS error and warning lines.
	 */
	public static final Pattern GCC_AS_WARN_ERROR = Pattern.compile(".+:\\d+:(?i: (error|warning):|) .+");
	
	/**
	 * The Pattern object to match LD error lines.
	 */
	private static final Pattern GCC_LD_ERROR = Pattern.compile("collect2: ld returned \\d+ exit status");

	/**
	 * The Pattern object to match LD warning lines.
	 */
	private static final Pattern LD_WARN = Pattern.compile("nios2-elf-ld: warning: .+");
	
	/**
	 * A static text color object to represent a build message color.
	 */
	public static final Color BUILD_MESSAGE_COLOR = Color.BLACK;

	/**
	 * A static Color object to represent a build error color.
	 */
	public static final Color BUILD_ERROR_COLOR = Color.RED;

	/**
	 * A static Color object to represent a build warning color.
	 */
	public static final Color BUILD_WARNING_COLOR = new Color(255, 128, 0);

	/**
	 * A static Color object to represent a build command color.
	 */
	public static final Color BUILD_COMMAND_COLOR = new Color(90, 90, 90);
	
	/**
	 * Valid data sizes for memory read/write operations for the Nios II. 
	 */
	public static final int[] MEMORY_ELEMENT_SIZES = { 1, 2, 4 };
	
	/**
	 * The default name of the Nios II configuration XML file element.
	 */
	private static final String NIOS2_CONFIG_ELEMENT = "nios2_config";
	
	/**
	 * The regular expression pattern to match Windows file paths inside of command parts. 
	 */
    private static final String SEPARATOR_CHARS = "/" + Pattern.quote(File.separator);
	/**
	 * Group 1 captures an optional opening double quote, and \1 requires the same quote at the
	 * end. A drive letter must be followed by at least one separator and one non-empty segment. So
	 * C:\a\b matches, while C: alone or C:\a\ with a trailing separator does not. Separators are
	 * '/' and the platform separator.
	 */
	private static final Pattern WINDOWS_FILE_PATH_PATTERN =
		Pattern.compile("(\"?)[A-Za-z]:(?:[" + SEPARATOR_CHARS + "][^" + SEPARATOR_CHARS + "]+)+\\1");
	
	/**
	 * The pattern to match a quoted string. 
	 */
	private static final Pattern QUOTED_STRING_PATTERN = Pattern.compile("\".*\"");
	
	/**
	 * The hash filename. 
	 */
	public static final String BSP_HASH_FILENAME = "Monitor_Program_sopcinfo_Hash";

///////////////////////////////////////////////////////////////////////////////
//                                                                           //
//                              Monitor Overrides                            //
//                                                                           //
///////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the name of our architecture, in this case "Nios II".
	 */
	@Override
	public String getName() {
		return "Nios II";
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public int getMemoryWordSize() {
		return 4;
	}
	
	@Override
	public int getMemoryAddressSize() {
		return 4;
	}
	
	@Override
	public int[] getMemoryElementSizes()
	{
		return MEMORY_ELEMENT_SIZES;
	}

	@Override
	public String getMemoryElementSizeName(int elemSize)
	{
		switch (elemSize)
		{
			case 1:
				return "byte";

			case 2:
				return "half-word";

			case 4:
				return "word";

			default:
				// Only the sizes listed in MEMORY_ELEMENT_SIZES have names.
				throw new IllegalArgumentException("Invalid Nios II memory element size.");
		}
	}
	
	@Override
	public Endianness getEndianness()
	{
		return Endianness.LITTLE;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public UserInterface getUserInterface() {
		return ui;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Detects the operating system and installation directories, then creates
	 * the user interface and devices.
	 */
	@Override
	public boolean init(String[] args) {
		// The name is lowercased so the OS checks here and elsewhere ignore case. An OS other than
		// Windows or Linux leaves sysInfo and the directory fields unset.
		osName = System.getProperty("os.name").toLowerCase();
		if (osName.contains("windows")) {
			sysInfo = new WindowsSystemInformation();
		} else if (osName.contains("linux")) {
			sysInfo = new LinuxSystemInformation();
		}
		// Set the directory variables above.
		if (sysInfo != null) {
			quartusRootDir       = stripTrailingSeparator(sysInfo.getQuartusRootDir());
			niosRootDir          = stripTrailingSeparator(sysInfo.getNiosRootDir());
			settingsDir          = stripTrailingSeparator(sysInfo.getSettingsDir());
			// The Monitor Program directory sits beside the Quartus root, at
			// <quartus>/../University_Program/Monitor_Program.
			monitorProgramRootDir = quartusRootDir + File.separator + ".."
				+ File.separator + "University_Program"
				+ File.separator + "Monitor_Program";
		}
			
		cableStrings = new CachedCableStrings(this);
		
		ui = new NUserInterface(this);
		
		devices = new NDevices();
		
		return true;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Performs a separate initialization such as reading the Monitor Program sample configurations file.
	 */
	public void initSamplesStore() {
		samplesStore = new SamplesStore(getMonitorProgramRootDir() + File.separator + "samples.xml");
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Cleanup after the use of Monitor Program (if there is any).
	 */
	@Override
	public void cleanup() {

	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the filename of the Quartus installation directory.
	 */
	public String getQuartusInstallDir() {
		return quartusRootDir;
	}

	///////////////////////////////////////////////////////////////////////////
		
	/**
	 * Returns the filename of the Nios II installation directory.
	 */
	public String getNiosInstallDir() {
		return niosRootDir;
	}
	
	/**
	 * Returns the directory name where this program's settings are stored.
	 */
	@Override
	public String getSettingsDir() {
		return settingsDir;
	}
	
	/**
	 * Returns the directory where this program is installed.
	 */
	@Override
	public String getMonitorProgramRootDir() {
		return monitorProgramRootDir;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the name of the OS that this program is running on.
	 */
	public String getOSName() {
		return osName;
	}
	
	//////////////////////////////////////////////////////////

	/**
	 * Returns the file name of the recent configuration files listing.
	 */
	@Override
	public String getRecentConfigListingFileName() {
		return settingsDir + File.separator + "recentFiles.dat";
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns a cache of the cable strings.
	 */
	public CachedCableStrings getCableStrings() {
		return cableStrings;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Initializes the appropriate Debugger instance type.
	 */
	@Override
	protected Debugger createDebugger() {
		return new NDebugger(this);
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Builds and returns the process builder for the given command.
	 */
	public ProcessBuilder executeCommand(String[] commandParts) {
		// Act on OS respectively.
		String[] fullCommand;
		if (osName.contains("windows")) {
			fullCommand = composeWindowsExecuteCommand(commandParts);
		} else if (osName.contains("linux")) {
			fullCommand = composeLinuxExecuteCommand(commandParts);
		} else { // Unsupported OS.
			fullCommand = commandParts;
		}
		
		// Create the process builder for the command.
		ProcessBuilder procBuilder = new ProcessBuilder(fullCommand);
		
		// Add the SOPC Builder path to the environment variables.
		Map<String, String> env = procBuilder.environment();
		String SOPC_BUILDER_PATH = env.get("SOPC_BUILDER_PATH");
		if (SOPC_BUILDER_PATH == null) {
			SOPC_BUILDER_PATH = "";
		}
		// The Nios II root is prepended only if it does not already appear, using '+' as the
		// joiner. For example, an unset variable becomes "<niosRoot>+".
		if (SOPC_BUILDER_PATH.indexOf(niosRootDir) == -1) {
			SOPC_BUILDER_PATH = niosRootDir + "+" + SOPC_BUILDER_PATH;
		}
		env.put("SOPC_BUILDER_PATH", SOPC_BUILDER_PATH);
		
		// Redirect errors and outputs into the same stream while they are executed.
		procBuilder.redirectErrorStream(true);
		
		return procBuilder;
	}

	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the current system configuration, null if there is none or invalid.
	 */
	public SystemConfig getSystemConfig() {
		return sysConfig;
	}
	
	/**
	 * Sets the system configuration object.
	 */
	public void setSystemConfig(SystemConfig sysConfig) {
		// sysConfig must not be null here, because hasChanged is called on it.
		configChanged |= sysConfig.hasChanged();
		this.sysConfig = sysConfig;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the current program configuration, null if there is none or invalid.
	 */
	public ProgramConfig getProgramConfig() {
		return progConfig;
	}
	
	/**
	 * Sets the program configuration object.
	 */
	public void setProgramConfig(ProgramConfig progConfig) {
		// Replacing the program config with null counts as a change only if an earlier config
		// existed and was not a blank SREC config. The flag is sticky and is cleared only by save,
		// load or newConfig.
		configChanged |= (progConfig != null) ? progConfig.hasChanged()
			: (this.progConfig != null && ! this.progConfig.isBlankSRECConfig());
		this.progConfig = progConfig;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Sets the debugger instance variable (if a different debugger is used).
	 */
	public void setDebugger(Debugger debugger) {
		this.debugger = debugger;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Downloads the given SOF file.
	 * 
	 * @param file
	 *           The SOF file to download.
	 * @param mode
	 *           JTAG or AS (used by quartus_pgm as -m command-line parameters).
	 * 
	 * @return true if successful, false otherwise.
	 */
	public boolean downloadSOFFile(String file, String mode) {
		String s = null;
		boolean result = false; 
		
		try {
			// Run quartus_pgm as follows: quartus_pgm -c <cable> -m <mode> -o "P;<filename>"
			ProcessBuilder pb = executeCommand(new String[] {
				getQuartusInstallDir() + File.separator + "bin" + File.separator + "quartus_pgm",
				"-c", getSystemConfig().getCable(),
				"-m", mode,
				"-o", "\"P;" + file + "\""
			});
			
			// Get the process's input stream to find warnings and errors.
			Process p = pb.start();
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
			BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			
			// Read the output from quartus_pgm.
			while ((s = stdInput.readLine()) != null) {
				Logger.info(s);
				if (s.contains("successful") && !s.contains("unsuccessful")) {
					result = true;
				}
			}
			while ((s = stdError.readLine()) != null) {
				Logger.error(s);
				result = false;
			}
			stdInput.close();
			stdError.close();
		} catch (IOException e) {
			Logger.error("Error loading programming file: (" + e + ")");
			result = false;
		}
		
		return result;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Compile the current program.
	 * 
	 * @return true if compilation succeeded, false otherwise.
	 */
	@Override
	public boolean compileProgram() {
		// Make sure the system configuration is valid.
		if (sysConfig == null || !sysConfig.isValid()) {
			buildMessage("Invalid system configuration.", BUILD_ERROR_COLOR);
			return false;
		}

		if (progConfig == null) {
			buildMessage("Invalid program configuration.", BUILD_ERROR_COLOR);
			return false;
		}
		
		// Compile according to the program type.
		boolean compileSuccess = true;
		switch (progConfig.getProgramType()) {
			case ASSEMBLY:
				compileSuccess = compileAssemblyProgram();
				break;
			
			case C:
				compileSuccess = compileCProgram();
				break;

			case BSP:
				compileSuccess = true;
				
				// For BSP programs the app is built only if BSP generation (when required)
				// succeeded.
				if (generateBSPRequired()) {
					compileSuccess = generateBSP();
				}
				
				compileSuccess = compileSuccess && generateAndBuildApp();
				break;
				
			case ELF:
				// ELF programs are not compiled, but they still go through SREC generation below.
				compileSuccess = true;
				break;
			
			default:
				throw new IllegalStateException("Invalid Nios II program type.");
		}
		
		// If compile successful, generate the SREC file.
		if (compileSuccess) {
			return generateSRECFile();
		} else {
			return false;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Verifies if the BSP needs to be regenerated. BSP must be regenerated if 
	 * the .sopcinfo file is modified.
	 * 
	 * @return true is BSP needs to be regenerated, false otherwise.
	 */
	private boolean generateBSPRequired() {
		// BSP must be regenerated if the .sopcinfo file is modified. 
		// Check if the settings.bsp and sopcinfo file both exist in the proper location.
		String projectDirectory = configFileName.substring(0, configFileName.lastIndexOf(File.separator));
		// The sopcinfo name is the PTF name with its extension replaced. For example,
		// /hw/system.ptf gives /hw/system.sopcinfo.
		String systemPtfFileName = sysConfig.getSystemPTF().getFileName();
		String bspSettings = projectDirectory + File.separator + "BSP" + File.separator + "settings.bsp";

		// If file does not exist, then BSP generation required.
		if ( !Util.isFile(bspSettings) ) {
			return true;
		}
		
		// Form the sopcinfo file name from the system PTF file name.
		String sopcFileName = systemPtfFileName;
		int lastDot   = sopcFileName.lastIndexOf('.');
		int lastSlash = sopcFileName.lastIndexOf(File.separatorChar);
		if (lastDot > lastSlash) {
			sopcFileName = sopcFileName.substring(0, lastDot);
		}
		sopcFileName += ".sopcinfo";
		
		// If file sopcinfo does not exist, the BSP generation required.
		if ( !Util.isFile(sopcFileName) ) {
			return true;
		}

		// Retrieves the saved sopcinfo file hash.
		String hashFileName = projectDirectory + File.separator + "BSP" + File.separator + BSP_HASH_FILENAME;
		// The BSP is regenerated when settings.bsp, the sopcinfo file or the hash file is missing.
		// It is also regenerated when the hash can't be computed or read, or when the first line
		// of the hash file differs from the current MD5.
		if ( !Util.isFile(hashFileName) ) {
			return true;
		}
		String sopcinfoHash = Util.computeFileMD5(sopcFileName);
		if (sopcinfoHash == null) {
			return true;
		}
		
		String line = null;
		boolean regenerateBSP = false;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(hashFileName));
			line = in.readLine();
			
			// Check if the content of BSP hash file matches the hash of 
			// current .sopcinfo file. If they don't match, regenerate the BSP.
			if ( !sopcinfoHash.equals(line) ) {
				regenerateBSP = true;
			}			
		} catch (IOException e) {
			regenerateBSP = true;
		} finally {
			if (in != null) {
				try { 
					in.close();
				} catch (IOException e) {}
			}
		}
		
		return regenerateBSP;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Loads the current program through the Nios II debugger.
	 * 
	 * @return true if the program was loaded successfully, false otherwise.
	 */
	@Override
	public boolean loadProgram() {
		return getDebugger().loadProgram();
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Attempts to open the PDF document at the given file name using the
	 * user's default PDF viewing application.
	 */
	public void openPDFDocument(String pdfFileName) throws IOException {
		// Check which operating system it is. It will be needed to be used to run the correct command-line instruction.
		if (osName.contains("windows")) {
			// On Windows, use the file protocol handler.
			Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", pdfFileName });
		} else if (osName.contains("linux")) {
			// On Linux, it depends on the existing application on the system.
			try {
				// This runs if the user uses GNOME as their default graphical desktop.
				Runtime.getRuntime().exec(new String[] { "gnome-open", pdfFileName });
			} catch (IOException e) {
				// This runs if the user uses KDE as their default graphical desktop.
				Runtime.getRuntime().exec(new String[] { "kfmclient", "exec", pdfFileName });
			}
		} else {
			// The OS is not Windows or Linux.
			throw new IOException();
		}
	}

	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns true if the configuration has changed since the last load or save, 
	 * false otherwise.
	 */
	@Override
	public boolean hasConfigChanged() {
		// The sticky flag is combined with the live change state of both configs, so edits made
		// after the last set call are still reported.
		return (configChanged 
			|| (sysConfig != null && sysConfig.hasChanged())
			|| (progConfig != null && progConfig.hasChanged()));
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Resets to a blank configuration.
	 */
	@Override
	public void newConfig() {
		sysConfig = null;
		progConfig = null;
		devices = new NDevices();
		configFileName = null;
		configChanged = false;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Saves the current configuration of the system and program to an XML
	 * configuration file.
	 */
	@Override
	public void saveConfig(String fileName) throws ConfigurationSerializeException {
		// Create a DocumentBuilder using the DocumentBuilderFactory.
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;
		try {
			docBuilder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// Should not happen...
			throw new ConfigurationSerializeException("Could not create "
				+ "DocumentBuilder. (" + e + ")");
		}
		
		// Create a new XML document with the root element "nios2_config".
		Document doc = docBuilder.newDocument();
		Element elemRoot = (Element) doc.appendChild(doc.createElement(NIOS2_CONFIG_ELEMENT));
		
		// Save the system configuration to a new element under the root element.
		if (sysConfig != null) {
			sysConfig.save(doc, elemRoot);
		}
		
		// Save the program configuration to a new element under the root element.
		if (progConfig != null) {
			progConfig.save(doc, elemRoot);
		}
		
		// Normalize the XML document.
		doc.normalizeDocument();
		
		// Process all file paths such that they are relative to the project folder.
		Util.processXMLDocFilePaths(doc, 
			fileName.substring(0, fileName.lastIndexOf(File.separatorChar)), 
			true);
		
		// Transform the document into a file.
		TransformerFactory xmlTransFactory = TransformerFactory.newInstance();
		StreamSource configFileXSL = new StreamSource(Nios2.class.getResourceAsStream("config_file.xsl"));
		Transformer xmlTransformer;
		try {
			xmlTransformer = xmlTransFactory.newTransformer(configFileXSL);
		} catch (TransformerConfigurationException e) {
			// Should not happen...
			throw new ConfigurationSerializeException("Could not create "
				+ "Transformer. (" + e + ")");
		}
		DOMSource domSource = new DOMSource(doc);
		StreamResult xmlStream = new StreamResult(new File(fileName));
		try {
			xmlTransformer.transform(domSource, xmlStream);
		} catch (TransformerException e) {
			throw new ConfigurationSerializeException("Could not transform "
				+ "XML to file output stream. (" + e + ")");
		}

		// The file name and clean state are recorded only after the transform succeeds. A failed
		// save keeps the previous name and change flag.
		configFileName = fileName;
		configChanged = false;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Loads a configuration from an XML file.
	 */
	@Override
	public void loadConfig(String fileName) throws ConfigurationSerializeException {
		// Create a DocumentBuilder using the DocumentBuilderFactory.
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

		// Disable external entities and external DTDs.
		try {
			// Each feature is attempted on its own terms, and a parser that rejects one falls back
			// to its defaults without failing the load.
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// Feature not supported by this parser; continue with the defaults.
		}
		docFactory.setXIncludeAware(false);
		docFactory.setExpandEntityReferences(false);

		DocumentBuilder docBuilder;
		try {
			docBuilder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// Should not happen...
			throw new ConfigurationSerializeException("Could not create "
				+ "DocumentBuilder. (" + e + ")");
		}

		// Read the configuration file.
		Document doc;
		try {
			doc = docBuilder.parse(new File(fileName));
		} catch (SAXException e) {
			throw new ConfigurationSerializeException("Error parsing "
				+ "configuration file. (" + e + ")");
		} catch (IOException e) {
			throw new ConfigurationSerializeException("Error reading "
				+ "configuration file. (" + e + ")");
		}
		
		// Normalize the XML document.
		doc.normalizeDocument();
		
		// Process all file paths such that they are relative to the project folder.
		Util.processXMLDocFilePaths(doc, 
			fileName.substring(0, fileName.lastIndexOf(File.separatorChar)), 
			false);
		
		// Select the nios2_config element.
		NodeList nodeList = doc.getElementsByTagName(NIOS2_CONFIG_ELEMENT);
		
		// The file must contain exactly one root config element. Zero or duplicate elements are
		// rejected before any state is touched.
		if (nodeList.getLength() != 1) {
			throw new ConfigurationSerializeException("Invalid configuration "
				+ "file. Expected 1 '" + NIOS2_CONFIG_ELEMENT + "' element.");
		}
		
		// Load the children elements of the nios2_config element.
		Element elemRoot = (Element) nodeList.item(0);
		// newConfig also clears configFileName and recreates the devices. A load that fails below
		// therefore leaves a blank configuration with no file name.
		newConfig();
		try {
			// The system config can exist without the program config.
			sysConfig = new SystemConfig();
			sysConfig.load(doc, elemRoot);
			
			// The program element is optional, so a file holding only a system configuration loads
			// with progConfig null.
			if (elemRoot.getElementsByTagName("program").getLength() > 0) {
				progConfig = new ProgramConfig();
				progConfig.load(doc, elemRoot);
			} else {
				progConfig = null;
			}
		} catch (ConfigurationSerializeException e) {
			// Put the configuration back to the blank state, then rethrow the exception.
			sysConfig = null;
			progConfig = null;
			throw e;
		}
		
		configFileName = fileName;
		configChanged = false;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the configuration file name.
	 */
	public String getConfigurationFileName() {
		return configFileName;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Assembles and links the assembly source files of the program.
	 * @return true if compilation succeeded, false otherwise.
	 */
	private boolean compileAssemblyProgram() {
		String[] sourceFiles = progConfig.getSourceFiles();
		if (sourceFiles.length == 0) {
			buildMessage("No source files specified.", BUILD_ERROR_COLOR);
			return false;
		}
		
		// Check if the file nios_macros.s exists in the Nios II include directory.
		String niosMacros = niosRootDir + File.separator + "components"
			+ File.separator + "altera_nios2" + File.separator + "sdk" 
			+ File.separator + "inc" + File.separator + "nios_macros.s";
		if (!Util.isFile(niosMacros)) {
			// Copy nios_macros.s from the monitor program include directory to 
			// the current Nios II build directory.
			String copyFromString = getMonitorProgramRootDir() + File.separator + "lib" + File.separator + "nios_macros.s";
			// The project directory is on the assembler's -I path, so the copied nios_macros.s can
			// be found there. A failed copy is logged and the build goes on.
			String directoryToCopyTo = configFileName.substring(0, configFileName.lastIndexOf(File.separator)); 
			String copyToString = directoryToCopyTo + File.separator + "nios_macros.s";
			try {
				Util.copyFile(copyFromString, copyToString);
			} catch (Exception e) {
				Logger.error("Could not copy nios_macros.s to project directory: " + e);
			}
		}

		// Generate object files from assembly files.
		buildMessage("Compiling source files...", BUILD_MESSAGE_COLOR);
		if (!generateAssemblyObjectFiles(sourceFiles)) {
			buildMessage("Compilation stopped.", BUILD_ERROR_COLOR);
			return false;
		}
		
		// Link object files.
		buildMessage("Linking...", BUILD_MESSAGE_COLOR);
		if (!linkAssemblyObjectFiles(sourceFiles)) {
			buildMessage("Compilation stopped.", BUILD_ERROR_COLOR);
			return false;
		}
		
		return true;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Generates object files from the given program assembly source 
	 * files and returns true if successful.
	 * 
	 * @param sourceFiles
	 * 			List of source files to assemble.
	 * 
	 * @return true if no errors occurred, false otherwise.
	 */
	private boolean generateAssemblyObjectFiles(String[] sourceFiles) {
		// configFileName must be set and contain a separator. Every build step derives the project
		// directory from it this way.
		String projectDirectory = configFileName.substring(0, configFileName.lastIndexOf(File.separator));
		String[] asParams = { "nios2-elf-as",
			"--gstabs",
			"-I",  niosRootDir + File.separator + "components" + File.separator + "altera_nios2" + File.separator + "sdk" + File.separator + "inc",
			"-I", projectDirectory,
			null,
			"-o", null
		};
		// These indices assume the fixed layout of asParams above: 9 elements, so the input is at
		// 6 and the output at 8. Reordering the array requires changing both.
		final int INPUT_FILE_INDEX = asParams.length - 3, OUTPUT_FILE_INDEX = asParams.length - 1;
		
		boolean errorFound = false;
		for (int i = 0; i < sourceFiles.length; i++) {
			// Set input source file to the one being assembled in this iteration.
			String sourceFileName = sourceFiles[i];
			asParams[INPUT_FILE_INDEX] = sourceFileName;
			
			// Form the output object file name.
			asParams[OUTPUT_FILE_INDEX] = projectDirectory + 
				File.separator + sourceFileName.substring(sourceFileName.lastIndexOf(File.separator) + 1) 
				+ ".o";

			// Run the nios2-elf-as with the correct command-line arguments.
			try {
				ProcessBuilder asProcBuilder = executeCommand(asParams);
				
				// Change working directory to the directory of the source file.
				asProcBuilder.directory(new File(sourceFileName).getParentFile());
				
				// Run the command.
				Process asProc = asProcBuilder.start();
				buildMessage(combineCommandParts(asParams), BUILD_COMMAND_COLOR);
				
				// Read the command's combined stdout and stderr.
				BufferedReader in = new BufferedReader(
					new InputStreamReader(asProc.getInputStream()));
				String line;
				// Continuation lines take the color of the last warning or error and start out
				// black. Only the matched lines themselves set errorFound.
				Color prevCl = Color.BLACK;
				while ((line = in.readLine()) != null) {
					Matcher m;
					
					// Process lines for warnings and errors.
					if ((m = GCC_AS_WARN_ERROR.matcher(line)).matches()) {
						// Color the lines accordingly.
						String type = m.group(1);
						Color cl;
						// If a line matches without a type word, group 1 is null and the line is
						// treated as an error. An example is file.s:12: message.
						if (type != null && type.equalsIgnoreCase("warning")) {
							cl = BUILD_WARNING_COLOR;
						} else {
							cl = BUILD_ERROR_COLOR;
							errorFound = true;
						}
						buildMessage(line, cl);
						prevCl = cl;
					} else if (AS_MESSAGES.matcher(line).matches()) {
						// Assembler messages header; skip this line.
						;
					} else {
						// Message; color with same color as the previous warning or error.
						buildMessage(line, prevCl);
					}
				}
				in.close();
			} catch (Exception e) {
				buildMessage("Error running nios2-elf-as. (" + e + ")", BUILD_ERROR_COLOR);
				return false;
			}
		}
		return ! errorFound;
	}
	
	/////////////////////////////////////////////////////////////////////
	
	/**
	 * Links the object files in projectDirectory and returns true if
	 * successful.
	 */
	private boolean linkAssemblyObjectFiles(String[] sourceFiles) {
		// Get the selected memory devices.
		long textSectionStart = getDevices().findMemoryDeviceByName(
			sysConfig.getTextMemoryDevice()).startAddress
			+ sysConfig.getTextMemoryStartOffset();
		long dataSectionStart = getDevices().findMemoryDeviceByName(
			sysConfig.getDataMemoryDevice()).startAddress 
			+ sysConfig.getDataMemoryStartOffset();
		
		// Form the output file name: <SOURCE_FILENAME_NOEXT>.elf.
		String projectDirectory = configFileName.substring(0, configFileName.lastIndexOf(File.separator));
		String outputFileName = 
			projectDirectory
			+ File.separator + sourceFiles[0].substring(
				sourceFiles[0].lastIndexOf(File.separator) + 1);
		int lastDot   = outputFileName.lastIndexOf('.');
		int lastSlash = outputFileName.lastIndexOf(File.separatorChar);
		// The extension is stripped only when the last dot is inside the file name and not in a
		// directory name. For example, /a.b/prog keeps its full name before .elf is added.
		if (lastDot != -1 && lastDot > lastSlash) {
			outputFileName = outputFileName.substring(0, lastDot);
		}
		outputFileName += ".elf";
		
		// Run nios2-elf-ld to link the object files.
		Vector<String> ldParams = new Vector<String>();
		ldParams.add("nios2-elf-ld");
		ldParams.add("--defsym"); ldParams.add("nasys_program_mem=0x"
			+ Util.longToHex(textSectionStart, 0));
		ldParams.add("--defsym"); ldParams.add("nasys_data_mem=0x"
			+ Util.longToHex(dataSectionStart, 0));
		NDevices.CPUDevice selectedCPU = getDevices().findCPUDeviceByName(sysConfig.getCPUDevice());
		// An address of -1 means the CPU has no such vector, so the matching --section-start is
		// left out.
		long exceptionAddress = selectedCPU.exceptionVectorAddress;
		if (exceptionAddress != -1) { // If there is an exception vector address,
			ldParams.add("--section-start");
			ldParams.add(".exceptions=0x" + Util.longToHex(exceptionAddress, 0));
		}
		long resetAddress = selectedCPU.resetVectorAddress;
		if (resetAddress != -1) { // If there is a reset vector address,
			ldParams.add("--section-start");
			ldParams.add(".reset=0x" + Util.longToHex(resetAddress, 0));
		}
		// -e sets the entry point. -u forces the start symbol to be treated as undefined so the
		// object defining it is linked in.
		ldParams.add("-e"); ldParams.add(progConfig.getStartSymbol());
		ldParams.add("-u"); ldParams.add(progConfig.getStartSymbol());
		ldParams.add("--script");
		ldParams.add(getMonitorProgramRootDir() + File.separator + "build" + File.separator + "nios_as_build.ld");
		ldParams.add("-g");
		ldParams.add("-o"); ldParams.add(outputFileName);
		
		for (int i = 0; i < sourceFiles.length; i++) {
			ldParams.add(projectDirectory + File.separator 
				+ sourceFiles[i].substring(
					sourceFiles[i].lastIndexOf(File.separator) + 1) + ".o");
		}
		
		// Run the nios2-elf-ld.
		boolean errorFound = false;
		try {
			String[] ldParamsArray = ldParams.toArray(new String[ldParams.size()]);
			ProcessBuilder ldProcBuilder = executeCommand(ldParamsArray);
			Process ldProc = ldProcBuilder.start();
			buildMessage(combineCommandParts(ldParamsArray), BUILD_COMMAND_COLOR);
			
			// Read the command's combined stdout and stderr.
			BufferedReader in = new BufferedReader(
				new InputStreamReader(ldProc.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				
				// Process lines for warnings and errors.
				if (LD_WARN.matcher(line).matches()) {
					// Warning.
					buildMessage(line, BUILD_WARNING_COLOR);
				} else {
					// ld prints nothing on success, so any output line that is not an ld warning
					// counts as an error.
					buildMessage(line, BUILD_ERROR_COLOR);
					errorFound = true;
				}
			}
			in.close();
		} catch (Exception e) {
			buildMessage("Error running nios2-elf-ld. (" + e + ")", BUILD_ERROR_COLOR);
			return false;
		}
		
		if (!errorFound)
		{
			progConfig.setELFFileName(outputFileName);
			
			// Show success message.
			buildMessage("ELF generated at " + outputFileName + ".", BUILD_MESSAGE_COLOR);
		}
		
		return ! errorFound;
	}
	
	///////////////////////////////////////////////////////////////////////////

	/**
	 * A memory device starting address and size struct.
	 */
	public static class MemoryDevice {
		/** Device name as would be displayed in SOPC Builder. */
		public final String name;
		/** The start address of this peripheral's memory. */
		public final long startAddress;
		/** The size of this peripheral's memory. */
		public final long size;
		
		/**
		 * Constructor.
		 */
		public MemoryDevice(String name, long startAddress, long size) {
			this.name = name;
			this.startAddress = startAddress;
			this.size = size;
		}
		
		/**
		 * Returns the name of this memory device with its start and end
		 * addresses in hex.
		 */
		@Override
		public String toString() {
			// The end shown is the last address inside the device. For example, start 0x1000 and
			// size 0x100 give an end of 0x10FF.
			return name + " (" + Util.longToHex(startAddress, 0) + "h - " +
				Util.longToHex(startAddress + size - 1, 0) + "h)";
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Compiles and links the C source files of the program.
	 * @return true if compilation succeeded, false otherwise.
	 */
	private boolean compileCProgram() {
		
		// Create a list of C source files in the project.
		ArrayList<String> sourceFiles = new ArrayList<String>(
			Arrays.asList(progConfig.getSourceFiles()));
		if (sourceFiles.size() == 0) {
			buildMessage("No source files specified.", BUILD_ERROR_COLOR);
			return false;
		}
		
		// Create the C constants (macros) to define.
		List<String> macroDefs = new Vector<String>();
		
		// C macro definitions, most are for ALTERA defined names.
		macroDefs.add("SYSTEM_BUS_WIDTH=32");
		
		// Always single threaded.
		macroDefs.add("ALT_SINGLE_THREADED");

		if (!progConfig.getEmulateUnimplInstructions()) {
			macroDefs.add("ALT_NO_INSTRUCTION_EMULATION");
			
		}
		
		// Add the JTAG UART device if one was chosen.
		if (sysConfig.getTerminalDevice() != null) {
			// The JTAG UART source is appended after the user sources. This way the output ELF
			// name below still comes from the first user source file.
			sourceFiles.add(
				getMonitorProgramRootDir() + File.separator + "lib"
					+ File.separator + "jtag_uart.c");
			String baseAddress = sysConfig.getSystemPTF().getPropertyAt(
				"SYSTEM\\MODULE " + sysConfig.getTerminalDevice()
					+ "\\SLAVE avalon_jtag_slave\\SYSTEM_BUILDER_INFO\\Base_Address");
			macroDefs.add("_JTAG_UART_BASE=" + baseAddress);
		}
		
		// Form the output ELF file name: <FIRST_SOURCE_FILENAME_NOEXT>.elf.
		String projectDirectory = configFileName.substring(0, configFileName.lastIndexOf(File.separator));
		String outputFileName = sourceFiles.get(0);
		outputFileName = 
			projectDirectory
			+ File.separator + outputFileName.substring(
				outputFileName.lastIndexOf(File.separator) + 1);
		int lastDot   = outputFileName.lastIndexOf('.');
		int lastSlash = outputFileName.lastIndexOf(File.separatorChar);
		if (lastDot > lastSlash) {
			outputFileName = outputFileName.substring(0, lastDot);
		}
		outputFileName += ".elf";
		
		// Get the selected memory devices.
		Devices.MemoryDevice textMemoryDevice = getDevices().findMemoryDeviceByName(sysConfig.getTextMemoryDevice());
		long textSectionStart = textMemoryDevice.startAddress + sysConfig.getTextMemoryStartOffset();
		long dataSectionStart = getDevices().findMemoryDeviceByName(
			sysConfig.getDataMemoryDevice()).startAddress 
			+ sysConfig.getDataMemoryStartOffset();
		
		// Use the end address of the text memory as the top of the stack.
		long stackTop = textMemoryDevice.startAddress + textMemoryDevice.size;
		
		Vector<String> gccParams = new Vector<String>();
		gccParams.add("nios2-elf-gcc");
		gccParams.add("-g");
		
		// Flags to compile program.
		if (progConfig.getCompilerFlags().length() > 0) {
			// User compiler flags go directly after -g, ahead of the fixed flags. User linker
			// flags are added after the source files.
			splitIntoCommandParts(progConfig.getCompilerFlags(), gccParams);
		}
		
		// Set some unmodifiable flags.
		gccParams.add("-mno-cache-volatile");
		gccParams.add("-mno-hw-mulx");

		// Get the altera_nios2 module information.
		PTFFile.NodeInfo cpuModuleInfo = getCPUModuleInfo();
		if (cpuModuleInfo == null) {
			buildMessage("ERROR: Could not find altera_nios2 module in system PTF.", BUILD_ERROR_COLOR);
			return false;
		}

		// Check if the mul/div instructions are supported.
		try {
			String hwMulPresent = cpuModuleInfo.getPropertyAt("WIZARD_SCRIPT_ARGUMENTS\\hardware_multiply_present");
			String hwDivPresent = cpuModuleInfo.getPropertyAt("WIZARD_SCRIPT_ARGUMENTS\\hardware_divide_present");
			// Only the PTF value "1" enables the hardware instruction. Any other value gives the
			// -mno- variant.
			if (hwMulPresent.equals("1")) gccParams.add("-mhw-mul"); else gccParams.add("-mno-hw-mul");
			if (hwDivPresent.equals("1")) gccParams.add("-mhw-div"); else gccParams.add("-mno-hw-div");
		} catch (IllegalArgumentException e) {
			// This should never happen. Report it to user anyway.
			buildMessage("ERROR: Could not check for hardware mul/div support. (" + e + ")", BUILD_ERROR_COLOR);
			return false;
		}
		
		// Backslashes are turned into forward slashes so the include path passes through bash
		// unchanged.
		gccParams.add("-I" + niosRootDir.replace('\\', '/') + "/components/altera_nios2/HAL/inc");

		
		// Add the extra C macro definitions.
		Iterator<String> macroDefIter = macroDefs.iterator();
		while (macroDefIter.hasNext()) {
			gccParams.add("-D" + macroDefIter.next());
		}
		
		// If the custom stack top was not specified, the default value
		// is set to the end of the program memory.
		boolean stackTopParamFound = false;
		Iterator<String> iter = gccParams.iterator();
		while (iter.hasNext()) {
			if (iter.next().contains("nasys_stack_top")) {
				stackTopParamFound = true;
				break;
			}
		}
		if (!stackTopParamFound) {
			// Add the default stack top address.
			gccParams.add("-Wl,--defsym");
			gccParams.add("-Wl,nasys_stack_top=0x" + Util.longToHex(stackTop, 0));
		}
		
		// Link parameters.
		gccParams.add("-Wl,--defsym");
		gccParams.add("-Wl,nasys_program_mem=0x" + Util.longToHex(textSectionStart, 0));
		gccParams.add("-Wl,--defsym");
		gccParams.add("-Wl,nasys_data_mem=0x" + Util.longToHex(dataSectionStart, 0));
		
		NDevices.CPUDevice selectedCPU = getDevices().findCPUDeviceByName(sysConfig.getCPUDevice());
		long exceptionAddress = selectedCPU.exceptionVectorAddress;
		if (exceptionAddress != -1) { // If there is an exception vector address,
			gccParams.add("-Wl,--section-start");
			gccParams.add("-Wl,.exceptions=0x" + Util.longToHex(exceptionAddress, 0));
		}
		long resetAddress = selectedCPU.resetVectorAddress;
		if (resetAddress != -1) { // If there is a reset vector address,
			gccParams.add("-Wl,--section-start");
			gccParams.add("-Wl,.reset=0x" + Util.longToHex(resetAddress, 0));
		}
		
		gccParams.add("-Wl,--script=" + processCommandPartFilePath(
			getMonitorProgramRootDir() + File.separator
			+ "build" + File.separator + "nios_cpp_build.ld"));
		
		// Add the C source files to compile.
		gccParams.add("-o"); gccParams.add(outputFileName);
		Iterator<String> sourceFileIter = sourceFiles.iterator();
		while (sourceFileIter.hasNext()) {
			String sourceFile = sourceFileIter.next();
			gccParams.add(sourceFile);
		}
		
		// Additional linker flags.
		if (progConfig.getLinkerFlags().length() > 0) {
			splitIntoCommandParts(progConfig.getLinkerFlags(), gccParams);
		}

		// Run the nios2-gcc.
		boolean errorFound = false;
		try {
			String[] gccParamsArray = gccParams.toArray(new String[gccParams.size()]);
			ProcessBuilder gccProcBuilder = executeCommand(gccParamsArray);
			
			Process gccProc = gccProcBuilder.start();
			buildMessage(combineCommandParts(gccParamsArray), BUILD_COMMAND_COLOR);

			//  Read the command's combined stdout and stderr.
			BufferedReader in = new BufferedReader(
				new InputStreamReader(gccProc.getInputStream()));

			String line;
			while ((line = in.readLine()) != null) {
				Matcher m;

				// Process lines for warnings and errors.
				if ((m = GCC_AS_WARN_ERROR.matcher(line)).matches()) {
					// Warning or error.
					String type = m.group(1);
					Color cl;
					if (type != null && type.equalsIgnoreCase("warning")) {
						cl = BUILD_WARNING_COLOR;
					} else {
						cl = BUILD_ERROR_COLOR;
						errorFound = true;
					}
					buildMessage(line, cl);
				} else if (GCC_LD_ERROR.matcher(line).matches()) {
					// GCC linker error.
					buildMessage(line, BUILD_ERROR_COLOR);
					errorFound = true;
				} else if (AS_MESSAGES.matcher(line).matches()) {
					// Assembler messages header; skip this line.
				} else {
					// Plain message.
					buildMessage(line, BUILD_MESSAGE_COLOR);
				}
			}
			in.close();
		} catch (Exception e) {
			buildMessage("Error running nios2-elf-gcc. (" + e + ")", BUILD_ERROR_COLOR);
			return false;
		}
		
		if (errorFound) {
			buildMessage("Compilation stopped.", BUILD_ERROR_COLOR);
			return  false;
		}
				
		// Save the generated ELF file name.
		progConfig.setELFFileName(outputFileName);
		
		// Show success message.
		buildMessage("ELF generated at " + outputFileName + ".", BUILD_MESSAGE_COLOR);
		return true;
	}
	
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Generates the SREC file using the nios2-elf-objcopy program. The SREC
	 * filename in progConfig is only set if the SREC generation succeeds.
	 * @return true if SREC filename was generated, false otherwise.
	 */
	private boolean generateSRECFile() {
		String elfFileName = progConfig.getELFFileName();
		
		// Form the output file name: <file_noext>.srec
		String projectDirectory = configFileName.substring(0, configFileName.lastIndexOf(File.separator));
		// The SREC name keeps everything up to and including the last dot of the ELF name and adds
		// "srec". For example, /x/main.elf gives <project>/main.srec.
		String srecFileName =
			projectDirectory
			+ File.separator + elfFileName.substring(
				elfFileName.lastIndexOf(File.separator) + 1,
				elfFileName.lastIndexOf('.') + 1)
			+ "srec";

		// Run the nios2-elf-objcopy.
		String[] objcopyParams = new String[] {
			"nios2-elf-objcopy",
			"-O", "srec",
			elfFileName, srecFileName
		};
		boolean errorFound = false;
		try {
			ProcessBuilder objcopyProcBuilder = executeCommand(objcopyParams);
			Process objcopyProc = objcopyProcBuilder.start();
			buildMessage(combineCommandParts(objcopyParams), BUILD_COMMAND_COLOR);
			
			// Read the command's combined stdout and stderr.
			BufferedReader in = new BufferedReader(
				new InputStreamReader(objcopyProc.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				// objcopy is silent on success, so any output at all is treated as failure and the
				// SREC name is left unset.
				buildMessage(line, BUILD_ERROR_COLOR);
				errorFound = true;
			}
			in.close();
		} catch (Exception e) {
			buildMessage("Error running nios2-elf-objcopy. (" + e + ")", BUILD_ERROR_COLOR);
			return false;
		}
		
		if (!errorFound)
		{
			progConfig.setSRECFileName(srecFileName);
			
			// Show success message.
			buildMessage("SREC generated at " + srecFileName + ".", BUILD_MESSAGE_COLOR);
		}
		
		return ! errorFound;
	}
	
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Generates the BSP using the nios2-bsp program.
	 * 
	 * @return <code>true</code> if BSP was generated, <code>false</code> otherwise.
	 */
	public boolean generateBSP() 
	{
		Logger.info("Generating board support package (BSP)...");
		
		// Run the nios2-bsp utility:
		// e.g.: nios2-bsp HAL ..\..\final_pwm\BSP .\std_2v50_1c20nm_sopcinfo 
		//       --cpu-name myNios --set hal.enable_c_plus_plus true 
		//       --set hal.make.bsp_cflags_optimization -O1
		
		// The 'HAL' part of the command refers to the software package to use, 
		// that is, the Hardware Abstraction Layer.
		String nios2_bsp = niosRootDir + File.separator + "sdk2"
			+ File.separator +"bin" + File.separator + "nios2-bsp";
		
		Vector<String> bspBuildCmd = new Vector<String>();
		bspBuildCmd.add(nios2_bsp);
		bspBuildCmd.add("HAL");
		
		String projectDirectory = configFileName.substring(0, configFileName.lastIndexOf(File.separator));
		String systemPtfFileName = sysConfig.getSystemPTF().getFileName();

		String sopcFileName = systemPtfFileName;
		int lastDot   = sopcFileName.lastIndexOf('.');
		int lastSlash = sopcFileName.lastIndexOf(File.separatorChar);
		if (lastDot > lastSlash) {
			sopcFileName = sopcFileName.substring(0, lastDot);
		}
		sopcFileName += ".sopcinfo";
		bspBuildCmd.add(projectDirectory + File.separator + "BSP");

		// If the sopcinfo file does not exist, report an error.
		if ( Util.isFile(sopcFileName) ) {
			bspBuildCmd.add(sopcFileName);
		} else {
			Logger.error("ERROR: Cannot find the .sopcinfo file in the system directory. Re-generate the SOPC Builder system using Quartus II 8.0 or later.");
			return false;
		}
		
		// Determine if C++ is enabled - if any file has a .cpp, .cxx or .cc extension.
		boolean cpp = false;
		String [] sourceFiles = progConfig.getSourceFiles();
		for (int i = 0; i < sourceFiles.length; i++)
		{
			// C++ is detected by a case-sensitive extension check. For example, main.cpp enables
			// it but main.CPP does not.
			lastDot = sourceFiles[i].lastIndexOf('.');
			if (lastDot > -1)
			{
				String ext = sourceFiles[i].substring(lastDot).trim();
				if (ext.equals(".cpp") || ext.equals(".cxx") || ext.equals(".cc"))
				{
					cpp = true;
					break;
				}
			}
		}
		
		// Adds the parameters to command.
		bspBuildCmd.add("--set");
		bspBuildCmd.add("hal.enable_c_plus_plus");
		bspBuildCmd.add(String.valueOf(cpp));
		bspBuildCmd.add("--set");
		bspBuildCmd.add("hal.make.bsp_cflags_optimization");
		bspBuildCmd.add("-O1");

		// Adds the BSP tcl file name and parameters.
		String tclFileName = progConfig.getBspTclFileName();
		// The Tcl script is passed only if that file exists. Otherwise it is left out without a
		// message.
		if (tclFileName != null && Util.isFile(tclFileName)) {
			bspBuildCmd.add("--script");
			bspBuildCmd.add(tclFileName);
		}
		
		// Adds the CPU name.
		bspBuildCmd.add("--cpu-name");
		bspBuildCmd.add(sysConfig.getCPUDevice());
		
		// Executes the nios2-bsp command.
		String[] bspBuildCmdArray = bspBuildCmd.toArray(new String[bspBuildCmd.size()]);
		ProcessBuilder bspBuilder = executeCommand(bspBuildCmdArray);
		try {
			Process bspBuildProcess = bspBuilder.start();
			buildMessage(combineCommandParts(bspBuildCmdArray), BUILD_COMMAND_COLOR);

			// Read the command's combined stdout and stderr.
			BufferedReader in = new BufferedReader(new InputStreamReader(bspBuildProcess.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				// Process lines for warnings and errors.
				// e.g.: /usr/bin/bash: %SOPC_BUILDER_INSTALL%/bin/nios2-bsp-update-settings: No such file or directory
				//       make_temp.mk failed
				//       nios2-bsp: HAL failed
				if (line.startsWith("ERROR") ||
					line.startsWith("Warning") ||
					line.startsWith("nios2-bsp") && line.endsWith("failed") ||
					line.startsWith("/usr/bin/bash") && line.endsWith("command not found"))
				{
					buildMessage(line, BUILD_ERROR_COLOR);
					in.close();
					return false;
				}
				
				// Plain message.
				buildMessage(line, BUILD_MESSAGE_COLOR);
			}
			in.close();
		} catch (Exception e) {
			buildMessage("Error generating board support package (BSP). (" + e + ")", BUILD_ERROR_COLOR);
			return false;
		}

		// BSP generation is successful, so let's save the hash of the 
		// current sopcinfo.
		String bspHash = Util.computeFileMD5(sopcFileName);
		
		String fileName = projectDirectory + File.separator + "BSP" + File.separator + BSP_HASH_FILENAME;
		PrintWriter out = null;
		try {
		    out = new PrintWriter(new FileWriter(fileName));
		    out.println(bspHash);
		} catch (IOException e) {
		} finally { 
			if (out != null) {
				out.close(); 
			}
		}
		
		// Delete the ELF and SREC files built against the previous BSP.
		String elfFile = progConfig.getELFFileName();
		if (elfFile != null && elfFile.length() > 0) {
			(new File(elfFile)).delete();
			progConfig.setELFFileName("");
		}
		String srecFile = progConfig.getSRECFileName();
		if (srecFile != null && srecFile.length() > 0) {
			(new File(srecFile)).delete();
			progConfig.setSRECFileName("");
		}

		Logger.info("Generating board support package (BSP) complete.", BUILD_MESSAGE_COLOR);
		return true;
	}

	///////////////////////////////////////////////////////////////////////////

	/**
	 * Generate and build the app using the nios2-app command.
	 * 
	 * @return true if successful, otherwise false.
	 */
	private boolean generateAndBuildApp() {
		Logger.info("Generating application makefile...");

		String projectDirectory = configFileName.substring(0, configFileName.lastIndexOf(File.separator));

		// Creates a list of C source files in the project.
		ArrayList<String> sourceFiles = new ArrayList<String>(Arrays.asList(progConfig.getSourceFiles()));
		if (sourceFiles.size() == 0) {
			buildMessage("No source files specified.", BUILD_ERROR_COLOR);
			return false;
		}
		
		Vector<String> nios2app = new Vector<String>();
		nios2app.add("nios2-app-generate-makefile");
		// BSP is relative to the project directory because the command runs in it.
		nios2app.add("--bsp-dir"); nios2app.add("BSP");
		nios2app.add("--set"); nios2app.add("OBJDUMP_INCLUDE_SOURCE"); nios2app.add("1");
		nios2app.add("--set"); nios2app.add("APP_CFLAGS_OPTIMIZATION"); nios2app.add("-O1");
		nios2app.add("--src-files");
		
		nios2app.addAll(sourceFiles);

		// Form the output ELF file name: <FIRST_SOURCE_FILENAME_NOEXT>.elf.
		String outputFileName = sourceFiles.get(0);
		outputFileName = 
			projectDirectory
			+ File.separator + outputFileName.substring(
				outputFileName.lastIndexOf(File.separator) + 1);
		int lastDot   = outputFileName.lastIndexOf('.');
		int lastSlash = outputFileName.lastIndexOf(File.separatorChar);
		if (lastDot > lastSlash) {
			outputFileName = outputFileName.substring(0, lastDot);
		}
		outputFileName += ".elf";
		
		nios2app.add("--elf-name");
		nios2app.add(outputFileName);
		
		// Executes the nios2-app-generate-makefile command.
		String[] appBuildCmdArray = nios2app.toArray(new String[nios2app.size()]);
		ProcessBuilder appBuilder = executeCommand(appBuildCmdArray);
		appBuilder.directory(new File(projectDirectory));
		try {
			Process appBuildProcess = appBuilder.start();
			buildMessage(combineCommandParts(appBuildCmdArray), BUILD_COMMAND_COLOR);

			// Read the command's combined stdout and stderr.
			BufferedReader in = new BufferedReader(new InputStreamReader(appBuildProcess.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				// Process lines for warnings and errors.
				// e.g.: /usr/bin/bash: %SOPC_BUILDER_INSTALL%/bin/nios2-bsp-update-settings: No such file or directory
				//       make_temp.mk failed
				//       nios2-bsp: HAL failed
				if (line.startsWith("ERROR") ||
					line.startsWith("Warning") ||
					line.startsWith("nios2-bsp") && line.endsWith("failed") ||
					line.startsWith("make") && line.indexOf("Error") != -1 ||
					line.startsWith("/usr/bin/bash") && line.endsWith("command not found"))
				{
					buildMessage(line, BUILD_ERROR_COLOR);
					in.close();
					return false;
				}
				
				// Plain message.
				buildMessage(line, BUILD_MESSAGE_COLOR);
			}
			in.close();
		} catch (Exception e) {
			buildMessage("Error generating application makefile. (" + e + ")", BUILD_ERROR_COLOR);
			return false;
		}
		
		// Executes the make command.
		String[] makeCmdArray = new String[] { "make" };
		ProcessBuilder makeBuilder = executeCommand(makeCmdArray);
		makeBuilder.directory(new File(projectDirectory));
		boolean errorFound = false;
		try {
			Process makeBuildProcess = makeBuilder.start();
			buildMessage(combineCommandParts(makeCmdArray), BUILD_COMMAND_COLOR);

			//  Read the command's combined stdout and stderr.
			BufferedReader in = new BufferedReader(new InputStreamReader(makeBuildProcess.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				Matcher m;
				
				// e.g.: make.exe
				if (line.startsWith("make") && line.indexOf("Error") != -1) {
					buildMessage(line, BUILD_ERROR_COLOR);
					in.close();
					return false;
				}
				// Process lines for warnings and errors.
				if ((m = GCC_AS_WARN_ERROR.matcher(line)).matches()) {
					// Warning or error.
					String type = m.group(1);
					Color cl;
					if (type != null && type.equalsIgnoreCase("warning")) {
						cl = BUILD_WARNING_COLOR;
					} else {
						cl = BUILD_ERROR_COLOR;
						errorFound = true;
					}
					buildMessage(line, cl);
				} else if (GCC_LD_ERROR.matcher(line).matches()) {
					// GCC linker error.
					buildMessage(line, BUILD_ERROR_COLOR);
					errorFound = true;
				} else if (AS_MESSAGES.matcher(line).matches()) {
					// Assembler messages header; skip this line.
				} else {
					// Plain message.
					buildMessage(line, BUILD_MESSAGE_COLOR);
				}
			}
			in.close();
		} catch (Exception e) {
			buildMessage("Error building application. (" + e + ")", BUILD_ERROR_COLOR);
			return false;
		}

		if (errorFound) {
			buildMessage("Building application stopped.", BUILD_ERROR_COLOR);
			return  false;
		}
				
		// Save the generated ELF file name.
		progConfig.setELFFileName(outputFileName);
		
		// Show success message.
		buildMessage("ELF generated at " + outputFileName + ".", BUILD_MESSAGE_COLOR);
		return true;
	}
	
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Logs a build message with the given color.
	 */
	public void buildMessage(String msg, Color cl) {
		Logger.info(msg, cl);
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Splits the given command string into command parts. Contents wrapped by
	 * quotes will be treated as a single command part, with the enclosing
	 * quote characters removed.
	 */
	private void splitIntoCommandParts(String commandStr, List<String> commandParts) {
		// Delimiters are returned as tokens so that spaces inside quotes can be rebuilt. For
		// example, -O2 "-DX=a b" gives the parts -O2 and -DX=a b. An unterminated quoted part is
		// dropped when the tokens run out.
		StringTokenizer tokens = new StringTokenizer(commandStr, " \t", true);
		String curCommandPart = null;
		while (tokens.hasMoreTokens()) {
			// Get the next token.
			String token = tokens.nextToken();
			
			// Process the token.
			if (curCommandPart == null && token.charAt(0) == '"') {
				// If running...
				// 1. Not within quotes
				// 2. Token is quote start:
				// then start a new command part.
				curCommandPart = token;
				if (token.length() > 1 && token.charAt(token.length() - 1) == '"') {
					// The quoted part ends within the same token.
					commandParts.add(curCommandPart.substring(1, curCommandPart.length() - 1));
					curCommandPart = null;
				}
			} else if (curCommandPart != null) {
				// Already within quotes, so just continue adding to the current token,
				// regardless of what it is, quote or space.
				curCommandPart += token;
				// Any token ending in a double quote closes the part, and the outer quotes are
				// removed. A quote in the middle of an unquoted token is kept as is.
				if (token.charAt(token.length() - 1) == '"') {
					// Enclosed portion was part of the command, even if it has spaces.
					commandParts.add(curCommandPart.substring(1, curCommandPart.length() - 1));
					curCommandPart = null;
				}
			} else if (token.charAt(0) == ' ' || token.charAt(0) == '\t') {
				// Skip this whitespace token and continue.
			} else {
				// Not within quote, just treat it as a normal command part
				// and add it up.
				commandParts.add(token);
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Combines all the given command parts into an executable command string.
	 */
	public String combineCommandParts(String[] commandParts) {
		// On Windows this also rewrites file paths in the passed array, as
		// combineWindowsCommandParts does.
		if (osName.contains("windows")) {
			return combineWindowsCommandParts(commandParts, true);
		} else if (osName.contains("linux")) {
			return combineLinuxCommandParts(commandParts, true);
		}
		
		// Other OS unsupported for now.
		StringBuffer command = new StringBuffer();
		for (int i = 0; i < commandParts.length; i++) {
			command.append(commandParts[i]);
			command.append(' ');
		}
		return command.toString();
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Performs any operations on the given command part that may be required
	 * for the command parts. 
	 * 
	 * @param filePath
	 * 			The file path command part whose path-separators need to be
	 * 			replaced, e.g. "C:\some\path" would become "C:/some/path".
	 * 
	 * @return An updated file path string that can be used on the current 
	 *         operating system without problems.
	 */
	private String processCommandPartFilePath(String filePath) {
		if (osName.contains("windows")) {
			return processWindowsCommandPartFilePath(filePath);
		}
		return filePath;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Composes the appropriate process builder command needed to be run in
	 * order to run the given command and its arguments.
	 */
	private String[] composeWindowsExecuteCommand(String[] commandParts) {
		String bashPath = quartusRootDir + File.separator + "bin"
			+ File.separator + "cygwin"
			+ File.separator + "bin"
			+ File.separator + "bash.exe";
		String sopcInitPath = 
			(quartusRootDir + "/sopc_builder/bin/nios_bash").replace(File.separatorChar, '/');

		// The parts are single-quoted first. Then every double quote is escaped and the whole line
		// is wrapped in double quotes, so bash.exe receives it as one -c argument.
		String command = combineWindowsCommandParts(commandParts, true);
		return new String[] { 
			bashPath, "-c", 
			"\". " + sopcInitPath + " > /dev/null; " + command.replace("\"", "\\\"") + "\"" 
		};
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Combines the command parts into a Windows command string, converting
	 * file path separators and quoting each part for the shell.
	 */
	private String combineWindowsCommandParts(String[] commandParts, boolean putQuotes) {
		StringBuffer command = new StringBuffer();
		for (int i = 0; i < commandParts.length; i++) {
			
			// Process the command part if it is a file path.
			if (WINDOWS_FILE_PATH_PATTERN.matcher(commandParts[i]).matches()) {
				// The passed array is changed in place. For example, C:\work\main.s becomes
				// C:/work/main.s, and that element stays rewritten for the caller.
				commandParts[i] = processWindowsCommandPartFilePath(commandParts[i]);
			}
			
			// Quote the command part so that the shell passes it on literally.
			if (putQuotes) {
				command.append(quoteShellArgument(commandParts[i]));
			} else {
				command.append(commandParts[i]);
			}
			command.append(' ');
		}
		return command.toString();
	}

	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Replaces the platform file separators in the given path with '/'.
	 */
	private String processWindowsCommandPartFilePath(String filePath) {
		return filePath.replace(File.separatorChar, '/');
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Composes the appropriate process builder command needed to be run in
	 * order to run the given command and its arguments.
	 */
	private String[] composeLinuxExecuteCommand(String[] commandParts) {
		String sopcInitPath = quartusRootDir + "/sopc_builder/bin/nios_bash";
		String command = combineLinuxCommandParts(commandParts, true);
		return new String[] { 
			"bash", "-c", 
			". " + sopcInitPath + " > /dev/null; " + command 
		};
	}

	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Combines the command parts into a Linux command string, quoting each
	 * part for the shell.
	 */
	private String combineLinuxCommandParts(String[] commandParts, boolean putQuotes) {
		StringBuffer command = new StringBuffer();
		for (int i = 0; i < commandParts.length; i++) {
			// Quote the command part so that the shell passes it on literally.
			if (putQuotes) {
				command.append(quoteShellArgument(commandParts[i]));
			} else {
				command.append(commandParts[i]);
			}
			command.append(' ');
		}
		return command.toString();
	}	
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Wraps the given command part in single quotes for the shell. A part
	 * already enclosed in double quotes has those quotes removed before
	 * quoting.
	 */
	private static String quoteShellArgument(String part) {
		// A part wrapped in double quotes has them removed before single-quoting. For example,
		// "P;file.sof" passed to quartus_pgm reaches it as P;file.sof, with the semicolon kept
		// literal.
		if (QUOTED_STRING_PATTERN.matcher(part).matches()) {
			part = part.substring(1, part.length() - 1);
		}
		// Each embedded single quote becomes '\'' (close, escaped quote, reopen), so the shell
		// gets the part back unchanged. For example, it's becomes 'it'\''s'.
		return "'" + part.replace("'", "'\\''") + "'";
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Searches the system information PTF for the altera_nios2 module's information.
	 * 
	 * @return The NodeInfo object of the module instance.
	 */
	private PTFFile.NodeInfo getCPUModuleInfo() {
		// The first module whose class is altera_nios2 is returned. The result is null if the PTF
		// has none, and the C build reports that as an error.
		PTFFile.NodeInfo rootNode = sysConfig.getSystemPTF().getTree().getRootNode().value;
		List<Tree.Node<PTFFile.NodeInfo>> moduleNodes = rootNode.getNodeAt("SYSTEM\\MODULE");
		Iterator<Tree.Node<PTFFile.NodeInfo>> moduleNodeIter = moduleNodes.iterator();
		while (moduleNodeIter.hasNext()) {
			PTFFile.NodeInfo moduleInfo = moduleNodeIter.next().value;
			String moduleClass = moduleInfo.getPropertyValue("class");
			if (moduleClass != null && moduleClass.equals("altera_nios2")) {
				return moduleInfo;
			}
		}
		return null;
	}
	
	///////////////////////////////////////////////////////////////////////////

	@Override
	public NDevices getDevices()
	{
		return (NDevices)devices;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public SamplesStore getSamplesStore() {
		return samplesStore;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Sets the ELF and SREC file names of the program configuration to the
	 * existing files in the project directory, or blank if they do not exist.
	 */
	public void detectAndSetElfAndSrecFiles() {
		// Auto detect or fake the ELF generation.
		if (progConfig == null) {
			return;
		}
		
		ProgramType progType = progConfig.getProgramType();
		if (progType == null) {
			return;
		}

		// If the program type is SREC, there is no need to do this since 
		// the file is the SREC.
		String projectDirectory = configFileName.substring(0, configFileName.lastIndexOf(File.separatorChar));
		// SREC programs are skipped because their program file is already the SREC.
		if (progType != ProgramType.SREC) {
			String fileName = null;
			
			// If it is ELF and the ELF filename exists, use the ELF.
			if (progType == ProgramType.ELF && progConfig.getELFFileName() != null 
				&& Util.isFile(progConfig.getELFFileName())) 
			{
				// For ELF programs only the base name of the stored ELF is kept, relocated to the
				// project directory. Only the SREC name is derived from it.
				fileName = projectDirectory + File.separator + progConfig.getELFFileName()
					.substring(progConfig.getELFFileName().lastIndexOf(File.separator) + 1);
			}
			
			// If it is an ASM or C program, the ELF filename is found
			// from the source files.
			else if (progType != ProgramType.ELF && progConfig.getSourceFiles().length > 0) {
				// Uses the first C/ASM source file name as the ELF file.
				String firstSourceFile = progConfig.getSourceFiles()[0];
				// For source-based programs the first source names the outputs. For example,
				// src/main.c gives <project>/main.elf and <project>/main.srec, each set to "" if
				// the file is absent.
				fileName = 
					projectDirectory
					+ File.separator + firstSourceFile.substring(
						firstSourceFile.lastIndexOf(File.separator) + 1);
			}
			
			// If we have the file name, save the file names into the configuration.
			if (fileName != null) {
				int lastDot   = fileName.lastIndexOf('.');
				int lastSlash = fileName.lastIndexOf(File.separatorChar);
				if (lastDot != -1 && lastDot > lastSlash) {
					fileName = fileName.substring(0, lastDot);
				}
				
				// If we need to fake an ELF...
				if (progType != ProgramType.ELF) {
					String extractedElfFileName = fileName + ".elf";
					if (Util.isFile(extractedElfFileName)) {
						progConfig.setELFFileName(extractedElfFileName);
					} else {
						// We don't want the old ELF file name to be used, so set it to blank.
						progConfig.setELFFileName("");
					}
				}
				
				// Fake SREC generation.
				String extractedSrecFileName = fileName + ".srec";
				if (Util.isFile(extractedSrecFileName)) {
					progConfig.setSRECFileName(extractedSrecFileName);
				} else {
					progConfig.setSRECFileName("");
				}
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the passed path name with the trailing separator removed.
	 */
	public static String stripTrailingSeparator(String path) {
		// Only one trailing separator is removed. For example, C:\q\ becomes C:\q. Null and empty
		// paths are returned unchanged.
		if (path != null && !path.isEmpty() && path.charAt(path.length() - 1) == File.separatorChar) {
			return path.substring(0, path.length() - 1);
		}
		return path;
	}
	
	///////////////////////////////////////////////////////////////////////////

	/**
	 * A simple struct class to associate names and addresses (start, end).
	 */
	public static class Device {
		/** Device name as would be displayed in SOPC Builder. */
		public final String name;
		/** The start address of this peripheral's memory. */
		public final long startAddress;
		/** The size of this peripheral's memory. */
		public final long size;
		
		public Device(String name, long startAddress, long size) {
			this.name = name;
			this.startAddress = startAddress;
			this.size = size;
		}
		
		/**
		 * Returns the name of this device with its start and end addresses in hex.
		 */
		@Override
		public String toString() {
			// The end is inclusive, start + size - 1. For example, start 0x1000 and size 0x100
			// give an end of 0x10FF.
			return name + " (" + Util.longToHex(startAddress, 0) + "h - " +
				Util.longToHex(startAddress + size - 1, 0) + "h)";
		}
	}

}
