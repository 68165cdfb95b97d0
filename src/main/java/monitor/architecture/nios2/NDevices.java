/*
 * Builds device lists for one Nios II system from a parsed PTF description tree. It finds
 * addressable non-memory devices, memory devices reachable from a chosen processor, Nios II
 * processors with their reset and exception vector addresses, and JTAG UART terminals. Each public
 * extract method walks the MODULE children of the system node, then each module's SLAVE nodes and
 * their SYSTEM_BUILDER_INFO child. Each one clears and refills only its own lists, so the three
 * extract calls are independent and can run in any order. The getters hand out the field lists
 * themselves, and malformed structure is mostly reported as ParseException.
 */
package monitor.architecture.nios2;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import monitor.Util;
import monitor.architecture.generic.Devices;
import monitor.architecture.nios2.config.PTFFile;
import monitor.architecture.nios2.config.PTFFile.NodeInfo;
import monitor.architecture.nios2.config.PTFFile.ParseException;
import monitor.misc.Tree;

public class NDevices extends Devices {
	/**
	 * Filled by extractCPUDevices; getCPUDevices returns this same list and findCPUDeviceByName
	 * searches it.
	 */
	protected List<CPUDevice> 			cpuDevicesList;
	/**
	 * Filled by extractTerminalDevices and returned as is by getTerminalDevices.
	 */
	protected List<TerminalDevice> 		terminalDevicesList;
	
	public NDevices() {
		super ();
		
		// The two inherited lists are created here, so they are non-null before any extract method
		// clears them.
		nonMemoryAddressableDevicesList = new Vector<>();
		memoryDevicesList = new Vector<>();
		cpuDevicesList = new Vector<CPUDevice>();
		terminalDevicesList = new Vector<TerminalDevice>();
	}
	
	/**
	 * A memory slave is kept only if one of its MASTERED_BY children is named
	 * "<selectedProcessor>/data_master", e.g. "cpu/data_master" for processor "cpu". A non-memory
	 * slave is kept whatever its masters. Slaves without SYSTEM_BUILDER_INFO are skipped, and more
	 * than one SYSTEM_BUILDER_INFO is a ParseException.
	 */
	public void extractAddressableDevices(String selectedProcessor, PTFFile ptfFile) throws PTFFile.ParseException {
		nonMemoryAddressableDevicesList.clear();
		memoryDevicesList.clear();
		
		Tree.Node<NodeInfo> sysNode = ptfFile.getSystemNode();
		
		List<Tree.Node<NodeInfo>> moduleNodes = sysNode.value.getChildNodesOfType("MODULE");
		Iterator<Tree.Node<NodeInfo>> moduleIter = moduleNodes.iterator();
		
		while (moduleIter.hasNext()) {
			NodeInfo moduleNodeInfo = moduleIter.next().value;
			
			// Processor modules are not treated as addressable devices; extractCPUDevices handles
			// them.
			if ( "altera_nios2".equals(moduleNodeInfo.getPropertyValue("class")) ) {
				continue;
			}
			
			List<Tree.Node<NodeInfo>> slaveNodes = moduleNodeInfo.getChildNodesOfType("SLAVE");
			Iterator<Tree.Node<NodeInfo>> slaveIter = slaveNodes.iterator();
			
			while (slaveIter.hasNext()) 
			{ 
				NodeInfo slaveNodeInfo = slaveIter.next().value;
				List<Tree.Node<NodeInfo>> sysBuilderInfoNodes = slaveNodeInfo.getChildNodesOfType("SYSTEM_BUILDER_INFO");
				if (sysBuilderInfoNodes.size() > 1) {
					throw new ParseException("More than one SYSTEM_BUILDER_INFO node associated with SLAVE.");
				}
				if (sysBuilderInfoNodes.size() == 1) {
					NodeInfo sysBuilderInfo = sysBuilderInfoNodes.get(0).value;
					List<Tree.Node<NodeInfo>> masteredbyNodes = sysBuilderInfo.getChildNodesOfType("MASTERED_BY");
					
					// Slaves on the atlantic bus type are dropped before memory or non-memory
					// classification.
					if ("atlantic".equals(sysBuilderInfo.getPropertyValue("Bus_Type"))) {
						continue;
					}
					
					// Any value other than exactly "1", including a missing property, puts the
					// slave in the non-memory list.
					if ( !"1".equals(sysBuilderInfo.getPropertyValue("Is_Memory_Device"))) {
						nonMemoryAddressableDevicesList.add(
							extractNonMemoryAddressableDevice(moduleNodeInfo, slaveNodeInfo, sysBuilderInfo)
							);
					}else {
						Iterator<Tree.Node<NodeInfo>> masteredbyIter = masteredbyNodes.iterator();
						while (masteredbyIter.hasNext()) {
							String masteredbyString = masteredbyIter.next().value.getName();
							if (masteredbyString.equals(selectedProcessor + "/" + "data_master")) {
								memoryDevicesList.add(
										extractMemoryDevice(moduleNodeInfo, slaveNodeInfo, sysBuilderInfo)
										);
								// Stops at the first match, so a slave listing the same master
								// twice is still added once.
								break;
							}
						}
					}
				}
			}
		}
		
		// sort addressable non memory devices
		Collections.sort(nonMemoryAddressableDevicesList);
	}
	 
