/*
 * Speaks FTP over the control connection from FTPClientSocket and opens active-mode data
 * connections for transfers and listings. After connecting, the control streams are wrapped as
 * CRLF-delimited ISO-8859-1 text and the greeting is read. sendCommand writes one command line and
 * then __getReply parses one reply into _replyCode and _replyLines; the public operations judge
 * those codes with FTPClientReply. Transfers open a listening socket, announce it with PORT or
 * EPRT, send the command and accept the server's connection, then copy bytes. While bytes are
 * copied, KeepAliveListener sends NOOPs on the control connection. Each reply overwrites the
 * shared reply fields, so commands have to be issued one at a time.
 */
package torsalor.up.apps.jftp;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import torsalor.core.browser.clazz.LogListeners;

public class FTPClient extends FTPClientSocket {
	/**
	 * Size of the copy buffer and of the buffered streams wrapped around data sockets.
	 */
	public static final int DEFAULT_COPY_BUFFER_SIZE = 1024;
	
	/**
	 * ISO-8859-1 maps every byte to one char, so control lines round-trip byte for byte.
	 */
	public static final String DEFAULT_CONTROL_ENCODING = "ISO-8859-1";

    public static final int DEFAULT_PORT = 21;

    public static final String FTP_CLIENT_ID = "FTPServer";

    /**
     * These are matched as substrings of the upper-cased SYST reply to choose a listing parser.
     */
    public static final String SYST_MACOS_PETER = "MACOS PETER";
    public static final String SYST_NT = "WINDOWS";
    public static final String SYST_UNIX = "UNIX";

	/**
	 * Ten seconds; used for the greeting, for accepting the data connection and for data socket
	 * reads.
	 */
	public static final int DATA_TIMEOUT = 10 * 1000;
	public static final int DEFAULT_DATA_PORT = 20;
    
    private final Context mContext;
    private final LogListeners.LogListener mLog;
	public FTPClient(Context context, LogListeners.LogListener log) {
		super();
		setDefaultPort(DEFAULT_PORT);
		// Control streams stay null until connect, so sendCommand throws "Connection is not open"
		// before then.
		_replyLines = new ArrayList<String>();
		_newReplyString = false;
		_replyString = null;
		mContext = context;
		mLog = log;
	}
	private void log(String msg) {
		if (mLog != null) mLog.run(mContext, null, 2, msg);
	}

	@Override
	protected void _connectAction_() throws IOException {
		super._connectAction_(); 
		// Wraps the _input_ and _output_ streams exposed by the superclass after its own connect
		// step.
		_controlInput_ = new CRLFLineReader(new InputStreamReader(_input_, DEFAULT_CONTROL_ENCODING));
		_controlOutput_ = new BufferedWriter(new OutputStreamWriter(_output_, DEFAULT_CONTROL_ENCODING));
		// The timeout is raised only while waiting for the greeting and restored in finally, even
		// when the read fails.
		final int original = _socket_.getSoTimeout();
		_socket_.setSoTimeout(DATA_TIMEOUT);
		try {
			__getReply();
			// A 1xx greeting such as 120 is followed by the real greeting, so a second reply is
			// read.
			if (FTPClientReply.isPositivePreliminary(_replyCode)) {
		        __getReply();
	        }
		} catch (SocketTimeoutException e) {
		    // The timeout surfaces as an IOException that keeps the SocketTimeoutException as its
		    // cause.
		    IOException ioe = new IOException("Timed out waiting for initial connect reply");
		    ioe.initCause(e);
		    throw ioe;
		} finally {
		    _socket_.setSoTimeout(original);
		}
	}
	
	@Override
	public void disconnect() throws IOException {
		super.disconnect();
		// With the streams nulled, later commands fail fast until the next connect.
		_controlInput_ = null;
		_controlOutput_ = null;
		_newReplyString = false;
		_replyString = null;
	}
	
	private BufferedReader _controlInput_;
	private BufferedWriter _controlOutput_;
	private final ArrayList<String> _replyLines;
	
	/**
	 * Holds the code of the last parsed reply; callers read it after sendCommand or __getReply.
	 */
	private int _replyCode;
	/**
	 * Marks the cached reply string as stale, so getReplyString rebuilds it from _replyLines.
	 */
	private boolean _newReplyString;
	private String _replyString;

