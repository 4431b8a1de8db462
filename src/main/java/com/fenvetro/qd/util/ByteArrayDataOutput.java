package com.fenvetro.qd.util;

import com.fenvetro.io.ByteArrayOutput;

/**
 * Second name of {@link ByteArrayOutput}.
 */
public class ByteArrayDataOutput extends ByteArrayOutput {
}