	/**
	 * The result is named by the module alone, while memory devices use "module/slave".
	 */
	private Devices.AddressableDevice extractNonMemoryAddressableDevice(
			NodeInfo moduleInfo,
			NodeInfo slaveInfo,
			NodeInfo sysBuilderInfo
			) 
		throws PTFFile.ParseException
	{
		String baseAddressStr = sysBuilderInfo.getPropertyValue("Base_Address");
		String addressSpanStr = sysBuilderInfo.getPropertyValue("Address_Span");
		
		long baseAddress;
		long addressSpan;
		
		try {
			// substring(2) drops a two-character prefix before hex parsing, e.g. "0x00001000"
			// becomes "00001000". A missing Base_Address fails inside the try and is rethrown as
			// ParseException.
			baseAddress = Util.hexToLong(baseAddressStr.substring(2));
		}catch (Exception e) {
			throw new ParseException("Error extracting non-memory device base address. (" + e + ")");
		}
		
		if (addressSpanStr != null ) {
			try {
				// Address_Span, when present, is read as a decimal byte count and takes priority
				// over Address_Width.
				addressSpan = Long.parseLong(addressSpanStr);
			}catch (Exception e) {
				throw new ParseException("Error extracting non-memory device address span (" + e + ")");
			}
		}
		else {
			String addressWidthStr = sysBuilderInfo.getPropertyValue("Address_Width");
			long addressWidth;
			if (addressWidthStr != null ) {
				try {
					addressWidth = Long.parseLong(addressWidthStr);
				}catch (Exception e) {
					throw new ParseException("Error extracting non-memory device address width (" + e + ")");
				}
			}
			else {
				addressWidth = 0;
			}
			
			// The span is four bytes per address step: Address_Width 3 gives 4 << 3 = 32 bytes,
			// and a missing width gives 4.
			addressSpan = 4L << addressWidth;
		}
		
		return new Devices.AddressableDevice(moduleInfo.getName(), baseAddress, addressSpan); 
	}
	
