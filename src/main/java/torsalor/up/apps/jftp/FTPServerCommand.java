/*
 * Parses one command line. It keeps the text up to the first newline, drops a trailing CR and
 * splits at the first space into an upper-cased verb and a raw argument. error is then set by the
 * first failing check: an empty verb, a verb outside OPEN before login, or a missing argument for
 * a verb in NEED_ARGUMENT.
 */
package torsalor.up.apps.jftp;

import java.util.Arrays;
import java.util.List;

/**
 * One command line read from a client: upper-case verb and its argument, or a ready reply in error.
 */
public class FTPServerCommand {
	
	/**
	 * The only verbs accepted before login.
	 */
	private static final List<String> OPEN = Arrays.asList("USER", "PASS", "QUIT", "NOOP", "SYST", "FEAT");
	private static final List<String> NEED_ARGUMENT = Arrays.asList("USER", "PORT", "TYPE", "CWD", "RMD", "XRMD", "MKD", "XMKD",
			"DELE", "SIZE", "RETR", "STOR", "STOU", "APPE", "RNFR", "RNTO");
	
	public String command;
	public String argument;
	public String error;
	
	public FTPServerCommand(String rawInput, boolean loggedIn) {
		String line = (rawInput == null) ? "" : rawInput;
		final int end = line.indexOf('\n');
		if (end >= 0) line = line.substring(0, end);
		if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
		final int space = line.indexOf(' ');
		command = ((space < 0) ? line : line.substring(0, space)).trim().toUpperCase();
		// The argument keeps inner and trailing spaces. "CWD " gives an empty string, not null, so
		// it passes the argument check.
		argument = (space < 0) ? null : line.substring(space + 1);
		if (command.length() == 0) error = "500 Syntax error, command unrecognized\r\n";
		else if (!loggedIn && !OPEN.contains(command)) error = "530 Please login with USER and PASS\r\n";
		else if (argument == null && NEED_ARGUMENT.contains(command)) error = "501 Syntax error in parameters or arguments\r\n";
	}
}
