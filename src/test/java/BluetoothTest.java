import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Arrays;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/** The game hosts a Bluetooth game; the test plays the joining phone on a second emulated device. */
public class BluetoothTest {
	private static StreamConnection connection;

	@Test
	public void aGameBetweenTwoPhones() throws Exception {
		EmulatorTestsHelper.startInProcessServer();
		// The game's threads take this thread's device; the other phone gets its own.
		EmulatorTestsHelper.useThreadLocalEmulator();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		Thread otherPhone = EmulatorTestsHelper.runNewEmulatorStack(() -> {
			try {
				Phone.until(() -> NetLink.linked);
				String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(new UUID(NetLink.SERVICE_UUID, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
				connection = (StreamConnection) Connector.open(url);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		ChessCanvas canvas = Phone.start();
		Phone.choose("Bluetooth game");
		Phone.choose("Create game");
		otherPhone.join();
		DataInputStream in = connection.openDataInputStream();
		OutputStream out = connection.openOutputStream();
		Phone.until(() -> NetLink.busy);

		out.write(new byte[20]);
		byte[] packet = new byte[20];
		in.readFully(packet);
		assertArrayEquals("style, white at the bottom, piece set, turn", new byte[] { 1, 1, 1, 1 }, Arrays.copyOf(packet, 4));
		byte[] squares = new byte[80];
		in.readFully(squares);
		assertArrayEquals("the host's bottom row, from the last square back", new byte[] { 14, 12, 13, 16, 15, 13, 12, 14, 11 }, Arrays.copyOf(squares, 9));
		assertEquals(24, squares[63]);

		Phone.until(() -> canvas.screenState == Phone.GAME_RUN && canvas.myTurn);
		Phone.play(6, 4, 4, 4);
		do {
			in.readFully(packet);
		} while (packet[0] == -1);
		// (column + 1, row, piece) seen from the other side, in the host's row order
		assertArrayEquals(new byte[] { 4, 3, 21, 4, 1, 0, 0 }, Arrays.copyOf(packet, 7));
		assertFalse(canvas.myTurn);

		// The other phone moves its pawn from its row 6, column 3 to row 4.
		out.write(new byte[] { 5, 3, 21, 5, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		Phone.until(() -> canvas.myTurn);
		assertEquals(21, canvas.boardState[3][4]);
		assertEquals(0, canvas.boardState[1][4]);

		// The other phone leaves while the host waits for its move.
		Phone.play(6, 3, 4, 3);
		in.close();
		out.close();
		connection.close();
		Phone.until(() -> canvas.screenState == Phone.MENU);
		assertFalse(NetLink.busy);
		assertEquals("the host keeps the game in slot 2", 21, canvas.savedGame2[3 * 8 + 4]);
		assertEquals(11, canvas.savedGame2[4 * 8 + 3]);
	}
}