	/**
	 * Size comes from the data width in bytes times two to the power of the slave's address port
	 * width.
	 */
	private Devices.MemoryDevice extractMemoryDevice(
			NodeInfo moduleInfo,
			NodeInfo slaveInfo,
			NodeInfo sysBuilderInfo
			)
		throws PTFFile.ParseException
	{
		String baseAddressStr = sysBuilderInfo.getPropertyValue("Base_Address");
		String dataWidthStr = sysBuilderInfo.getPropertyValue("Data_Width");
		
		long baseAddress;
		int dataWidth;
		
		try {
			baseAddress = Util.hexToLong(baseAddressStr.substring(2));
		}catch (Exception e) {
			throw new ParseException("Error extracting memory device base address. (" + e + ")");
		}
		
		try {
			// Data_Width is read as a decimal bit count; a missing value fails the parse and
			// becomes a ParseException.
			dataWidth = Integer.parseInt(dataWidthStr);
		}catch (Exception e) {
			throw new ParseException("Error extracting memory device data width. (" + e + ")");
		}
		
		List<Tree.Node<NodeInfo>> portWiringNodes = slaveInfo.getChildNodesOfType("PORT_WIRING");
		// Exactly one PORT_WIRING is required; zero and more than one both raise this exception.
		if (portWiringNodes.size() != 1) {
			throw new ParseException("More than one PORT_WIRING node associated with SLAVE.");
		}
		
		NodeInfo portWiringInfo = portWiringNodes.get(0).value;
		
		// -1 marks "no address port seen yet" and ends the loop once a width is found.
		int addressPortWidth = -1;
		
		List<Tree.Node<NodeInfo>> portNodes = portWiringInfo.getChildNodesOfType("PORT");
		Iterator<Tree.Node<NodeInfo>> portIter = portNodes.iterator();
		
		while (addressPortWidth < 0 && portIter.hasNext()) {
			NodeInfo portInfo = portIter.next().value;
			String portType = portInfo.getPropertyValue("type");
			
			if ("address".equals(portType)) {
				try {
					// A missing or non-numeric width makes parseInt throw NumberFormatException,
					// which is rethrown as ParseException.
					addressPortWidth = Integer.parseInt(portInfo.getPropertyValue("width"));
				} catch(NumberFormatException e) {
					throw new ParseException("Invalid address port width string.");
				}
			}
		}
		
		if (addressPortWidth < 0) {
			throw new ParseException("Error extracting address port width from memory device.");
		}
		
		// With Data_Width 32 and an address port width of 10, memSize is (32/8) * 1024 = 4096
		// bytes.
		long memSize = (dataWidth/8) * (1L << addressPortWidth);
		
		return new Devices.MemoryDevice(moduleInfo.getName() + "/" + slaveInfo.getName(), baseAddress, memSize);
	}
	
	/**
	 * Adds one CPUDevice for each altera_nios2 module slave named jtag_debug_module that has a
	 * SYSTEM_BUILDER_INFO node. No processor or master selection applies here.
	 */
	public void extractCPUDevices(PTFFile ptfFile) throws PTFFile.ParseException {
		cpuDevicesList.clear();
		
		Tree.Node<NodeInfo> sysNode = ptfFile.getSystemNode();
		
		List<Tree.Node<NodeInfo>> moduleNodes = sysNode.value.getChildNodesOfType("MODULE");
		Iterator<Tree.Node<NodeInfo>> moduleIter = moduleNodes.iterator();
		
		while (moduleIter.hasNext()) {
			NodeInfo moduleNodeInfo = moduleIter.next().value;
			
			List<Tree.Node<NodeInfo>> slaveNodes = moduleNodeInfo.getChildNodesOfType("SLAVE");
			Iterator<Tree.Node<NodeInfo>> slaveIter = slaveNodes.iterator();
			
			while (slaveIter.hasNext()) {
				NodeInfo slaveNodeInfo = slaveIter.next().value;
				
				List<Tree.Node<NodeInfo>> sysBuilderInfoNodes = slaveNodeInfo.getChildNodesOfType("SYSTEM_BUILDER_INFO");
				if (sysBuilderInfoNodes.size() > 1) {
					throw new ParseException("More than one SYSTEM_BUILDER_INFO node associated with SLAVE.");
				}
				if (sysBuilderInfoNodes.size() == 1) {
					NodeInfo sysBuilderInfo = sysBuilderInfoNodes.get(0).value;
					
					// test for a valid Nios II processor module
					if ( (moduleNodeInfo.getPropertyValue("class") != null) && 
							"altera_nios2".equals(moduleNodeInfo.getPropertyValue("class"))
							) {
						// test for the jtag_debug_module slave
						if ("jtag_debug_module".equals(slaveNodeInfo.getName())) {
							List<Tree.Node<NodeInfo>> wizardScriptArgsNodes = moduleNodeInfo.getChildNodesOfType("WIZARD_SCRIPT_ARGUMENTS");

							// Stays empty when there is no WIZARD_SCRIPT_ARGUMENTS node or it has
							// no reset_slave property.
							String resetVectorMemoryDevice = "";
							if (wizardScriptArgsNodes.size() > 1) {
								throw new ParseException("More than one WIZARD_SCRIPT_ARGUMENTS node associated with MODULE.");
							}
							if (wizardScriptArgsNodes.size() == 1) {
								NodeInfo wizardScriptArgs = wizardScriptArgsNodes.get(0).value;
								resetVectorMemoryDevice = wizardScriptArgs.getPropertyValue("reset_slave");
								resetVectorMemoryDevice = (resetVectorMemoryDevice == null ? "" : resetVectorMemoryDevice);
							}

							// Both vectors resolve to -1 on any lookup or parse failure, which is
							// turned into a single ParseException below.
							long resetVectorAddress = extractSystemCPUAddress("reset", ptfFile, moduleNodeInfo);
							long exceptionVectorAddress = extractSystemCPUAddress("exc", ptfFile, moduleNodeInfo);
							if ((resetVectorAddress < 0) || (exceptionVectorAddress < 0)) {
								throw new ParseException("PTF Parse Error: A processor in the system has invalid reset and/or exception vectors!");
							}

							// JTAG_Hub_Instance_Id is parsed as decimal. A missing or non-numeric
							// value throws NumberFormatException from here rather than
							// ParseException.
							cpuDevicesList.add(new CPUDevice(
									moduleNodeInfo.getName(),
									Integer.parseInt(sysBuilderInfo.getPropertyValue("JTAG_Hub_Instance_Id")),
									resetVectorMemoryDevice,
									resetVectorAddress,
									exceptionVectorAddress
									));
						}
					}
				}
				
			}
		}
	}
	