	/**
	 * Reads one reply, either single-line or multi-line. On a closed stream it throws an IOException.
	 * On a line under 3 chars or a non-numeric code it only logs and returns, and _replyCode keeps
	 * its previous value.
	 */
	private void __getReply() throws IOException {
		_newReplyString = true;
		_replyLines.clear();
		String line = _controlInput_.readLine();
		if (line == null) {
			log("Connection closed without indication.");
			throw new IOException("Connection closed without indication.");
		}
		int length = line.length();
		if (length < 3) {
			log("Truncated server reply: " + line);
			return;
        }
		try {
			// The code is the first three chars, e.g. "230 Login successful" gives 230.
			String code = line.substring(0, 3);
			_replyCode = Integer.parseInt(code);
		} catch (NumberFormatException e) {
			log("Could not parse response code.\nServer Reply: " + line);
			return;
		}
		_replyLines.add(line);
		// A '-' after the code, as in "211-Features", starts a multi-line reply. Lines are read
		// until one has at least four chars, a digit first and no '-' at index 3, e.g. "211 End".
		if (length > 3 && line.charAt(3) == '-') {
			do {
				line = _controlInput_.readLine();
                if (line == null) {
                	log("Connection closed without indication.");
                	return;
                }
                _replyLines.add(line);
			} while (line.length() < 4 || line.charAt(3) == '-' || !Character.isDigit(line.charAt(0)));
		}
		// A 421 is only logged here; the connection is left for the caller to handle.
		if (_replyCode == 421) {
			log("FTP response 421 received.  Server closed connection.");
		}
	}
	
	private Socket __openDataConnection(String command, String arg) throws IOException {
		Socket socket;
		// IPv6 peers get EPRT because PORT can only carry an IPv4 address.
		final boolean isInet6Address = getRemoteAddress() instanceof Inet6Address;
		// Port 0 picks a free local port; a backlog of 1 suffices because only one connection is
		// accepted.
		final ServerSocket server = _serverSocketFactory_.createServerSocket(0, 1, getLocalAddress());
		try {
		    if (isInet6Address) {
		        // A rejected PORT, EPRT or data command returns null, and the finally block still
		        // closes the listener.
		        if (! FTPClientReply.isPositiveCompletion(__eprt(getLocalAddress(), server.getLocalPort()))) {
		            return null;
		        }
		    } else {
		    	if (! FTPClientReply.isPositiveCompletion(__port(getLocalAddress(), server.getLocalPort()))) {
		            return null;
		        }
		    }
	        // The server must answer the data command with a 1xx, such as 150, before it connects.
	        if (! FTPClientReply.isPositivePreliminary(sendCommand(command, arg))) {
	            return null;
	        }
	        server.setSoTimeout(DATA_TIMEOUT);
        	// accept waits at most DATA_TIMEOUT and throws SocketTimeoutException otherwise; the
        	// listener closes right after this one connection.
        	socket = server.accept();
	    } finally {
	        server.close();
	    }
		// A peer rejected by verifyRemote gets its socket closed, and the exception names both
		// addresses.
		if(! verifyRemote(socket)) {
			socket.close();
    		throw new IOException("Host attempting data connection " //$NON-NLS-1$
		                    + socket.getInetAddress().getHostAddress()
		                    + " is not same as server " //$NON-NLS-1$
		                    + getRemoteAddress().getHostAddress());
		}
		socket.setSoTimeout(DATA_TIMEOUT);
		return socket;
    }
	
