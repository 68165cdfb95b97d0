package monitor.architecture.generic.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.StatusListener;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.memory.MemoryDisplay;
import monitor.misc.FileExtensionFilter;
import monitor.ui.AboutDialog;
import monitor.ui.MainWindow;
import monitor.ui.MenuBuilder;
import monitor.ui.MessageWindow;
import monitor.ui.ToolBarBuilder;
import monitor.ui.UIManager;
import monitor.ui.components.FileChooser;
import monitor.ui.docking.DockableWindow;

import org.flexdock.docking.DockingPort;

/**
 * Abstract representation of all architecture-specific debugger client user
 * interface information.
 */
public abstract class UserInterface
implements SessionListener, StatusListener, DebugEventListener {

  /**
   * Location of monitor.properties. It stays null when the location cannot be determined, and
   * storing is then skipped.
   */
  protected File persistentPropertiesFile;
  private Properties persistentProperties;

  // Reference to the main architecture
  protected Architecture arch;

  // reference to the main UI manager
  protected UIManager uiManager;

  // reference to the main application frame
  protected JFrame mainFrame;

  // config file name
  protected String configFileName;

  // config file chooser
  protected FileChooser configFileChooser;

  /**
   * True while a compile, load or session restart runs on its worker thread. It disables the debug
   * actions.
   */
  protected boolean isCompilingLoading;
  /**
   * True between onSessionPreStart and onSessionStart.
   */
  protected boolean isStartingSession;
  /**
   * Set and cleared by the single-step and continue start/end callbacks. Stop is enabled only
   * while one of these flags is set.
   */
  protected boolean isSingleStep;
  protected boolean isContinue;

  // strings and properties maps
  private Map<Object, String> stringMap;
  private Map<String, Object> properties;

  // instruction display manager
  protected InstructionDisplayManager instructionDisplayManager;

  // the menu listing recently opened projects
  protected JMenu openRecentProjectMenu;

  // number of recent projects to store in the recently opened projects list
  private static final int MAX_NUM_OF_RECENT_PROJECT_FILES = 5;

  // constants

  /**
   * "show_debug_window": this property's value specifies whether a Debug
   * window should be registered or not
   */
  public static final String PROPERTY_SHOW_DEBUG_WINDOW = "show_debug_window";

  /**
   * "debug_msgs": the name of the Debug messages window component.
   */
  public static final String COMP_DEBUG_MSGS_NAME = "debug_msgs";

  /**
   * Instantiates and does basic initialization of a <code>UserInterface</code>
   * object for the specified architecture.
   */
  public UserInterface(Architecture arch) {
    // initialize variables
    this.arch = arch;
    // Runtime settings such as PROPERTY_SHOW_DEBUG_WINDOW. getProperty returns null for names
    // never set.
    this.properties = new HashMap<String, Object>();
    this.stringMap = new HashMap<Object, String>();
    // Filled from monitor.properties in preInit and written back on exit. These are kept separate
    // from the in-memory properties map.
    this.persistentProperties = new Properties();
    this.isCompilingLoading = false;

    // set default property values
    setProperty(PROPERTY_SHOW_DEBUG_WINDOW, false);

    // add as session listener
    this.arch.addSessionListener(this);
  }

  /**
   * Returns the architecture added to this user interface.
   */
  public Architecture getArchitecture() {
    return (arch);
  }

  /**
   * Cleans up the user interface after it is no longer needed.
   */
  public abstract void cleanup();

  /**
   * Called to initialize the user interface. Performs any initialization needed
   * before the UI is created.
   * 
   * @param args
   *          the command line arguments
   * @param uiManager
   *          the main UI manager
   * 
   * @return true if processing completed successfully, false otherwise
   */
  public boolean preInit(String[] args, UIManager uiManager) {
    // store ui manager reference
    this.uiManager = uiManager;

    // check arguments for any options
    for (int i = 0; i < args.length; i++) {
      // "-debug" is matched case-insensitively anywhere in args. It must be set before
      // registerComponents reads it in the chain below, where && stops at the first step returning
      // false.
      if (args[i].equalsIgnoreCase("-debug")) {
        setProperty(PROPERTY_SHOW_DEBUG_WINDOW, true);
      }
    }

    // perform initialization and return result
    return (initPersistentProperties() && initStringTable() &&
        registerComponents() && registerLoggerInterfaces());
  }

  /**
   * Called to initialize the user interface. Performs any initialization needed
   * after the UI host is created.
   * 
   * @param mainFrame
   *          the main frame of the user interface
   * 
   * @return true if processing completed successfully, false otherwise
   */
  public boolean init(JFrame mainFrame) {
    // store variables
    this.mainFrame = mainFrame;

    // display starting title bar text
    updateMainTitle();

    // add window close listener to main window
    mainFrame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // EVENT_EXIT is passed so the identity check in handleExitEvent matches. A window close
        // has no ActionEvent.
        handleExitEvent(EVENT_EXIT, null);
        // the frame stays displayable when the exit was cancelled
        if (!mainFrame.isDisplayable())
          cleanup();
      }
    });

    // create instruction display manager
    this.instructionDisplayManager = createInstructionDisplayManager();

    // perform initialization and return result
    return (registerDockableWindows() && registerEventHandlers() &&
        initEventActions());
  }

  /**
   * Builds all menus, menu items, menu shortcuts, menu separators, etc. for the
   * user interface's menu system.
   * 
   * @param menuBuilder
   *          the MenuBuilder used to build the interface's menus
   * 
   * @return true if processing completed successfully, false otherwise
   */
  public boolean buildMenus(MenuBuilder menuBuilder) {
    // Menus are built in the order File, Actions, Windows, Help. && stops at the first builder
    // returning false.
    return (buildAppMenus(menuBuilder) && buildWindowsMenu(menuBuilder) &&
        buildHelpMenu(menuBuilder));
  }

  /**
   * Build all buttons, button categories, separators, etc. for the user
   * interface's tool bar.
   * 
   * @param toolBarBuilder
   *          the ToolBarBuilder used to build the interface's tool bar buttons
   * 
   * @return true if processing completed successfully, false otherwise
   */
  public boolean buildToolBar(ToolBarBuilder toolBarBuilder) {
    return (buildActionsToolBar(toolBarBuilder));
  }

  /**
   * Initializes the main docking port and frame layout with the appropriate
   * docking windows and positions.
   * 
   * @param dockingPort
   *          the reference to the main docking port
   * 
   * @return true if processing completed successfully, false otherwise
   */
  public boolean initDockingLayout(DockingPort dockingPort) {
    return (true);
  }

  /**
   * Sets the specified property.
   * 
   * @param name
   *          the property name
   * @param value
   *          the property value
   */
  public void setProperty(String name, Object value) {
    this.properties.put(name, value);
  }

  /**
   * Retrieves the value of the specified property.
   * 
   * @param name
   *          the property name
   * 
   * @return the property value, or null if it does not exist
   */
  public Object getProperty(String name) {
    return (this.properties.get(name));
  }

  /**
   * Sets the specified string.
   * 
   * @param id
   *          the string id
   * @param str
   *          the string
   */
  public void setString(Object id, String str) {
    this.stringMap.put(id, str);
  }

  /**
   * Retrieves the string for the specified string id.
   * 
   * @param id
   *          the string id
   * 
   * @return the string, or null if the string does not exist
   */
  public String getString(Object id) {
    return (this.stringMap.get(id));
  }

  /**
   * Returns whether or not the current configuration is being compiled/loaded.
   */
  public boolean isCompilingLoading() {
    return (this.isCompilingLoading);
  }

  /**
   * Returns the default number of spaces a tab character should expand to in
   * the user interface. Default is 4.
   */
  public int getTabSize() {
    return (4);
  }

  /**
   * Returns a reference to the instruction display used by the user interface.
   */
  public abstract InstructionDisplay getInstructionDisplay();

  /**
   * Returns a reference to the memory display used by the user interface.
   */
  public abstract MemoryDisplay getMemoryDisplay();

  /**
   * Handles user interface event <code>EVENT_EXIT</code>.
   */
  public void handleExitEvent(Object eventId, ActionEvent event) {
    // Event ids are distinct Object instances compared by identity. Each handler checks == against
    // its own constant and does nothing for other ids.
    if (eventId == EVENT_EXIT) {
      // prompt to save changes before exiting
      if (this.arch.hasConfigChanged()) {
        switch (JOptionPane.showConfirmDialog(
            this.uiManager.getMainWindow().getFrame(),
            getString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT),
            getString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT_TITLE),
            JOptionPane.YES_NO_CANCEL_OPTION)) {
          case JOptionPane.CANCEL_OPTION:
            return;
          case JOptionPane.NO_OPTION:
            break;
          case JOptionPane.YES_OPTION:
            // EVENT_EXIT is passed through here, which is why handleConfigSaveEvent accepts that
            // id as well as EVENT_CONFIG_SAVE.
            handleConfigSaveEvent(eventId, event);
            break;
        }
      }

      // disconnect debugger if needed
      if (this.arch.getDebugger() != null &&
          this.arch.getDebugger().isInSession()) {
        // The session is ended before the recent list and persistent properties are written. The
        // frame is disposed last.
        this.arch.endSession();
      }

      // save recently opened projects to a file
      saveOpenRecentProjectMenu();

      // store persistent properties
      storePersistentProperties();

      // dispose of main window
      this.mainFrame.dispose();
    }
  }

  /**
   * Handles user interface event <code>EVENT_ABOUT</code>.
   */
  public void handleAboutEvent(Object eventId, ActionEvent event) {
    if (eventId == EVENT_ABOUT) {
      new AboutDialog(this.mainFrame, true).setVisible(true);
    }
  }

  /**
   * Handles all user interface configuration-related events.
   */
  public void handleConfigEvent(Object eventId, ActionEvent event) {
    if (eventId == EVENT_CONFIG_NEW) {
      if (handleConfigNewEvent(eventId, event))
        this.arch.clearSession();
    } else if (eventId == EVENT_CONFIG_LOAD) {
      if (handleConfigLoadEvent(eventId, event))
        this.arch.clearSession();
    } else if (eventId == EVENT_CONFIG_SAVE) {
      handleConfigSaveEvent(eventId, event);
    } else if (Util.findObjectInList(EVENT_CONFIG_LOAD_RECENT, eventId) !=
        null) {
      if (handleConfigLoadRecentEvent(eventId, event))
        this.arch.clearSession();
    }

    // post-event UI updates
    postEventUpdateUI(eventId, event);
  }

  /**
   * Helper function that handles user interface event
   * <code>EVENT_CONFIG_NEW</code>.
   * 
   * @param eventId
   *          the event id
   * @param event
   *          the ActionEvent object associated with the event
   * 
   * @return true if the event should clear the current session, false
   *         otherwise.
   */
  protected boolean handleConfigNewEvent(Object eventId, ActionEvent event) {
    if (eventId == EVENT_CONFIG_NEW) {
      // prompt before overwriting existing config
      if (this.arch.hasConfigChanged()) {
        switch (JOptionPane.showConfirmDialog(this.mainFrame,
            getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG),
            getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE),
            JOptionPane.YES_NO_CANCEL_OPTION)) {
          case JOptionPane.CANCEL_OPTION:
            return (false);
          case JOptionPane.NO_OPTION:
            break;
          case JOptionPane.YES_OPTION:
            // Saving goes through handleConfigEvent so the title and action states are refreshed
            // as well. Its result is not checked, so the new project is created even if the save
            // fails.
            handleConfigEvent(EVENT_CONFIG_SAVE, event);
            break;
        }
      }

      // create new config
      this.arch.newConfig();
      this.configFileName = null;

      return (true);
    }

    return (false);
  }

  /**
   * Helper function that handles user interface event
   * <code>EVENT_CONFIG_LOAD</code>.
   * 
   * @param eventId
   *          the event id
   * @param event
   *          the ActionEvent object associated with the event
   * 
   * @return true if the event should clear the current session, false
   *         otherwise.
   */
  protected boolean handleConfigLoadEvent(Object eventId, ActionEvent event) {
    if (eventId == EVENT_CONFIG_LOAD) {
      MainWindow mainWindow = this.uiManager.getMainWindow();

      // prompt before overwriting existing config
      if (this.arch.hasConfigChanged()) {
        switch (JOptionPane.showConfirmDialog(this.mainFrame,
            getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG),
            getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE),
            JOptionPane.YES_NO_CANCEL_OPTION)) {
          case JOptionPane.CANCEL_OPTION:
            return (false);
          case JOptionPane.NO_OPTION:
            break;
          case JOptionPane.YES_OPTION:
            // Same as in handleConfigNewEvent: save through handleConfigEvent, then continue
            // whatever the save result.
            handleConfigEvent(EVENT_CONFIG_SAVE, event);
            break;
        }
      }

      // show open config dialog
      FileChooser fileChooser = getConfigFileChooser();
      if (fileChooser.showOpenDialog(this.mainFrame) ==
          FileChooser.APPROVE_OPTION) {
        // create new config
        this.arch.newConfig();
        // From here on configFileName stays null until loadConfig succeeds. Any early return below
        // therefore leaves an unnamed, freshly created project in place.
        this.configFileName = null;

        // get config filename
        String fileName;
        try {
          fileName = fileChooser.getSelectedFile().getCanonicalPath();
        } catch (IOException e) {
          JOptionPane.showMessageDialog(
              this.mainFrame,
              "Could not resolve project file path. (" + e + ")",
              getString(STR_PROGRAM_BASE_NAME) + " - Open project",
              JOptionPane.ERROR_MESSAGE);
          return (false);
        }
        fileName = Util.processFileChooserFilename(fileName, fileChooser);

        // show wait cursor
        Cursor cursor = mainWindow.getCursor();
        mainWindow.setCursor(this.uiManager.getWaitCursor());

        // load config
        try {
          // The finally block restores the cursor on both the success path and the error path.
          this.arch.loadConfig(fileName);
        } catch (Exception e) {
          JOptionPane.showMessageDialog(
              this.mainFrame,
              "Error loading project file. (" + e + ")",
              getString(STR_PROGRAM_BASE_NAME) + " - Open project",
              JOptionPane.ERROR_MESSAGE);
          return (false);
        } finally {
          // restore previous cursor
          mainWindow.setCursor(cursor);
        }

        // store config filename
        this.configFileName = fileName;
        // Only a successful load reaches this point, and it puts the path at the front of the
        // recent list.
        updateOpenRecentProjectList(this.configFileName, true);

        return (true);
      }

      return (false);
    }

    return (false);
  }

  /**
   * Helper function that handles user interface events
   * <code>EVENT_CONFIG_SAVE</code>, <code>EVENT_EXIT</code> and
   * <code>EVENT_CONFIG_NEW</code>.
   * 
   * @param eventId
   *          the event id
   * @param event
   *          the ActionEvent object associated with the event
   * 
   * @return true if the configuration was successfully saved, false otherwise.
   */
  protected boolean handleConfigSaveEvent(Object eventId, ActionEvent event) {
    if (eventId == EVENT_CONFIG_SAVE || eventId == EVENT_EXIT ||
        eventId == EVENT_CONFIG_NEW) {
      // check that config file exists
      if (this.configFileName == null) {
        // Without a file name there is nothing to write to, so nothing is saved and false is
        // returned. Exit and the New Project prompt rely on this returning quietly.
        return (false);
      }

      // NOTE: since this function is also called on exit, we do not prompt
      // for overwrite confirmation; we simply do it

      MainWindow mainWindow = this.uiManager.getMainWindow();

      // show wait cursor
      Cursor cursor = mainWindow.getCursor();
      mainWindow.setCursor(this.uiManager.getWaitCursor());

      // save config
      try {
        this.arch.saveConfig(this.configFileName);
      } catch (Exception e) {
        JOptionPane.showMessageDialog(this.uiManager.getMainWindow()
            .getFrame(),
            "Error saving project file. (" + e + ")",
            getString(STR_PROGRAM_BASE_NAME) + " - Save project",
            JOptionPane.ERROR_MESSAGE);
        return (false);
      } finally {
        // restore previous cursor
        mainWindow.setCursor(cursor);
      }

      // store config filename
      updateOpenRecentProjectList(this.configFileName, true);

      return (true);
    }

    return (false);
  }

  /**
   * Helper function that handles user interface events
   * <code>EVENT_CONFIG_LOAD_RECENT</code>.
   * 
   * @param eventId
   *          the event id
   * @param event
   *          the action event
   * 
   * @return true if the configuration was successfully loaded, false otherwise.
   */
  protected boolean handleConfigLoadRecentEvent(Object eventId, ActionEvent event) {
    if (Util.findObjectInList(EVENT_CONFIG_LOAD_RECENT, eventId) != null) {
      MainWindow mainWindow = this.uiManager.getMainWindow();

      // prompt before overwriting existing config
      if (this.arch.hasConfigChanged()) {
        switch (JOptionPane.showConfirmDialog(this.mainFrame,
            getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG),
            getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE),
            JOptionPane.YES_NO_CANCEL_OPTION)) {
          case JOptionPane.CANCEL_OPTION:
            return (false);
          case JOptionPane.NO_OPTION:
            break;
          case JOptionPane.YES_OPTION:
            // Same as in handleConfigNewEvent: save through handleConfigEvent, then continue
            // whatever the save result.
            handleConfigEvent(EVENT_CONFIG_SAVE, event);
            break;
        }
      }

      // create new config
      this.arch.newConfig();
      this.configFileName = null;

      // show wait cursor
      Cursor cursor = mainWindow.getCursor();
      mainWindow.setCursor(this.uiManager.getWaitCursor());

      // get load recent action and its config filename
      Action selectedAction = this.uiManager.getEventAction(eventId);
      // The slot's action name is the stored project path, so the clicked entry's label is the
      // file that gets loaded.
      String fileName = selectedAction.getValue(Action.NAME).toString();
      if (fileName == null || fileName.length() < 1) {
        return (false);
      }

      // load config
      try {
        this.arch.loadConfig(fileName);
      } catch (Exception e) {
        JOptionPane.showMessageDialog(
            this.mainFrame,
            "Error loading project file. (" + e + ")",
            getString(STR_PROGRAM_BASE_NAME) + " - Open project",
            JOptionPane.ERROR_MESSAGE);
        // Disabling the slot removes a file that could not be loaded from the menu and from the
        // listing written on exit.
        updateOpenRecentProjectList(fileName, false);
        return (false);
      } finally {
        // restore previous cursor
        mainWindow.setCursor(cursor);
      }

      // store config filename
      this.configFileName = fileName;
      updateOpenRecentProjectList(this.configFileName, true);

      return (true);
    }

    return (false);
  }

  /**
   * If there is an active debugging session, then the user is prompted and if
   * agreeing, the session is ended.
   * 
   * @return false if there was an active debugging session and the user did not
   *         agree to end it, true otherwise (if the session was ended, or it
   *         wasn't active in the first place).
   */
  protected boolean checkForActiveSessionAndPromptToEnd() {
    if (this.arch.getDebugger() != null && this.arch.getDebugger().isInSession()) {
      switch (JOptionPane
          .showConfirmDialog(this.uiManager.getMainWindow().getFrame(),
              getString(STR_ACTIVE_SESSION_ASK_BEFORE_END),
              getString(STR_ACTIVE_SESSION_ASK_BEFORE_END_TITLE),
              JOptionPane.YES_NO_OPTION)) {
        case JOptionPane.CLOSED_OPTION:
        case JOptionPane.NO_OPTION:
          return (false);
        case JOptionPane.YES_OPTION:
          // handleDbgEndSessionEvent returns only after endSession has succeeded, so the caller
          // can proceed without an active session.
          handleDbgEndSessionEvent(EVENT_DBG_END_SESSION, null);
          return (true);
      }
    }

    return (true);
  }

  /**
   * Handles all user interface program-related events.
   */
  public boolean handleProgEvent(final Object eventId, final ActionEvent event) {
    // Compile, load and compile-and-load share one worker. Every other id only refreshes the UI.
    if (eventId == EVENT_PROG_COMPILE || eventId == EVENT_PROG_LOAD ||
        eventId == EVENT_PROG_COMPILE_LOAD) {
      // compile/loading variables
      final boolean compile = (eventId == EVENT_PROG_COMPILE ||
          eventId == EVENT_PROG_COMPILE_LOAD);
      // EVENT_PROG_COMPILE_LOAD sets both flags. Compile runs first, and load runs only if compile
      // succeeded.
      final boolean load = (eventId == EVENT_PROG_LOAD || eventId ==
          EVENT_PROG_COMPILE_LOAD);

      // if load is enabled, then perform necessary processing before
      if (load == true) {
        // For any load, an active session must end first. Declining stops here, before any state
        // changes.
        if (checkForActiveSessionAndPromptToEnd() == false) {
          return (false);
        }
      }

      // isCompilingLoading is set before the worker starts, so postEventUpdateUI keeps debug
      // actions disabled for the whole run. onCompileLoadEnd clears it.
      onCompileLoadStart(eventId, event);

      Thread compileLoadThread = new Thread() {
        public void run() {
          // set wait cursor
          Cursor cursor = UserInterface.this.uiManager.getMainWindow()
              .getCursor();
          UserInterface.this.uiManager.getMainWindow().setCursor(
              UserInterface.this.uiManager.getWaitCursor());

          // start
          boolean success = true;

          // compile
          if (compile == true) {
            if (success == true) {
              // success starts as true, so &= simply stores the compile result. A false result
              // shows the error dialog and skips startSession below.
              success &= UserInterface.this.arch.compileProgram();
            }
            if (success == false) {
              JOptionPane.showMessageDialog(
                  UserInterface.this.uiManager.getMainWindow().getFrame(),
                  getString(STR_PROG_COMPILE_ERRORS),
                  getString(STR_PROG_COMPILE_ERRORS_TITLE),
                  JOptionPane.ERROR_MESSAGE);
            }
          }

          // load
          if (load == true) {
            // if compile was performed + successful, or if compile was not
            // performed, then load as well
            if (success == true) {
              success &= UserInterface.this.arch.startSession();
              if (success == false) {
                JOptionPane.showMessageDialog(
                    UserInterface.this.uiManager.getMainWindow().getFrame(),
                    getString(STR_PROG_LOAD_ERRORS),
                    getString(STR_PROG_LOAD_ERRORS_TITLE),
                    JOptionPane.ERROR_MESSAGE);
              }
            }
          }

          // restore previous cursor
          UserInterface.this.uiManager.getMainWindow().setCursor(cursor);

          // update UI elements appropriately
          onCompileLoadEnd(eventId, event, success);
        }
      };

      // The thread is a daemon, so a compile or load still running does not keep the JVM alive
      // after the main window is gone.
      compileLoadThread.setDaemon(true);
      compileLoadThread.start();
    } else {
      postEventUpdateUI(eventId, event);
    }
    // Returns true once the worker has started, not when it finishes. It returns false only when
    // the user declines to end the active session.
    return true;
  }

  /**
   * Handles all user interface debugger-related events.
   */
  public void handleDbgEvent(Object eventId, ActionEvent event) {
    if (eventId == EVENT_DBG_END_SESSION) {
      handleDbgEndSessionEvent(eventId, event);
    } else if (eventId == EVENT_DBG_RESTART_SESSION) {
      handleDbgRestartSessionEvent(eventId, event);
    } else if (eventId == EVENT_DBG_CONNECT) {
      handleDbgConnect(eventId, event);
    } else if (eventId == EVENT_DBG_STEP_OVER_SUBROUTINE) {
      handleDbgStepOverSubroutine(eventId, event);
    } else if (eventId == EVENT_DBG_SINGLE_STEP) {
      handleDbgSingleStepEvent(eventId, event);
    } else if (eventId == EVENT_DBG_CONTINUE) {
      handleDbgContinueEvent(eventId, event);
    } else if (eventId == EVENT_DBG_STOP) {
      try {
        this.arch.getDebugger().stopExec();
      } catch (DebuggerException e) {
        Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform stop operation. (" + e + ")");
      }
    } else if (eventId == EVENT_DBG_RESTART) {
      try {
        this.arch.getDebugger().restartExec();
        // After the restart, the instruction display is moved to the program's initial PC.
        getInstructionDisplay().displayInstruction(this.arch.getDebugger().getInitialPCValue());
      } catch (DebuggerException e) {
        Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform restart operation. (" + e + ")");
      }
    } else if (eventId == EVENT_DBG_RESET_SYSTEM) {
      handleDbgResetSystemEvent(eventId, event);
    }

    // post-event UI updates
    postEventUpdateUI(eventId, event);
  }

  /**
   * Helper function that handles user interface event
   * <code>EVENT_DBG_CONNECT</code>.
   * 
   * @param eventId
   *          the event id
   * @param event
   *          the ActionEvent object associated with the event
   * 
   * @return true if the event was successfully executed, false otherwise..
   */
  protected abstract boolean handleDbgConnect(Object eventId, ActionEvent event);

  /**
   * Helper function that handles user interface event
   * <code>EVENT_DBG_STEP_OVER_SUBROUTINE</code>.
   * 
   * @param eventId
   *          the event id
   * @param event
   *          the ActionEvent object associated with the event
   * 
   * @return true if the event was successfully executed, false otherwise..
   */
  protected abstract boolean handleDbgStepOverSubroutine(Object eventId, ActionEvent event);

  /**
   * helper function that handles user interface event
   * <code>EVENT_DBG_END_SESSION</code>.
   * 
   * @param eventId
   *          the event id
   * @param event
   *          the ActionEvent object associated with the event
   * 
   * @return true if the event was successfully executed, false otherwise..
   */
  protected boolean handleDbgEndSessionEvent(Object eventId, ActionEvent event) {
    if (eventId == EVENT_DBG_END_SESSION) {
      MainWindow mainWindow = this.uiManager.getMainWindow();

      // show wait cursor
      Cursor cursor = mainWindow.getCursor();
      mainWindow.setCursor(this.uiManager.getWaitCursor());

      // disconnect debugger
      while (this.arch.endSession() == false) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          // ignore
        }
      }

      // restore previous cursor
      mainWindow.setCursor(cursor);
    }

    // Always returns true, including for ids this method does not handle.
    return (true);
  }

  /**
   * Helper function that handles the user interface event
   * <code>EVENT_DBG_RESET_SYSTEM</code>.
   * 
   * @param eventId
   *          the event id
   * @param event
   *          the ActionEvent object associated with the event
   * 
   * @return true if the event was successfully executed, false otherwise..
   */
  protected boolean handleDbgResetSystemEvent(Object eventId, ActionEvent event) {
    if (eventId == EVENT_DBG_RESET_SYSTEM) {
      // The reset runs on its own daemon thread. The action-state refresh comes from the
      // onSystemReset callback, not from here.
      Thread resetThread = new Thread() {
        public void run() {
          MainWindow mainWindow = UserInterface.this.uiManager.getMainWindow();

          // show wait cursor
          Cursor cursor = mainWindow.getCursor();
          mainWindow.setCursor(UserInterface.this.uiManager.getWaitCursor());

          // perform reset
          UserInterface.this.arch.resetSystem();

          // restore previous cursor
          mainWindow.setCursor(cursor);
        }
      };

      resetThread.setDaemon(true);
      resetThread.start();
    }
    return (true);
  }

  /**
   * Helper function that handles the user interface event
   * <code>EVENT_DBG_RESTART_SESSION</code>.
   * 
   * @param eventId
   *          the event id
   * @param event
   *          the ActionEvent object associated with the event
   * 
   * @return true if the event was successfully executed, false otherwise..
   */
  protected boolean handleDbgRestartSessionEvent(Object eventId, ActionEvent event) {
    if (eventId == EVENT_DBG_RESTART_SESSION) {
      // Flagged as a compile/load so the debug actions stay disabled while the session restarts.
      // The worker's onCompileLoadEnd clears the flag.
      onCompileLoadStart(eventId, event);

      Thread restartThread = new Thread() {
        public void run() {
          // set wait cursor
          Cursor cursor = UserInterface.this.uiManager.getMainWindow()
              .getCursor();
          UserInterface.this.uiManager.getMainWindow().setCursor(
              UserInterface.this.uiManager.getWaitCursor());

          // perform restart session
          boolean success = UserInterface.this.arch.restartSession();
          if (success == false) {
            JOptionPane.showMessageDialog(
                UserInterface.this.uiManager.getMainWindow().getFrame(),
                getString(STR_PROG_LOAD_ERRORS),
                getString(STR_PROG_LOAD_ERRORS_TITLE),
                JOptionPane.ERROR_MESSAGE);
          }

          // restore previous cursor
          UserInterface.this.uiManager.getMainWindow().setCursor(cursor);

          // update UI elements appropriately
          onCompileLoadEnd(eventId, event, success);
        }
      };

      restartThread.setDaemon(true);
      restartThread.start();
    }
    return (true);
  }

  /**
   * Performs single-step operation.
   */
  public void singleStepEventAction() {
    Thread singleStepThread = new Thread() {
      public void run() {
        try {
          UserInterface.this.arch.getDebugger().singleStepExec();
        } catch (DebuggerException e) {
          // Ends the debugger's current action before logging. postEventUpdateUI keeps Step,
          // Continue and Restart disabled while areDebugActionsInProgress() is true.
          UserInterface.this.arch.getDebugger().endDebugAction();
          Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform single step operation. (" + e + ")");
        }
      }
    };

    singleStepThread.setDaemon(true);
    singleStepThread.start();
  }

  /**
   * Helper function that handles user interface event
   * <code>EVENT_DBG_SINGLE_STEP</code>.
   * 
   * @param eventId
   *          the event id
   * @param event
   *          the ActionEvent object associated with the event
   * 
   * @return true if the event was successfully executed, false otherwise..
   */
  protected boolean handleDbgSingleStepEvent(Object eventId, ActionEvent event) {
    if (eventId == EVENT_DBG_SINGLE_STEP) {
      singleStepEventAction();
    }
    return (true);
  }

  /**
   * Helper function that handles user interface event
   * <code>EVENT_DBG_CONTINUE</code>.
   * 
   * @param eventId
   *          the event id
   * @param event
   *          the ActionEvent object associated with the event
   * 
   * @return true if the event was successfully executed, false otherwise..
   */
  protected boolean handleDbgContinueEvent(Object eventId, ActionEvent event) {
    if (eventId == EVENT_DBG_CONTINUE) {
      // continueExec runs on its own thread, so the calling thread is not held while the program
      // runs and can still handle Stop.
      Thread continueThread = new Thread() {
        public void run() {
          try {
            UserInterface.this.arch.getDebugger().continueExec();
          } catch (DebuggerException e) {
            Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform continue operation. (" + e + ")");
          }
        }
      };

      continueThread.setDaemon(true);
      continueThread.start();
    }
    return (true);
  }

  /**
   * Updates main title bar text. If the configuration has changed, it also
   * displays an asterisk, indicating that modifications need to be saved.
   */
  public void updateMainTitle() {
    Debugger debugger = this.arch.getDebugger();
    StringBuilder title = new StringBuilder(
        getString(STR_PROGRAM_BASE_NAME));
    // Examples, with B as the program base name. No file, unchanged, no debugger gives "B". No
    // file, changed gives "B*". File /p/demo.ncf, changed, debugger titled T gives "B - demo.ncf*
    // : T". No file with a debugger titled T gives "B - T".
    if (this.configFileName == null && this.arch.hasConfigChanged()) {
      title.append("*");
    }
    if (this.configFileName != null || debugger != null) {
      title.append(" - ");
    }
    if (this.configFileName != null) {
      // Only the part after the last separator is shown. A name with no separator gives index -1 +
      // 1 = 0, which keeps the whole name.
      title.append(this.configFileName.substring(
          this.configFileName.lastIndexOf(File.separatorChar) + 1));
      if (this.arch.hasConfigChanged()) {
        title.append("*");
      }
      if (debugger != null) {
        title.append(" : ");
      }
    }
    if (debugger != null && debugger.getTitleString() != null) {
      title.append(debugger.getTitleString());
    }

    // Looked up by component name, so the main window must already be registered as
    // "debug_client_main_window" before init's first title update.
    MainWindow mainWindow = (MainWindow) this.uiManager.getComponentFactory()
        .getComponent("debug_client_main_window");
    mainWindow.setTitleText(title.toString());
  }

  /**
   * Initializes the user interface's string table.
   * 
   * @return true if initialization was successful, false otherwise.
   */
  protected boolean initStringTable() {
    // Set first, because the dialog title strings below are built from it with getString.
    setString(STR_PROGRAM_BASE_NAME, "Altera Monitor Program [" +
        this.arch.getName() + "]");
    setString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG,
        "The current " + this.arch.getName() + " project has been modified.\n" +
        "Click Yes to save changes and then load a new project, No to continue without saving, or Cancel to not load a new project.");
    setString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE, getString(STR_PROGRAM_BASE_NAME) +
        " - Save project changes before load?");
    setString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT,
        "The current " + this.arch.getName() + " project has been modified.\n" +
        "Click Yes to save changes and exit, No to exit without saving, or Cancel to not exit.");
    setString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT_TITLE, getString(STR_PROGRAM_BASE_NAME) +
        " - Save project changes before exit?");
    setString(STR_ACTIVE_SESSION_ASK_BEFORE_END,
        "There is currently an active " + this.arch.getName() + " debugging session.\n" +
        "In order to proceed with the requested operation, the session must be ended.\n" +
        "Click Yes to end the current session and proceed with the requested operation, or No to cancel.");
    setString(STR_ACTIVE_SESSION_ASK_BEFORE_END_TITLE, getString(STR_PROGRAM_BASE_NAME) +
        " - End current debugging session?");
    setString(STR_PROG_COMPILE_ERRORS,
        "Errors were encountered during the compilation process.");
    setString(STR_PROG_COMPILE_ERRORS_TITLE, getString(STR_PROGRAM_BASE_NAME) +
        " - Compilation errors");
    setString(STR_PROG_LOAD_ERRORS,
        "Errors were encountered during the loading process.");
    setString(STR_PROG_LOAD_ERRORS_TITLE, getString(STR_PROGRAM_BASE_NAME) +
        " - Loading errors");
    setString(STR_ASK_BEFORE_OVERWRITE,
        "The selected file already exists. Overwrite?");
    setString(STR_ASK_BEFORE_OVERWRITE_TITLE, getString(STR_PROGRAM_BASE_NAME) +
        " - Overwrite existing file?");
    return (true);
  }

  /**
   * Registers all user interface components including messages windows, etc.
   * 
   * @return true if initialization was successful, false otherwise.
   */
  protected boolean registerComponents() {
    // register debug window component if needed
    if (((Boolean) getProperty(PROPERTY_SHOW_DEBUG_WINDOW)).booleanValue()) {
      // The property is cast to Boolean, so it must always hold a Boolean. The constructor's
      // default of false guarantees one is present.
      try {
        this.uiManager.getComponentFactory()
            .registerComponent(
                COMP_DEBUG_MSGS_NAME,
                MessageWindow.class.getConstructor(String.class, String.class),
                "Debug");
      } catch (NoSuchMethodException e) {
        // A MessageWindow without a (String, String) constructor is a programming error, so it is
        // rethrown unchecked.
        throw new RuntimeException(
            "Error registering Debug messages component.", e);
      }
    }

    return (true);
  }

  /**
   * Registers all user interface logger interfaces.
   * 
   * @return true if initialization was successful, false otherwise.
   */
  protected boolean registerLoggerInterfaces() {
    Logger.Output outputDebug = (Logger.Output) this.uiManager
        .getComponentFactory().getComponent(COMP_DEBUG_MSGS_NAME);
    // Debug-level logger messages get an output only when the factory returns a debug window
    // component.
    if (outputDebug != null) {
      Logger.registerMessageType(Logger.MSG_DEBUG, outputDebug,
          Logger.MSG_DEBUG_COLOR);
    }

    return (true);
  }

  /**
   * Registers all user interface dockable windows.
   * 
   * @return true if initialization was successful, false otherwise.
   */
  protected boolean registerDockableWindows() {
    return (true);
  }

  /**
   * Registers all user interface event handlers.
   * 
   * @return true if initialization was successful, false otherwise.
   */
  protected boolean registerEventHandlers() {
    // Handlers are named by method string. Renaming or removing one of these methods surfaces as
    // NoSuchMethodException, which is rethrown unchecked.
    try {
      // register events
      this.uiManager.registerEventHandler(EVENT_EXIT, this, "handleExitEvent");
      this.uiManager.registerEventHandler(EVENT_ABOUT, this, "handleAboutEvent");
      this.uiManager.registerEventHandler(EVENT_CONFIG_NEW, this,
          "handleConfigEvent");
      this.uiManager.registerEventHandler(EVENT_CONFIG_LOAD, this,
          "handleConfigEvent");
      // Every recent-project slot id gets its own registration. All of them go to
      // handleConfigEvent, which recognises them by membership in EVENT_CONFIG_LOAD_RECENT.
      Iterator<?> iter = EVENT_CONFIG_LOAD_RECENT.iterator();
      while (iter.hasNext()) {
        this.uiManager.registerEventHandler(iter.next(), this,
            "handleConfigEvent");
      }
      this.uiManager.registerEventHandler(EVENT_CONFIG_SAVE, this,
          "handleConfigEvent");
      this.uiManager.registerEventHandler(EVENT_PROG_COMPILE, this,
          "handleProgEvent");
      this.uiManager.registerEventHandler(EVENT_PROG_LOAD, this,
          "handleProgEvent");
      this.uiManager.registerEventHandler(EVENT_PROG_COMPILE_LOAD, this,
          "handleProgEvent");
      this.uiManager.registerEventHandler(EVENT_DBG_SINGLE_STEP, this,
          "handleDbgEvent");
      this.uiManager.registerEventHandler(EVENT_DBG_CONTINUE, this,
          "handleDbgEvent");
      this.uiManager.registerEventHandler(EVENT_DBG_RESTART, this,
          "handleDbgEvent");
      this.uiManager.registerEventHandler(EVENT_DBG_STOP, this,
          "handleDbgEvent");
      this.uiManager.registerEventHandler(EVENT_DBG_RESET_SYSTEM, this,
          "handleDbgEvent");
      this.uiManager.registerEventHandler(EVENT_DBG_END_SESSION, this,
          "handleDbgEvent");
      this.uiManager.registerEventHandler(EVENT_DBG_RESTART_SESSION, this,
          "handleDbgEvent");
      this.uiManager.registerEventHandler(EVENT_DBG_CONNECT, this,
          "handleDbgEvent");
      this.uiManager.registerEventHandler(EVENT_DBG_STEP_OVER_SUBROUTINE, this,
          "handleDbgEvent");
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
    return (true);
  }

  /**
   * Initializes all user interface event actions.
   * 
   * @return true if initialization was successful, false otherwise.
   */
  protected boolean initEventActions() {
    // init actions

    Action action = this.uiManager.getEventAction(EVENT_EXIT);
    action.putValue(Action.NAME, "Exit");
    action.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_X);
    action.putValue(Action.SHORT_DESCRIPTION,
        "Exit the Altera Monitor Program.");

    action = this.uiManager.getEventAction(EVENT_ABOUT);
    action.putValue(Action.NAME, "About");
    action.putValue(Action.SHORT_DESCRIPTION,
        "Display information about the Altera Monitor Program.");

    action = this.uiManager.getEventAction(EVENT_CONFIG_NEW);
    action.putValue(Action.NAME, "New Project...");
    action.putValue(Action.SHORT_DESCRIPTION, "Start a new project.");

    action = this.uiManager.getEventAction(EVENT_CONFIG_LOAD);
    action.putValue(Action.NAME, "Open Project...");
    action.putValue(Action.SHORT_DESCRIPTION, "Open a project.");

    Iterator<?> iter = EVENT_CONFIG_LOAD_RECENT.iterator();
    while (iter.hasNext()) {
      action = this.uiManager.getEventAction(iter.next());
      // Each slot starts empty and disabled until loadOpenRecentProjectMenu or a successful load
      // fills it.
      action.putValue(Action.NAME, "");
      action.putValue(Action.SHORT_DESCRIPTION,
          "Open the selected recent project.");
      action.setEnabled(false);
    }
    // Must follow the loop above, which blanks and disables every slot. Entries read from the
    // listing file are then written over those blanks.
    loadOpenRecentProjectMenu();

    action = this.uiManager.getEventAction(EVENT_CONFIG_SAVE);
    action.putValue(Action.NAME, "Save Project");
    action.putValue(Action.SHORT_DESCRIPTION,
        "Save any changes that were made to the project settings.");

    action = this.uiManager.getEventAction(EVENT_PROG_COMPILE);
    action.putValue(Action.NAME, "Compile");
    action.putValue(Action.SHORT_DESCRIPTION,
        "Compile the current program configuration.");
    action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
        KeyEvent.VK_C, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK));
    action
        .putValue(Action.SMALL_ICON, new ImageIcon(
            getClass().getResource(
                "/monitor/architecture/generic/icons/compile.gif")));
    action.setEnabled(false);

    action = this.uiManager.getEventAction(EVENT_PROG_LOAD);
    action.putValue(Action.NAME, "Load");
    action
        .putValue(Action.SHORT_DESCRIPTION,
            "Load the current program configuration and start the debugging session.");
    action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
        KeyEvent.VK_L, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK));
    action.putValue(Action.SMALL_ICON, new ImageIcon(
        getClass().getResource(
            "/monitor/architecture/generic/icons/load.gif")));
    action.setEnabled(false);

    action = this.uiManager.getEventAction(EVENT_PROG_COMPILE_LOAD);
    action.putValue(Action.NAME, "Compile & Load");
    action.putValue(Action.SHORT_DESCRIPTION,
        "Compile & load the current program configuration and start the debugging session.");
    action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
        KeyEvent.VK_F5, 0));
    action.putValue(Action.SMALL_ICON, new ImageIcon(
        getClass().getResource(
            "/monitor/architecture/generic/icons/compile_load.gif")));
    action.setEnabled(false);

    action = this.uiManager.getEventAction(EVENT_DBG_SINGLE_STEP);
    action.putValue(Action.NAME, "Single Step");
    action.putValue(Action.SHORT_DESCRIPTION, "Single step one instruction.");
    action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
        KeyEvent.VK_F2, 0));
    action
        .putValue(Action.SMALL_ICON, new ImageIcon(
            getClass().getResource(
                "/monitor/architecture/generic/icons/single_step.gif")));
    // Debug actions start disabled. postEventUpdateUI sets them from the debugger's state after
    // each event.
    action.setEnabled(false);

    action = this.uiManager.getEventAction(EVENT_DBG_CONTINUE);
    action.putValue(Action.NAME, "Continue");
    action.putValue(Action.SHORT_DESCRIPTION,
        "Continue program execution from current instruction.");
    action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
        KeyEvent.VK_F3, 0));
    action
        .putValue(Action.SMALL_ICON, new ImageIcon(
            getClass().getResource(
                "/monitor/architecture/generic/icons/continue.gif")));
    action.setEnabled(false);

    action = this.uiManager.getEventAction(EVENT_DBG_STOP);
    action.putValue(Action.NAME, "Stop");
    action.putValue(Action.SHORT_DESCRIPTION,
        "Stop program execution at current point.");
    action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
        KeyEvent.VK_F4, 0));
    action
        .putValue(Action.SMALL_ICON, new ImageIcon(
            getClass().getResource(
                "/monitor/architecture/generic/icons/stop.gif")));
    action.setEnabled(false);

    action = this.uiManager.getEventAction(EVENT_DBG_RESTART);
    action.putValue(Action.NAME, "Restart");
    action.putValue(Action.SHORT_DESCRIPTION,
        "Restart program execution at initial address.");
    action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
        KeyEvent.VK_R, InputEvent.CTRL_MASK));
    action
        .putValue(Action.SMALL_ICON, new ImageIcon(
            getClass().getResource(
                "/monitor/architecture/generic/icons/restart.gif")));
    action.setEnabled(false);

    action = this.uiManager.getEventAction(EVENT_DBG_RESET_SYSTEM);
    action.putValue(Action.NAME, "Reset System");
    action.putValue(Action.SHORT_DESCRIPTION,
        "Reset the entire system/processor.");
    action.setEnabled(false);

    action = this.uiManager.getEventAction(EVENT_DBG_END_SESSION);
    action.putValue(Action.NAME, "End Session");
    action.putValue(Action.SHORT_DESCRIPTION, "End current debugging session.");
    action.putValue(Action.SMALL_ICON, new ImageIcon(
        getClass().getResource(
            "/monitor/architecture/generic/icons/end_session.gif")));
    action.setEnabled(false);

    action = this.uiManager.getEventAction(EVENT_DBG_RESTART_SESSION);
    action.putValue(Action.NAME, "Restart Session");
    action.putValue(Action.SHORT_DESCRIPTION,
        "Restart debugging using the same settings as last session.");
    action.putValue(Action.SMALL_ICON, new ImageIcon(
        getClass().getResource(
            "/monitor/architecture/generic/icons/restart_session.gif")));
    action.setEnabled(false);

    action = this.uiManager.getEventAction(EVENT_DBG_CONNECT);
    action.putValue(Action.NAME, "Connect to Processor");
    action.putValue(Action.SHORT_DESCRIPTION,
        "Connect to processor without loading a program.");
    action.setEnabled(false);

    action = this.uiManager.getEventAction(EVENT_DBG_STEP_OVER_SUBROUTINE);
    action.putValue(Action.NAME, "Step Over Subroutine");
    action.putValue(Action.SHORT_DESCRIPTION,
        "Step over a subroutine, otherwise single step");
    action.setEnabled(false);

    return (true);
  }

  /**
   * Builds all user interface menus on the interface's main menu bar. Contains
   * calls to build the main application File, Actions, Windows, etc. menus and
   * any other custom menus.
   * 
   * @param menuBuilder
   *          the menu builder used to build the interface menus
   * 
   * @return true if processing completed successfully, false otherwise
   */
  protected boolean buildAppMenus(MenuBuilder menuBuilder) {
    return (buildFileMenu(menuBuilder) && buildActionsMenu(menuBuilder));
  }

  /**
   * Builds the user interface File menu.
   * 
   * @param menuBuilder
   *          the MenuBuilder used to build the user interface File menu
   * 
   * @return true if processing completed successfully, false otherwise
   */
  protected boolean buildFileMenu(MenuBuilder menuBuilder) {
    // create File menu
    menuBuilder.beginMenu("File");
    menuBuilder.addMenuItem(this.uiManager.getEventAction(EVENT_CONFIG_NEW));
    menuBuilder.addMenuItem(this.uiManager.getEventAction(EVENT_CONFIG_LOAD));
    // Kept in a field because updateOpenRecentProjectMenu rebuilds its items whenever the recent
    // list changes.
    this.openRecentProjectMenu =
      menuBuilder.beginMenu("Open Recent Project");
    this.openRecentProjectMenu.setMnemonic(-1);
    // Fills the submenu from the slots already loaded in initEventActions.
    updateOpenRecentProjectMenu();
    menuBuilder.endMenu();
    menuBuilder.addMenuItem(this.uiManager.getEventAction(EVENT_CONFIG_SAVE));
    menuBuilder.addSeparator();
    menuBuilder.addMenuItem(this.uiManager.getEventAction(EVENT_EXIT));
    menuBuilder.endMenu();

    return (true);
  }

  /**
   * Builds the user interface Actions menu.
   * 
   * @param menuBuilder
   *          the MenuBuilder used to build the user interface Actions menu
   * 
   * @return true if processing completed successfully, false otherwise
   */
  protected boolean buildActionsMenu(MenuBuilder menuBuilder) {
    // create Actions menu
    menuBuilder.beginMenu("Actions");
    menuBuilder.addMenuItem(this.uiManager.getEventAction(EVENT_PROG_COMPILE));
    menuBuilder.addMenuItem(this.uiManager.getEventAction(EVENT_PROG_LOAD));
    menuBuilder.addMenuItem(this.uiManager
        .getEventAction(EVENT_PROG_COMPILE_LOAD));
    menuBuilder.addSeparator();
    menuBuilder.addMenuItem(this.uiManager
        .getEventAction(EVENT_DBG_SINGLE_STEP));
    menuBuilder.addMenuItem(this.uiManager.getEventAction(EVENT_DBG_STEP_OVER_SUBROUTINE));
    menuBuilder.addMenuItem(this.uiManager.getEventAction(EVENT_DBG_CONTINUE));
    menuBuilder.addMenuItem(this.uiManager.getEventAction(EVENT_DBG_STOP));
    menuBuilder.addMenuItem(this.uiManager.getEventAction(EVENT_DBG_RESTART));
    menuBuilder.addMenuItem(this.uiManager
        .getEventAction(EVENT_DBG_RESET_SYSTEM));
    menuBuilder.addSeparator();
    menuBuilder.addMenuItem(this.uiManager
        .getEventAction(EVENT_DBG_END_SESSION));
    menuBuilder.addMenuItem(this.uiManager
        .getEventAction(EVENT_DBG_RESTART_SESSION));
    menuBuilder.addMenuItem(this.uiManager.getEventAction(EVENT_DBG_CONNECT));
    menuBuilder.endMenu();

    return (true);
  }

  /**
   * Builds the user interface Windows menu.
   * 
   * @param menuBuilder
   *          the MenuBuilder used to build the user interface Windows menu
   * 
   * @return true if processing completed successfully, false otherwise
   */
  protected boolean buildWindowsMenu(MenuBuilder menuBuilder) {
    // create Windows menu
    menuBuilder.beginMenu("Windows");
    // Only dockable windows registered before this call get a menu item.
    Iterator<DockableWindow> dockableWndIter = this.uiManager
        .getRegisteredDockableWindows().iterator();
    while (dockableWndIter.hasNext()) {
      DockableWindow dockableWnd = dockableWndIter.next();
      menuBuilder.addMenuItem(dockableWnd.getMenuItem());
    }
    menuBuilder.endMenu();

    return (true);
  }

  /**
   * Builds the user interface Help menu.
   * 
   * @param menuBuilder
   *          the MenuBuilder used to build the user interface Help menu
   * 
   * @return true if processing completed successfully, false otherwise
   */
  protected boolean buildHelpMenu(MenuBuilder menuBuilder) {
    // create Help menu
    menuBuilder.beginMenu("Help");
    menuBuilder.addMenuItem(this.uiManager.getEventAction(EVENT_ABOUT));
    menuBuilder.endMenu();

    return (true);
  }

  /**
   * Builds the user interface actions tool bar.
   * 
   * @param toolBarBuilder
   *          the ToolBarBuilder used to build the actions tool bar
   * 
   * @return true if processing completed successfully, false otherwise
   */
  protected boolean buildActionsToolBar(ToolBarBuilder toolBarBuilder) {
    toolBarBuilder.addButton(this.uiManager.getEventAction(EVENT_PROG_COMPILE));
    toolBarBuilder.addButton(this.uiManager.getEventAction(EVENT_PROG_LOAD));
    toolBarBuilder.addButton(this.uiManager
        .getEventAction(EVENT_PROG_COMPILE_LOAD));
    toolBarBuilder.addSeparator();
    toolBarBuilder.addButton(this.uiManager
        .getEventAction(EVENT_DBG_SINGLE_STEP));
    toolBarBuilder.addButton(this.uiManager.getEventAction(EVENT_DBG_CONTINUE));
    toolBarBuilder.addButton(this.uiManager.getEventAction(EVENT_DBG_STOP));
    toolBarBuilder.addButton(this.uiManager.getEventAction(EVENT_DBG_RESTART));
    toolBarBuilder.addSeparator();
    toolBarBuilder
        .addButton(this.uiManager.getEventAction(EVENT_DBG_END_SESSION));
    toolBarBuilder.addButton(this.uiManager
        .getEventAction(EVENT_DBG_RESTART_SESSION));

    return (true);
  }

  /**
   * Returns an array of supported configuration file extension filters.
   * 
   * @return an array of supported configuration file extension filters
   */
  public abstract FileExtensionFilter[] getConfigFileExtFilters();

  /**
   * Returns the constructed file chooser for project configuration files.
   */
  protected FileChooser getConfigFileChooser() {
    // Created once on first use, so the same chooser instance, with its state, is shown each time.
    if (this.configFileChooser == null) {
      this.configFileChooser = new FileChooser();
      FileExtensionFilter[] fileExts = getConfigFileExtFilters();
      // getConfigFileExtFilters must not return null. An empty array adds no filters.
      for (int i = 0; i < fileExts.length; i++) {
        this.configFileChooser.addChoosableFileFilter(fileExts[i]);
      }
      this.configFileChooser.setAcceptAllFileFilterUsed(true);
      this.configFileChooser.setFileFilter(this.configFileChooser
          .getChoosableFileFilters()[0]);
      this.configFileChooser.setMultiSelectionEnabled(false);
    }
    return (this.configFileChooser);
  }

  /**
   * Called after the handling of any event in order to perform any necessary UI
   * updating.
   * 
   * @param eventId
   *          the event id
   * @param event
   *          the ActionEvent object associated with the event
   */
  protected void postEventUpdateUI(Object eventId, ActionEvent event) {
    updateMainTitle();
    Debugger debugger = this.arch.getDebugger();
    // End Session: a session must be active and no compile/load running. In addition, either no
    // debug action runs or the running actions are stoppable.
    this.uiManager.getEventAction(EVENT_DBG_END_SESSION).setEnabled(
        (debugger != null && debugger.isInSession())
        && !isCompilingLoading()
        && (!debugger.areDebugActionsInProgress() || debugger
            .areDebugActionsStoppable()));
    // Restart Session: a debugger exists but no session is active or starting, and no compile/load
    // is running.
    this.uiManager.getEventAction(EVENT_DBG_RESTART_SESSION).setEnabled(
        (debugger != null && !debugger.isInSession()) &&
        !this.isStartingSession &&
        !this.isCompilingLoading());
    // Each check begins with debugger != null, so the && short-circuit avoids calling debugger
    // methods when there is none.
    this.uiManager.getEventAction(EVENT_DBG_STEP_OVER_SUBROUTINE).setEnabled(
        (debugger != null && debugger.isInSession()) &&
        !debugger.areDebugActionsInProgress() &&
        !isCompilingLoading());
    this.uiManager.getEventAction(EVENT_DBG_SINGLE_STEP).setEnabled(
        (debugger != null && debugger.isInSession()) &&
        !debugger.areDebugActionsInProgress() &&
        !isCompilingLoading());
    this.uiManager.getEventAction(EVENT_DBG_CONTINUE).setEnabled(
        (debugger != null && debugger.isInSession()) &&
        !debugger.areDebugActionsInProgress() &&
        !isCompilingLoading());
    // Stop: needs a debug action in progress that is a single step or a continue, as tracked by
    // the onSingleStep and onContinue callbacks.
    this.uiManager.getEventAction(EVENT_DBG_STOP).setEnabled(
        (debugger != null && debugger.isInSession()) &&
        debugger.areDebugActionsInProgress() &&
        !isCompilingLoading() && (this.isSingleStep || this.isContinue));
    this.uiManager.getEventAction(EVENT_DBG_RESET_SYSTEM).setEnabled(
        (debugger != null && debugger.isInSession()) &&
        !isCompilingLoading());
    this.uiManager.getEventAction(EVENT_DBG_RESTART).setEnabled(
        (debugger != null && debugger.isInSession()) &&
        !debugger.areDebugActionsInProgress() &&
        !isCompilingLoading());
  }

  /**
   * Called when compilation/loading starts.
   * 
   * @param eventId
   *          the event id
   * @param event
   *          the ActionEvent object associated with the event
   */
  protected void onCompileLoadStart(Object eventId, ActionEvent event) {
    this.isCompilingLoading = true;
    postEventUpdateUI(eventId, event);
  }

  /**
   * Called when compilation/loading ends.
   * 
   * @param eventId
   *          the event id
   * @param event
   *          the ActionEvent object associated with the event
   * @param success
   *          did compilation/loading complete successfully?
   */
  protected void onCompileLoadEnd(Object eventId, ActionEvent event,
      boolean success) {
    // Cleared whether or not the run succeeded, so the actions are re-enabled even after errors.
    this.isCompilingLoading = false;
    postEventUpdateUI(eventId, event);
  }

  @Override
  public void onSessionPreStart(Architecture arch) {
    // register this user interface as a status listener and debug event
    // listener
    arch.getDebugger().addStatusListener(this);
    // Listeners are added here and removed in onSessionEnd. Each pre-start must be paired with an
    // end, or callbacks would arrive twice.
    arch.getDebugger().addDebugEventListener(this);

    // True from pre-start until onSessionStart, so Restart Session stays disabled while the
    // session comes up.
    this.isStartingSession = true;
    postEventUpdateUI(null, null);
  }

  @Override
  public void onSessionStart(Architecture arch) {
    this.isStartingSession = false;
    postEventUpdateUI(null, null);
  }

  @Override
  public void onSessionPreEnd(Architecture arch) {
    // do nothing
  }

  @Override
  public void onSessionEnd(Architecture arch) {
    // unregister this user interface as a status listener and debug event
    // listener
    arch.getDebugger().removeStatusListener(this);
    arch.getDebugger().removeDebugEventListener(this);
  }

  @Override
  public void onSessionClear(Architecture arch) {
    // do nothing
  }

  @Override
  public void onDebugActionStart(Debugger debugger) {
    postEventUpdateUI(null, null);
  }

  @Override
  public void onDebugActionEnd(Debugger debugger) {
    postEventUpdateUI(null, null);
  }

  @Override
  public void onSingleStepStart(Debugger debugger) {
    // isSingleStep and isContinue are what let postEventUpdateUI enable Stop only for these two
    // kinds of action.
    this.isSingleStep = true;
    postEventUpdateUI(EVENT_DBG_SINGLE_STEP, null);
  }

  @Override
  public void onSingleStepEnd(Debugger debugger) {
    this.isSingleStep = false;
    postEventUpdateUI(EVENT_DBG_SINGLE_STEP, null);
  }

  @Override
  public void onContinueStart(Debugger debugger) {
    this.isContinue = true;
    postEventUpdateUI(EVENT_DBG_CONTINUE, null);
  }

  @Override
  public void onContinueEnd(Debugger debugger, boolean forcedHalt) {
    this.isContinue = false;
    postEventUpdateUI(EVENT_DBG_CONTINUE, null);
  }

  @Override
  public void onSystemReset(Debugger debugger) {
    postEventUpdateUI(EVENT_DBG_RESET_SYSTEM, null);
  }

  @Override
  public void onStatusChanged(Debugger debugger, String status) {
    updateMainTitle();
  }

  /**
   * Returns the instruction display manager.
   */
  public InstructionDisplayManager getInstructionDisplayManager() {
    return (this.instructionDisplayManager);
  }

  /**
   * Creates the instruction display manager.
   * 
   * @return the instruction display manager
   */
  protected abstract InstructionDisplayManager createInstructionDisplayManager();

  /**
   * Initializes persistent properties.
   * 
   * @return true if processing was successful, false otherwise.
   */
  protected boolean initPersistentProperties() {
    // determine persistent properties file name/location
    URI persistentPropertiesURI;
    try {
      // The properties file sits beside the code. For /opt/mon/monitor.jar, the directory
      // /opt/mon/ is kept and monitor.properties is appended. For a class directory, the file goes
      // inside that directory.
      persistentPropertiesURI = UserInterface.class.getProtectionDomain().getCodeSource()
          .getLocation().toURI();
    } catch (URISyntaxException e) {
      // Every failure here still returns true, so preInit continues with empty persistent
      // properties. The file stays null, so storePersistentProperties writes nothing.
      return (true);
    }
    this.persistentPropertiesFile = new File(persistentPropertiesURI);
    String fileName;
    try {
      fileName = this.persistentPropertiesFile.getCanonicalPath();
    } catch (IOException e) {
      this.persistentPropertiesFile = null;
      return (true);
    }
    if (fileName.endsWith(".jar")) {
      fileName = fileName.substring(0, fileName.lastIndexOf(File.separatorChar) + 1);
    }
    this.persistentPropertiesFile = new File(fileName +
        File.separator + "monitor.properties");

    // open file
    FileInputStream in;
    try {
      in = new FileInputStream(this.persistentPropertiesFile);
    } catch (FileNotFoundException e) {
      // file not found-- do nothing, everything will still be okay
      return (true);
    }

    // load properties from file
    try (in) {
      // The file uses the XML properties format, matching storeToXML in storePersistentProperties.
      this.persistentProperties.loadFromXML(in);
    } catch (IOException e) {
      // do nothing
    }

    return (true);
  }

  /**
   * Stores persistent properties.
   */
  protected void storePersistentProperties() {
    if (this.persistentPropertiesFile == null)
      return;

    // open file
    FileOutputStream out;
    try {
      out = new FileOutputStream(this.persistentPropertiesFile);
    } catch (FileNotFoundException e) {
      // file could not be opened-- do nothing, everything will still be okay
      return;
    }

    // store properties to file
    try {
      // Rewrites the whole file with the current contents each time.
      this.persistentProperties.storeToXML(out, null);
      out.close();
    } catch (IOException e) {
      // do nothing
    }
  }

  /**
   * Adds a persistent property that will be stored to the file
   * monitor.properties.
   * 
   * @param name
   *          the property name
   * @param value
   *          the property value
   */
  public void addPersistentProperty(String name, String value) {
    this.persistentProperties.put(name, value);
  }

  /**
   * Gets a persistent property stored in the file monitor.properties.
   * 
   * @param name
   *          the property name
   * @return the property value
   */
  public String getPersistentProperty(String name) {
    // Returns null when the name is absent. Values come from addPersistentProperty or the XML
    // file, so the String cast holds.
    return ((String) this.persistentProperties.get(name));
  }

  /**
   * Updates the Open Recent Project list with the specified filename.
   * 
   * @param filename
   *          the filename to be added to the Open Recent Project list
   * @param successfullyLoaded
   *          did the file load successfully?
   */
  protected void updateOpenRecentProjectList(String filename,
      boolean successfullyLoaded) {
    // Null or empty names are ignored. Slot labels double as stored paths, and an empty label
    // marks an unused slot.
    if (filename == null || filename.length() < 1) {
      return;
    }

    // find the list position holding the selected filename, or use the last
    // position on the list if the filename is not on it
    Object foundId = null;
    // If filename is in no slot, the loop ends on the last slot, and that slot is reused. Example
    // with slots A,B,C,D,E, most recent first: a successful load of F overwrites E and moves it to
    // the front, giving F,A,B,C,D. Loading C again then gives C,F,A,B,D.
    Action foundAction = null;
    Iterator<?> iter = EVENT_CONFIG_LOAD_RECENT.iterator();
    while (iter.hasNext()) {
      foundId = iter.next();
      foundAction = this.uiManager.getEventAction(foundId);
      String curFileName = foundAction.getValue(Action.NAME).toString();
      if (filename.equals(curFileName)) {
        break;
      }
    }

    // move the found element to the first position on the list, overwriting its
    // contents with filename
    if (successfullyLoaded == true) {
      foundAction.setEnabled(true);
      foundAction.putValue(Action.NAME, filename);
      // The slot's id object itself moves, not just its label. The handler registered for that id
      // still fires wherever the id sits. The list is static, so this order is shared by every
      // instance.
      EVENT_CONFIG_LOAD_RECENT.remove(foundId);
      EVENT_CONFIG_LOAD_RECENT.add(0, foundId);
    } else if (filename.equals(foundAction.getValue(Action.NAME).toString())) {
      // On a failed load, only a slot already holding this exact path is disabled. A path that was
      // never listed leaves the last slot untouched. A disabled slot drops out of the menu and out
      // of the listing saved on exit.
      foundAction.setEnabled(false);
    }

    // update the open recent project menu to reflect any changes that were made
    updateOpenRecentProjectMenu();
  }

  /**
   * Updates the Open Recent Project menu to reflect any changes made to the
   * internal list. Only adds those elements that are enabled/available.
   */
  public void updateOpenRecentProjectMenu() {
    // Rebuilt from scratch in list order, so the newest entry comes first. Disabled slots, whether
    // unused or failed, are left out, and the submenu is greyed when none remain.
    // openRecentProjectMenu must already exist, which buildFileMenu ensures.
    this.openRecentProjectMenu.removeAll();
    Iterator<?> iter = EVENT_CONFIG_LOAD_RECENT.iterator();
    while (iter.hasNext()) {
      Action action = this.uiManager.getEventAction(iter.next());
      if (action.isEnabled() == true)
        this.openRecentProjectMenu.add(action);
    }
    this.openRecentProjectMenu.setEnabled(this.openRecentProjectMenu
        .getItemCount() > 0);
  }

  /**
   * Saves the open recent project menu to a file.
   * 
   * @return true if the saving was successful, false otherwise.
   */
  @SuppressWarnings("resource")
  private boolean saveOpenRecentProjectMenu() {
    String fileName = this.arch.getRecentConfigListingFileName();
    boolean result = true;
    PrintWriter out = null;

    try {
      out = new PrintWriter(new FileWriter(fileName));
      Iterator<?> iter = EVENT_CONFIG_LOAD_RECENT.iterator();
      while (iter.hasNext()) {
        Action action = this.uiManager.getEventAction(iter.next());
        // Only enabled slots are written, one path per line, most recent first. This is the order
        // loadOpenRecentProjectMenu reads them back in.
        if (action.isEnabled()) {
          out.println(action.getValue(Action.NAME).toString());
        }
      }
    } catch (IOException e) {
      result = false;
    } finally {
      if (out != null) {
        out.close();
      }
    }

    return (result);
  }

  /**
   * Loads the open recent project menu from a file.
   * 
   * @return true if the loading of the open recent project menu was successful,
   *         false otherwise.
   */
  @SuppressWarnings("resource")
  private boolean loadOpenRecentProjectMenu() {
    String fileName = this.arch.getRecentConfigListingFileName();
    boolean result = true;
    BufferedReader in = null;

    try {
      in = new BufferedReader(new FileReader(fileName));
      String line;
      Iterator<?> iter = EVENT_CONFIG_LOAD_RECENT.iterator();
      // Non-blank lines fill slots in list order, first line into the first slot. Blank lines are
      // skipped without using a slot, and lines beyond the last slot are ignored. A missing
      // listing file raises FileNotFoundException, which leaves every slot empty and returns
      // false.
      while ((line = in.readLine()) != null) {
        if (iter.hasNext() == false) {
          break;
        }
        line = line.trim();
        if (line.length() > 0) {
          Action action = this.uiManager.getEventAction(iter.next());
          action.putValue(Action.NAME, line);
          action.setEnabled(true);
        }
      }
    } catch (IOException e) {
      result = false;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }

    return (result);
  }

  // event ids

  public static final Object EVENT_EXIT = new Object();

  public static final Object EVENT_ABOUT = new Object();

  public static final Object EVENT_CONFIG_NEW = new Object();

  public static final Object EVENT_CONFIG_LOAD = new Object();

  public static final Object EVENT_CONFIG_SAVE = new Object();

  /**
   * Holds MAX_NUM_OF_RECENT_PROJECT_FILES placeholder ids, added by the static block at the end of
   * the class, which must stay after this declaration. Each id is bound to one recent-project
   * action and handler. The order of the list is the recent order, most recent first.
   */
  public static final List<Object> EVENT_CONFIG_LOAD_RECENT =
      new Vector<Object>(MAX_NUM_OF_RECENT_PROJECT_FILES);

  public static final Object EVENT_PROG_COMPILE = new Object();

  public static final Object EVENT_PROG_LOAD = new Object();

  public static final Object EVENT_PROG_COMPILE_LOAD = new Object();

  public static final Object EVENT_DBG_SINGLE_STEP = new Object();

  public static final Object EVENT_DBG_CONTINUE = new Object();

  public static final Object EVENT_DBG_RESTART = new Object();

  public static final Object EVENT_DBG_STOP = new Object();

  public static final Object EVENT_DBG_RESET_SYSTEM = new Object();

  public static final Object EVENT_DBG_END_SESSION = new Object();

  public static final Object EVENT_DBG_RESTART_SESSION = new Object();

  public static final Object EVENT_DBG_CONNECT = new Object();

  public static final Object EVENT_DBG_STEP_OVER_SUBROUTINE = new Object();

  // string ids

  public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG = new Object();

  public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE = new Object();

  public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_EXIT = new Object();

  public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_EXIT_TITLE = new Object();

  public static final Object STR_ACTIVE_SESSION_ASK_BEFORE_END = new Object();

  public static final Object STR_ACTIVE_SESSION_ASK_BEFORE_END_TITLE = new Object();

  public static final Object STR_PROG_COMPILE_ERRORS = new Object();

  public static final Object STR_PROG_COMPILE_ERRORS_TITLE = new Object();

  public static final Object STR_PROG_LOAD_ERRORS = new Object();

  public static final Object STR_PROG_LOAD_ERRORS_TITLE = new Object();

  public static final Object STR_PROGRAM_BASE_NAME = new Object();

  public static final Object STR_ASK_BEFORE_OVERWRITE = new Object();

  public static final Object STR_ASK_BEFORE_OVERWRITE_TITLE = new Object();

  static {
    // initialize open recent project listing to fill the correct number of
    // elements (NOTE: this can only be initialized BEFORE it is used!)
    for (int i = 0; i < MAX_NUM_OF_RECENT_PROJECT_FILES; i++) {
      EVENT_CONFIG_LOAD_RECENT.add(new Object());
    }
  }
}