	/**
	 * Reads "<type>_slave" and "<type>_offset" from the module's WIZARD_SCRIPT_ARGUMENTS, then
	 * looks up that slave's Base_Address in the system tree. For reset_slave "ram/s1" with base
	 * 0x00800000 and reset_offset 0x00000020, the result is 0x00800020. The method returns -1 when
	 * a property lookup throws IllegalArgumentException or the hex parsing fails.
	 */
	private long extractSystemCPUAddress(
			String type,
			PTFFile ptfFile,
			NodeInfo cpuNodeInfo
			)
	{
		String slave = null;
		String offsetStr = null;
		try {
			slave     = cpuNodeInfo.getPropertyAt("WIZARD_SCRIPT_ARGUMENTS\\" + type + "_slave");
			offsetStr = cpuNodeInfo.getPropertyAt("WIZARD_SCRIPT_ARGUMENTS\\" + type + "_offset");
		} catch (IllegalArgumentException e1) {
			return -1;
		}
		
		// The split uses the first slash, so "ram/s1" gives module "ram" and slave "s1". A value
		// without a slash cannot be resolved.
		int slash = slave.indexOf('/');
		if (slash == -1) {
			return -1;
		}

		String slaveModuleName = slave.substring(0, slash);
		String slaveName = slave.substring(slash + 1);

		String baseAddressStr;
		try {
			// The path segments are joined by backslashes, and module and slave segments carry
			// their type keyword before the name.
			baseAddressStr = ptfFile.getPropertyAt("SYSTEM\\MODULE " + slaveModuleName + "\\SLAVE " + slaveName + "\\SYSTEM_BUILDER_INFO\\Base_Address");
		} catch (IllegalArgumentException e) {
			return -1;
		}

		long baseAddress;
		long offset;
		try {
			// Both values drop a two-character prefix and parse as hex. A missing offset fails
			// inside this try and also yields -1.
			baseAddress = Util.hexToLong(baseAddressStr.substring(2));
			offset      = Util.hexToLong(offsetStr.substring(2));
		} catch (Exception e) {
			return -1;
		}

		return baseAddress + offset;
	}
	
