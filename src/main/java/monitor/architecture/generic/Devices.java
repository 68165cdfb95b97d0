package monitor.architecture.generic;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;

import monitor.Util;

/**
 * Defines a set of devices on a CPU.
 * 
 * <p>
 * A <code>Devices</code> object defines a collection of devices on a CPU. There
 * are two types of devices: {@link AddressableDevice AddressableDevices} and
 * {@link MemoryDevice MemoryDevices}. Addressable devices have associated
 * address spaces mapped onto memory. Memory devices are a type of addressable
 * devices.
 * </p>
 */
public abstract class Devices
{
	/**
	 * A list of devices that use memory-mapped address spaces.
	 */
	protected List<AddressableDevice> nonMemoryAddressableDevicesList;
	
	/**
	 * A list of memory devices.
	 */
	protected List<MemoryDevice> memoryDevicesList;
	
	/**
	 * Returns the list of non-memory-addressable devices.
	 */
	public List<AddressableDevice> getNonMemoryAddressableDevices()
	{
		// The list field itself is returned. It is null until a subclass assigns it.
		return this.nonMemoryAddressableDevicesList;
	}
	
	/**
	 * Returns the list of memory devices.
	 */
	public List<MemoryDevice> getMemoryDevices()
	{
		return this.memoryDevicesList;
	}
	
	/**
	 * Checks if an address is mapped onto an addressable device.
	 * 
	 * @param devicesList
	 *            the devices list.
	 * @param address
	 *            the address.
	 * 
	 * @return <code>true</code> if address corresponds to a device in the
	 *         list.
	 */
	protected <T extends AddressableDevice> boolean isAddressMappedOntoDevice(
			List<T> devicesList, BigInteger address)
	{
		// Addresses are compared as longs, and longValue keeps only the low 64 bits, so the
		// BigInteger must fit in a long to match correctly. Each device covers the half-open range
		// from startAddress up to startAddress + size. For start 1000h and size 100h, addresses
		// 1000h to 10FFh match and 1100h does not. An empty list returns false.
		long addressLongValue = address.longValue();
		
		Iterator<T> iter = devicesList.iterator();
		while (iter.hasNext())
		{
			T device = iter.next();
			if (device.startAddress <= addressLongValue
					&& device.startAddress + device.size > addressLongValue)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Finds a device with a given name.
	 * 
	 * @param devicesList
	 *            the devices list.
	 * @param name
	 *            the name of the device.
	 * 
	 * @return the device, or <code>null</code> if not found.
	 */
	protected <T extends Device> T findDeviceWithName(List<T> devicesList,
			String name)
	{
		Iterator<T> iter = devicesList.iterator();
		while (iter.hasNext())
		{
			T device = iter.next();
			// If names repeat, the first device in list order wins. A null name never matches, and
			// a device whose own name is null throws NullPointerException.
			if (device.name.equals(name))
			{
				return device;
			}
		}
		
		return null;
	}
	
	/**
	 * Checks if an address is on a non-memory-addressable device.
	 * 
	 * @param address
	 *            the address.
	 * 
	 * @return <code>true</code> if address corresponds to an addressable
	 *         device.
	 */
	public boolean isNonMemoryAddressableDevice(BigInteger address)
	{
		return this.isAddressMappedOntoDevice(
				this.nonMemoryAddressableDevicesList, address);
	}
	
	/**
	 * Checks if an address is on a memory device.
	 * 
	 * @param address
	 *            the address.
	 * 
	 * @return <code>true</code> if address corresponds to a memory device.
	 */
	public boolean isMemoryDevice(BigInteger address)
	{
		return this.isAddressMappedOntoDevice(this.memoryDevicesList, address);
	}
	
	/**
	 * Finds a memory device with a given name.
	 * 
	 * @param name
	 *            the name of the memory device.
	 * 
	 * @return the memory device, or <code>null</code> if not found.
	 */
	public MemoryDevice findMemoryDeviceByName(String name)
	{
		return this.findDeviceWithName(this.memoryDevicesList, name);
	}
	
	/**
	 * Defines a CPU device.
	 */
	public static class Device
	{
		/**
		 * The name of the device.
		 */
		public final String name;
		
		/**
		 * Creates a new device with a given name.
		 * 
		 * @param name
		 *            the name of the device.
		 */
		public Device(String name)
		{
			this.name = name;
		}
		
		@Override
		public String toString()
		{
			return this.name;
		}
	}
	
	/**
	 * Defines a CPU device with an address space.
	 */
	public static class AddressableDevice extends Device implements
			Comparable<AddressableDevice>
	{
		/**
		 * The start address of the device address space.
		 */
		public final long startAddress;
		
		/**
		 * The size of the device address space.
		 */
		public final long size;
		
		/**
		 * Creates a new addressable device.
		 * 
		 * @param name
		 *            the name of the device.
		 * @param startAddress
		 *            the address of the device address space.
		 * @param size
		 *            the size of the device address space (in bytes).
		 */
		public AddressableDevice(String name, long startAddress, long size)
		{
			super(name);
			this.startAddress = startAddress;
			this.size = size;
		}
		
		@Override
		public String toString()
		{
			// The end shown is inclusive, start + size - 1. Start 2000h with size 800h ends at
			// 27FFh.
			return this.name + " ("
					+ Util.longToHex(this.startAddress, 0) + "h - "
					+ Util.longToHex(this.startAddress + this.size - 1, 0) + "h)";
		}
		
		public int compareTo(AddressableDevice otherDevice)
		{
			// Ordering uses startAddress only, so devices with the same start compare equal
			// whatever their size or name. A sorted set would keep just one of them.
			if (this.startAddress < otherDevice.startAddress)
			{
				return -1;
			}
			else if (this.startAddress == otherDevice.startAddress)
			{
				return 0;
			}
			else
			{
				return 1;
			}
		}
	}
	
	/**
	 * Defines a memory device.
	 */
	public static class MemoryDevice extends AddressableDevice
	{
		/**
		 * Creates a new memory device.
		 * 
		 * @param name
		 *            the name of the device.
		 * @param startAddress
		 *            the address of the device address space.
		 * @param size
		 *            the size of the device address space (in bytes).
		 */
		public MemoryDevice(String name, long startAddress, long size)
		{
			super(name, startAddress, size);
		}
	}
}
