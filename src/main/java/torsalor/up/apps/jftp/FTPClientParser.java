/*
 * Wraps three commons-net LIST parsers so that each parseFTPEntry returns an FTPClientFile copy of
 * the parsed entry. FileEntryParser narrows the return type, and wrap passes a null parse through
 * as null.
 */
package torsalor.up.apps.jftp;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileEntryParser;
import org.apache.commons.net.ftp.parser.CompositeFileEntryParser;
import org.apache.commons.net.ftp.parser.MacOsPeterFTPEntryParser;
import org.apache.commons.net.ftp.parser.NTFTPEntryParser;
import org.apache.commons.net.ftp.parser.UnixFTPEntryParser;

/**
 * LIST parsers of commons-net that hand out FTPClientFile entries (null for lines they can't parse).
 */
public class FTPClientParser {
	
	/**
	 * The covariant override lets callers take FTPClientFile without a cast.
	 */
	public interface FileEntryParser extends FTPFileEntryParser {
		@Override
		FTPClientFile parseFTPEntry(String entry);
	}
	
	private static FTPClientFile wrap(FTPFile file) {
		return (file == null) ? null : new FTPClientFile(file);
	}
	
	// Windows servers answer in DOS style or, when so configured, in Unix style.
	public static class NTEntryParser extends CompositeFileEntryParser implements FileEntryParser {
		/**
		 * The order of parsers matters: the DOS-style NT parser is tried before the Unix one.
		 */
		public NTEntryParser() { super(new FTPFileEntryParser[] { new NTFTPEntryParser(), new UnixFTPEntryParser() }); }
		@Override
		public FTPClientFile parseFTPEntry(String entry) { return wrap(super.parseFTPEntry(entry)); }
	}
	
	public static class MacOsEntryParser extends MacOsPeterFTPEntryParser implements FileEntryParser {
		@Override
		public FTPClientFile parseFTPEntry(String entry) { return wrap(super.parseFTPEntry(entry)); }
	}
	
	public static class UnixEntryParser extends UnixFTPEntryParser implements FileEntryParser {
		@Override
		public FTPClientFile parseFTPEntry(String entry) { return wrap(super.parseFTPEntry(entry)); }
	}
}
