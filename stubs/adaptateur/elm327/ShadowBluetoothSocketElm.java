// Stand-in for the Bluetooth link to the adapter (a device, not rebuilt): a Robolectric shadow of
// BluetoothSocket whose streams reach the ELM327 stand-in, anew at each connection.
package elm327;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BluetoothSocket.class)
public class ShadowBluetoothSocketElm {

	private Elm327.Liaison liaison;

	private synchronized Elm327.Liaison liaison() {
		if (liaison == null)
			liaison = new Elm327.Liaison();
		return liaison;
	}

	@Implementation
	protected InputStream getInputStream() {
		return liaison().entree;
	}

	@Implementation
	protected OutputStream getOutputStream() {
		return liaison().sortie;
	}

	@Implementation
	protected void connect() throws IOException {
		liaison().connecter();
	}

	@Implementation
	protected synchronized void close() {
		if (liaison != null)
			liaison.fermer();
		liaison = null;
	}
}
