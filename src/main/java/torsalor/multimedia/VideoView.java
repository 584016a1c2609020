/*
 * Turns the (what, extra) pairs that MediaPlayer hands to error and info listeners into readable
 * text; it holds only static helpers and draws nothing.
 */
package torsalor.multimedia;

import android.media.MediaPlayer;

/**
 * Text for the (what, extra) codes MediaPlayer passes to its error and info listeners.
 */
public class VideoView {

	public static String decodeMediaError(int what, int extra) {
		String text;
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_UNKNOWN: text = "Unknown error"; break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED: text = "Media server died"; break;
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK: text = "Not valid for progressive playback"; break;
		default: text = "Error " + what;
		}
		// MEDIA_ERROR_SERVER_DIED with MEDIA_ERROR_IO gives "Media server died (I/O error)"; an
		// unlisted what of 7 with extra 3 gives "Error 7 (3)".
		return text + " (" + decodeExtra(extra) + ")";
	}

	public static String decodeMediaInfo(int what, int extra) {
		String text;
		switch (what) {
		case MediaPlayer.MEDIA_INFO_UNKNOWN: text = "Unknown info"; break;
		case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING: text = "Video track lagging"; break;
		case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: text = "Video rendering start"; break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_START: text = "Buffering start"; break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END: text = "Buffering end"; break;
		case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING: text = "Bad interleaving"; break;
		case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE: text = "Not seekable"; break;
		case MediaPlayer.MEDIA_INFO_METADATA_UPDATE: text = "Metadata update"; break;
		case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE: text = "Unsupported subtitle"; break;
		case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT: text = "Subtitle timed out"; break;
		default: text = "Info " + what;
		}
		// Info extras are printed as plain numbers and are not passed through decodeExtra.
		return text + " (" + extra + ")";
	}

	/**
	 * Only the four listed error extras are named; any other value is printed as its number.
	 */
	private static String decodeExtra(int extra) {
		switch (extra) {
		case MediaPlayer.MEDIA_ERROR_IO: return "I/O error";
		case MediaPlayer.MEDIA_ERROR_MALFORMED: return "Malformed media";
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: return "Unsupported format";
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT: return "Timed out";
		default: return String.valueOf(extra);
		}
	}
}
