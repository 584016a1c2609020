package torsalor.up.apps.jftp;

import org.apache.commons.net.ftp.FTPReply;

/**
 * Reply code classes, from commons-net's FTPReply (a final class, so delegated).
 */
public class FTPClientReply {
	public static boolean isPositivePreliminary(int reply) {
		return FTPReply.isPositivePreliminary(reply);
	}
	public static boolean isPositiveCompletion(int reply) {
		return FTPReply.isPositiveCompletion(reply);
	}
	public static boolean isPositiveIntermediate(int reply) {
		return FTPReply.isPositiveIntermediate(reply);
	}
}
