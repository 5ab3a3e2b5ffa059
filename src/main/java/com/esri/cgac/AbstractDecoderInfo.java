package com.esri.cgac;

/**
 * Meta information about a CGA decoder.
 */
public abstract class AbstractDecoderInfo extends AbstractCodecInfo {

    /**
     * Adds nothing to AbstractCodecInfo beyond marking the codec as a decoder.
     */
    public AbstractDecoderInfo(String id) {
        super(id);
    }
}