	private int __port(InetAddress host, int port) throws IOException {
		final StringBuilder info = new StringBuilder(24);
		info.append(host.getHostAddress().replace('.', ','));
		int num = port >>> 8; // High order 8 bits
		info.append(',').append(num);
		num = port & 0xff; // low order 8 bits
		info.append(',').append(num);
		return sendCommand("PORT", info.toString());
	}
    private int __eprt(InetAddress host, int port) throws IOException {
        final StringBuilder info = new StringBuilder();
        String h = host.getHostAddress();
        // Drops an IPv6 scope suffix, e.g. "fe80::1%wlan0" becomes "fe80::1".
        final int num = h.indexOf("%");
        if (num > 0) h = h.substring(0, num);
        info.append("|");
        // The protocol field is 1 for IPv4 and 2 for IPv6, giving e.g. "|2|fe80::1|50001|".
        if (host instanceof Inet4Address) {
            info.append("1");
        } else if (host instanceof Inet6Address) {
            info.append("2");
        }
        info.append("|").append(h).append("|").append(port).append("|");
        return sendCommand("EPRT", info.toString());
    }
    /**
     * Returns the number of bytes written. An IOException is logged and swallowed, and -1 comes
     * back. A zero-length read falls back to a one-byte read so the loop cannot
     * spin. Listeners get the running total and the chunk size.
     */
    private long __copyStream(InputStream source, OutputStream dest, CopyStreamListener listener, CopyStreamListener csl) {
        int bytes;
        long total = 0;
        final byte[] buffer = new byte[DEFAULT_COPY_BUFFER_SIZE];
        try {
            while (true) {
                bytes = source.read(buffer);
                if (bytes == -1) break;
                if (bytes == 0) {
                	bytes = source.read();
                	if (bytes >= 0) {
                		dest.write(bytes);
                		total++;
                		if (listener != null) listener.bytesTransferred(total, 1);
                		if (csl != null) csl.bytesTransferred(total, 1);
                		continue;
                	}
                	break;
                }
                dest.write(buffer, 0, bytes);
                total += bytes;
                if (listener != null) listener.bytesTransferred(total, bytes);
                if (csl != null) csl.bytesTransferred(total, bytes);
            }
        } catch (IOException e) {
        	log("IOException caught while copying." + total + e.getLocalizedMessage());
        	return -1;
        }
        return total;
    }
    
    
    public int sendCommand(String command, String args) throws IOException {
    	// This guard makes any command sent before connect or after disconnect fail with an
    	// IOException.
    	if (_controlOutput_ == null) throw new IOException("Connection is not open");
        final StringBuilder __commandBuffer = new StringBuilder();
        __commandBuffer.append(command);
        if (args != null) {
            __commandBuffer.append(' ');
            __commandBuffer.append(args);
        }
        // Each command ends with CRLF, e.g. "CWD docs\r\n"; null args give just "NOOP\r\n".
        __commandBuffer.append("\r\n"); //$NON-NLS-1$
        String message = __commandBuffer.toString();
    	try {
	        _controlOutput_.write(message);
	        _controlOutput_.flush();
    	} catch (SocketException e) {
    		// The loss is logged only when the socket reports itself disconnected; the exception
    		// is rethrown either way.
    		if (!isConnected()) log("Connection unexpectedly closed.");
    		throw e;
    	}
        // The reply is read before returning, so the returned code belongs to this command.
        __getReply();
        return _replyCode;
    }
    
    public int getReplyCode() {
        return _replyCode;
    }
	
    public String getReplyString() {
        // The string is built once per new reply, with each line ending in CRLF, and reused until
        // the next reply.
        if (_newReplyString) {
            final StringBuilder buffer = new StringBuilder(256);
            for (String line : _replyLines) {
            	buffer.append(line);
            	buffer.append("\r\n"); //$NON-NLS-1$
            }
            _newReplyString = false;
            _replyString = buffer.toString();
        }
        return _replyString;
    }
    
    public int noop() throws IOException {
    	return sendCommand("NOOP", null);
    }
    
    public boolean login(String username, String password) throws IOException {
        sendCommand("USER", username);
        // USER alone may complete the login, as with 230; otherwise only a 3xx reply leads to
        // PASS.
        if (FTPClientReply.isPositiveCompletion(_replyCode)) return true;
        if (!FTPClientReply.isPositiveIntermediate(_replyCode)) return false;
        return FTPClientReply.isPositiveCompletion(sendCommand("PASS", password));
    }
    
    public boolean logout() throws IOException {
        return FTPClientReply.isPositiveCompletion(sendCommand("QUIT", null));
    }
    
    public boolean changeWorkingDirectory(String pathname) throws IOException {
        return FTPClientReply.isPositiveCompletion(sendCommand("CWD", pathname));
    }
    
