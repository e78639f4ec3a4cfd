// Stand-in for com.sun.image.codec.jpeg.JPEGCodec, removed from the JDK (no registry serves it).
// Only what the project uses, handing the work on to javax.imageio.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Creates JPEG encoders.
 */
public class JPEGCodec {
	private JPEGCodec() {
	}

	public static JPEGImageEncoder createJPEGEncoder(OutputStream dest) {
		return new ImageIOEncoder(dest);
	}

	private static class Param implements JPEGEncodeParam {
		/** The quality the old codec used by default. */
		private float _quality = 0.75f;

		public void setQuality(float quality, boolean forceBaseline) {
			_quality = quality;
		}
	}

	private static class ImageIOEncoder implements JPEGImageEncoder {
		private OutputStream _dest;
		private Param _param = new Param();

		ImageIOEncoder(OutputStream dest) {
			_dest = dest;
		}

		public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
			return new Param();
		}

		public void setJPEGEncodeParam(JPEGEncodeParam param) {
			_param = (Param) param;
		}

		public void encode(BufferedImage image) throws IOException {
			ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
			ImageWriteParam writeParam = writer.getDefaultWriteParam();
			writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			writeParam.setCompressionQuality(_param._quality);
			// closing the image stream flushes it but leaves _dest open
			ImageOutputStream out = ImageIO.createImageOutputStream(_dest);
			try {
				writer.setOutput(out);
				writer.write(null, new IIOImage(image, null, null), writeParam);
			} finally {
				writer.dispose();
				out.close();
			}
		}
	}
}
