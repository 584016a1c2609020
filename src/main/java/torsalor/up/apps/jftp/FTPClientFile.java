package torsalor.up.apps.jftp;

import org.apache.commons.net.ftp.FTPFile;

/**
 * One LIST entry: commons-net's FTPFile as filled by its parsers.
 */
public class FTPClientFile extends FTPFile {
	FTPClientFile(FTPFile file) {
		setRawListing(file.getRawListing());
		setName(file.getName());
		setType(file.getType());
		setSize(file.getSize());
	}
}
