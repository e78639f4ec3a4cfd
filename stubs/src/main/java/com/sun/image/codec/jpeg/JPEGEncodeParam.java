// Stand-in for com.sun.image.codec.jpeg.JPEGEncodeParam, removed from the JDK (no registry serves
// it). Only what the project uses; JPEGCodec hands the work on to javax.imageio.
package com.sun.image.codec.jpeg;

/**
 * Settings for a JPEGImageEncoder.
 */
public interface JPEGEncodeParam {
	/**
	 * @param quality compression quality from 0.0 (smallest file) to 1.0 (best image).
	 * @param forceBaseline whether the quantization tables must stay within baseline JPEG;
	 *        javax.imageio's writer always writes baseline tables.
	 */
	void setQuality(float quality, boolean forceBaseline);
}
