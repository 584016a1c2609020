/*
 * Dialog with host, port and text inputs and a send button. Send validates the inputs on the UI
 * thread, then runs the exchange on a new worker thread. The worker connects, writes, reads and
 * closes, then hides the progress and shows the result as HTML.
 */
package torsalor.up.socket;

import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.standard.UpButtonBar;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.standard.widget.UpLineInput;

/**
 * TCP test (torsalor:sockettest): connects to host:port, sends the text with CRLF and shows what
 * comes back within the timeout.
 */
public class SocketDialog extends UpDialog {
	
	/**
	 * Milliseconds, used both for the connect and for each read.
	 */
	public static final int TIMEOUT = 5000;
	
	private UpLineInput host, port, message;
	
	public SocketDialog(UpLayout upLayout) {
		super(upLayout, false);
	}
	
	@Override
	protected void setTitle(TextView title) {
		title.setText("Socket");
	}
	
	@Override
	protected void setContent(LinearLayout content) {
		content.setBackgroundColor(Color.WHITE);
		content.setOrientation(LinearLayout.VERTICAL);
		host = new UpLineInput(context, R.string.ip, "host", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		port = new UpLineInput(context, R.string.port, "port", "", InputType.TYPE_CLASS_NUMBER);
		message = new UpLineInput(context, (String) null, "text", "", InputType.TYPE_CLASS_TEXT);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		content.addView(host, params);
		content.addView(new UpLine(context));
		content.addView(port, params);
		content.addView(new UpLine(context));
		content.addView(message, params);
	}
	
	@Override
	protected void setButtons(LinearLayout buttons) {
		final UpButtonBar bar = new UpButtonBar(context);
		bar.addFixButton(R.string.button_send, new Runnable() {
			@Override
			public void run() {
				final String h = host.getValue().trim();
				final String p = port.getValue().trim();
				final String text = message.getValue();
				// An empty host or a port that is not 1 to 5 digits does nothing. A five-digit
				// port above 65535 passes here, then fails in InetSocketAddress, and that error is
				// shown as the result.
				if (h.equals("") || !p.matches("[0-9]{1,5}")) return;
				showProgress();
				new Thread() {
					@Override
					public void run() {
						String result;
						final Socket socket = new Socket();
						try {
							// parseInt cannot overflow on at most five digits.
							socket.connect(new InetSocketAddress(h, Integer.parseInt(p)), TIMEOUT);
							socket.setSoTimeout(TIMEOUT);
							// Nothing is written for empty text. Otherwise CRLF is appended and
							// the bytes use the platform default charset.
							if (!text.equals("")) socket.getOutputStream().write((text + "\r\n").getBytes());
							final InputStream in = socket.getInputStream();
							final ByteArrayOutputStream reply = new ByteArrayOutputStream();
							final byte[] buffer = new byte[4096];
							int count;
							// Reads until end of stream, about 64 KiB, or TIMEOUT of silence. The
							// size is checked before each 4096-byte read, so the reply can reach
							// 69631 bytes (65535 plus 4096). A timeout keeps whatever arrived.
							try {
								while (reply.size() < 65536 && (count = in.read(buffer)) > 0) reply.write(buffer, 0, count);
							} catch (SocketTimeoutException e) {}
							// Remote address, then the reply decoded with the default charset and
							// HTML-escaped, with newlines turned into <br>.
							result = socket.getRemoteSocketAddress() + "<br>" + TextUtils.htmlEncode(reply.toString()).replace("\n", "<br>");
						} catch (Exception e) {
							// Any failure, including a bad address or port, is shown as its
							// escaped toString.
							result = TextUtils.htmlEncode(String.valueOf(e));
						}
						// Closes the socket on both paths; close errors are ignored.
						try { socket.close(); } catch (Exception e) {}
						hideProgress();
						showMessage(result);
					}
				}.start();
			}
		});
		buttons.setOrientation(LinearLayout.VERTICAL);
		buttons.addView(new UpLine(context));
		buttons.addView(bar);
	}
}
