/*
 * Runs a small FTP server on an Android device, bound to the local address and a configured port,
 * and serves files under one root directory. start() wires socket listeners into a SocketServer.
 * Each line read from a control connection goes through exec(), which parses it and dispatches to
 * a handler for that command. Per-connection state lives in mAccounts under the socket index:
 * login state, working directory, transfer mode, a pending rename and the data socket. Every
 * handler replies on the control connection through mServer.write, and every path a client names
 * is checked against the root before use.
 */
package torsalor.up.apps.jftp;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import torsalor.core.browser.clazz.LogListeners;
import torsalor.network.TorsalorNetwork;
import torsalor.network.SocketAbstractClass;
import torsalor.network.SocketServer;

public class FTPServer {

    /**
     * Tuning values handed to the SocketServer constructor in start(); FTP_SERVER_ID is also the
     * id that comes back into the listeners and shows up in their log lines.
     */
    public static final String FTP_SERVER_ID = "FTPServer";
    public static final int FTP_READING_CYCLE = 100;
    public static final int FTP_BACKLOG = 5;
    public static final int FTP_SO_TIMEOUT = 0;

    /**
     * Wi-Fi and wake locks are created lazily in lock() and set to null again in unlock(), so a
     * later start() builds fresh ones.
     */
    private WifiManager.WifiLock mWifiLock = null;
    public static final String FTP_WAKE_LOCK = "FTPServerWakeLock";
    private PowerManager.WakeLock mWakeLock = null;
    private SocketServer mServer = null;

    /**
     * Per-connection session state keyed by the SocketServer socket index. An entry only appears
     * after USER (or an anonymous login), and it is dropped on QUIT or when the socket is lost.
     * Most handlers answer 550 or a similar error when no entry exists.
     */
    private final HashMap<Long, FTPServerAccount> mAccounts = new HashMap<Long, FTPServerAccount>();

    /**
     * Jail root for all client paths. Paths starting with "/" are resolved against it, and
     * violatesChroot() compares canonical forms against it.
     */
    private final File mRootDir;
    private final int mPort;
    /**
     * An empty or null username accepts any USER argument, and an empty or null password skips the
     * PASS check. When both are empty, USER alone grants access.
     */
    private final String mUsername;
    private final String mPassword;
    /**
     * Optional callbacks. The started one runs only after the socket server started without an
     * exception, and the stopped one runs on every stop() call.
     */
    private final Runnable mStartedRunnable;
    private final Runnable mStopedRunnable;
    private final LogListeners.LogListener mLogListener;
    /**
     * When set, commands that change the file system (STOR, APPE, RNFR, RNTO, RMD, MKD, DELE)
     * answer 550 before doing anything else.
     */
    private final boolean mReadonly;
    private final Context mContext;

    /**
     * Only stores the configuration. No socket or lock is touched until start().
     */
    public FTPServer(final Context context, final int port, final String username, final String password, final String rootDir, final boolean readonly, final Runnable startedRunnable, final Runnable stopedRunnable, final LogListeners.LogListener logListener) {
        mContext = context;
        mStartedRunnable = startedRunnable;
        mStopedRunnable = stopedRunnable;
        mLogListener = logListener;
        mReadonly = readonly;

        mPort = port;
        mUsername = username;
        mPassword = password;
        mRootDir = new File(rootDir);
    }

