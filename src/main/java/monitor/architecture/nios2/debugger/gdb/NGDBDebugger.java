package monitor.architecture.nios2.debugger.gdb;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.nios2.NDevices;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.SystemConfig;

/**
 * A debugger that talks to the Nios II GDB server over the GDB remote serial
 * protocol. It starts the server, passes the server's lines to the registered
 * outputs and exchanges one packet at a time with it; while the target runs
 * only the interrupt may be sent.
 */
public abstract class NGDBDebugger extends Debugger {
	/** The stop signal of a run that the interrupt ended. */
	protected static final int SIGINT = 2;

	protected final Nios2 nios2;

	private final List<Logger.Output> outputs = new CopyOnWriteArrayList<Logger.Output>();

	private Process server;

	private Socket socket;

	private InputStream in;

	private OutputStream out;

	private volatile boolean running;

	public NGDBDebugger(Nios2 arch) {
		super(arch);
		this.nios2 = arch;
	}

	/**
	 * Adds an output that receives the lines the GDB server prints.
	 */
	public void registerLoggerOutput(Logger.Output output) {
		outputs.add(output);
	}

	/**
	 * Removes an output added by {@link #registerLoggerOutput}.
	 */
	public void unregisterLoggerOutput(Logger.Output output) {
		outputs.remove(output);
	}

	/**
	 * Returns the CPU selected in the system configuration.
	 */
	protected NDevices.CPUDevice getCPU() {
		return nios2.getDevices().findCPUDeviceByName(nios2.getSystemConfig().getCPUDevice());
	}

