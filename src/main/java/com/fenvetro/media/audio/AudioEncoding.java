/*
 * Codec families that AudioFormat constants combine with a sample rate.
 */
package com.fenvetro.media.audio;

public enum AudioEncoding {
    GSM, SPEEX
}
