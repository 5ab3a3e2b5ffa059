package com.esri.cgac;

public interface IImageKeys
{
	/** Encoder icon key. */
	public static final String ENCODER = "/icons/encoder64x64.png";
	/** Decoder icon key. */
	public static final String DECODER = "/icons/decoder64x64.png";
}
