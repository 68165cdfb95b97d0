/*
 * Starts the program in a child JVM, with the test class path and a new temporary home folder. The
 * child's main ends it through File > Exit or a window close, or answers the start message. The
 * parent checks the exit code and the files the run leaves behind.
 */
package monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import monitor.ui.MainFrame;
import monitor.ui.UIManager;

/**
 * Starts the program in its own process, as the README does, and ends it.
 */
public class ExitTest
{
	/**
	 * Runs the program in this process and ends it as the first argument says: "menu" (File >
	 * Exit), "close" (the window's close button) or "message" (answers the start's message).
	 */
	public static void main(String[] args) throws Exception
	{
		if (args[0].equals("message"))
		{
			// The answering thread starts before Main.main, which may block while the message
			// shows; an empty title matches any shown dialog, and the printed message reaches the
			// parent through stdout.
			Thread answer = new Thread(() -> {
				try
				{
					System.out.println(UiDriver.answer(UiDriver.waitForDialog(""), JOptionPane.OK_OPTION));
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			});
			answer.start();
		}
		Main.main(new String[0]);
		MainFrame frame = (MainFrame) UIManager.getInstance().getMainWindow();
		if (args[0].equals("menu"))
		{
			UiDriver.click(frame, "File", "Exit");
		}
		else
		{
			// Posts WINDOW_CLOSING on the Swing thread, as the window's close button would.
			SwingUtilities.invokeLater(() -> frame.dispatchEvent(
					new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		}
	}
	
	private static Process run(String mode, Path home, boolean quartus) throws Exception
	{
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
				ExitTest.class.getName(), mode);
		if (!quartus)
		{
			// Without QUARTUS_ROOTDIR in the child's environment the program shows its message
			// instead of starting normally.
			builder.environment().remove("QUARTUS_ROOTDIR");
		}
		Process process = builder.redirectErrorStream(true).start();
		// A child that does not end within 60 seconds fails the test; stderr is merged into the
		// output the caller reads.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), mode + " did not end");
		return process;
	}
	
	@Test
	public void exitAndWindowCloseEndTheProcessAndWriteTheListings() throws Exception
	{
		// monitor.properties sits in the classes folder next to the test classes and is deleted
		// before each run, so its presence afterwards shows that this run wrote it.
		File properties = new File(UiDriver.class.getProtectionDomain().getCodeSource()
				.getLocation().toURI()).toPath().resolveSibling("classes/monitor.properties").toFile();
		for (String mode : new String[] { "menu", "close" })
		{
			properties.delete();
			Path home = Files.createTempDirectory("home");
			assertEquals(0, run(mode, home, true).exitValue(), mode);
			assertTrue(Files.isRegularFile(home.resolve(".monitor/recentFiles.dat")), mode);
			assertTrue(properties.isFile(), mode);
		}
	}
	
	@Test
	public void startWithoutQuartusShowsTheMessageAndEnds() throws Exception
	{
		Process process = run("message", Files.createTempDirectory("home"), false);
		String output = new String(process.getInputStream().readAllBytes());
		assertTrue(output.contains("Environment variable QUARTUS_ROOTDIR not found."), output);
		assertEquals(1, process.exitValue());
	}
}
