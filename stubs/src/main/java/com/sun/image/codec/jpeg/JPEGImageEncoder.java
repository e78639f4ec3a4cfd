// Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder, removed from the JDK (no registry serves
// it). Only what the project uses; JPEGCodec hands the work on to javax.imageio.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Writes images as JPEG to the stream it was created for.
 */
public interface JPEGImageEncoder {
	JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image);

	void setJPEGEncodeParam(JPEGEncodeParam param);

	/** Writes the image; the stream is left open. */
	void encode(BufferedImage image) throws IOException;
}
