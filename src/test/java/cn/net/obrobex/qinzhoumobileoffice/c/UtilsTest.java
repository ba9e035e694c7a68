/*
 * Checks the app's helpers under Robolectric against fixed inputs, each test standing alone: URL
 * escaping, size labels, whole-stream reading and recursive deletion.
 */
package cn.net.obrobex.qinzhoumobileoffice.c;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** UrlEncoder, FileSizeFormatter, StreamReader and FileUtils as the app uses them. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void urlEncoderEscapesPercentFirstThenTheOtherSpecialCharacters() {
        // Each % in the input becomes %25 exactly once, and the escapes added afterwards stay
        // intact, so % must be escaped first; ~ is expected as lowercase %7e.
        assertEquals("50%25%2B%20a%2Fb%3Fc%23d%26e%3Df%7eg%40h", UrlEncoder.encodeSpecialChars("50%+ a/b?c#d&e=f~g@h"));
        // Chinese text and the dot pass through unchanged, and null gives an empty string.
        assertEquals("会议通知.txt", UrlEncoder.encodeSpecialChars("会议通知.txt"));
        assertEquals("", UrlEncoder.encodeSpecialChars(null));
    }

    @Test
    public void fileSizesShowWholeKilobytesBelowOneMegabyte() {
        // 1536 bytes is 1.5 KB but shows as 1K, so kilobytes are truncated; 1048575 bytes likewise
        // gives 1023K.
        assertEquals("1K", FileSizeFormatter.formatSize(1536));
        assertEquals("1023K", FileSizeFormatter.formatSize((1 << 20) - 1));
        // From 1048576 bytes up, sizes show in megabytes to one decimal: 1572864 / 1048576 = 1.5M.
        assertEquals("1.0M", FileSizeFormatter.formatSize(1 << 20));
        assertEquals("1.5M", FileSizeFormatter.formatSize(1572864));
    }

    @Test
    public void streamReaderGivesTheStreamsBytesAndNullOnAReadError() throws Exception {
        // 700 copies of 会 plus a space, at 4 UTF-8 bytes each, make 2800 bytes, and all of them
        // must come back.
        byte[] text = new String(new char[700]).replace("\0", "会 ").getBytes("UTF-8");
        assertArrayEquals(text, StreamReader.getInstance().readBytes(new ByteArrayInputStream(text)));
        assertNull(StreamReader.getInstance().readBytes(new InputStream() {
            public int read() throws IOException {
                throw new IOException("reset");
            }
        }));
    }

    @Test
    public void deleteDirectoryRemovesNestedFoldersAndFiles() throws Exception {
        File root = Files.createTempDirectory("GYMobileOfficeForPad").toFile();
        File nested = new File(root, "compressedImagesDirForUpload0");
        nested.mkdirs();
        Files.write(new File(nested, "test_image.jpg").toPath(), new byte[]{1, 2});
        Files.write(new File(root, "other.txt").toPath(), new byte[]{3});

        FileUtils.deleteDirectory(root.getPath(), true);

        assertFalse(root.exists());
        // A second call on the directory that no longer exists must not throw.
        FileUtils.deleteDirectory(root.getPath(), true);
    }
}
