/*
 * Plays a whole PCM WAV file through a static-mode AudioTrack. play opens the file and calls
 * readHeader, which reads the format fields and leaves the stream at the start of the sample data.
 * readWavData then reads the sample bytes. The track is sized to the data, filled completely,
 * started, and released at a marker on its last frame. getInstance returns a new object on each
 * call.
 */
package eu.renmetra.prorecord.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StreamPlayer {

	private static final String FMT_HEADER = "fmt ";
	private static final String DATA_HEADER = "data";

	private static final int HEADER_SIZE = 44;
	private static final String CHARSET = "ASCII";

	private static final String RIFF_HEADER = "RIFF";
	private static final String WAVE_HEADER = "WAVE";

	public void initPlayer (long fileId) {
		
	}
	
	public void writeToBuffer () {
		
	}
	
	/**
	 * Reads the first 44 bytes as little-endian. It assumes a 16-byte fmt chunk right after the
	 * RIFF and WAVE ids, so the first 20 bytes are skipped and format, channels and rate follow.
	 * Byte rate and block align (6 bytes) are skipped before the bits-per-sample field. The loop
	 * tests each chunk id; on a mismatch it skips that chunk's size in the stream and reads the
	 * next 8-byte id and size into the buffer start.
	 */
	public static WavInfo readHeader(InputStream wavStream) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		wavStream.read(buffer.array(), buffer.arrayOffset(), buffer.capacity());
		((Buffer) buffer).rewind();
		((Buffer) buffer).position(buffer.position() + 20);
		int format = buffer.getShort();
		int channels = buffer.getShort();
		int rate = buffer.getInt();
		((Buffer) buffer).position(buffer.position() + 6);
		int bits = buffer.getShort();

		// Find "data" chunk
		while (buffer.getInt() != 0x61746164) {
			// Skip other data
			int size = buffer.getInt();
			wavStream.skip(size);

			((Buffer) buffer).rewind();
			wavStream.read(buffer.array(), buffer.arrayOffset(), 8);
			((Buffer) buffer).rewind();
		}
		// The size that follows the matching id is the sample byte count.
		int dataSize = buffer.getInt();

		return new WavInfo(format, rate, channels, bits, dataSize);
	}
	
	/**
	 * Reads info.dataSize bytes from where readHeader left the stream.
	 */
	public static byte[] readWavData(WavInfo info, InputStream is) throws IOException {
		byte[] data = new byte[info.dataSize];
		is.read(data, 0, data.length);
		return data;
	}
	
	/**
	 * Fields are package-private and filled only from the parsed header.
	 */
	public static class WavInfo {
	    int format;
	    int rate;
	    int channels;
	    int bits;
	    int dataSize;

	    WavInfo(int fmt, int r, int ch, int b, int size) {
	        format = fmt;
	        rate = r;
	        channels = ch;
	        bits = b;
	        dataSize = size;
	    }

	    @Override
	    public String toString() {
	        return new String(format + " / " + channels + " / " + bits + " / " + dataSize);
	    }
	}
	
	public static StreamPlayer getInstance () {
		return new StreamPlayer();
	}

	public void play (String fileName) {
		String path = fileName;
		// Set and push to audio track..
		try {
			File f = new File(path);
			if(!f.exists()) {
				Log.d("FileHeader", "Plik nie istnieje!");
			}else {
				InputStream fis = new FileInputStream(path);
				WavInfo fileInfo = readHeader(fis);
				System.out.println(fileInfo.toString());
				
				// The header's channel count and sample size become the track's channel mask and
				// encoding.
				AudioTrack at = new AudioTrack(AudioManager.STREAM_MUSIC, fileInfo.rate,
						fileInfo.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
						fileInfo.bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT,
						fileInfo.dataSize, AudioTrack.MODE_STATIC);
				
				byte[] bytes = new byte[fileInfo.dataSize];
				byte[] bytesToWrite = readWavData(fileInfo, fis);
				
				at.write(bytesToWrite, 0, fileInfo.dataSize);
				// Frames per second, whatever the channel count.
				at.setPlaybackRate(fileInfo.rate);
				// The track is released once its last frame has played.
				at.setNotificationMarkerPosition(fileInfo.dataSize / (fileInfo.channels * fileInfo.bits / 8));
				at.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
					@Override
					public void onMarkerReached(AudioTrack track) {
						track.release();
					}

					@Override
					public void onPeriodicNotification(AudioTrack track) {
					}
				});

				at.play();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
