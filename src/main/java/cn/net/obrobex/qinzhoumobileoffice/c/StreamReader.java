/*
 * Reads an InputStream to its end into a byte array in 1024-byte chunks, through a single shared
 * instance.
 */
package cn.net.obrobex.qinzhoumobileoffice.c;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 *
 * 单例模式
 * 数据流数据读取类
 */

public class StreamReader {

    private static StreamReader instance = new StreamReader();

    public static StreamReader getInstance() {
        // The field is set eagerly, so this branch only rebuilds the instance if it was somehow
        // null.
        if (instance == null) {
            instance = new StreamReader();
            return instance;
        }
        return instance;
    }

    /**
     * Returns the stream's bytes as they are, or null on any read error.
     */
    public byte[] readBytes(InputStream inputStream) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;
        try {
            // Only `length` bytes are copied each time, so a short read adds no stale buffer
            // bytes. The stream is not closed here; the caller owns it.
            while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
                result.write(buffer, 0, length);
            }
            return result.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
