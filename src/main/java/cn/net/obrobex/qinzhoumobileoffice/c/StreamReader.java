package cn.net.obrobex.qinzhoumobileoffice.c;

import java.io.InputStream;

/**
 *
 * 单例模式
 * 数据流数据读取类
 */

public class StreamReader {

    private static StreamReader instance = new StreamReader();

    public static StreamReader getInstance() {
        if (instance == null) {
            instance = new StreamReader();
            return instance;
        }
        return instance;
    }

    /**
     * Each 1024-byte chunk is decoded with the platform charset and trimmed, so whitespace at
     * chunk edges is dropped. Returns null on any read error.
     */
    public byte[] readBytes(InputStream inputStream) {
        String result = "";
        byte[] buffer = new byte[1024];
        int length = 0;
        try {
            while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
                result += new String(buffer, 0, length).trim();
            }
            return result.getBytes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
