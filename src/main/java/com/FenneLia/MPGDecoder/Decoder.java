/*
 * Source of interleaved 16-bit PCM samples, with rate, channel count and release.
 */
package com.FenneLia.MPGDecoder;

public interface Decoder
{
	public void dispose();
	public int getNumChannels();
	public int getRate();
	public int readSamples(short[] buffer);
}
