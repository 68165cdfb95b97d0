package monitor.architecture.generic;

import java.math.BigInteger;

import monitor.Util;
import monitor.architecture.Endianness;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.UserInterface;
import monitor.misc.NumberFormat;
import monitor.os.SystemInformation;
import monitor.ui.EventListenerList;

/**
 * This class contains core information for a CPU architecture.
 * 
 * <p>
 * The <code>Architecture</code> class provides many core functions that
 * manipulate or utilize information in a CPU-architecture independent way.
 * </p>
 */
public abstract class Architecture
{
	protected SystemInformation sysInfo;
	private BigInteger maxMemoryAddress;
	
	protected Devices devices;
	protected boolean configChanged;
	
	protected Debugger debugger;
	
	private EventListenerList<SessionListener> sessionListeners;
	
	/**
	 * The name of the CPU architecture.
	 */
	public abstract String getName();
	
	/**
	 * Returns the user interface for the architecture.
	 */
	public abstract UserInterface getUserInterface();
	
	/**
	 * Initializes the {@link Architecture}.
	 * 
	 * @param architectureData
	 *            the architecture data from the command-line that is specific
	 *            to, and interpreted by, the implemented architecture.
	 * 
	 * @return <code>true</code> if initialized successfully.
	 */
	public abstract boolean init(String[] architectureData);
	
	/**
	 * Perform cleanup before class is unloaded.
	 */
	public abstract void cleanup();
	
	/**
	 * Returns the word size (in bytes) of the memory for this CPU architecture.
	 */
	public abstract int getMemoryWordSize();
	
	/**
	 * Returns the address size (in bytes) of the memory for this CPU
	 * architecture.
	 */
	public abstract int getMemoryAddressSize();
	
	/**
	 * Returns the maximum memory address value (width determined by
	 * {@link #getMemoryAddressSize()}).
	 */
	public BigInteger getMaxMemoryAddress()
	{
		if (this.maxMemoryAddress == null)
		{
			// Computed once and cached, so getMemoryAddressSize must return the same value for the
			// life of the object. For a 2-byte address size, 1 shifted left by 16 is 65536, and
			// minus one gives 65535 (FFFFh), the highest address.
			this.maxMemoryAddress = BigInteger.ONE.shiftLeft(
					this.getMemoryAddressSize() * 8).subtract(BigInteger.ONE);
		}
		return this.maxMemoryAddress;
	}
	
	/**
	 * Returns the instruction size (in bytes) for this CPU architecture.
	 * 
	 * <p>
	 * By default, this is set to the memory word size. This may be overridden
	 * to reflect the actual instruction size in bytes if it is different.
	 * </p>
	 */
	public int getInstructionSize()
	{
		// The instruction flip and conversion methods use this width, so an override changes them
		// as well.
		return this.getMemoryWordSize();
	}
	
	/**
	 * Returns the register size (in bytes) for this CPU architecture.
	 * 
	 * <p>
	 * By default, this is set to the memory word size. This may be overridden
	 * to reflect the actual register size in bytes if it is different.
	 * </p>
	 */
	public int getRegisterSize()
	{
		// The register flip and conversion methods use this width, so an override changes them as
		// well.
		return this.getMemoryWordSize();
	}
	
	/**
	 * Returns the endianness of the CPU architecture.
	 * 
	 * @see Endianness
	 */
	public abstract Endianness getEndianness();
	
	/**
	 * Returns an array of the different element sizes for memory.
	 * 
	 * <p>
	 * <code>Memory</code> used for views and operations only allow for values
	 * of certain sizes, given here. The sizes are listed in bytes.
	 * </p>
	 * 
	 * @return an array of element sizes.
	 */
	public abstract int[] getMemoryElementSizes();
	
	/**
	 * Returns the name of a memory element size.
	 * 
	 * @param elementSize
	 *            the element size.
	 * @return the name of the element size.
	 */
	public abstract String getMemoryElementSizeName(int elementSize);
	
	/**
	 * Returns the system information for this machine.
	 * 
	 * @return the system information.
	 */
	public SystemInformation getSystemInformation()
	{
		return this.sysInfo;
	}
	
