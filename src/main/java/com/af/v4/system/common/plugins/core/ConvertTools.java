/*
 * Encodes bytes as standard padded Base64 text using the basic encoder, with no line breaks.
 */
package com.af.v4.system.common.plugins.core;

import java.util.Base64;

/**
 * 转换工具
 */
public final class ConvertTools {
    private ConvertTools() {
    }

    public static String base64Encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
