package monitor.architecture.generic.debugger.terminal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.ui.EventListenerList;

/**
 * A terminal program connected to the target: its output goes to the
 * listeners, and text sent goes to its input.
 */
public abstract class Terminal
{
	/**
	 * Receives the terminal's output.
	 */
	public interface Listener
	{
		void onTerminalOutput(Terminal terminal, String text);
	}
	
	protected final Debugger debugger;
	
	private final EventListenerList<Listener> listeners = new EventListenerList<Listener>();
	
	private Process process;
	
	public Terminal(Debugger debugger)
	{
		this.debugger = debugger;
	}
	
	/**
	 * Returns the process builder of the terminal program, or
	 * <code>null</code> when there is no terminal to run.
	 */
	protected abstract ProcessBuilder createProcess();
	
	/**
	 * Starts the terminal program, ending one that runs.
	 */
	public synchronized void launch()
	{
		end();
		ProcessBuilder builder = createProcess();
		if (builder == null)
		{
			return;
		}
		try
		{
			this.process = builder.redirectErrorStream(true).start();
		}
		catch (IOException e)
		{
			Logger.error("ERROR: Could not start the terminal. (" + e + ")");
			return;
		}
		final InputStream in = this.process.getInputStream();
		Thread reader = new Thread("terminal")
		{
			public void run()
			{
				byte[] buffer = new byte[1024];
				int n;
				try
				{
					while ((n = in.read(buffer)) > 0)
					{
						onOutput(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
					}
				}
				catch (IOException e)
				{
					// the terminal ended
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}
	
	/**
	 * Ends the terminal program with the processes it started.
	 */
	public synchronized void end()
	{
		if (this.process != null)
		{
			this.process.descendants().forEach(ProcessHandle::destroy);
			this.process.destroy();
			this.process = null;
		}
	}
	
	public synchronized boolean isRunning()
	{
		return this.process != null && this.process.isAlive();
	}
	
	/**
	 * Sends text to the terminal program.
	 */
	public synchronized void send(String text) throws IOException
	{
		if (this.process == null)
		{
			throw new IOException("The terminal is not running.");
		}
		OutputStream out = this.process.getOutputStream();
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}
	
	public void addListener(Listener listener)
	{
		this.listeners.addListener(listener);
	}
	
	public boolean removeListener(Listener listener)
	{
		return this.listeners.removeListener(listener);
	}
	
	private void onOutput(String text)
	{
		try
		{
			this.listeners.invoke(Listener.class.getMethod("onTerminalOutput",
					Terminal.class, String.class), this, text);
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}
	}
}
