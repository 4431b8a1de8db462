package com.fenvetro.qd.util;

import com.fenvetro.io.ByteArrayInput;

/**
 * Second name of {@link ByteArrayInput}.
 */
public class ByteArrayDataInput extends ByteArrayInput {
}
