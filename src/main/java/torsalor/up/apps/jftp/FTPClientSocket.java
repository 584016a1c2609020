package torsalor.up.apps.jftp;

import java.io.IOException;
import java.net.Socket;

import org.apache.commons.net.SocketClient;

/**
 * Control connection of FTPClient: commons-net's SocketClient, with closeQuietly opened to the
 * subclass.
 */
public class FTPClientSocket extends SocketClient {
	protected void closeQuietly(Socket socket) {
		if (socket != null) try { socket.close(); } catch (IOException e) {}
	}
}
