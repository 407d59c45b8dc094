import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The Bluetooth link between two phones (JSR-82 RFCOMM). The host offers the game's service and
 * waits; the joining phone finds it and connects. One packet is always the whole buffer. Packets
 * go out on the thread that connected, so a phone whose peer is not reading yet never blocks.
 */
final class NetLink implements Runnable {
	static final String SERVICE_UUID = "4368657373426c7565746f6f74000001";

	/** An attempt or a connection exists. */
	static boolean linked;
	/** Connected: the session runs. */
	static boolean busy;
	/** A thread holds buffer. */
	static boolean locked;
	/** The streams are open. */
	static boolean ready;
	/** The last attempt failed, or the link dropped. */
	static boolean offline;
	/** This phone hosts the game. */
	static boolean serverSide;

	/** The packet to send, and the packet received last. */
	byte[] buffer;
	byte[] inbox;
	/** Packets waiting for the sending thread. */
	private final Vector queue = new Vector();
	private Thread attempt;
	private StreamConnectionNotifier notifier;
	private StreamConnection connection;
	private InputStream in;
	private OutputStream out;

	NetLink(int size) {
		this.buffer = new byte[size];
		this.inbox = new byte[size];
	}

	/** Starts an attempt to connect on its own thread, unless one runs. */
	final void poll() {
		if (this.attempt != null && this.attempt.isAlive()) return;
		linked = true;
		offline = false;
		this.attempt = new Thread(this);
		this.attempt.start();
	}

	public final void run() {
		try {
			LocalDevice device = LocalDevice.getLocalDevice();
			if (serverSide) {
				device.setDiscoverable(DiscoveryAgent.GIAC);
				this.notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVICE_UUID + ";name=" + ChessCanvas.gameName);
				this.connection = this.notifier.acceptAndOpen();
			} else {
				String url = device.getDiscoveryAgent().selectService(new UUID(SERVICE_UUID, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
				if (url == null) throw new Exception("no game found");
				this.connection = (StreamConnection) Connector.open(url);
			}
			this.in = this.connection.openInputStream();
			this.out = this.connection.openOutputStream();
			ready = true;
			busy = true;
		} catch (Throwable e) {
			linked = false;
			offline = true;
			return;
		}
		try {
			// This thread now sends the queued packets while the session runs.
			while (busy) {
				byte[] packet;
				synchronized (this.queue) {
					if (this.queue.isEmpty()) {
						this.queue.wait(100);
						continue;
					}
					packet = (byte[]) this.queue.firstElement();
					this.queue.removeElementAt(0);
				}
				this.out.write(packet);
				this.out.flush();
			}
		} catch (Throwable e) {
			this.drop();
		}
	}

	/**
	 * Queues buffer as one packet. A keep-alive (-1 first) behind another that still waits adds
	 * nothing, so the queue stays short while the other phone does not read.
	 */
	final void flush() {
		byte[] packet = new byte[this.buffer.length];
		System.arraycopy(this.buffer, 0, packet, 0, packet.length);
		synchronized (this.queue) {
			if (packet[0] == -1 && !this.queue.isEmpty() && ((byte[]) this.queue.lastElement())[0] == -1) return;
			this.queue.addElement(packet);
			this.queue.notify();
		}
	}

	/** Sends buffer as one packet; clear empties it afterwards. */
	final void send(boolean clear) {
		this.flush();
		for (int a = 0; clear && a < this.buffer.length; a++) {
			this.buffer[a] = 0;
		}
	}

	/** Waits until one packet fills inbox. */
	final void receive() {
		try {
			for (int count = 0; count < this.inbox.length;) {
				int read = this.in.read(this.inbox, count, this.inbox.length - count);
				if (read < 0) throw new Exception("link closed");
				count += read;
			}
		} catch (Throwable e) {
			this.drop();
		}
	}

	/** An I/O error ends the session. */
	private void drop() {
		if (busy) {
			offline = true;
		}
		busy = false;
	}

	/** Closes everything. */
	final void reset() {
		linked = false;
		busy = false;
		ready = false;
		this.queue.removeAllElements();
		try {
			if (this.in != null) this.in.close();
		} catch (Throwable e) {
		}
		try {
			if (this.out != null) this.out.close();
		} catch (Throwable e) {
		}
		try {
			if (this.connection != null) this.connection.close();
		} catch (Throwable e) {
		}
		try {
			if (this.notifier != null) this.notifier.close();
		} catch (Throwable e) {
		}
		this.in = null;
		this.out = null;
		this.connection = null;
		this.notifier = null;
	}
}