    public boolean retrieveFile(String remote, OutputStream local, CopyStreamListener listener) throws IOException {
    	final Socket socket = __openDataConnection("RETR", remote);
        if (socket == null) return false;
        // If the copy returns -1, the method returns false even when the server's final reply is
        // positive.
        final InputStream input = new BufferedInputStream(socket.getInputStream(), DEFAULT_COPY_BUFFER_SIZE);
        final KeepAliveListener csl = new KeepAliveListener(this);
        final long copied = __copyStream(input, local, listener, csl);
        // Cleanup first drains any NOOP replies that timed out, so the following __getReply reads
        // the transfer's own final reply.
        closeQuietly(socket);
        csl.cleanUp();
        __getReply();
        return copied >= 0 && FTPClientReply.isPositiveCompletion(_replyCode);
    }
    
    public boolean storeFile(String remote, InputStream local, CopyStreamListener listener) throws IOException {
        final Socket socket = __openDataConnection("STOR", remote);
        if (socket == null) return false;
        final OutputStream output = new BufferedOutputStream(socket.getOutputStream(), DEFAULT_COPY_BUFFER_SIZE);
        final KeepAliveListener csl = new KeepAliveListener(this);
        __copyStream(local, output, listener, csl);
        // Closing the output flushes the buffer and ends the stream, which tells the server the
        // upload is done before its final reply is read.
        output.close();
        socket.close();
        csl.cleanUp();
        __getReply();
        return FTPClientReply.isPositiveCompletion(_replyCode);
    }
    
    public boolean rename(String from, String to) throws IOException {
        // RNFR has to get a 3xx, usually 350, before RNTO is sent.
        if (!FTPClientReply.isPositiveIntermediate(sendCommand("RNFR", from))) return false;
        return FTPClientReply.isPositiveCompletion(sendCommand("RNTO", to));
    }
    
    public boolean deleteFile(String pathname) throws IOException {
        return FTPClientReply.isPositiveCompletion(sendCommand("DELE", pathname));
    }       
    
    public boolean removeDirectory(String pathname) throws IOException {
        return FTPClientReply.isPositiveCompletion(sendCommand("RMD", pathname));
    }
    
    public boolean makeDirectory(String pathname) throws IOException {
        return FTPClientReply.isPositiveCompletion(sendCommand("MKD", pathname));
    }
    
    
    public FTPClientFile[] listFiles(String pathname) throws IOException {
        String systemType;
        if (FTPClientReply.isPositiveCompletion(sendCommand("SYST", null))) {
            // The system type is taken from the last reply line after the code, e.g. "215 UNIX
            // Type: L8" gives "UNIX Type: L8"; a failed SYST falls back to UNIX.
            systemType = _replyLines.get(_replyLines.size() - 1).substring(4);
        } else {
        	systemType = SYST_UNIX;
        }
        final String ukey = systemType.toUpperCase();
        final FTPClientParser.FileEntryParser parser;
        // WINDOWS is checked before MACOS PETER; anything else uses the Unix parser.
        if (ukey.indexOf(SYST_NT) >= 0) {
            parser = new FTPClientParser.NTEntryParser();
        } else if (ukey.indexOf(SYST_MACOS_PETER) >= 0) {
            parser = new FTPClientParser.MacOsEntryParser();
        } else {
        	parser = new FTPClientParser.UnixEntryParser();
        }
        final ListParseEngine engine = new ListParseEngine(parser);
        final Socket socket = __openDataConnection("LIST", pathname);
        // When the data connection fails, no entries are read and an empty array is returned.
        if (socket != null) {
        	try {
        		engine.readServerList(socket.getInputStream(), DEFAULT_CONTROL_ENCODING);
        	} finally {
        		closeQuietly(socket);
        	}
        	__getReply();
        	// A failed final reply discards whatever was parsed.
        	if (!FTPClientReply.isPositiveCompletion(_replyCode)) return new FTPClientFile[0];
        }
        return engine.getFiles();
    }
    
    
    /**
     * Keeps the control connection active during long transfers by sending NOOP once more than 10
     * s have passed since the last one. For this it drops the control timeout to 10 s and counts
     * NOOPs whose reply timed out. Construct it before copying; call cleanUp after copying and
     * before reading the transfer's final reply.
     */
    private static class KeepAliveListener implements CopyStreamListener {
    	private static final long KEEP_ALIVE_TIMEOUT = 10 * 1000;
    	private static final int KEEP_ALIVE_REPLY_TIMEOUT = 10 * 1000;
    	