	/**
	 * Returns the directory used to store monitor settings files.
	 */
	public abstract String getSettingsDir();
	
	/**
	 * Returns the directory of the monitor program.
	 * 
	 * <p>
	 * This may be the directory of a monitor .jar file, or the root
	 * directory of a monitor class files directory.
	 * </p>
	 */
	public abstract String getMonitorProgramRootDir();
	
	/**
	 * Returns the filename (with full path) for a file listing recently used
	 * architecture-program configuration filenames.
	 */
	public abstract String getRecentConfigListingFileName();
	
	/**
	 * Flips the byte ordering of a value representing a memory word.
	 * 
	 * <p>
	 * This method is useful to quickly convert values between different
	 * endianness.
	 * </p>
	 * 
	 * @param value
	 *            the value.
	 * @return the flipped memory word value.
	 * 
	 * @see #getMemoryWordSize()
	 */
	public BigInteger flipMemoryWordBytes(BigInteger value)
	{
		// The flip width is the memory word size. Instructions and registers have their own flip
		// methods because their sizes may differ.
		return Util.flipBytes(value, this.getMemoryWordSize());
	}
	
	/**
	 * Converts a value representing a memory word to a string representation
	 * for this CPU architecture.
	 * 
	 * @param memoryWordValue
	 *            the memory word value.
	 * @param format
	 *            the number format for the string.
	 * @param pad
	 *            if the string should be padded to the memory word size.
	 * @param prefix
	 *            if a prefix should be added.
	 * @return the string representation for the memory word value.
	 * 
	 * @see #getMemoryWordSize()
	 * @see Util#convertToString(BigInteger, int, NumberFormat, boolean,
	 *      boolean)
	 */
	public String convertMemoryWordValueToString(BigInteger memoryWordValue,
			NumberFormat format, boolean pad, boolean prefix)
	{
		return Util.convertToString(memoryWordValue, this.getMemoryWordSize(),
				format, pad, prefix);
	}
	
	/**
	 * Converts a string representing a memory word to a value.
	 * 
	 * @param memoryWord
	 *            the memory word.
	 * @param format
	 *            the number format of the string.
	 * @return the value of the memory word.
	 * 
	 * @see Util#convertFromString(String, int, NumberFormat)
	 */
	public BigInteger convertStringToMemoryWordValue(String memoryWord,
			NumberFormat format)
	{
		// Parses using the memory word size as the width. The address, instruction and register
		// variants differ only in the width they pass.
		return Util.convertFromString(memoryWord, this.getMemoryWordSize(),
				format);
	}
	
	/**
	 * Converts a value representing a memory address to a string
	 * representation for this CPU architecture.
	 * 
	 * @param memoryAddressValue
	 *            the memory address value.
	 * @param format
	 *            the number format for the string.
	 * @param pad
	 *            if the string should be padded to the memory address size.
	 * @param prefix
	 *            if a prefix should be added.
	 * @return the string representation for the memory address value.
	 * 
	 * @see #getMemoryAddressSize()
	 * @see Util#convertToString(BigInteger, int, NumberFormat, boolean,
	 *      boolean)
	 */
	public String convertMemoryAddressValueToString(
			BigInteger memoryAddressValue, NumberFormat format, boolean pad,
			boolean prefix)
	{
		return Util.convertToString(memoryAddressValue,
				this.getMemoryAddressSize(), format, pad, prefix);
	}
	
	/**
	 * Converts a string representing a memory address to a value.
	 * 
	 * @param memoryAddress
	 *            the memory address.
	 * @param format
	 *            the number format of the string.
	 * @return the value of the memory address.
	 * 
	 * @see Util#convertFromString(String, int, NumberFormat)
	 */
	public BigInteger convertStringToMemoryAddressValue(String memoryAddress,
			NumberFormat format)
	{
		return Util.convertFromString(memoryAddress,
				this.getMemoryAddressSize(), format);
	}
	
