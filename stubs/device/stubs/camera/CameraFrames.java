/*
 * Stand-in for the phone's camera sensor (not part of the app; the Device's camera uses it).
 * Under Robolectric no camera delivers preview frames, so the Device hands the scanner the frame a
 * camera pointed at a printed QR code would deliver: this class encodes a text as a QR code with
 * zxing's encoder (UTF-8) and paints it, dark on light, into an NV21 (YCbCr 4:2:0) frame of the preview size.
 */
package stubs.camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.Map;

public class CameraFrames {

	private static final byte DARK = 30, LIGHT = (byte) 220, NEUTRAL_CHROMA = (byte) 128;

	/** An NV21 frame of width x height showing the QR code of text in its middle (3/4 of the short side). */
	public static byte[] qrFrame(String text, int width, int height) {
		int side = Math.min(width, height) * 3 / 4;
		BitMatrix code;
		try {
			code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
		} catch (WriterException e) {
			throw new IllegalArgumentException("cannot encode " + text, e);
		}
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, 0, width * height, LIGHT);
		Arrays.fill(frame, width * height, frame.length, NEUTRAL_CHROMA);
		int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					frame[(top + y) * width + left + x] = DARK;
				}
			}
		}
		return frame;
	}
}