	/**
	 * Adds a TerminalDevice for each altera_avalon_jtag_uart module whose SLAVE lists
	 * "<selectedProcessor>/data_master" among its MASTERED_BY nodes.
	 */
	public void extractTerminalDevices(String selectedProcessor, PTFFile ptfFile) throws PTFFile.ParseException {
		terminalDevicesList.clear();
		
		Tree.Node<NodeInfo> sysNode = ptfFile.getSystemNode();
		
		List<Tree.Node<NodeInfo>> moduleNodes = sysNode.value.getChildNodesOfType("MODULE");
		Iterator<Tree.Node<NodeInfo>> moduleIter = moduleNodes.iterator();
		
		while (moduleIter.hasNext()) {
			NodeInfo moduleNodeInfo = moduleIter.next().value;
			
			// test for the JTAGUart module class
			if ( (moduleNodeInfo.getPropertyValue("class") != null) && 
					"altera_avalon_jtag_uart".equals(moduleNodeInfo.getPropertyValue("class"))
					) {
			
				List<Tree.Node<NodeInfo>> slaveNodes = moduleNodeInfo.getChildNodesOfType("SLAVE");
				// Such a module must expose exactly one slave port; more than one is rejected.
				if (slaveNodes.size() > 1) {
					throw new ParseException("A JTAG Uart has more than one SLAVE port.");
				}
				NodeInfo slaveNodeInfo = slaveNodes.get(0).value;
				
				List<Tree.Node<NodeInfo>> sysBuilderInfoNodes = slaveNodeInfo.getChildNodesOfType("SYSTEM_BUILDER_INFO");
				if (sysBuilderInfoNodes.size() > 1) {
					throw new ParseException("More than one SYSTEM_BUILDER_INFO node associated with SLAVE.");
				}
				NodeInfo sysBuilderInfo = sysBuilderInfoNodes.get(0).value;
				
				List<Tree.Node<NodeInfo>> masteredbyNodes = sysBuilderInfo.getChildNodesOfType("MASTERED_BY");
				Iterator<Tree.Node<NodeInfo>> masteredbyIter = masteredbyNodes.iterator();
				while (masteredbyIter.hasNext()) {
					String masteredbyString = masteredbyIter.next().value.getName();
					if (masteredbyString.equals(selectedProcessor + "/" + "data_master")) {
						terminalDevicesList.add(new TerminalDevice(
								moduleNodeInfo.getName(),
								Integer.parseInt(sysBuilderInfo.getPropertyValue("JTAG_Hub_Instance_Id"))
								));
						// Adds each UART at most once even if the same master is listed twice.
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Searches only the processors found by the latest extractCPUDevices call, using the inherited
	 * name lookup.
	 */
	public CPUDevice findCPUDeviceByName(String name) {
		return findDeviceWithName(cpuDevicesList, name);
	}
	
	public List<CPUDevice> getCPUDevices() {
		return cpuDevicesList;
	}
	
	public List<TerminalDevice> getTerminalDevices() {
		return terminalDevicesList;
	}
	
	/**
	 * Pairs a device name with the hub instance id read from JTAG_Hub_Instance_Id, shared by
	 * processors and UART terminals.
	 */
	static public class JTAGHubDevice extends Devices.Device {
		public final int JTAGHubInstanceID;
		
		public JTAGHubDevice(String name, int JTAGHubInstanceID) {
			super(name);
			this.JTAGHubInstanceID = JTAGHubInstanceID;
		}
	}
	
	static public class CPUDevice extends JTAGHubDevice {
		public final String resetVectorMemoryDevice;		// Name of the memory device which contains the reset vector of the CPU.
		/**
		 * Base address of the reset_slave plus reset_offset, as computed by
		 * extractSystemCPUAddress.
		 */
		public final long resetVectorAddress;
		/**
		 * Base address of the exc_slave plus exc_offset.
		 */
		public final long exceptionVectorAddress;
		public CPUDevice(String name, int JTAGHubInstanceID, String resetVectorMemoryDevice, long resetVectorAddress, long exceptionVectorAddress) {
			super(name, JTAGHubInstanceID);
			this.resetVectorMemoryDevice = resetVectorMemoryDevice;
			this.resetVectorAddress = resetVectorAddress;
			this.exceptionVectorAddress = exceptionVectorAddress;
		}
	}
	
	/**
	 * Adds no state beyond the name and hub instance id; the type marks a JTAG UART found by
	 * extractTerminalDevices.
	 */
	static public class TerminalDevice extends JTAGHubDevice {
		public TerminalDevice(String name, int JTAGHubInstanceID) {
			super(name, JTAGHubInstanceID);
		}
	}
}