	/**
	 * Flips the byte ordering of a value representing an instruction.
	 * 
	 * <p>
	 * This method is useful to quickly convert values between different
	 * endianness.
	 * </p>
	 * 
	 * @param value
	 *            the value.
	 * @return the flipped instruction value.
	 * 
	 * @see #getInstructionSize()
	 */
	public BigInteger flipInstructionValueBytes(BigInteger value)
	{
		return Util.flipBytes(value, this.getInstructionSize());
	}
	
	/**
	 * Converts a value representing an instruction to a string representation
	 * for this CPU architecture.
	 * 
	 * @param instructionValue
	 *            the instruction value.
	 * @param format
	 *            the number format for the string.
	 * @param pad
	 *            if the string should be padded to the instruction size.
	 * @param prefix
	 *            if a prefix should be added.
	 * @return the string representation for the instruction value.
	 * 
	 * @see #getInstructionSize()
	 * @see Util#convertToString(BigInteger, int, NumberFormat, boolean,
	 *      boolean)
	 */
	public String convertInstructionValueToString(BigInteger instructionValue,
			NumberFormat format, boolean pad, boolean prefix)
	{
		return Util.convertToString(instructionValue, this.getInstructionSize(),
				format, pad, prefix);
	}
	
	/**
	 * Converts a string representing an instruction to a value.
	 * 
	 * @param instruction
	 *            the instruction.
	 * @param format
	 *            the number format of the string.
	 * @return the value of the instruction.
	 * 
	 * @see Util#convertFromString(String, int, NumberFormat)
	 */
	public BigInteger convertStringToInstructionValue(String instruction,
			NumberFormat format)
	{
		return Util.convertFromString(instruction, this.getInstructionSize(),
				format);
	}
	
	/**
	 * Flips the byte ordering of a value representing a register.
	 * 
	 * <p>
	 * This method is useful to quickly convert values between different
	 * endianness.
	 * </p>
	 * 
	 * @param value
	 *            the value.
	 * @return the flipped register value.
	 * 
	 * @see #getRegisterSize()
	 */
	public BigInteger flipRegisterValueBytes(BigInteger value)
	{
		return Util.flipBytes(value, this.getRegisterSize());
	}
	
	/**
	 * Converts a value representing a register to a string representation for
	 * this CPU architecture.
	 * 
	 * @param registerValue
	 *            the register value.
	 * @param format
	 *            the number format for the string.
	 * @param pad
	 *            if the string should be padded to the register size.
	 * @param prefix
	 *            if a prefix should be added.
	 * @return the string representation for the register value.
	 * 
	 * @see #getRegisterSize()
	 * @see Util#convertToString(BigInteger, int, NumberFormat, boolean,
	 *      boolean)
	 */
	public String convertRegisterValueToString(BigInteger registerValue,
			NumberFormat format, boolean pad, boolean prefix)
	{
		return Util.convertToString(registerValue, this.getRegisterSize(),
				format, pad, prefix);
	}
	
	/**
	 * Converts a string representing a register to a value.
	 * 
	 * @param register
	 *            the register.
	 * @param format
	 *            the number format of the string.
	 * @return the value of the register.
	 * 
	 * @see Util#convertFromString(String, int, NumberFormat)
	 */
	public BigInteger convertStringToRegisterValue(String register,
			NumberFormat format)
	{
		return Util.convertFromString(register, this.getRegisterSize(), format);
	}
	
	/**
	 * Returns the devices that may be interacted with by the debugger.
	 */
	public Devices getDevices()
	{
		return this.devices;
	}
	
	/**
	 * Sets the devices that may be interacted with by the debugger.
	 * 
	 * @param devices
	 *            the devices.
	 */
	public void setDevices(Devices devices)
	{
		this.devices = devices;
	}
	
	/**
	 * Creates a new architecture config.
	 */
	public abstract void newConfig();
	
	/**
	 * Loads an architecture config from file.
	 */
	public abstract void loadConfig(String fileName) throws Exception;
	
	/**
	 * Saves the architecture config to file.
	 */
	public abstract void saveConfig(String fileName) throws Exception;
	