    /**
     * Returns false without binding when no local address is available, or when building or
     * starting the socket server throws. On success the started callback runs and true is
     * returned. Locks are acquired before the server is built, so on a failure they stay held
     * until stop() releases them.
     */
    public boolean start() {
        // The server binds only to this one interface address, not to the wildcard address.
        final InetAddress address = TorsalorNetwork.getInetAddress();
        if (address == null) {
            exception("Local address is not available.");
            return false;
        }
        final InetSocketAddress inetSocketAddress = new InetSocketAddress(address, mPort);
        final SocketAbstractClass.SocketStartedListener onStarted = new SocketAbstractClass.SocketStartedListener() {
            @Override
            public void run(String id, boolean success) {

            }
        };
        final SocketAbstractClass.SocketFailedListener onFailed = new SocketAbstractClass.SocketFailedListener() {
            @Override
            public void run(String id, boolean isServer, String description) {
                log("[" + id + "][" + isServer + "]onFailed:" + description);
            }
        };
        // Each new control connection gets an immediate welcome reply before any command is read.
        final SocketAbstractClass.SocketConnectedListener onConnected = new SocketAbstractClass.SocketConnectedListener() {
            @Override
            public void run(String id, long socketIndex) {
                log("[" + id + "][" + socketIndex + "]onConnected");
                mServer.write(socketIndex, "200 Welcome\r\n".getBytes());
            }
        };
        // Losing a control connection also closes any data socket its account still holds, so a
        // dropped client cannot leave a passive or active data channel open.
        final SocketAbstractClass.SocketLostListener onLost = new SocketAbstractClass.SocketLostListener() {
            @Override
            public void run(String id, long socketIndex, String description) {
                log("[" + id + "][" + socketIndex + "]onLost:" + description);
                final FTPServerAccount account = mAccounts.remove(socketIndex);
                if (account != null) account.closeDataSocket();
            }
        };
        // Bytes are decoded with the platform default charset, and each read chunk is treated as
        // one command line by exec().
        final SocketAbstractClass.SocketDataListener onRead = new SocketAbstractClass.SocketDataListener() {
            @Override
            public void run(String id, long socketIndex, byte[] bytes) {
                final String string = new String(bytes);
                log("[" + id + "][" + socketIndex + "]onRead:" + string);
                exec(socketIndex, string);
            }
        };
        final SocketAbstractClass.SocketDataListener onWrite = new SocketAbstractClass.SocketDataListener() {
            @Override
            public void run(String id, long socketIndex, byte[] bytes) {
                final String string = new String(bytes);
                log("[" + id + "][" + socketIndex + "]onWrite:" + string);
            }
        };
        // Locks are taken first so the device stays awake and on Wi-Fi while the server is
        // listening.
        lock();
        try {
            mServer = new SocketServer(FTP_SERVER_ID, inetSocketAddress, FTP_BACKLOG, FTP_SO_TIMEOUT, FTP_READING_CYCLE);
            mServer.setListeners(onStarted, onFailed, onConnected, onLost, onRead, onWrite);
            mServer.start();
            if (mStartedRunnable != null) mStartedRunnable.run();
            return true;
        } catch (Exception e) {
            exception("start: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Locks are released even when no server is running. After remove() and close(), mServer is
     * set to null, so start() can be called again later.
     */
    public void stop() {
        unlock();
        if (mServer != null) {
            mServer.remove();
            mServer.close();
            mServer = null;
        }
        if (mStopedRunnable != null) mStopedRunnable.run();
    }

    /**
     * Looks up whether this connection has logged in and lets FTPServerCommand parse the raw line
     * with that knowledge. When it reports an error string, that string is sent as the reply and
     * nothing runs. Otherwise the command name picks exactly one handler, and several commands
     * have X-prefixed aliases that map to the same handler.
     */
    public void exec(final long socketIndex, final String inputString) {
        boolean logged = false;
        if (mAccounts.containsKey(socketIndex)) {
            logged = mAccounts.get(socketIndex).authenticated;
        }

        // A connection without an account counts as not logged in.
        final FTPServerCommand cmd = new FTPServerCommand(inputString, logged);
        if (cmd == null || cmd.error != null) {
            mServer.write(socketIndex, cmd.error.getBytes());
            return;
        }

        if (cmd.command.equals("NOOP")) {
            mServer.write(socketIndex, "200 NOOP ok\r\n".getBytes());
        } else if (cmd.command.equals("SYST")) {
            mServer.write(socketIndex, "215 UNIX Type: L8\r\n".getBytes());
        } else if (cmd.command.equals("QUIT")) {
            mServer.write(socketIndex, "221 Goodbye\r\n".getBytes());
            mAccounts.remove(socketIndex);
            mServer.remove(socketIndex);
        } else if (cmd.command.equals("FEAT")) {
            // FEAT uses a multi-line reply: lines starting with "211-" continue the reply and the
            // final "211 End" line closes it.
            mServer.write(socketIndex, "211-Features supported\r\n".getBytes());
            mServer.write(socketIndex, " UTF8\r\n".getBytes());
            mServer.write(socketIndex, "211 End\r\n".getBytes());
        } else if (cmd.command.equals("USER")) {
            user(socketIndex, cmd.argument);
        } else if (cmd.command.equals("PASS")) {
            pass(socketIndex, cmd.argument);
        } else if (cmd.command.equals("PORT")) {
            port(socketIndex, cmd.argument);
        } else if (cmd.command.equals("PASV")) {
            pasv(socketIndex);
        } else if (cmd.command.equals("TYPE")) {
            type(socketIndex, cmd.argument);
        } else if (cmd.command.equals("LIST")) {
            list(socketIndex, cmd.argument);
        } else if (cmd.command.equals("NLST")) {
            nlst(socketIndex, cmd.argument);
        } else if (cmd.command.equals("CWD")) {
            cwd(socketIndex, cmd.argument);
        } else if (cmd.command.equals("CDUP") ||
                cmd.command.equals("XCUP")) {
            cdup(socketIndex);
        } else if (cmd.command.equals("PWD") ||
                cmd.command.equals("XPWD")) {
            pwd(socketIndex);
        } else if (cmd.command.equals("RMD") ||
                cmd.command.equals("XRMD")) {
            rmd(socketIndex, cmd.argument);
        } else if (cmd.command.equals("MKD") ||
                cmd.command.equals("XMKD")) {
            mkd(socketIndex, cmd.argument);
        } else if (cmd.command.equals("DELE")) {
            dele(socketIndex, cmd.argument);
        } else if (cmd.command.equals("SIZE")) {
            size(socketIndex, cmd.argument);
        } else if (cmd.command.equals("RETR")) {
            retr(socketIndex, cmd.argument);
        } else if (cmd.command.equals("STOR") ||
                cmd.command.equals("STOU")) {
            stor(socketIndex, cmd.argument);
        } else if (cmd.command.equals("RNFR")) {
            rnfr(socketIndex, cmd.argument);
        } else if (cmd.command.equals("RNTO")) {
            rnto(socketIndex, cmd.argument);
        } else if (cmd.command.equals("OPTS")) {
            opts(socketIndex, cmd.argument);
        } else if (cmd.command.equals("APPE")) {
            appe(socketIndex, cmd.argument);
        } else {
            mServer.write(socketIndex, "502 Command not recognized\r\n".getBytes());
        }

    }

    /**
     * APPE shares the upload path with STOR but passes isStor=false, so the file is opened in
     * append mode and is not deleted first.
     */
    private void appe(final long socketIndex, final String argument) {
        if (mReadonly) mServer.write(socketIndex, "550 no permission.\r\n".getBytes());
        else storOrAppe(socketIndex, argument, false);
    }

    /**
     * STOR and STOU both land here and replace any existing file.
     */
    private void stor(final long socketIndex, final String argument) {
        if (mReadonly) mServer.write(socketIndex, "550 no permission.\r\n".getBytes());
        else storOrAppe(socketIndex, argument, true);
    }

    /**
     * First half of a rename. The source is resolved and validated, then kept on the account until
     * RNTO arrives on the same connection.
     */
    private void rnfr(final long socketIndex, final String argument) {
        if (mReadonly) {
            mServer.write(socketIndex, "550 no permission.\r\n".getBytes());
            return;
        }
        FTPServerAccount account = mAccounts.get(socketIndex);
        if (account == null) {
            exception("RNFR: account is null.");
            mServer.write(socketIndex, "550 null account\r\n".getBytes());
            return;
        }

        File fromFile;

        // A leading slash means a path relative to the jail root, with the slash stripped. Any
        // other argument is relative to the working directory, so "/a.txt" and "a.txt" differ
        // unless the working directory is the root.
        if (argument.startsWith("/")) {
            fromFile = new File(mRootDir, argument.substring(1));
        } else {
            fromFile = new File(account.workingDir, argument);
        }

        if (violatesChroot(fromFile)) {
            mServer.write(socketIndex, "550 Invalid name or chroot violation\r\n".getBytes());
            return;
        } else if (!fromFile.exists()) {
            mServer.write(socketIndex, "450 Cannot rename nonexistent file\r\n".getBytes());
            return;
        }
        // Only a source that exists and lies inside the root is stored. A later RNFR overwrites an
        // earlier pending one.
        account.renameFrom = fromFile;
        mServer.write(socketIndex, "350 Filename noted, now send RNTO\r\n".getBytes());

    }

    /**
     * Second half of a rename. Uses the source noted by RNFR and File.renameTo on the resolved
     * target.
     */
    private void rnto(final long socketIndex, final String argument) {
        if (mReadonly) {
            mServer.write(socketIndex, "550 no permission.\r\n".getBytes());
            return;
        }
        FTPServerAccount account = mAccounts.get(socketIndex);
        if (account == null) {
            exception("RNTO: account is null.");
            mServer.write(socketIndex, "550 null account\r\n".getBytes());
            return;
        }

        File toFile;
        if (argument.startsWith("/")) {
            toFile = new File(mRootDir, argument.substring(1));
        } else {
            toFile = new File(account.workingDir, argument);
        }

        if (violatesChroot(toFile)) {
            mServer.write(socketIndex, "550 Invalid name or chroot violation\r\n".getBytes());
            return;
        }

        // A missing source means RNFR was never sent, was rejected, or was already consumed by a
        // successful rename.
        File fromFile = account.renameFrom;

        if (fromFile == null) {
            mServer.write(socketIndex, "550 Rename error, maybe RNFR not sent\r\n".getBytes());
            return;
        }

        // On failure renameFrom is kept, so the client may retry RNTO with another name without
        // sending RNFR again.
        if (fromFile.renameTo(toFile) != true) {
            mServer.write(socketIndex, "550 Error during rename operation\r\n".getBytes());
            return;
        } else {
            // Clearing the source after success makes a second RNTO fail with the "maybe RNFR not
            // sent" reply.
            account.renameFrom = null;
            mServer.write(socketIndex, "250 rename successful\r\n".getBytes());
        }

    }

    /**
     * Accepts exactly one option pair, UTF8 ON, compared case-insensitively. For example "utf8 on"
     * gets 200 and "UTF8 OFF" gets 502.
     */
    private void opts(final long socketIndex, final String argument) {
        FTPServerAccount account = mAccounts.get(socketIndex);
        if (account == null) {
            exception("OPTS: account is null.");
            mServer.write(socketIndex, "550 null account\r\n".getBytes());
            return;
        }

        if (argument == null) {
            mServer.write(socketIndex, "550 Need argument to OPTS\r\n".getBytes());
            return;
        }

        // Exactly two space-separated tokens are needed. "UTF8" alone or "UTF8  ON" with a double
        // space splits into a count other than 2 and gets the malformed reply.
        String[] splits = argument.split(" ");

        if (splits.length != 2) {
            mServer.write(socketIndex, "550 Malformed OPTS command\r\n".getBytes());
            return;
        }

        String optName = splits[0].toUpperCase();
        String optVal = splits[1].toUpperCase();

        if (optName.equals("UTF8") && optVal.equals("ON")) {
            mServer.write(socketIndex, "200 OPTS accepted\r\n".getBytes());
        } else {
            mServer.write(socketIndex, "502 Unrecognized option\r\n".getBytes());
        }
    }

    /**
     * Removes a directory together with everything under it, after checking for a non-empty name,
     * the jail, that the target is a directory, and that it is neither "/" nor the root itself.
     */
    private void rmd(final long socketIndex, final String argument) {
        if (mReadonly) {
            mServer.write(socketIndex, "550 no permission.\r\n".getBytes());
            return;
        }
        FTPServerAccount account = mAccounts.get(socketIndex);
        if (account == null) {
            exception("RMD: account is null.");
            mServer.write(socketIndex, "550 null account\r\n".getBytes());
            return;
        }

        // An empty argument would otherwise resolve to the working directory itself.
        if (argument.length() < 1) {
            mServer.write(socketIndex, "550 Invalid argument\r\n".getBytes());
            return;
        }

        File toRemove;

        if (argument.startsWith("/")) {
            toRemove = new File(mRootDir, argument.substring(1));
        } else {
            toRemove = new File(account.workingDir, argument);
        }

        if (violatesChroot(toRemove)) {
            mServer.write(socketIndex, "550 Invalid name or chroot violation\r\n".getBytes());
            return;
        }

        if (!toRemove.isDirectory()) {
            mServer.write(socketIndex, "550 Can't RMD a non-directory\r\n".getBytes());
            return;
        }

        // Besides the literal "/", the canonical root is protected, so "RMD /" or a relative path
        // pointing back to the root is refused.
        if (toRemove.equals(new File("/")) || isRootDir(toRemove)) {
            mServer.write(socketIndex, "550 Won't RMD the root directory\r\n".getBytes());
            return;
        }

        // recursiveDelete keeps going after a failed child, so a false result may leave part of
        // the tree already deleted, which is why the reply says "possibly incomplete".
        if (!recursiveDelete(toRemove)) {
            mServer.write(socketIndex, "550 Deletion error, possibly incomplete\r\n".getBytes());
            return;
        }

        mServer.write(socketIndex, "250 Removed directory\r\n".getBytes());


    }

    /**
     * Creates one directory. File.mkdir does not create missing parents, so "a/b" fails when "a"
     * is absent.
     */
    private void mkd(final long socketIndex, final String argument) {
        if (mReadonly) {
            mServer.write(socketIndex, "550 no permission.\r\n".getBytes());
            return;
        }
        FTPServerAccount account = mAccounts.get(socketIndex);
        if (account == null) {
            exception("MKD: account is null.");
            mServer.write(socketIndex, "550 null account\r\n".getBytes());
            return;
        }

        if (argument.length() < 1) {
            mServer.write(socketIndex, "550 Invalid name\r\n".getBytes());
            return;
        }

        File toCreate;
        if (argument.startsWith("/")) {
            toCreate = new File(mRootDir, argument.substring(1));
        } else {
            toCreate = new File(account.workingDir, argument);
        }

        if (violatesChroot(toCreate)) {
            mServer.write(socketIndex, "550 Invalid name or chroot violation\r\n".getBytes());
            return;
        }

        if (toCreate.exists()) {
            mServer.write(socketIndex, "550 Already exists\r\n".getBytes());
            return;
        }

        // Returns false both on permission problems and when a parent directory is missing, and
        // both get the same 550 reply.
        if (!toCreate.mkdir()) {
            mServer.write(socketIndex, "550 Error making directory (permissions?)\r\n".getBytes());
            return;
        }
        mServer.write(socketIndex, "250 Directory created\r\n".getBytes());
    }

    /**
     * Deletes a single file. Directories are refused here and are only removed through RMD.
     */
    private void dele(final long socketIndex, final String argument) {
        if (mReadonly) {
            mServer.write(socketIndex, "550 no permission.\r\n".getBytes());
            return;
        }
        FTPServerAccount account = mAccounts.get(socketIndex);
        if (account == null) {
            exception("DELE: account is null.");
            mServer.write(socketIndex, "550 null account\r\n".getBytes());
            return;
        }

        File fileToDelete;
        if (argument.startsWith("/")) fileToDelete = new File(mRootDir, argument.substring(1));
        else fileToDelete = new File(account.workingDir, argument);

        if (violatesChroot(fileToDelete)) {
            mServer.write(socketIndex, "550 Invalid name or chroot violation\r\n".getBytes());
            return;
        }

        // A target that does not exist is not a directory, so it falls through to delete(), which
        // returns false, and the client gets 450.
        if (fileToDelete.isDirectory()) {
            mServer.write(socketIndex, "550 Can't DELE a directory\r\n".getBytes());
        } else if (!fileToDelete.delete()) {
            mServer.write(socketIndex, "450 Error deleting file\r\n".getBytes());
        } else {
            mServer.write(socketIndex, "250 File successfully deleted\r\n".getBytes());
        }
    }

    /**
     * Sends a file over the data connection. The file is checked and opened first, then the data
     * socket is started, then 150 is sent, the content is streamed, and 226 is sent at the end.
     * Transfer mode comes from the account as set by TYPE.
     */
    private void retr(final long socketIndex, final String argument) {
        FTPServerAccount account = mAccounts.get(socketIndex);
        if (account == null) {
            exception("RETR: account is null.");
            mServer.write(socketIndex, "550 null account\r\n".getBytes());
            return;
        }

        final File fileToRetr;
        if (argument != null && argument.startsWith("/")) fileToRetr = new File(mRootDir, argument);
        else fileToRetr = new File(account.workingDir, argument);

        if (violatesChroot(fileToRetr)) {
            mServer.write(socketIndex, "550 Invalid name or chroot violation\r\n".getBytes());
            return;
        }
        if (fileToRetr.isDirectory()) {
            mServer.write(socketIndex, "550 Can't RETR a directory\r\n".getBytes());
            return;
        }
        if (!fileToRetr.exists()) {
            mServer.write(socketIndex, "550 File does not exist\r\n".getBytes());
            return;
        }
        if (!fileToRetr.canRead()) {
            mServer.write(socketIndex, "550 No read permissions\r\n".getBytes());
            return;
        }

        FileInputStream in = null;
        try {
            in = new FileInputStream(fileToRetr);
            // The file is opened before the data socket, so a vanished file is reported as 550
            // without a data connection being set up.
            if (!account.startUsingDataSocket()) {
                mServer.write(socketIndex, "425 Error opening socket\r\n".getBytes());
                return;
            }
            // Files are streamed in 64 KiB chunks. For example, a 150 000-byte file is read as 65
            // 536 + 65 536 + 18 928 bytes.
            byte[] buf = new byte[65536];
            int bytesRead;
            mServer.write(socketIndex, "150 Sending file\r\n".getBytes());
            // BINARY sends each chunk unchanged. Any failed send aborts with 426 and closes the
            // data socket.
            if (account.mode.equals("BINARY")) {

                log("RETR: Transferring in binary mode");
                while ((bytesRead = in.read(buf)) != -1) {
                    if (!account.sendViaDataSocket(buf, bytesRead)) {
                        mServer.write(socketIndex, "426 Data socket error\r\n".getBytes());
                        account.closeDataSocket();
                        return;
                    }
                }
            } else {

                // ASCII mode: make sure every LF goes out preceded by a CR
                boolean lastBufEndedWithCR = false;
                // Each chunk is split at every LF. The bytes before the LF go out first, then a
                // lone CR unless one already precedes the LF, and the LF itself starts the next
                // segment. Example chunk "a\nb": "a" is sent, then CR, startPos moves to 1, and
                // the tail "\nb" is sent after the loop, giving "a\r\nb".
                while ((bytesRead = in.read(buf)) != -1) {

                    int startPos = 0;
                    int endPos = 0;
                    byte[] crnBuf = new byte[]{0x0D, 0x0A};

                    // The previous byte can only be checked inside the chunk. For an LF at index
                    // 0, lastBufEndedWithCR stands in for the last byte of the previous chunk, so
                    // a CR LF split across two reads is not doubled.
                    for (endPos = 0; endPos < bytesRead; endPos++) {
                        if (buf[endPos] == 0x0A) {
                            account.sendViaDataSocket(buf, startPos, endPos - startPos);
                            if (endPos == 0) {
                                if (!lastBufEndedWithCR) account.sendViaDataSocket(crnBuf, 1);
                            } else {
                                if (buf[endPos - 1] != 0x0D) account.sendViaDataSocket(crnBuf, 1);
                            }
                            startPos = endPos;
                        }
                    }
                    // Sends the rest after the last LF, or the whole chunk when it holds no LF.
                    account.sendViaDataSocket(buf, startPos, endPos - startPos);

                    if (buf[bytesRead - 1] == 0x0D) {
                        lastBufEndedWithCR = true;
                    }else {
                        lastBufEndedWithCR = false;
                    }
                }
            }
            mServer.write(socketIndex, "226 Transmission finished\r\n".getBytes());
        } catch (FileNotFoundException e) {
            mServer.write(socketIndex, "550 File not found\r\n".getBytes());
            exception("RETR: " + e.getLocalizedMessage());
        } catch (IOException e) {
            mServer.write(socketIndex, "425 Network error\r\n".getBytes());
            exception("RETR: " + e.getLocalizedMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        // Closing the data socket after every normal or exception path means each transfer uses a
        // fresh data connection, set up again by PASV or PORT.
        account.closeDataSocket();

    }

    /**
     * Starts or restarts a login. Any earlier session for this connection is thrown away first, so
     * repeating USER resets the working directory and the logged-in state.
     */
    private void user(final long socketIndex, final String argument) {
        mAccounts.remove(socketIndex);
        // With no username and no password configured, the server is open: USER with any argument
        // logs in at once, at the root.
        if ((mUsername == null || mUsername.equals("")) && (mPassword == null || mPassword.equals(""))) {
            mAccounts.put(socketIndex, new FTPServerAccount(mContext, true, new File(mRootDir, "")));
            mServer.write(socketIndex, "230 Access granted\r\n".getBytes());
            return;
        }
        // The account is created unauthenticated so PASS can find it. A wrong username leaves no
        // account, so a following PASS fails with 530.
        if ((mUsername == null || mUsername.equals("")) || mUsername.equals(argument)) {
            mAccounts.put(socketIndex, new FTPServerAccount(mContext, false, new File(mRootDir, "")));
            mServer.write(socketIndex, "331 Send password\r\n".getBytes());
        } else {
            mServer.write(socketIndex, "530 Invalid username\r\n".getBytes());
        }
    }

    /**
     * Completes a login started by USER. Without a prior accepted USER the reply is 530.
     */
    private void pass(final long socketIndex, final String argument) {
        if (!mAccounts.containsKey(socketIndex)) {
            mServer.write(socketIndex, "530 Login incorrect.\r\n".getBytes());
            return;
        }
        // The password is compared only when one is configured. An empty configured password
        // accepts anything after a valid USER.
        if ((mPassword != null) && (!mPassword.equals("")) && !mPassword.equals(argument)) {
            mServer.write(socketIndex, "530 Login incorrect.\r\n".getBytes());
            return;
        }
        // The session is replaced rather than flagged, so the logged-in account starts fresh at
        // the root with the account's default state.
        mAccounts.remove(socketIndex);
        mAccounts.put(socketIndex, new FTPServerAccount(mContext, true, new File(mRootDir, "")));
        mServer.write(socketIndex, "230 Access granted\r\n".getBytes());
    }

    /**
     * Reports the working directory as a path relative to the jail root, in a 257 reply with the
     * path quoted.
     */
    private void pwd(final long socketIndex) {
        FTPServerAccount account = mAccounts.get(socketIndex);
        if (account == null) {
            exception("PWD: account is null.");
            mServer.write(socketIndex, "550 Can't PWD\r\n".getBytes());
            return;
        }
        try {
            String currentDir = account.workingDir.getCanonicalPath();
            // Strips the canonical root prefix. For example root /sdcard/ftp and working directory
            // /sdcard/ftp/music give "/music", and the root itself gives an empty string, which
            // the next step turns into "/".
            currentDir = currentDir.substring(mRootDir.getCanonicalPath().length());
            if (currentDir.length() == 0) {
                currentDir = "/";
            }
            mServer.write(socketIndex, ("257 \"" + currentDir + "\"\r\n").getBytes());
        } catch (IOException e) {
            mServer.write(socketIndex, "550 Can't PWD\r\n".getBytes());
            exception("PWD: " + e.getLocalizedMessage());
        }

    }

    /**
     * Moves the working directory one level up, keeping it inside the jail and requiring the
     * target to be a readable directory.
     */
    private void cdup(final long socketIndex) {
        FTPServerAccount account = mAccounts.get(socketIndex);
        if (account == null) {
            exception("CDUP: account is null.");
            mServer.write(socketIndex, "550 Can't CWD to invalid directory\r\n".getBytes());
            return;
        }

        try {
            File newDir = account.workingDir.getParentFile();
            if (newDir == null) {
                mServer.write(socketIndex, "550 Current dir cannot find parent\r\n".getBytes());
                return;
            }
            // At the root, the parent lies outside the jail, so CDUP there is refused instead of
            // climbing above the root.
            if (violatesChroot(newDir)) {
                mServer.write(socketIndex, "550 Invalid name or chroot violation\r\n".getBytes());
                return;
            }
            // The canonical form is stored so later prefix checks and PWD work on resolved paths
            // without ".." or symlinks.
            newDir = newDir.getCanonicalFile();
            if (!newDir.isDirectory()) {
                mServer.write(socketIndex, "550 Can't CWD to invalid directory\r\n".getBytes());
                return;
            }
            if (!newDir.canRead()) {
                mServer.write(socketIndex, "550 That path is inaccessible\r\n".getBytes());
                return;
            }
            account.workingDir = newDir;
            mServer.write(socketIndex, "200 CDUP successful\r\n".getBytes());
        } catch (IOException e) {
            mServer.write(socketIndex, "550 Invalid path\r\n".getBytes());
            exception("CDUP: " + e.getLocalizedMessage());
        }
    }

    /**
     * Changes the working directory. The argument is resolved, checked against the jail,
     * canonicalized, and accepted only if it is a readable directory.
     */
    private void cwd(final long socketIndex, final String argument) {
        FTPServerAccount account = mAccounts.get(socketIndex);
        if (account == null) {
            exception("CWD: account is null.");
            mServer.write(socketIndex, "550 Can't CWD to invalid directory\r\n".getBytes());
            return;
        }

        try {
            File newDir;
            if (argument.startsWith("/")) {
                newDir = new File(mRootDir, argument);
            } else {
                newDir = new File(account.workingDir, argument);
            }
            if (violatesChroot(newDir)) {
                mServer.write(socketIndex, "550 Invalid name or chroot violation\r\n".getBytes());
                return;
            } else {
                // Canonicalizing after the jail check turns inputs such as "sub/../sub" into a
                // plain path before it is stored on the account.
                newDir = newDir.getCanonicalFile();
                if (!newDir.isDirectory()) {
                    mServer.write(socketIndex, "550 Can't CWD to invalid directory\r\n".getBytes());
                } else if (!newDir.canRead()) {
                    mServer.write(socketIndex, "550 That path is inaccessible\r\n".getBytes());
                } else {
                    account.workingDir = newDir;
                    mServer.write(socketIndex, "250 CWD successful\r\n".getBytes());
                }
            }
        } catch (IOException e) {
            mServer.write(socketIndex, "550 Invalid path\r\n".getBytes());
            exception("CWD: " + e.getLocalizedMessage());
        }
    }

    /**
     * Sets the transfer mode used by RETR and by STOR/APPE. The reply is always written, and an
     * unrecognized argument leaves the mode unchanged.
     */
    private void type(final long socketIndex, String argument) {
        FTPServerAccount account = mAccounts.get(socketIndex);
        if (account == null) {
            exception("TYPE: account is null.");
            mServer.write(socketIndex, "503 Malformed TYPE command\r\n".getBytes());
            return;
        }

        String output;
        // Only these exact strings are accepted, so "i" in lower case or "A T" get the 503 reply.
        if (argument.equals("I") || argument.equals("L 8")) {
            output = "200 Binary type set\r\n";
            account.mode = "BINARY";
        } else if (argument.equals("A") || argument.equals("A N")) {
            output = "200 ASCII type set\r\n";
            account.mode = "ASCII";
        } else {
            output = "503 Malformed TYPE command\r\n";
        }
        mServer.write(socketIndex, output.getBytes());
    }

    /**
     * Asks the account to open a passive data port and tells the client where to connect. The
     * account returns 0 when no port could be opened.
     */
    private void pasv(final long socketIndex) {
        FTPServerAccount account = mAccounts.get(socketIndex);
        if (account == null) {
            exception("PASV: account is null.");
            mServer.write(socketIndex, "502 Couldn't open a port\r\n".getBytes());
            return;
        }

        final int port = account.onPasv();
        if (port == 0) {
            log("Couldn't open a port for PASV");
            mServer.write(socketIndex, "502 Couldn't open a port\r\n".getBytes());
            return;
        }
        // The advertised host is the address the control server is bound to, which is the same
        // interface the client already reached.
        final InetAddress localAddr = mServer.getServerSocket().getInetAddress();
        if (localAddr == null) {
            mServer.write(socketIndex, "502 Couldn't open a port\r\n".getBytes());
            return;
        }
        String localAddrStr = localAddr.getHostAddress();
        String responseString = "227 Entering Passive Mode ("
                + localAddrStr.replace('.', ',') + ","
                + port / 256 + "," + port % 256
                + ").\r\n";
        mServer.write(socketIndex, responseString.getBytes());
    }

    /**
     * Handles active mode: parses "h1,h2,h3,h4,p1,p2" into an IPv4 address and a port, then lets
     * the account prepare to connect out to the client.
     */
    private void port(final long socketIndex, final String argument) {
        FTPServerAccount account = mAccounts.get(socketIndex);
        if (account == null) {
            exception("PORT: accoutn is null.");
            mServer.write(socketIndex, "502 Null account\r\n".getBytes());
            return;
        }
        // An argument with both "|" and "::" looks like an IPv6 form and gets a reply asking the
        // client to change its settings.
        if (argument.contains("|") && argument.contains("::")) {
            log("IPv6");
            mServer.write(socketIndex, "550 No IPv6 support, reconfigure your client\r\n".getBytes());
            return;
        }
        String[] substrs = argument.split(",");
        if (substrs.length != 6) {
            log("Malformed PORT argument");
            mServer.write(socketIndex, "550 Malformed PORT argument\r\n".getBytes());
            return;
        }
        for (int i = 0; i < substrs.length; i++) {
            // Each of the six fields must consist only of digits and be at most three characters
            // long, so "10,0,0,2,195,80" passes and "10,0,0,x,1,1" fails here.
            if (!substrs[i].matches("[0-9]+") || substrs[i].length() > 3) {
                log("Invalid PORT argument: " + substrs[i]);
                mServer.write(socketIndex, ("550 Invalid PORT argument: " + substrs[i] + "\r\n").getBytes());
                return;
            }
        }
        int addrBytes[] = new int[4];

        for (int i = 0; i < 4; i++) {
            try {
                addrBytes[i] = Integer.parseInt(substrs[i]);
            } catch (Exception e) {
                exception("PORT: Invalid PORT format: " + substrs[i]);
                mServer.write(socketIndex, ("550 Invalid PORT format: " + substrs[i] + "\r\n").getBytes());
                return;
            }
        }
        final InetAddress inetAddr;
        // Values of 128 and up are shifted into the signed byte range that
        // InetAddress.getByAddress expects. For example 200 becomes -56, which has the same bit
        // pattern.
        final byte addrBytes2[] = new byte[]{
                (byte) (addrBytes[0] >= 128 ? addrBytes[0] - 256 : addrBytes[0]),
                (byte) (addrBytes[1] >= 128 ? addrBytes[1] - 256 : addrBytes[1]),
                (byte) (addrBytes[2] >= 128 ? addrBytes[2] - 256 : addrBytes[2]),
                (byte) (addrBytes[3] >= 128 ? addrBytes[3] - 256 : addrBytes[3])
        };
        try {
            inetAddr = InetAddress.getByAddress(addrBytes2);
        } catch (UnknownHostException e) {
            exception("PORT: Unknown host");
            mServer.write(socketIndex, "550 Unknown host\r\n".getBytes());
            return;
        }
        // For example fields 195 and 80 give 195*256 + 80 = 50000.
        int port = (Integer.parseInt(substrs[4]) * 256) + Integer.parseInt(substrs[5]);
        if (account.onPort(inetAddr, port)) {
            mServer.write(socketIndex, "200 PORT OK\r\n".getBytes());
        } else {
            log("Couldn't open a port for PORT");
            mServer.write(socketIndex, "502 Couldn't open a port\r\n".getBytes());
        }
    }

    /**
     * Replies with a file's length in bytes using code 213. Directories and missing targets get
     * 550.
     */
    private void size(final long socketIndex, String argument) {
        FTPServerAccount account = mAccounts.get(socketIndex);
        if (account == null) {
            exception("SIZE: account is null.");
            mServer.write(socketIndex, "425 Error opening data socket\r\n".getBytes());
            return;
        }
        File target;
        if (argument.startsWith("/")) {
            target = new File(mRootDir, argument.substring(1));
        } else {
            target = new File(account.workingDir, argument);
        }
        if (violatesChroot(target)) {
            mServer.write(socketIndex, "550 SIZE target violates chroot\r\n".getBytes());
            return;
        }
        if (!target.exists()) {
            mServer.write(socketIndex, "550 Cannot get the SIZE of nonexistent object\r\n".getBytes());
            return;
        }
        if (!target.isFile()) {
            mServer.write(socketIndex, "550 Cannot get the size of a non-file\r\n".getBytes());
            return;
        }
        mServer.write(socketIndex, ("213 " + target.length() + "\r\n").getBytes());
    }

    /**
     * LIST sends full "ls -l" style lines.
     */
    private void list(long socketIndex, String argument) {
        sendList(socketIndex, argument, false);
    }

    /**
     * NLST sends only names, one per line.
     */
    private void nlst(long socketIndex, String argument) {
        sendList(socketIndex, argument, true);
    }

    /**
     * Shared upload path for STOR and APPE. The target is resolved and checked, opened for writing
     * (after deletion for STOR), and then filled from the data socket until the account reports
     * the end of the stream or an error. Every exit closes both the file and the data socket.
     */
    public void storOrAppe(final long socketIndex, final String argument, final boolean isStor) {
        FTPServerAccount account = mAccounts.get(socketIndex);
        if (account == null) {
            exception("RETR: account is null.");
            mServer.write(socketIndex, "550 null account\r\n".getBytes());
            return;
        }
        final File storeFile = (argument != null && argument.startsWith("/"))
                ? new File(mRootDir, argument.substring(1))
                : new File(account.workingDir, argument);

        if (violatesChroot(storeFile)) {
            mServer.write(socketIndex, "550 Invalid name or chroot violation\r\n".getBytes());
            return;
        }
        if (storeFile.isDirectory()) {
            mServer.write(socketIndex, "451 Can't overwrite a directory\r\n".getBytes());
            return;
        }
        // For STOR, an existing file is deleted so the new content replaces it. APPE leaves it in
        // place.
        if (storeFile.exists()) {
            if (isStor && !storeFile.delete()) {
                mServer.write(socketIndex, "451 Couldn't truncate file\r\n".getBytes());
                return;
            }
        }
        FileOutputStream out = null;
        try {
            // The append flag is the inverse of isStor: STOR writes from the start and APPE adds
            // to the end.
            out = new FileOutputStream(storeFile, !isStor);
        } catch (FileNotFoundException e) {
            exception("STOR/APPE: " + e.getLocalizedMessage());
            try {
                mServer.write(socketIndex, ("451 Couldn't open file \"" + argument + "\" aka \"" + storeFile.getCanonicalPath() + "\" for writing\r\n").getBytes());
            } catch (IOException e1) {
                mServer.write(socketIndex, "451 Couldn't open file, nested exception\r\n".getBytes());
            }
            return;
        }
        if (!account.startUsingDataSocket()) {
            mServer.write(socketIndex, "425 Couldn't open data socket\r\n".getBytes());
            closeUpload(account, out);
            return;
        }
        mServer.write(socketIndex, "150 Data socket ready\r\n".getBytes());
        byte buffer[] = new byte[65536];
        int numRead;
        // Reads chunks until a terminal code arrives. -1 means the client finished and gets 226. 0
        // gets 426 and -2 gets 425, and both close the upload.
        while (true) {
            numRead = account.receiveFromDataSocket(buffer);
            if (numRead == -1) {
                try {
                    out.close();
                } catch (IOException e) {
                }
                account.closeDataSocket();
                mServer.write(socketIndex, "226 Transmission complete\r\n".getBytes());
                return;
            } else if (numRead == 0) {
                mServer.write(socketIndex, "426 Couldn't receive data\r\n".getBytes());
                closeUpload(account, out);
                return;
            } else if (numRead == -2) {
                mServer.write(socketIndex, "425 Could not connect data socket\r\n".getBytes());
                closeUpload(account, out);
                return;
            }
            // BINARY writes each chunk unchanged.
            try {
                if (account.mode.equals("BINARY")) {
                    out.write(buffer, 0, numRead);
                } else {
                    // ASCII mode: drop every CR
                    int startPos = 0;
                    int endPos = 0;
                    // ASCII drops every CR. Example chunk "a\r\nb": "a" is written, startPos moves
                    // past the CR to 2, and after the loop "\nb" is written, so the file gets
                    // "a\nb".
                    for (endPos = 0; endPos < numRead; endPos++) {
                        if (buffer[endPos] == '\r') {
                            out.write(buffer, startPos, endPos - startPos);
                            startPos = endPos + 1;
                        }
                    }
                    // Skipped when the chunk ended with a CR, because nothing is left after it.
                    if (startPos < numRead) {
                        out.write(buffer, startPos, endPos - startPos);
                    }
                }

                // Flushing after each chunk surfaces write errors such as a full device inside the
                // loop, where they get the 451 reply.
                out.flush();
            } catch (IOException e) {
                exception("STOR/APPE: " + e.getMessage());
                mServer.write(socketIndex, "451 File IO problem. Device might be full.\r\n".getBytes());
                closeUpload(account, out);
                return;
            }
        }
    }

    /**
     * Builds the listing text first and only then opens the data socket. A listing that starts
     * with the error marker is sent as the reply on the control connection instead, with the
     * marker stripped, and no data socket is opened.
     */
    private void sendList(long socketIndex, String argument, boolean namesOnly) {
        FTPServerAccount account = mAccounts.get(socketIndex);
        if (account == null) {
            exception("sendlist(): account is null.");
            mServer.write(socketIndex, "425 Error opening data socket\r\n".getBytes());
            return;
        }

        String listing;

        // A missing or empty argument lists the working directory. Any argument containing "*" is
        // refused before a path is built.
        if (argument == null) {
            listing = getList(account.workingDir, true, namesOnly);
        } else if (argument.contains("*")) {
            listing = "[ERROR]550 LIST does not support wildcards\r\n";
        } else if (argument.equals("")) {
            listing = getList(account.workingDir, true, namesOnly);
        } else {
            File fileToList;
            if (argument != null && argument.startsWith("/")) {
                fileToList = new File(mRootDir, argument.substring(1));
            } else {
                fileToList = new File(account.workingDir, argument);
            }
            // NLST of a single regular file is refused, while LIST of a file gives one detail line
            // for it.
            if (fileToList.isFile() && namesOnly) {
                listing = "[ERROR]550 NLST for regular files is unsupported\r\n";
            } else {
                listing = getList(fileToList, true, namesOnly);
            }
        }
        // The marker lets getList return either content or a complete reply line through a single
        // String.
        if (listing.startsWith("[ERROR]")) {
            mServer.write(socketIndex, listing.substring("[ERROR]".length()).getBytes());
        } else if (account.startUsingDataSocket()) {
            log("sendList(): startUsingDataSocket success");
            mServer.write(socketIndex, ("150 Opening " + account.mode + " mode data connection for file list\r\n").getBytes());
            log("sendList(): Sent code 150, sending listing string now");

            if (account.sendViaDataSocket(listing)) {
                account.closeDataSocket();
                log("sendList(): Listing sendViaDataSocket success");
                mServer.write(socketIndex, "226 Data transmission OK\r\n".getBytes());

            } else {
                account.closeDataSocket();
                log("sendList(): sendViaDataSocket failure");
                mServer.write(socketIndex, "426 Data socket or network error\r\n".getBytes());
            }
        } else {
            account.closeDataSocket();
            log("sendList(): startUsingDataSocket failure");
            mServer.write(socketIndex, "425 Error opening data socket\r\n".getBytes());
        }
    }

    /**
     * A directory with fullDetail set gives a full listing: a "." line, a ".." line unless the
     * target equals the root, then subdirectories and then files, each built by a recursive call
     * with fullDetail false. Any other target gives one line, either just the name or an "ls -l"
     * style line. Problems come back as "[ERROR]" reply strings.
     */
    private String getList(final File target, final boolean fullDetail, final boolean namesOnly) {
        if (!target.exists()) return "[ERROR]450 Couldn't list that file\r\n";
        else if (violatesChroot(target)) return "[ERROR]450 Listing target violates chroot\r\n";
        else if (target.isDirectory() && fullDetail) {
            String[] fileList = target.list();
            if (fileList == null) {
                return "[ERROR]500 Couldn't list directory. Check config and mount status.\r\n";
            }

            // Names are ordered with a Collator for Locale.CHINA, not by raw string order, so the
            // sort follows that locale's collation rules.
            Arrays.sort(fileList, Collator.getInstance(Locale.CHINA));

            final String targetPath = target.getAbsolutePath();
            final StringBuilder response = new StringBuilder();
            // The directory's own line is built by the single-entry branch, and its name is then
            // swapped for "." by replaceName.
            String curLine = getList(target, false, namesOnly);
            if (curLine != null) {
                curLine = replaceName(curLine, target.getName(), ".");
                response.append(curLine);
            }

            // The comparison uses File.equals on the paths as given, so at the root the ".." line
            // is left out.
            if (!target.equals(mRootDir)) {
                File parent = target.getParentFile();
                if (parent != null) {
                    curLine = getList(parent, false, namesOnly);
                    if (curLine != null) {
                        curLine = replaceName(curLine, parent.getName(), "..");
                        response.append(curLine);
                    }
                }
            }
            // directories first, then files
            for (int i = 0; i < fileList.length; i++) {
                final File child = new File(targetPath + "/" + fileList[i]);
                if (child.isDirectory()) {
                    curLine = getList(child, false, namesOnly);
                    if (null != curLine) {
                        response.append(curLine);
                    }
                }
            }
            for (int i = 0; i < fileList.length; i++) {
                final File child = new File(targetPath + "/" + fileList[i]);
                if (child.isFile()) {
                    curLine = getList(child, false, namesOnly);
                    if (null != curLine) {
                        response.append(curLine);
                    }
                }
            }
            return response.toString();
        } else if (target.getName().contains("*") || target.getName().contains("/")) {
            log("listFile(): Filename omitted due to disallowed character");
            return "[ERROR]450 Couldn't list that file\r\n";
        } else if (namesOnly) {
            return target.getName() + "\r\n";
        }
        // Permissions, link count and owner/group are fixed text. Only the directory flag, size,
        // date and name come from the file.
        StringBuilder response = new StringBuilder();
        if (target.isDirectory()) {
            response.append("drwxr-xr-x 1 owner group");
        } else {
            response.append("-rw-r--r-- 1 owner group");
        }
        long fileSize = target.length();
        String fileSizeStr = new Long(fileSize).toString();
        // The size is right-aligned in a 13-character field. For example a 1234-byte file gets 9
        // spaces before "1234".
        int padding = 13 - fileSizeStr.length();
        while (padding-- > 0) {
            response.append(' ');
        }
        response.append(fileSizeStr);

        long modifiedTime = target.lastModified();
        // Like ls, recent files show time of day and older ones show the year. For example a file
        // changed yesterday prints " Mar 05 14:30 ", and one from two years ago prints " Mar 05
        // 2021 ".
        if ((System.currentTimeMillis() - modifiedTime) < MS_IN_SIX_MONTHS) {
            response.append(new SimpleDateFormat(" MMM dd HH:mm ", Locale.US).format(
                    new Date(target.lastModified())));
        } else {
            response.append(new SimpleDateFormat(" MMM dd yyyy ", Locale.US).format(
                    new Date(target.lastModified())));
        }
        response.append(target.getName());
        response.append("\r\n");
        return response.toString();
    }

    /**
     * Reports an error-level message, level 1, to the log listener, and does nothing without one.
     */
    private void exception(final String error) {
        if (mLogListener != null) {
            mLogListener.run(mContext, null, 1, error);
        }
    }

    /**
     * Reports an informational message, level 2, to the same listener.
     */
    private void log(final String error) {
        if (mLogListener != null) {
            mLogListener.run(mContext, null, 2, error);
        }
    }

    /**
     * Keeps Wi-Fi and the device awake while the server runs. Failures are only logged, so start()
     * continues without the locks.
     */
    private void lock() {
        try {
            if (mWifiLock == null) {
                mWifiLock = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).createWifiLock("SwiFTP");
                // Both locks are not reference counted, so repeated acquire() calls are undone by
                // the single release() in unlock().
                mWifiLock.setReferenceCounted(false);
            }
            mWifiLock.acquire();
            if (mWakeLock == null) {
                mWakeLock = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, FTP_WAKE_LOCK);
                mWakeLock.setReferenceCounted(false);
            }
            mWakeLock.acquire();
        } catch (Exception e) {
            exception("lock:" + e.getLocalizedMessage());
        }
    }

    /**
     * Releases the wake lock before the Wi-Fi lock and forgets both. A failure is logged, and a
     * lock that was not released stays referenced.
     */
    private void unlock() {
        try {
            if (mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }
            if (mWifiLock != null) {
                mWifiLock.release();
                mWifiLock = null;
            }
        } catch (Exception e) {
            exception("unlock:" + e.getLocalizedMessage());
        }
    }

    /**
     * True when the canonical path is neither the root nor below it, or when canonicalization
     * throws. Resolving symlinks and ".." first means "sub/../../etc" is judged by where it really
     * points.
     */
    private boolean violatesChroot(final File file) {
        try {
            final String filePath = file.getCanonicalPath();
            final String rootPath = mRootDir.getCanonicalPath();
            // The trailing separator stops sibling names with the same prefix from passing. With
            // root /data/ftp, the path /data/ftpx/a does not start with "/data/ftp/" and is
            // rejected.
            final String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
            if (!filePath.equals(rootPath) && !filePath.startsWith(rootPrefix)) {
                exception("violatesChroot: Path violated folder restriction, denying. [path: " + filePath + "][root: " + mRootDir.toString() + "]");
                return true;
            }
        } catch (Exception e) {
            exception("violatesChroot: Path canonicalization problem: " + e.toString() + "When checking file: " + file.getAbsolutePath());
            return true;
        }
        return false;
    }

    /**
     * Compares canonical paths, and an IOException counts as the root, so RMD refuses a target it
     * cannot resolve.
     */
    private boolean isRootDir(final File file) {
        try {
            return file.getCanonicalPath().equals(mRootDir.getCanonicalPath());
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Cleanup for a failed upload. A close error on the file is ignored so the data socket is
     * still closed.
     */
    private static void closeUpload(final FTPServerAccount account, final FileOutputStream out) {
        try {
            out.close();
        } catch (IOException e) {
        }
        account.closeDataSocket();
    }

    /**
     * Swaps only the name at the end of one listing line. For example "drwxr-xr-x ... Mar 05 14:30
     * music\r\n" with name "music" ends in ".\r\n" instead. A line not ending in that name comes
     * back unchanged.
     */
    private static String replaceName(final String line, final String name, final String replacement) {
        final String suffix = name + "\r\n";
        if (!line.endsWith(suffix)) return line;
        return line.substring(0, line.length() - suffix.length()) + replacement + "\r\n";
    }

    /**
     * Deletes children depth-first, then the directory itself. Returns false for a missing target,
     * for a directory whose contents cannot be read, or if any child fails.
     */
    public static boolean recursiveDelete(final File target) {
        if (target.exists()) {
            if (target.isDirectory()) {
                boolean childSucc = true;
                final File[] children = target.listFiles();
                if (children == null) return false;
                for (File child : children) {
                    // The &= keeps deleting the remaining children after a failure, but the parent
                    // is then not deleted because childSucc is false.
                    childSucc &= recursiveDelete(child);
                }
                return childSucc && target.delete();
            } else {
                return target.delete();
            }
        } else {
            return false;
        }
    }

    /**
     * Same marker text that sendList and getList use as a literal to flag an error reply inside a
     * listing string.
     */
    public static final String ERROR_PREFIX = "[ERROR]";
    /**
     * Approximates six months as 180 days: 6*30*24*60*60*1000 = 15 552 000 000 ms. The 6L makes
     * the product long arithmetic, because this value exceeds the int range.
     */
    public static final long MS_IN_SIX_MONTHS = 6L * 30 * 24 * 60 * 60 * 1000;
}
