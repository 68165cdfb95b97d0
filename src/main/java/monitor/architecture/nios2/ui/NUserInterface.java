/*
 * Builds and drives the Nios II debugging window. It registers the dockable windows, menus,
 * toolbar buttons and event handlers with the shared UI manager, then reacts to project, build and
 * debug events. The new, open and recent-project events first ask the user to end any live
 * session. They then load the project, read the CPU, addressable and terminal devices from the
 * system description, and offer to download the hardware system to the board. Several handlers end
 * with postEventUpdateUI, which recomputes every enabled state from the project, program
 * configuration, build and debugger status. The trace and GDB message windows exist only when the
 * debugger class derives from the GDB debugger, and every registration, docking and menu step
 * checks that same flag.
 */
package monitor.architecture.nios2.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.BreakpointAddressException;
import monitor.architecture.generic.debugger.breakpoint.InstructionBreakpoint;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.memory.MemoryDisplay;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.ProgramType;
import monitor.architecture.nios2.debugger.NDebugger;
import monitor.architecture.nios2.debugger.gdb.NGDBDebugger;
import monitor.architecture.nios2.debugger.instruction.NInstruction;
import monitor.architecture.nios2.ui.instruction.NInstructionDisplayManager;
import monitor.architecture.nios2.ui.register.NRegisterWindow;
import monitor.misc.FileExtensionFilter;
import monitor.ui.BreakpointWindow;
import monitor.ui.ComponentFactory;
import monitor.ui.DisassemblyWindow;
import monitor.ui.MainWindow;
import monitor.ui.MemoryWindow;
import monitor.ui.MenuBuilder;
import monitor.ui.MessageWindow;
import monitor.ui.TerminalWindow;
import monitor.ui.ToolBarBuilder;
import monitor.ui.TraceWindow;
import monitor.ui.WatchWindow;
import monitor.ui.docking.DockableWindow;
import monitor.ui.view.GDBMessageView;
import monitor.ui.view.disassembly.DisassemblyView;
import monitor.ui.view.memory.MemoryView;

import org.flexdock.docking.Dockable;
import org.flexdock.docking.DockingConstants;
import org.flexdock.docking.DockingManager;
import org.flexdock.docking.DockingPort;
import org.flexdock.docking.activation.ActiveDockableTracker;

/**
 * Defines the user interface for the Nios II architecture.
 *
 */
public class NUserInterface extends UserInterface {
	
	// Set during constructor
	private Nios2 arch;
	
	/** Set during buildActionsMenu(); used for the "Go To Instruction" menu
	 *  item and for stepping over subroutines. */
	private DisassemblyView disassemblyView;
	
	/**
	 * Fixed once in the constructor from the class hierarchy. It gates creating, registering,
	 * docking and listing the trace and GDB message windows, and hooking the GDB window into the
	 * debugger's log, so all of these steps must stay in step with one another.
	 */
	private boolean isGDBDebugger;
	
	public NUserInterface(Nios2 arch) {
		super(arch);
		this.arch = arch;
		
		// The flag is true only when NDebugger's direct superclass is NGDBDebugger. Only one level
		// of the hierarchy is compared, by class name.
		if (NDebugger.class.getSuperclass().getName().equals(
			NGDBDebugger.class.getName())) {
			isGDBDebugger = true;
		}
		else {
			isGDBDebugger = false;
		}
	}
	
	@Override
	public void onSessionPreStart(Architecture arch) {
		// The base class runs first. The GDB message window is then attached as a log output of
		// the debugger for the session, and onSessionEnd detaches the same component.
		super.onSessionPreStart(arch);
	
		if (isGDBDebugger) {
			((NDebugger)arch.getDebugger()).registerLoggerOutput((Logger.Output)uiManager.
					getComponentFactory().getComponent(COMP_GDB_NAME));			
		}
	}
	
	@Override
	protected boolean handleConfigNewEvent(Object eventId, ActionEvent event) {
		// Event ids are unique sentinel objects, so they are matched by identity. Returns true
		// only when the wizard is confirmed and the project is created. Refusing to end a session,
		// cancelling the save prompt or cancelling the wizard all return false.
		if (eventId == EVENT_CONFIG_NEW) {
			// Check if an existing session is currently in progress
			if (checkForActiveSessionAndPromptToEnd() == false) {
				return false;
			}
			
			// If the configuration changed since the last save, ask user if they
			// want to save it before loading a new project
			if (arch.hasConfigChanged()) {
				// Yes saves the old project first and No goes on without saving. Closing the
				// dialog returns CLOSED_OPTION, which is neither YES nor CANCEL, so it also
				// continues the way No does.
				int returnCode = JOptionPane.showConfirmDialog(
						mainFrame, getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG),
						getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE),
						JOptionPane.YES_NO_CANCEL_OPTION);
				
				if (returnCode == JOptionPane.YES_OPTION) {
					// Trigger save config handler
					handleConfigEvent(EVENT_CONFIG_SAVE, event);
				}
				else if (returnCode == JOptionPane.CANCEL_OPTION) {
					return false;
				}
			}
			
			// Show the "New Project" dialog box
			NewProjectWizard dialog = new NewProjectWizard(
					mainFrame, true, arch);
			