	/**
	 * Checks if the current config has been modified since the last save.
	 * 
	 * @return <code>true</code> if the current config has been modified.
	 */
	public boolean hasConfigChanged()
	{
		// Only subclasses set configChanged; nothing in this class sets or clears it.
		return this.configChanged;
	}
	
	/**
	 * Compiles the current program.
	 * 
	 * @return <code>true</code> if compilation is successful.
	 */
	public abstract boolean compileProgram();
	
	/**
	 * Loads the current monitor program onto the target device.
	 */
	protected abstract boolean loadProgram();
	
	/**
	 * Get the current debugger for this architecture.
	 */
	public Debugger getDebugger()
	{
		return this.debugger;
	}
	
	/**
	 * Creates a new debugger for this architecture.
	 */
	protected abstract Debugger createDebugger();
	
	/**
	 * Create and initialize the {@link Architecture}.
	 */
	public Architecture()
	{
		// Only the listener list is set up here. sysInfo, devices and debugger stay null until a
		// subclass or setDevices assigns them, and configChanged starts false.
		this.sessionListeners = new EventListenerList<SessionListener>();
	}
	
	/**
	 * Adds a session listener to this architecture.
	 * 
	 * @param listener
	 *            the listener.
	 */
	public void addSessionListener(SessionListener listener)
	{
		this.sessionListeners.addListener(listener);
	}
	
	/**
	 * Removes a session listener from this architecture.
	 * 
	 * @param listener
	 *            the listener.
	 * 
	 * @return <code>true</code> if removed from listener list.
	 */
	public boolean removeSessionListener(SessionListener listener)
	{
		return this.sessionListeners.removeListener(listener);
	}
	
	/**
	 * Starts a new debugger session on the target architecture.
	 * 
	 * <p>
	 * The current program is loaded onto the target device, and a debugger
	 * session is started.
	 * </p>
	 * 
	 * @return <code>true</code> if debugger session successfully started.
	 * 
	 * @throws IllegalStateException
	 *             if a debugger session is already in progress.
	 */
	public boolean startSession() throws IllegalStateException
	{
		// Only a debugger that is still in session blocks a new start. A debugger left over after
		// endSession is discarded by the clearSession call that follows.
		if (this.debugger != null && this.debugger.isInSession())
		{
			throw new IllegalStateException("Attempt to start a new debugging "
					+ "session without ending previous session.");
		}
		
		// clear old session
		this.clearSession();
		
		// create new session
		this.debugger = this.createDebugger();
		// Listeners get the pre-start event after the new debugger is assigned, so getDebugger
		// already returns it, but before the program is loaded. A failed start sends pre-start
		// followed by clear, and never a start event.
		this.onSessionPreStart();
		
		// load program into memory
		if (!this.loadProgram())
		{
			// The new debugger is not yet in session here, so clearSession succeeds and drops it.
			// The caller gets false, and getDebugger returns null.
			this.clearSession();
			return false;
		}
		
		// start session
		if (!this.debugger.startSession())
		{
			// clearSession throws IllegalStateException if the debugger reports being in session.
			// A debugger whose startSession fails must therefore leave itself out of session.
			this.clearSession();
			return false;
		}
		
		// Listeners hear of the start only after both the program load and the debugger start have
		// succeeded.
		this.onSessionStart();
		return true;
	}
	
	/**
	 * Restarts a debugger session on the target architecture.
	 * 
	 * <p>
	 * The current program is loaded onto the target device.
	 * </p>
	 * 
	 * @return <code>true</code> if debugger session successfully restarted.
	 * 
	 * @throws IllegalStateException
	 *             if no existing session to restart.
	 */
	public boolean restartSession() throws IllegalStateException
	{
		// Restarting needs the debugger kept from an earlier session that has since been ended.
		// Unlike startSession, no new debugger is created and no clear event is sent first.
		if (this.debugger == null || this.debugger.isInSession())
		{
			throw new IllegalStateException("Attempt to restart a debugging "
					+ "session with no debugger or with a session in progress.");
		}
		
		this.onSessionPreStart();
		
		// load program into memory
		if (!this.loadProgram())
		{
			// A failed restart discards the debugger, so a later restartSession throws and
			// startSession must be used instead.
			this.clearSession();
			return false;
		}
		
		// start session
		if (!this.debugger.startSession())
		{
			this.clearSession();
			return false;
		}
		
		this.onSessionStart();
		return true;
	}
	