        private long time;
        private final FTPClient parent;
        private final int currentSoTimeout;
        private int notAcked;
        
        public KeepAliveListener(FTPClient parent) throws SocketException {
        	time = System.currentTimeMillis();
			this.parent = parent;
			// Saves the current timeout so cleanUp can restore it.
			currentSoTimeout = parent.getSoTimeout();
			parent.setSoTimeout(KEEP_ALIVE_REPLY_TIMEOUT);
        }

		@Override
		public void bytesTransferred(long totalBytesTransferred, int bytesTransferred) {
			long now = System.currentTimeMillis();
			if (now - time > KEEP_ALIVE_TIMEOUT) {
		        try {
		            parent.sendCommand("NOOP", null);
		        } catch (SocketTimeoutException e) {
		        	// A timed-out NOOP still has a reply pending on the control stream, so it is
		        	// counted for cleanUp to read.
		        	notAcked++;
		        } catch (IOException e) {
		        }
				// The timer is reset even after a failed NOOP, so the next attempt waits another
				// interval.
				time = now;
			}
		}
		
		void cleanUp() throws IOException {
			// Reads one pending reply per unanswered NOOP, e.g. two reads for notAcked 2.
			while (notAcked-- > 0) {
				parent.__getReply();
			}
			parent.setSoTimeout(currentSoTimeout);
		}
	}
    
    
	/**
	 * Unlike BufferedReader, this reader ends a line only on CR LF; a lone CR or LF stays inside
	 * the line.
	 */
	private static class CRLFLineReader extends BufferedReader {
		private static final char CR = '\r';
		private static final char LF = '\n';
		
		public CRLFLineReader(Reader reader) {
			super(reader);
		}
	
		@Override
		public String readLine() throws IOException {
			final StringBuilder sb = new StringBuilder();
			int intch;
			boolean prevWasCR = false;
			// Holding the reader lock for the whole line keeps concurrent reads from interleaving
			// characters.
			synchronized (this.lock) {
			    while (true) {
					intch = read();
			        if (intch == -1) break;
			        // The CR was already appended, so it is cut off; an empty line "\r\n" gives
			        // "", not null.
			        if (prevWasCR && intch == LF) return sb.substring(0, sb.length() - 1); 
			        prevWasCR = (intch == CR);
			        sb.append((char) intch);
			    }
			}
			String s = sb.toString();
			// Null is returned only when the stream ends with nothing read; a last line without
			// CRLF is returned as is.
			if (s.length() == 0) s = null;
			return s;
		}
	}
	

	public interface CopyStreamListener extends EventListener {
		public void bytesTransferred(long totalBytesTransferred, int bytesTransferred);
	}

	private static class ListParseEngine {
	    private List<String> entries = new LinkedList<String>();
	    private final FTPClientParser.FileEntryParser parser;

	    public ListParseEngine(FTPClientParser.FileEntryParser parser) {
	        this.parser = parser;
	    }

	    public void readServerList(InputStream stream, String encoding) throws IOException {
	        // Each read replaces earlier entries, so getFiles reflects only the latest listing.
	        this.entries = new LinkedList<String>();
	        final BufferedReader reader;
	        if (encoding == null) {
	        	reader = new BufferedReader(new InputStreamReader(stream));
	        } else {
	        	reader = new BufferedReader(new InputStreamReader(stream, encoding));
	        }
	        // The parser decides how raw lines become entries; preParse gets the complete list
	        // once reading ends.
	        String line = parser.readNextEntry(reader);
	        while (line != null) {
	        	this.entries.add(line);
	            line = parser.readNextEntry(reader);
	        }
	        reader.close();
	        parser.preParse(this.entries);
	    }

	    public FTPClientFile[] getFiles() {
	        final List<FTPClientFile> tmpResults = new ArrayList<FTPClientFile>();
	        Iterator<String> iter = this.entries.iterator();
	        while (iter.hasNext()) {
	            // Entries are parsed in listing order, and each one adds one result to the array.
	            final FTPClientFile temp = this.parser.parseFTPEntry(iter.next());
	            tmpResults.add(temp);
	        }
	        final FTPClientFile[] results = new FTPClientFile[tmpResults.size()];
	        tmpResults.toArray(results);
	        return results;
	    }
	}
}