	/**
	 * Starts the GDB server for the selected CPU and cable and connects to it.
	 */
	protected void connect() throws DebuggerException {
		SystemConfig sys = nios2.getSystemConfig();
		try {
			int port;
			try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				port = probe.getLocalPort();
			}
			server = nios2.executeCommand(new String[] { "nios2-gdb-server", "--tcpport",
					String.valueOf(port), "--instance", String.valueOf(getCPU().JTAGHubInstanceID),
					"--cable", sys.getCable() }).start();
			CountDownLatch listening = new CountDownLatch(1);
			BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream()));
			Thread reader = new Thread(() -> {
				try {
					for (String line; (line = lines.readLine()) != null;) {
						for (Logger.Output output : outputs) {
							output.writeLine(line, Color.BLACK);
						}
						if (line.contains("Listening on port")) {
							listening.countDown();
						}
					}
				} catch (IOException e) {
					// the server ended
				}
				listening.countDown();
			}, "gdb-server");
			reader.setDaemon(true);
			reader.start();
			listening.await();
			socket = new Socket(InetAddress.getLoopbackAddress(), port);
			socket.setTcpNoDelay(true);
			in = new BufferedInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		} catch (IOException | InterruptedException e) {
			disconnect();
			throw new DebuggerException("Could not connect to the GDB server.", e);
		}
		exchange("?");
	}

	/**
	 * Checks if connected to the GDB server.
	 */
	protected boolean isConnected() {
		return socket != null;
	}

	/**
	 * Detaches from the target, closes the connection and ends the GDB server
	 * with the processes it started.
	 */
	protected void disconnect() {
		if (socket != null) {
			try {
				exchange("D");
			} catch (DebuggerException e) {
				Logger.warning("WARNING: Could not detach from the target. (" + e.getMessage() + ")");
			}
			try {
				socket.close();
			} catch (IOException e) {
				// closed already
			}
			socket = null;
		}
		if (server != null) {
			server.descendants().forEach(ProcessHandle::destroy);
			server.destroy();
			try {
				server.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			server = null;
		}
	}

	/**
	 * Sends a packet and returns the reply.
	 * 
	 * @throws DebuggerException
	 *             if not connected, the target runs, the connection fails or
	 *             the reply is an error.
	 */
	protected synchronized String exchange(String data) throws DebuggerException {
		checkIdle();
		String reply = transfer(data);
		if (reply.length() == 3 && reply.charAt(0) == 'E') {
			throw new DebuggerException("The GDB server replied " + reply + " to " + data + ".");
		}
		return reply;
	}

	private void checkIdle() throws DebuggerException {
		if (socket == null || running) {
			throw new DebuggerException(socket == null ? "Not connected." : "The target is running.");
		}
	}

	private String transfer(String data) throws DebuggerException {
		try {
			int sum = 0;
			for (char c : data.toCharArray()) {
				sum += c;
			}
			byte[] packet = String.format("$%s#%02x", data, sum & 0xFF).getBytes(StandardCharsets.ISO_8859_1);
			int ack;
			do {
				write(packet);
				ack = read();
			} while (ack == '-');
			while (read() != '$') {
				// skip acks and interrupt echoes until the reply starts
			}
			StringBuilder reply = new StringBuilder();
			for (int c; (c = read()) != '#';) {
				reply.append((char) c);
			}
			read();
			read();
			write(new byte[] { '+' });
			return reply.toString();
		} catch (IOException e) {
			throw new DebuggerException("Lost the connection to the GDB server.", e);
		}
	}

	private int read() throws IOException {
		int c = in.read();
		if (c < 0) {
			throw new EOFException();
		}
		return c;
	}

	private void write(byte[] bytes) throws IOException {
		synchronized (out) {
			out.write(bytes);
			out.flush();
		}
	}

	private static int stopSignal(String reply) throws DebuggerException {
		if (reply.length() < 3 || (reply.charAt(0) != 'T' && reply.charAt(0) != 'S')) {
			throw new DebuggerException("Unexpected stop reply " + reply + ".");
		}
		return Integer.parseInt(reply.substring(1, 3), 16);
	}

	/**
	 * Executes one instruction.
	 * 
	 * @return the stop signal.
	 */
	protected int step() throws DebuggerException {
		return stopSignal(exchange("s"));
	}

	/**
	 * Lets the target run until it stops.
	 * 
	 * @return the stop signal, {@link #SIGINT} when interrupted.
	 */
	protected int resume() throws DebuggerException {
		synchronized (this) {
			checkIdle();
			running = true;
		}
		try {
			return stopSignal(transfer("c"));
		} finally {
			running = false;
		}
	}

	/**
	 * Sends the interrupt byte if the target runs.
	 */
	protected void interrupt() throws DebuggerException {
		if (running) {
			try {
				write(new byte[] { 3 });
			} catch (IOException e) {
				throw new DebuggerException("Could not interrupt the target.", e);
			}
		}
	}

	/**
	 * Sends a packet as typed by the user and returns the reply.
	 */
	public String sendRawCommand(String command) throws DebuggerException {
		return exchange(command);
	}

	private static String toHex(BigInteger value, int size) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < size; i++) {
			hex.append(String.format("%02x", value.shiftRight(8 * i).intValue() & 0xFF));
		}
		return hex.toString();
	}

	private static BigInteger fromHex(String hex, int offset, int size) {
		BigInteger value = BigInteger.ZERO;
		for (int i = size - 1; i >= 0; i--) {
			int at = 2 * (offset + i);
			value = value.shiftLeft(8).or(BigInteger.valueOf(Integer.parseInt(hex.substring(at, at + 2), 16)));
		}
		return value;
	}

	public void writeRegisterValue(int id, BigInteger value) throws DebuggerException {
		exchange("P" + Integer.toHexString(id) + "=" + toHex(value, 4));
	}

	public BigInteger readRegisterValue(int id) throws DebuggerException {
		return fromHex(exchange("p" + Integer.toHexString(id)), 0, 4);
	}

	public void writeMemoryValues(BigInteger startAddress, BigInteger[] values, int valueSize)
			throws DebuggerException {
		StringBuilder data = new StringBuilder();
		for (BigInteger value : values) {
			data.append(toHex(value, valueSize));
		}
		exchange("M" + startAddress.toString(16) + "," + Integer.toHexString(values.length * valueSize)
				+ ":" + data);
	}

	public BigInteger[] readMemoryValues(BigInteger startAddress, int length, int valueSize)
			throws DebuggerException {
		String hex = exchange("m" + startAddress.toString(16) + "," + Integer.toHexString(length * valueSize));
		BigInteger[] values = new BigInteger[length];
		for (int i = 0; i < length; i++) {
			values[i] = fromHex(hex, i * valueSize, valueSize);
		}
		return values;
	}

	/**
	 * Inserts (Z0) or removes (z0) the breakpoint in the target when
	 * connected, and records its state.
	 */
	public boolean setBreakpointEnabledState(Breakpoint breakpoint, boolean enabled)
			throws DebuggerException {
		if (isConnected()) {
			exchange((enabled ? "Z0," : "z0,") + breakpoint.getAddress().toString(16) + ",4");
		}
		breakpoint.setEnabled(enabled);
		return true;
	}
}