	/**
	 * Ends the current debugger session on the target architecture.
	 * 
	 * @return <code>true</code> if debugger session successfully ended.
	 * 
	 * @throws IllegalStateException
	 *             if no existing session to end.
	 */
	public boolean endSession() throws IllegalStateException
	{
		if (this.debugger == null || !this.debugger.isInSession())
		{
			throw new IllegalStateException("Attempt to end non-existent "
					+ "debugging session.");
		}
		
		// The pre-end event goes out even if ending then fails. In that case no end event follows
		// and the debugger stays in session, so endSession can be called again.
		this.onSessionPreEnd();
		if (!this.debugger.endSession())
		{
			return false;
		}
		
		// The debugger is kept after a successful end so restartSession can reuse it; only
		// clearSession discards it.
		this.onSessionEnd();
		return true;
	}
	
	/**
	 * Clears the current debugger session on the target architecture.
	 * 
	 * @return <code>true</code> if debugger session successfully cleared.
	 * 
	 * @throws IllegalStateException
	 *             if current session is still in session.
	 */
	public boolean clearSession() throws IllegalStateException
	{
		// Also succeeds when there is no debugger, so startSession can call this unconditionally.
		// Listeners get a clear event on every successful call, including one where nothing was
		// held.
		if (this.debugger == null || !this.debugger.isInSession())
		{
			this.debugger = null;
			this.onSessionClear();
			return true;
		}
		else
		{
			throw new IllegalStateException("Attempt to clear a debugging "
					+ "session that is still in session.");
		}
	}
	
	/**
	 * Places the CPU and entire system into its initial reset state.
	 * 
	 * <p>
	 * Reinitializes any values in the CPU that are normally initialized when
	 * the CPU is given an external RESET signal. Note that this may or may not
	 * be enough to make a program re-enterable. The program should do this when
	 * necessary on it's own.
	 * </p>
	 * 
	 * @return <code>true</code> if system successfully reset.
	 * 
	 * @throws IllegalStateException
	 *             if there is no debugger session in progress.
	 */
	public boolean resetSystem() throws IllegalStateException
	{
		// Delegates only while a session is in progress; this class keeps no reset state of its
		// own.
		if (this.debugger != null && this.debugger.isInSession())
		{
			return this.debugger.resetSystem();
		}
		else
		{
			throw new IllegalStateException("Attempt to reset a non-"
					+ "existent debugger session.");
		}
	}
	
	/**
	 * Called <b>before</b> a session is started.
	 */
	protected void onSessionPreStart()
	{
		// Listeners are invoked reflectively by method name. A NoSuchMethodException means
		// SessionListener has no onSessionPreStart(Architecture) method, and it is rethrown
		// unchecked. Overrides of these hooks that skip super also skip listener notification.
		try
		{
			this.sessionListeners.invoke(SessionListener.class.getMethod(
					"onSessionPreStart", Architecture.class), this);
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Called <b>after</b> a session is started.
	 */
	protected void onSessionStart()
	{
		try
		{
			this.sessionListeners.invoke(SessionListener.class.getMethod(
					"onSessionStart", Architecture.class), this);
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Called <b>before</b> a session is ended.
	 */
	protected void onSessionPreEnd()
	{
		try
		{
			this.sessionListeners.invoke(SessionListener.class.getMethod(
					"onSessionPreEnd", Architecture.class), this);
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Called <b>after</b> a session is ended.
	 */
	protected void onSessionEnd()
	{
		try
		{
			this.sessionListeners.invoke(SessionListener.class.getMethod(
					"onSessionEnd", Architecture.class), this);
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Called when the current session is cleared.
	 */
	protected void onSessionClear()
	{
		try
		{
			this.sessionListeners.invoke(SessionListener.class.getMethod(
					"onSessionClear", Architecture.class), this);
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
	}
}
