package torsalor.up;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The LAN's file servers, as real programs on 127.0.0.1: Debian's Samba (smbd, SMB1 and NTLM on port 445, share "share",
 * guests welcome) and vsftpd (anonymous as the system user ftp, on port 2100 or a free one, its folder pub/ writable), each with its config from
 * stubs/ and its files in a folder under target/. The tests and Launch start them and stop them when done.
 */
public class Servers {

	/** What the phone sees: smb://127.0.0.1/share/ is this folder, ftp://127.0.0.1:PORT/ that one. */
	public static File share, ftp;
	public static int ftpPort;

	private static File dir;

	/** Starts both servers on the folder dir (kept if it exists); returns false, saying why, if one can't be started. */
	public static boolean start(File dir) throws Exception {
		stop();
		Servers.dir = dir.getAbsoluteFile();
		share = new File(Servers.dir, "share");
		ftp = new File(Servers.dir, "ftp");
		for (String d : new String[] {"run", "lock", "state", "cache", "private", "ncalrpc", "bind-dns", "empty", "share", "ftp/pub"}) {
			new File(Servers.dir, d).mkdirs();
		}
		// vsftpd refuses a writable anonymous root; its user ftp uploads to pub/.
		ftp.setWritable(false, false);
		new File(ftp, "pub").setWritable(true, false);
		ftpPort = free(2100) ? 2100 : new ServerSocket(0).getLocalPort();
		final String user = System.getProperty("user.name");
		final File smbConf = config("samba/smb.conf", user), ftpConf = config("vsftpd/vsftpd.conf", user);
		run("smbd", "--foreground", "--no-process-group", "-s", smbConf.getPath());
		run("vsftpd", ftpConf.getPath());
		final boolean up = listening(445) && listening(ftpPort);
		if (!up) System.err.println("Servers: smbd or vsftpd did not start; see " + Servers.dir);
		return up;
	}

	/** Stops every process started on the current folder's configs (smbd's helpers as well). */
	public static void stop() throws InterruptedException {
		if (dir == null) return;
		final String conf = dir.getPath() + "/";
		ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(conf)).forEach(ProcessHandle::destroy);
		final long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end && ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine().orElse("").contains(conf))) {
			Thread.sleep(100);
		}
		dir = null;
	}

	private static File config(String name, String user) throws IOException {
		final String text = new String(Files.readAllBytes(new File("stubs", name).toPath()), StandardCharsets.UTF_8);
		final File to = new File(dir, new File(name).getName());
		Files.write(to.toPath(), text.replace("@DIR@", dir.getPath()).replace("@USER@", user).replace("@PORT@", String.valueOf(ftpPort)).getBytes(StandardCharsets.UTF_8));
		return to;
	}

	/** Runs the command in a session of its own, as a service is started: smbd and vsftpd signal their process group. */
	private static void run(String... command) throws IOException {
		final File log = new File(dir, command[0] + ".out");
		final String[] line = new String[command.length + 1];
		line[0] = "setsid";
		System.arraycopy(command, 0, line, 1, command.length);
		new ProcessBuilder(line).redirectErrorStream(true).redirectOutput(log).start();
	}

	private static boolean free(int port) {
		try (ServerSocket s = new ServerSocket()) {
			s.bind(new InetSocketAddress("127.0.0.1", port));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean listening(int port) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", port), 200);
				return true;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		return false;
	}
}