			// Check if the dialog was cancelled (if cancelled, we don't trigger
			// the default handler for this event)
			if (dialog.showDialog() == NewProjectWizard.DlgAction.OK) {
				// Get default project file extension
				FileExtensionFilter[] filters = getConfigFileExtFilters();
				// Takes the first extension of the first filter from getConfigFileExtFilters,
				// which here is "ncf". A project named demo in directory D becomes D, a separator,
				// then demo.ncf.
				String defaultProjectExtension = filters[0].getFileExtensions()[0];
					
				String projectFileName = 
					dialog.getProjectDirectory() + File.separator +
					dialog.getProjectName() + "." +
					defaultProjectExtension;
				
				/*
				 * The 'projectDirectory' argument returned by the wizard will
				 * sometimes contain multiple sequential path separators (for 
				 * example, if the user selects the root directory in the 
				 * wizard, 'projectDirectory' will be "C:\\"). We need to strip
				 * out the extra path separator(s); otherwise, the 
				 * configuration manager may have trouble saving the new project.
				 */
				if (File.separatorChar == '\\') {
					// The regex matches a run of one or more backslashes, and the replacement
					// emits a single backslash. So a root directory of C:\ joined with another
					// separator gives C:\\demo.ncf, which becomes C:\demo.ncf.
					projectFileName = projectFileName.replaceAll("\\\\+", "\\\\");
				}
				else {
					// On other systems the separator is used directly in the pattern. With / the
					// pattern is /+, which turns //demo.ncf into /demo.ncf.
					projectFileName = projectFileName.replaceAll(
							File.separator + "+", File.separator);
				}					
				
				// Since the configuration file doesn't exist yet, we need to
				// set 'configFileName' directly
				configFileName = projectFileName;
				
				// Trigger config-save event
				handleConfigSaveEvent(eventId, event);
				
				// Set ELF and S-record filenames; in theory, the user shouldn't
				// need to adjust these individually after the initial project
				// setup wizard.
				arch.detectAndSetElfAndSrecFiles();
				
				// Runs only after the project file has been saved and the ELF and S-record names
				// derived. The prompt is skipped entirely when the system configuration names no
				// SOF file.
				promptAndDownloadSOPCBuilderSystem();
				
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	protected boolean handleConfigLoadEvent(Object eventId, ActionEvent event) {
		if (eventId == EVENT_CONFIG_LOAD) {
			// Check if an existing session is currently in progress
			if (checkForActiveSessionAndPromptToEnd() == false) {
				return false;
			}
			
			// The base loader must succeed before the device lists are read. CPU devices are
			// extracted first; the addressable and terminal passes then take the configured CPU
			// device along with the same system description.
			boolean result = super.handleConfigLoadEvent(eventId, event);
			if (result) {
				try {
					arch.getDevices().extractCPUDevices(arch.getSystemConfig().getSystemPTF());
					arch.getDevices().extractAddressableDevices(
							arch.getSystemConfig().getCPUDevice(), 
							arch.getSystemConfig().getSystemPTF());
					arch.getDevices().extractTerminalDevices(
							arch.getSystemConfig().getCPUDevice(), 
							arch.getSystemConfig().getSystemPTF());
					arch.detectAndSetElfAndSrecFiles();
					
					promptAndDownloadSOPCBuilderSystem();
				}
				catch (Exception e) {
					// Any exception from extraction, file detection or the download prompt is
					// logged and turns the result into false, even though the base loader already
					// succeeded.
					Logger.error("Error loading system ptf: " + e);
					result = false;
				}
			}
			
			return result;
		}
		
		return false;
	}
	
	@Override
	protected boolean handleConfigLoadRecentEvent(Object eventId, ActionEvent event) {
		// Matches when Util.findObjectInList returns non-null for eventId against
		// EVENT_CONFIG_LOAD_RECENT, rather than by a single identity test.
		if (Util.findObjectInList(EVENT_CONFIG_LOAD_RECENT, eventId) != null) {
			// Check if an existing session is currently in progress
			if (checkForActiveSessionAndPromptToEnd() == false) {
				return false;
			}
			
			// Repeats the post-load device extraction of handleConfigLoadEvent, so a change to one
			// should be mirrored in the other.
			boolean result = super.handleConfigLoadRecentEvent(eventId, event);
			if (result) {
				try {
					arch.getDevices().extractCPUDevices(arch.getSystemConfig().getSystemPTF());
					arch.getDevices().extractAddressableDevices(
							arch.getSystemConfig().getCPUDevice(), 
							arch.getSystemConfig().getSystemPTF());
					arch.getDevices().extractTerminalDevices(
							arch.getSystemConfig().getCPUDevice(), 
							arch.getSystemConfig().getSystemPTF());
					arch.detectAndSetElfAndSrecFiles();
					
					promptAndDownloadSOPCBuilderSystem();
				}
				catch (Exception e) {
					Logger.error("Error loading system ptf: " + e);
					result = false;
				}
			}
			
			return result;
		}
		
		return false;
	}
	
	
	protected void promptAndDownloadSOPCBuilderSystem() {
		String sofFileName = arch.getSystemConfig().getSOFFileName();
		// A null or empty SOF file name means there is nothing to offer, so no prompt is shown.
		if (sofFileName != null && sofFileName.length() > 0) {
			int response = JOptionPane.showConfirmDialog(mainFrame,
					"Would you like to download the system associated with this project onto the board?\nIf so, make sure that the board is connected via the correct cable and is powered up.",
					"Download SOPC Builder System - Prompt",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);
		
			if (response == JOptionPane.YES_OPTION) {
				MainWindow mainWindow = uiManager.getMainWindow();
				Cursor curCursor = mainWindow.getCursor();
				// The wait cursor replaces the current one and the saved cursor is restored after
				// the result box closes. The download runs on the calling thread, so the success
				// or error message appears only once downloadSOFFile returns.
				mainWindow.setCursor(uiManager.getWaitCursor());
				
				if (arch.downloadSOFFile(sofFileName, "jtag")) {
					JOptionPane.showMessageDialog(mainFrame,
							"The SOPC Builder system has been successfully downloaded onto the board!",
							"Download SOPC Builder System - Success",
							JOptionPane.INFORMATION_MESSAGE);
				}
				else {
					JOptionPane.showMessageDialog(mainFrame,
							"Error: the SOPC Builder system could not be successfully downloaded onto the board!",
							"Download SOPC Builder System - Error",
							JOptionPane.ERROR_MESSAGE);
				}
				
				mainWindow.setCursor(curCursor);
			}
		}
	}
	
	public void onSessionEnd(Architecture arch) {
		// Detaches the GDB message window attached in onSessionPreStart. The same component name
		// is used, so the output removed is the one that was added.
		super.onSessionEnd(arch);
		
		if (isGDBDebugger) {
			((NDebugger)arch.getDebugger()).unregisterLoggerOutput((Logger.Output)uiManager.
					getComponentFactory().getComponent(COMP_GDB_NAME));
		}
	}

	public void cleanup() {
	}

	public InstructionDisplay getInstructionDisplay() {
		// Casts the factory component by name, so it depends on registerComponents having mapped
		// this name to DisassemblyWindow.
		DisassemblyWindow wnd = (DisassemblyWindow)uiManager.getComponentFactory().
			getComponent(COMP_DISASSEMBLY_NAME);
		
		return wnd.getDisassemblyView();
	}

	public MemoryDisplay getMemoryDisplay() {
		// Likewise depends on the memory name being registered as a MemoryWindow.
		MemoryWindow wnd = (MemoryWindow)uiManager.getComponentFactory().
		getComponent(COMP_MEMORY_NAME);

		return wnd.getMemoryView();
	}

	/**
	 * Breakpoints, memory, watches and, with GDB, trace are docked into the centre of the
	 * disassembly window, so they share its area. The terminal goes south, the messages east of
	 * the terminal, and registers east of disassembly. Every dockable fetched here must have been
	 * registered in registerDockableWindows under the same name.
	 */
	public boolean initDockingLayout(DockingPort dockingPort) {
		// Dock disassembly to the main dockable port
		final Dockable disassembly = uiManager.getDockable(COMP_DISASSEMBLY_NAME);
		
		DockingManager.dock(disassembly, dockingPort, DockingConstants.CENTER_REGION);
		
		// Dock breakpoints to disassembly panel
		Dockable breakpoint = uiManager.getDockable(COMP_BREAKPOINTS_NAME);
		disassembly.dock(breakpoint, DockingConstants.CENTER_REGION);
		
		// Dock memory to disassembly panel
		Dockable memory = uiManager.getDockable(COMP_MEMORY_NAME);
		disassembly.dock(memory, DockingConstants.CENTER_REGION);

    // Dock Watch list to disassembly panel
		Dockable watch = uiManager.getDockable(COMP_WATCHES_NAME);
		disassembly.dock(watch, DockingConstants.CENTER_REGION);

		if (isGDBDebugger) {
			// Dock trace to disassembly panel
			Dockable trace = uiManager.getDockable(COMP_TRACE_NAME);
			disassembly.dock(trace, DockingConstants.CENTER_REGION);
		}
		
		// Dock terminal to disassembly
		Dockable terminal = uiManager.getDockable(COMP_TERMINAL_NAME);
		disassembly.dock(terminal, DockingConstants.SOUTH_REGION);
		DockingManager.setSplitProportion(terminal, 0.7f);
		
		// Dock general msgs to terminal
		final Dockable generalMsgs = uiManager.getDockable(COMP_INFO_ERRORS_NAME);
		// Info and errors is docked east of the terminal. GDB and debug messages then join it in
		// its centre region below.
		terminal.dock(generalMsgs, DockingConstants.EAST_REGION);
		DockingManager.setSplitProportion(generalMsgs, 0.5f);
		DockingManager.setSplitProportion(terminal, 0.5f);
		
		if (isGDBDebugger) {
			// Dock gdb msgs to general msgs
			Dockable gdbMsgs = uiManager.getDockable(COMP_GDB_NAME);
			generalMsgs.dock(gdbMsgs, DockingConstants.CENTER_REGION);
		}
		// The debug messages window is optional. It is docked only when the UI manager holds a
		// dockable under that name, matching the null checks in registerDockableWindows and
		// buildWindowsMenu.
		if (uiManager.getDockable(COMP_DEBUG_MSGS_NAME) != null) {
			generalMsgs.dock(uiManager.getDockable(COMP_DEBUG_MSGS_NAME), DockingConstants.CENTER_REGION);
		}
		
		// Dock register view to disassembly
		Dockable registers = uiManager.getDockable(COMP_REGISTERS_NAME);
		disassembly.dock(registers, DockingConstants.EAST_REGION);
		DockingManager.setSplitProportion(registers, 0.8f);
		
		// Activation is posted to the Swing event queue, so it runs after this method returns and
		// the docking calls above have been made. Disassembly is requested first, then the
		// messages window.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ActiveDockableTracker.requestDockableActivation(
						disassembly.getComponent(), disassembly, true);
				ActiveDockableTracker.requestDockableActivation(
						generalMsgs.getComponent(), generalMsgs, true);
			}
		});

		return true;
	}

	public boolean buildToolBar(ToolBarBuilder toolBarBuilder) {
		// The && short-circuits, so the actions toolbar is built only if the settings buttons were
		// added. buildConfigToolBar always returns true.
		return (
				buildConfigToolBar(toolBarBuilder) &&
				buildActionsToolBar(toolBarBuilder)
		);
	}
	
	@Override
	public void handleConfigEvent(Object eventId, ActionEvent event) {
		// Both settings events open ProjectSettingsDlg, with the event id passed along to it.
		if (eventId == EVENT_CONFIG_SYSTEM || eventId == EVENT_CONFIG_PROGRAM) {
			// Show the dialog box
			ProjectSettingsDlg dialog = new ProjectSettingsDlg(
					mainFrame, true, arch, eventId);
			
			// Check if the dialog was cancelled
			if (dialog.showDialog() == ProjectSettingsDlg.DlgAction.OK) {
				// Set the ELF & S-record filenames
				arch.detectAndSetElfAndSrecFiles();
				
				// Invalidate the current session if the configuration changed
				if (arch.hasConfigChanged()) {
					// The session is cleared only on an actual change, so pressing OK without
					// edits keeps a live session.
					arch.clearSession();
				}
			}
		}
		
		// The base handler runs for every event id. That includes the two settings events after
		// their dialog closes, and ids such as save that this override does not handle itself.
		super.handleConfigEvent(eventId, event);
	}

	public void handleRegenerateBSPEvent(Object eventId, ActionEvent event) {
		// onCompileLoadStart runs on the calling thread before the worker starts, and
		// postEventUpdateUI follows at once, so the UI refresh may happen while generation is
		// still running. The worker reports the outcome through onCompileLoadEnd.
		if (eventId == EVENT_REGENERATE_BSP) {
			// Start the build process
			onCompileLoadStart(eventId, event);

			// Create a thread for the BSP generation; we do this in a thread 
			// so that it doesn't block the UI while the program is running 
			Thread regenerateThread = new Thread() {			
				public void run() {

					// Change the mouse cursor to the "wait" cursor
					Cursor cursor = uiManager.getMainWindow().getCursor();
					uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());
					
					// Generate the BSP
					boolean success = arch.generateBSP();
								
					// Reset the mouse cursor to its previous value
					uiManager.getMainWindow().setCursor(cursor);
					
					// Signal that the build process is complete
					onCompileLoadEnd(eventId, event, success);
				}
			};
			
			// Set this thread as a daemon thread (so it will be immediately terminated when the main app. exits)
			regenerateThread.setDaemon(true);
				
			// Start the thread to generate the BSP
			regenerateThread.start();
		}
		
		// Called for every event id, not only EVENT_REGENERATE_BSP.
		postEventUpdateUI(eventId, event);
	}
	
	public void handleDownloadSOPCBuilderSystemEvent(Object eventId, ActionEvent event) {
		if (eventId == EVENT_DOWNLOAD_SOPC_BUILDER_SYSTEM) {
			DownloadSOPCBuilderSystemDlg dialog = new DownloadSOPCBuilderSystemDlg(
					mainFrame, true, arch);
			
			dialog.showDialog();
		}
		
		// Refreshes the enabled actions after the dialog returns, whatever the event id.
		postEventUpdateUI(eventId, event);
	}
	
	public void handleTutorialEvent(Object eventId, ActionEvent event) {
		if (eventId == EVENT_TUTORIAL) {
			// Build path to tutorial based on the monitor program directory
			String tutorialFile = arch.getMonitorProgramRootDir() + 
				File.separator + "tutorial" + File.separator + "tutorial.pdf";
			
			try {
				arch.openPDFDocument(tutorialFile);
			}
			catch (IOException e) {
				// The error box is parented on the component registered as
				// "debug_client_main_window". Unlike the other handlers, this one never calls
				// postEventUpdateUI.
				JOptionPane.showMessageDialog(uiManager.getComponentFactory().
						getComponent("debug_client_main_window"),
					"Error launching PDF reader. (" + e + ")",
					getString(STR_PROGRAM_BASE_NAME),
					JOptionPane.ERROR_MESSAGE);

				return;
			}
		}
	}

	protected boolean handleDbgResetSystemEvent(Object eventId, ActionEvent event) {
		if (eventId == EVENT_DBG_RESET_SYSTEM) {

		  // The reset runs on a daemon thread, so this method returns true at once for any event
		  // id. onCompileLoadStart, the wait cursor and onCompileLoadEnd all run on that thread
		  // around arch.resetSystem(), and the result reaches the UI only through
		  // onCompileLoadEnd.
		  Thread resetThread = new Thread() {			
		    public void run() {
		      onCompileLoadStart(eventId, event);
          MainWindow mainWindow = uiManager.getMainWindow();

          Cursor cursor = mainWindow.getCursor();
          mainWindow.setCursor(uiManager.getWaitCursor());
          boolean success = arch.resetSystem();
          mainWindow.setCursor(cursor);

          onCompileLoadEnd(eventId, event, success);
		    }
		  };

		  resetThread.setDaemon(true);
		  resetThread.start();
		}

		return true;
	}

	public boolean handleProgEvent(Object eventId, ActionEvent event) {
		
		boolean success;
		
		// Compile passes through unchanged and connect is rewritten to a load. Every other id,
		// including load and compile-load, goes through the branch that forces the program
		// configuration on.
		if (eventId == EVENT_PROG_COMPILE) {
			// If "compile" button clicked, nothing special to do; just trigger
			// the default handler for this event
			success = super.handleProgEvent(eventId, event);
		}
		else if (eventId == EVENT_DBG_CONNECT) {
			// If "connect" button clicked, generate "load program" event
			// instead.
			eventId = EVENT_PROG_LOAD;
			// This branch leaves the configuration's enabled flag alone. As a result,
			// handleDbgConnect, which disables the flag first, gets a load that runs with the
			// program configuration off.
			success = super.handleProgEvent(eventId, event);
		}
		else {
			/*
			 * If "load program" or "compile-load program" button clicked,
			 * enable the program configuration before triggering the default
			 * handler; if that fails, the previous state is restored.
			 */
			boolean savedConfigEnabledStatus = 
				arch.getProgramConfig().isConfigurationEnabled();
			// Forced on for the base handler. On failure the saved value is put back; on success
			// the configuration stays enabled.
			arch.getProgramConfig().setConfigurationEnabled(true);
			
			success = super.handleProgEvent(eventId, event);
			
			if (success != true) {
				// Restore saved configuration enabled status
				arch.getProgramConfig().setConfigurationEnabled(savedConfigEnabledStatus);
			}
			
		}
		
		return success;
	}
	
	protected boolean registerComponents() {
		// The base components are registered first. Each window here is registered with a
		// constructor found by reflection, plus any extra constructor arguments such as the "Info
		// & Errors" title or the GDBMessageView panel.
		if (super.registerComponents() == false) {
			return false;
		}

		ComponentFactory compFactory = uiManager.getComponentFactory();

		try {
			compFactory.registerComponent(COMP_BREAKPOINTS_NAME,
					BreakpointWindow.class.getConstructor(new Class[] {String.class}));

			compFactory.registerComponent(COMP_DISASSEMBLY_NAME,
					DisassemblyWindow.class.getConstructor(new Class[] {String.class}));

			compFactory.registerComponent(COMP_MEMORY_NAME,
					MemoryWindow.class.getConstructor(new Class[] {String.class}));
			
			compFactory.registerComponent(COMP_REGISTERS_NAME,
					NRegisterWindow.class.getConstructor(new Class[] {String.class}));

			compFactory.registerComponent(COMP_TERMINAL_NAME,
					TerminalWindow.class.getConstructor(new Class[] {String.class}));
			
			// Trace and GDB windows are registered only for a GDB-based debugger. Every later
			// lookup of these names sits behind the same flag.
			if (isGDBDebugger) {
				compFactory.registerComponent(COMP_TRACE_NAME,
						TraceWindow.class.getConstructor(new Class[] {String.class}));
			}

			compFactory.registerComponent(COMP_WATCHES_NAME,
					WatchWindow.class.getConstructor(new Class[] {String.class}));

			compFactory.registerComponent(COMP_INFO_ERRORS_NAME,
					MessageWindow.class.getConstructor(new Class[] {String.class, String.class}),	"Info & Errors");
		
			if (isGDBDebugger) {
				compFactory.registerComponent(COMP_GDB_NAME,
						MessageWindow.class.getConstructor(new Class[] {String.class, String.class, JPanel.class}),
						"GDB Server",
						new GDBMessageView(arch));
			}
		}
		catch (NoSuchMethodException e) {
			// A missing constructor signature is rethrown unchecked rather than reported as a
			// false return.
			throw new RuntimeException("Error registering component.", e);
		}
		
		return true;
	}

	protected boolean registerLoggerInterfaces() {
		if (super.registerLoggerInterfaces() == false) {
			return false;
		}

		ComponentFactory compFactory = uiManager.getComponentFactory();

		// Needs the info-and-errors window from registerComponents. The logger's info, warning and
		// error types and five debugger output types are all sent to it, each with its own colour.
		Logger.Output infoErrors = (Logger.Output)compFactory.getComponent(COMP_INFO_ERRORS_NAME);
		
		Logger.registerMessageType(Logger.MSG_INFO, infoErrors, Logger.MSG_INFO_COLOR);
		Logger.registerMessageType(Logger.MSG_WARNING, infoErrors, Logger.MSG_WARNING_COLOR);
		Logger.registerMessageType(Logger.MSG_ERROR, infoErrors, Logger.MSG_ERROR_COLOR);

		Logger.registerMessageType(DebuggerOutput.INFO, infoErrors, DebuggerOutput.DEFAULT_INFO_COLOR);
		Logger.registerMessageType(DebuggerOutput.WARNING, infoErrors, DebuggerOutput.DEFAULT_WARNING_COLOR);
		Logger.registerMessageType(DebuggerOutput.ERROR, infoErrors, DebuggerOutput.DEFAULT_ERROR_COLOR);
		Logger.registerMessageType(DebuggerOutput.FORCED_HALT, infoErrors, DebuggerOutput.DEFAULT_FORCED_HALT_COLOR);
		Logger.registerMessageType(DebuggerOutput.BREAKPOINT, infoErrors, DebuggerOutput.DEFAULT_BREAKPOINT_COLOR);

		return true;
	}
	
	protected boolean registerDockableWindows() {
		// Does not call the base method. The names registered here must match those docked in
		// initDockingLayout and listed in buildWindowsMenu, including the GDB flag and the
		// debug-messages null check.
		ComponentFactory compFactory = uiManager.getComponentFactory();
		
		uiManager.registerDockable((DockableWindow)compFactory.getComponent(COMP_DISASSEMBLY_NAME));
		uiManager.registerDockable((DockableWindow)compFactory.getComponent(COMP_BREAKPOINTS_NAME));
		uiManager.registerDockable((DockableWindow)compFactory.getComponent(COMP_MEMORY_NAME));
    uiManager.registerDockable((DockableWindow)compFactory.getComponent(COMP_WATCHES_NAME));

    if (isGDBDebugger) {
			uiManager.registerDockable((DockableWindow)compFactory.getComponent(COMP_TRACE_NAME));
		}
		uiManager.registerDockable((DockableWindow)compFactory.getComponent(COMP_REGISTERS_NAME));
		uiManager.registerDockable((DockableWindow)compFactory.getComponent(COMP_INFO_ERRORS_NAME));
		if (isGDBDebugger) {
			uiManager.registerDockable((DockableWindow)compFactory.getComponent(COMP_GDB_NAME));
		}
		uiManager.registerDockable((DockableWindow)compFactory.getComponent(COMP_TERMINAL_NAME));
		if (compFactory.getComponent(COMP_DEBUG_MSGS_NAME) != null) {
			uiManager.registerDockable((DockableWindow)compFactory.getComponent(COMP_DEBUG_MSGS_NAME));
		}

		return true;
	}

	
	protected boolean registerEventHandlers() {
		if (super.registerEventHandlers() == false) {
			return false;
		}
		
		// Handlers are bound by method name through reflection. Renaming any of these methods
		// breaks registration with NoSuchMethodException, which is rethrown as a RuntimeException.
		try {
			// Both settings events go to handleConfigEvent, which tells them apart by identity.
			uiManager.registerEventHandler(EVENT_CONFIG_SYSTEM,
					this, "handleConfigEvent");
			
			uiManager.registerEventHandler(EVENT_CONFIG_PROGRAM,
					this, "handleConfigEvent");
			
			uiManager.registerEventHandler(EVENT_REGENERATE_BSP,
					this, "handleRegenerateBSPEvent");
			
			uiManager.registerEventHandler(EVENT_DOWNLOAD_SOPC_BUILDER_SYSTEM, this,
					"handleDownloadSOPCBuilderSystemEvent");
			
			uiManager.registerEventHandler(EVENT_TUTORIAL, this,
				"handleTutorialEvent");
		}
		catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
		
		return true;
	}
	
	public  boolean handleGDBUserInput()
	{
		System.out.println("GDBUSERINPUT PERFORMED");
		
		
		return true;
	}
	
	protected boolean initEventActions() {
		
		if (super.initEventActions() == false) {
			return false;
		}
		
		Action action;
		
		// EVENT_CONFIG_SYSTEM action
		action = uiManager.getEventAction(EVENT_CONFIG_SYSTEM);
		
		action.putValue(Action.NAME, "System Settings...");
		action.putValue(Action.SHORT_DESCRIPTION, "Configure the Nios II system.");
		action.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/nios2/icons/config_system.gif")));
		
		// Disable until user has set a config file name
		action.setEnabled(false);
		
		
		
		// EVENT_CONFIG_PROGRAM action
		action = uiManager.getEventAction(EVENT_CONFIG_PROGRAM);
		
		action.putValue(Action.NAME, "Program Settings...");
		action.putValue(Action.SHORT_DESCRIPTION, "Configure the Nios II program.");
		action.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
		action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/nios2/icons/config_program.gif")));
		
		// Disable until user has set a config file name
		action.setEnabled(false);
		
		
		// EVENT_REGENERATE_BSP action
		action = uiManager.getEventAction(EVENT_REGENERATE_BSP);
		action.putValue(Action.NAME, "Regenerate Device Drivers (BSP)");
		action.putValue(Action.SHORT_DESCRIPTION, "Force the regeneration of " +
				"the board support package (BSP), containing the device " +
				"drivers for the currently-selected system.");
		
		// Disable until user has set a config file name
		action.setEnabled(false);
		
		
		// EVENT_DOWNLOAD_SOPC_BUILDER_SYSTEM action
		action = uiManager.getEventAction(EVENT_DOWNLOAD_SOPC_BUILDER_SYSTEM);
		action.putValue(Action.NAME, "Download SOPC Builder System...");
		action.putValue(Action.SHORT_DESCRIPTION, "Download the SOPC Builder " +
				"system onto the board.");
		
		// Disable until user has set a config file name
		action.setEnabled(false);
		
		
		// EVENT_TUTORIAL action
		action = uiManager.getEventAction(EVENT_TUTORIAL);
		action.putValue(Action.NAME, "Tutorial");
		action.putValue(Action.SHORT_DESCRIPTION,
				"Display the tutorial for the Altera Monitor Program [Nios II].");
	
		// Save stays disabled until a project exists, matching the projectExists test in
		// postEventUpdateUI.
		action = uiManager.getEventAction(EVENT_CONFIG_SAVE);
		
		// Disable until user has set a config file name 
		action.setEnabled(false);
		
		// Rename the "end session" action
		action = uiManager.getEventAction(EVENT_DBG_END_SESSION);
		// Only the labels change; the events stay the base end-session and restart-session ids.
		// buildActionsMenu uses the end-session item as the insertion point for the download
		// entry.
		action.putValue(Action.NAME, "Disconnect");
		action.putValue(Action.SHORT_DESCRIPTION, "Disconnect from current GDB session.");
		
		
		// Rename the "restart session" action
		action = uiManager.getEventAction(EVENT_DBG_RESTART_SESSION);
		action.putValue(Action.NAME, "Reconnect");
		action.putValue(Action.SHORT_DESCRIPTION, "Start a GDB session using settings from last session.");

		action = uiManager.getEventAction(EVENT_DBG_CONNECT);
		action.putValue(Action.NAME, "Connect to System");
		action.putValue(Action.SHORT_DESCRIPTION, "Connect to system without loading a program");		
		
		return true;
	}
	
	protected boolean handleDbgConnect(Object eventId, ActionEvent event) {
		// If "connect" button clicked, disable the program configuration and
		// hand the event on to handleProgEvent().
		if (eventId == EVENT_DBG_CONNECT)
		{
			// A null program configuration is skipped, but the event is still forwarded.
			// handleProgEvent rewrites it to EVENT_PROG_LOAD and leaves the configuration
			// disabled. The method returns true whatever happens.
			ProgramConfig currentProgramConfig = arch.getProgramConfig();
			if (currentProgramConfig != null)
				currentProgramConfig.setConfigurationEnabled(false);
			
			handleProgEvent(eventId, event);
		}
		return true;
	}
	
	protected boolean handleDbgStepOverSubroutine(Object eventId, ActionEvent event) {
		// disassemblyView is set in buildActionsMenu, so the menus must be built first. With a
		// current address of 0x1000 and an instruction size of 4, the next address is 0x1004, the
		// return point of a call.
		BigInteger currentAddress = disassemblyView.getCurrentInstructionAddress();
		BigInteger nextAddress = currentAddress.add(
				BigInteger.valueOf(arch.getInstructionSize()));

		NInstruction currentInstruction = null;
		NInstruction nextInstruction = null;

		// Disassemble current instruction and next instruction
		try {
			// Both instructions are decoded before anything runs. The next one is needed to build
			// the temporary breakpoint, and a decode failure aborts before execution changes.
			currentInstruction = (NInstruction)arch.getDebugger().getDisassembler().
				disassemble(currentAddress);

			nextInstruction = (NInstruction)arch.getDebugger().getDisassembler().
				disassemble(nextAddress);
		}
		catch (Exception e) {
			Logger.error("Error: Could not disassemble the current instruction. (" + e + ")");
			return false;
		}

		// If the instruction is anything other than a Nios II 'call'
		// instruction, just single-step
		String opCode = currentInstruction.getOpCodeAsString();
		// Only the exact opcode string "call" takes the breakpoint route. Anything else becomes a
		// plain single step, and the method returns true.
		if (opCode.equals("call") == false) {
			singleStepEventAction();
		}
		else {
			// Create a temporary breakpoint at the address of the next instruction
			Breakpoint breakpoint;

			try {
				// The breakpoint is placed at the return address, enabled, execution is continued,
				// and then it is disabled again. A failure at any stage logs an error and returns
				// false.
				breakpoint = new InstructionBreakpoint(arch.getDebugger().getBreakpoints(),
						nextAddress, nextInstruction);

			}
			catch (BreakpointAddressException e) {
				Logger.error("Step-over error: cannot create temporary breakpoint. (" + e + ")");
				return false;
			}

			// Enable the temporary breakpoint
			try {
				arch.getDebugger().setBreakpointEnabledState(breakpoint, true);
			}
			catch (DebuggerException e) {
				Logger.error("Step-over error: cannot add temporary breakpoint. (" + e + ")");
				return false;
			}

			// Continue execution!
			try {
				arch.getDebugger().continueExec();
			}
			catch (DebuggerException e) {
				Logger.error("Step-over error: failed to continue program execution. (" + e + ")");
				// The temporary breakpoint must not stay enabled and halt later runs.
				try {
					arch.getDebugger().setBreakpointEnabledState(breakpoint, false);
				}
				catch (DebuggerException e2) {
					Logger.error("Step-over error: cannot remove temporary breakpoint. (" + e2 + ")");
				}
				return false;
			}

			// Remove the temporary breakpoint
			try {
				// This runs right after continueExec() returns. A failed continue has already
				// removed the breakpoint before returning early.
				arch.getDebugger().setBreakpointEnabledState(breakpoint, false);
			}
			catch (Exception e) {
				Logger.error("Step-over error: cannot remove temporary breakpoint. (" + e + ")");
				return false;
			}
		}

		return true;
	}
	
	protected boolean initStringTable() {
		if (super.initStringTable() == false) {
			return false;
		}
		
		// Both build-error messages send the user to the Info & Errors window, where
		// registerLoggerInterfaces routes logger errors.
		setString(STR_PROG_COMPILE_ERRORS,
		  "Errors were encountered during the compilation process. " +
		  "Please see the Info & Errors window for more details.");

		setString(STR_PROG_LOAD_ERRORS,
		  "Errors were encountered during the loading process. " +
		  "Please see the Info & Errors window for more details.");

		return true;
	}


	protected InstructionDisplayManager createInstructionDisplayManager() {
		// Supplies the Nios II instruction display manager in place of the base one.
		return new NInstructionDisplayManager();
	}

	protected boolean buildAppMenus(MenuBuilder menuBuilder) {
		// Builds File, then Settings, then Actions in that order, stopping at the first builder
		// that returns false.
		return (
				buildFileMenu(menuBuilder) &&
				buildNiosMenu(menuBuilder) &&
				buildActionsMenu(menuBuilder)
		);
	}
	
	protected boolean buildActionsMenu(MenuBuilder menuBuilder) {
		if (super.buildActionsMenu(menuBuilder) == false) {
			return false;
		}
		
		// Reopen the actions menu
		menuBuilder.reopenMenu();
		
		// Add "regenerate BSP" menu item before compile option
		int insertIndex = menuBuilder.getIndexOfMenuItem(uiManager.getEventAction(
				EVENT_PROG_COMPILE));
		menuBuilder.addMenuItem(uiManager.getEventAction(
				EVENT_REGENERATE_BSP), insertIndex);
		
		// Add "download SOPC Builder system" menu item before disconnect option
		insertIndex = menuBuilder.getIndexOfMenuItem(uiManager.getEventAction(
				EVENT_DBG_END_SESSION));
		menuBuilder.addMenuItem(uiManager.getEventAction(
				EVENT_DOWNLOAD_SOPC_BUILDER_SYSTEM), insertIndex);
		
		// Add go to instruction option
		menuBuilder.addSeparator();
		DisassemblyWindow disassemblyWnd = (DisassemblyWindow)uiManager.
			getComponentFactory().getComponent(COMP_DISASSEMBLY_NAME);
		
		// Cached for handleDbgStepOverSubroutine, which reads the current instruction address from
		// it.
		disassemblyView = disassemblyWnd.getDisassemblyView();
		
		menuBuilder.addMenuItem(uiManager.getEventAction(
				disassemblyView.EVENT_GOTO_INSTRUCTION));
		
		// Add go to address option
		menuBuilder.addSeparator();
		MemoryWindow memoryWnd = (MemoryWindow)uiManager.
			getComponentFactory().getComponent(COMP_MEMORY_NAME);

		MemoryView memoryView = memoryWnd.getMemoryView();
		
		// The memory view's go-to-address, fill and load-file actions follow a separator after
		// go-to-instruction.
		menuBuilder.addMenuItem(uiManager.getEventAction(
			memoryView.EVENT_GOTO_ADDRESS));
		menuBuilder.addMenuItem(uiManager.getEventAction(
				memoryView.EVENT_FILL));
		menuBuilder.addMenuItem(uiManager.getEventAction(
			memoryView.EVENT_LOAD_FILE));
		
		menuBuilder.endMenu();
		
		return true;
	}
	
	
	protected boolean buildWindowsMenu(MenuBuilder menuBuilder) {
		// Replaces the base Windows menu without calling it. Entries follow the same GDB flag and
		// debug-messages null check as registerDockableWindows.
		menuBuilder.beginMenu("Windows");

		ComponentFactory compFactory = uiManager.getComponentFactory();

		menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent(
		  COMP_DISASSEMBLY_NAME)).getMenuItem());

		menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent(
		  COMP_BREAKPOINTS_NAME)).getMenuItem());

		menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent(
		  COMP_MEMORY_NAME)).getMenuItem());

		menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent(
      COMP_WATCHES_NAME)).getMenuItem());

    if (isGDBDebugger) {
			menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent(
					COMP_TRACE_NAME)).getMenuItem());
		}
		menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent(
		  COMP_REGISTERS_NAME)).getMenuItem());
		
		menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent(
		  COMP_TERMINAL_NAME)).getMenuItem());
		
		
		// Message windows form a nested submenu. The first endMenu below closes it and the second
		// closes Windows.
		menuBuilder.beginMenu("Message Windows").setMnemonic(KeyEvent.VK_S);
		
		menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent(
		  COMP_INFO_ERRORS_NAME)).getMenuItem());
		
		if (isGDBDebugger) {
			menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent(
					COMP_GDB_NAME)).getMenuItem());
		}
		if (compFactory.getComponent(COMP_DEBUG_MSGS_NAME) != null) {
			menuBuilder.addMenuItem(((DockableWindow)compFactory.getComponent(
					COMP_DEBUG_MSGS_NAME)).getMenuItem());
		}
		
		menuBuilder.endMenu();
		
		menuBuilder.endMenu();

		return true;
	}

	protected boolean buildHelpMenu(MenuBuilder menuBuilder) {
		if (super.buildHelpMenu(menuBuilder) == false) {
			return false;
		}
		
		// Reopen the help menu
		menuBuilder.reopenMenu();
		
		// Add "tutorial" menu item at the top of the help menu
		menuBuilder.addMenuItem(uiManager.getEventAction(
				EVENT_TUTORIAL), 0);
		menuBuilder.addSeparator(1);
		
		menuBuilder.endMenu();
		
		return true;
	}

	public boolean init(JFrame mainFrame) {
		// Check if we were able to detect the OS correctly
		if (arch.getSystemInformation() == null) {
			JOptionPane.showMessageDialog(mainFrame, "Your operating system is currently not supported by the Altera Monitor Program.");
			return false;
		}

		// Check if QUARTUS_ROOTDIR env. variable exists
		if (arch.getQuartusInstallDir() == null) {
			JOptionPane.showMessageDialog(mainFrame,
			  "Environment variable QUARTUS_ROOTDIR not found. " +
			    "Ensure that Quartus II is installed and has been run at least once.");
			return false;
		}

		// Check if SOPC_KIT_NIOS2 env. variable exists
		if (arch.getNiosInstallDir() == null) {
			JOptionPane.showMessageDialog(mainFrame,
			  "Environment varilable SOPC_KIT_NIOS2 not found. " +
			    "Ensure that Nios II is installed.");
			return false;
		}
		
		 // Initialize the sample programs directory
		 arch.initSamplesStore();
		 
		// The samples store has already been prepared at this point, before the base init runs.
		return super.init(mainFrame);
	}

	public FileExtensionFilter[] getConfigFileExtFilters() {
		// A single filter; handleConfigNewEvent takes its first extension as the one used for new
		// project files.
		return new FileExtensionFilter[] {
			new FileExtensionFilter("Nios II Configuration File (*.ncf)", "ncf")
		};
	}

	protected void postEventUpdateUI(Object eventId, ActionEvent event) {
		// Derives flags from the project, configuration, build and debugger state, then sets each
		// action from them. For example, with a project open, nothing compiling and no session,
		// System Settings is enabled, and starting a session disables it again.
		super.postEventUpdateUI(eventId, event);

		// Determine if a configuration file is currently open
		boolean projectExists = (configFileName != null &&
			configFileName.length() > 0);
		
		// Determine if the selected program can be compiled
		boolean compilable = (arch.getProgramConfig() != null &&
			arch.getProgramConfig().isCompilable());
		
		boolean loadable = (arch.getProgramConfig() != null &&
			arch.getProgramConfig().isLoadable());
		
		boolean isCompilingLoadingFlag = isCompilingLoading();
		
		boolean isSessionActive = (arch.getDebugger() != null &&
			arch.getDebugger().isInSession());
		
		// True only while debug actions are running that cannot be stopped. Compile and load are
		// disabled then, but stay available while stoppable actions run.
		boolean nonStoppableDbgAction = (arch.getDebugger() != null &&
			arch.getDebugger().areDebugActionsInProgress() &&
			arch.getDebugger().areDebugActionsStoppable() == false);

		Debugger debugger = arch.getDebugger();
				
		// File > New menu
		uiManager.getEventAction(EVENT_CONFIG_NEW).setEnabled(!isCompilingLoadingFlag);
		
		// File > Open menu
		uiManager.getEventAction(EVENT_CONFIG_LOAD).setEnabled(!isCompilingLoadingFlag);
		
		// Open recent project sub-menu
		openRecentProjectMenu.setEnabled(!isCompilingLoadingFlag && 
				openRecentProjectMenu.getItemCount() > 0);
		
		// Configuration menu
		uiManager.getEventAction(EVENT_CONFIG_SAVE).setEnabled(projectExists);
		uiManager.getEventAction(EVENT_CONFIG_SYSTEM).setEnabled(!isCompilingLoadingFlag &&
			 !isSessionActive &&
			 projectExists);
		uiManager.getEventAction(EVENT_CONFIG_PROGRAM).setEnabled(
				projectExists && !isCompilingLoadingFlag && !isSessionActive);
		
		uiManager.getEventAction(EVENT_DOWNLOAD_SOPC_BUILDER_SYSTEM).setEnabled(
			projectExists && !isSessionActive && !isCompilingLoading());
		
		// Actions menu
		uiManager.getEventAction(EVENT_REGENERATE_BSP).setEnabled(
				!isCompilingLoading() && compilable && 
				arch.getProgramConfig().getProgramType() == ProgramType.BSP);
		
		
		uiManager.getEventAction(EVENT_PROG_COMPILE).setEnabled(
				compilable && !isCompilingLoadingFlag && !nonStoppableDbgAction);
		
		uiManager.getEventAction(EVENT_PROG_LOAD).setEnabled(loadable &&
			 !isCompilingLoadingFlag && !nonStoppableDbgAction);
		uiManager.getEventAction(EVENT_PROG_COMPILE_LOAD).setEnabled(compilable &&
			 ! isCompilingLoadingFlag && !nonStoppableDbgAction);
		
		// Reset needs a live session and an enabled program configuration. A connect-only session,
		// which disables the configuration, therefore cannot reset.
		uiManager.getEventAction(EVENT_DBG_RESET_SYSTEM).setEnabled(
		  debugger != null && debugger.isInSession() && !isCompilingLoading() &&
		  arch.getProgramConfig() != null &&
		  arch.getProgramConfig().isConfigurationEnabled());

		// Connect is offered only when no debugger object exists yet and a system description has
		// been loaded.
		uiManager.getEventAction(EVENT_DBG_CONNECT).setEnabled(
				debugger == null && !isCompilingLoadingFlag && 
				arch.getSystemConfig() != null &&
				arch.getSystemConfig().getSystemPTF() != null);
		
		// Reconnect needs a debugger that exists but is out of session, with no session start
		// under way.
		uiManager.getEventAction(EVENT_DBG_RESTART_SESSION).setEnabled(
				debugger != null && !debugger.isInSession() && !isStartingSession &&
				!isCompilingLoading());
		// Turn on the refresh button if the debugger is active and debug actions
		// aren't in progress
		MemoryWindow memoryWnd = (MemoryWindow)uiManager.
		getComponentFactory().getComponent(COMP_MEMORY_NAME);

		MemoryView memoryView = memoryWnd.getMemoryView();
		// The memory refresh button is not one of the event actions, so it is toggled directly
		// here.
		memoryView.getGotoAddressPanel().getRefreshButton().setEnabled(
			debugger != null && debugger.isInSession() &&
			!debugger.areDebugActionsInProgress());
		
	}

	// *** Private Methods ***
	private boolean buildNiosMenu(MenuBuilder menuBuilder) {
		menuBuilder.beginMenu("Settings");

		// Both entries reuse the actions configured in initEventActions, the same ones
		// buildConfigToolBar adds as buttons.
		menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_SYSTEM));
		menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_PROGRAM));

		menuBuilder.endMenu();

		return true;
	}
	
	private boolean buildConfigToolBar(ToolBarBuilder toolBarBuilder) {
		// Setup the default project toolbar
		toolBarBuilder.addButton(uiManager.getEventAction(EVENT_CONFIG_SYSTEM));
		toolBarBuilder.addButton(uiManager.getEventAction(EVENT_CONFIG_PROGRAM));
		toolBarBuilder.addSeparator();

		return true;
	}

	// Public Events
	public static final Object EVENT_CONFIG_SYSTEM = new Object();

	/**
	 * Event ids are plain Object sentinels compared with ==, so each is unique and carries no
	 * data.
	 */
	public static final Object EVENT_CONFIG_PROGRAM = new Object();
	
	public static final Object EVENT_REGENERATE_BSP = new Object();
	
	public static final Object EVENT_DOWNLOAD_SOPC_BUILDER_SYSTEM = new Object();
	
	public static final Object EVENT_TUTORIAL = new Object();

	// NUserInterface Component Names
	public static final String COMP_BREAKPOINTS_NAME = "breakpoints";
	/**
	 * Component names are the shared keys for the component factory, the dockable registry, the
	 * docking layout and the menus. Changing one string changes it for every lookup that uses the
	 * constant.
	 */
	public static final String COMP_DISASSEMBLY_NAME = "disassembly";
	public static final String COMP_MEMORY_NAME = "memory";
	public static final String COMP_INFO_ERRORS_NAME = "info_and_errors";
	public static final String COMP_GDB_NAME = "gdb";
	public static final String COMP_REGISTERS_NAME = "registers";
	public static final String COMP_TERMINAL_NAME = "terminal";
	public static final String COMP_TRACE_NAME = "trace";
	public static final String COMP_CODEBUG_NAME = "codebug";
  public static final String COMP_WATCHES_NAME = "watches";
}
