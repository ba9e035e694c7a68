/*
 * Tests AttachmentDownloader, a singleton, against an OfficeServer over a copy of the data folder
 * that holds a file of SIZE bytes for file id F9. Listener records every progress value and the
 * final file or error, and its latch lets download() block until one of onSuccess and onError
 * runs. Each test gets a fresh temporary attachments folder, so saved files and isFileExists never
 * carry over. The tests cover progress rising to 100, cancelling on the first progress, an HTTP
 * error, a download whose listener is released mid-way and a name that would leave the folder.
 */
package cn.net.obrobex.qinzhoumobileoffice.c;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.net.obrobex.qinzhoumobileoffice.AppConfig;
import oaserver.OfficeServer;

import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.copyOfData;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules that attachment downloads rest on: the name check, the progress and the cancel of a download. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentDownloaderTest {

    /**
     * 1 << 20 is 1048576 bytes; onProgress checks the reported total against it.
     */
    private static final int SIZE = 1 << 20;
    private OfficeServer server;
    private String url;

    /** Records the callbacks; cancels on the first progress when asked to. */
    private static class Listener implements AttachmentDownloader.DownloadListener {
        final boolean cancel;
        final List<Integer> progress = new ArrayList<>();
        /**
         * One count: whichever of onSuccess and onError runs first releases the waiting test.
         */
        final CountDownLatch done = new CountDownLatch(1);
        File file;
        String error;

        Listener(boolean cancel) {
            this.cancel = cancel;
        }

        public void onDownloadStart() {
        }

        public void onProgress(long total, int percent) {
            assertEquals(SIZE, total);
            // Cancels only once, on the first progress report, before recording it.
            if (cancel && progress.isEmpty()) {
                AttachmentDownloader.getInstance().cancel();
            }
            progress.add(percent);
        }

        public void onSuccess(File newFile) {
            file = newFile;
            done.countDown();
        }

        public void onError(String errorMsg) {
            error = errorMsg;
            done.countDown();
        }
    }

    @Before
    public void setUp() throws Exception {
        File data = copyOfData();
        // The file written under the data copy is what fileid=F9 in the URL fetches, SIZE zero
        // bytes long.
        Files.write(new File(data, "attachments/U1001/{F9}{big}{1}.bin").toPath(), new byte[SIZE]);
        server = new OfficeServer(data, 0);
        url = "http://127.0.0.1:" + server.port() + "/Foundation/easyFile/FileDownload.aspx?fileid=F9";
        // A new temporary folder per test keeps files from earlier tests out of isFileExists.
        AppConfig.attachmentDirectory = Files.createTempDirectory("Attachments").toString();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Listener download(String name, boolean cancel) throws Exception {
        Listener listener = new Listener(cancel);
        AttachmentDownloader.getInstance().download(url, name, listener);
        // await returns false after 10 seconds, failing the test instead of hanging on a callback
        // that never comes.
        assertTrue(listener.done.await(10, TimeUnit.SECONDS));
        return listener;
    }

    @Test
    public void progressRisesTo100AndTheFileIsSaved() throws Exception {
        Listener listener = download("big.bin", false);

        assertNull(listener.error);
        assertEquals(SIZE, listener.file.length());
        // Each progress value is no lower than the one before it.
        for (int i = 1; i < listener.progress.size(); i++) {
            assertTrue(listener.progress.get(i - 1) <= listener.progress.get(i));
        }
        assertEquals(100, (int) listener.progress.get(listener.progress.size() - 1));
        assertTrue(AttachmentDownloader.getInstance().isFileExists("big.bin"));
    }

    @Test
    public void aCancelledDownloadEndsInAnError() throws Exception {
        Listener listener = download("big.bin", true);

        assertNull(listener.file);
        assertTrue(listener.error != null);
        assertFalse(AttachmentDownloader.getInstance().isFileExists("big.bin"));
    }

    @Test
    public void anErrorStatusIsAnErrorAndSavesNothing() throws Exception {
        // F404 names no file on the server, so it answers 404.
        url = url.replace("F9", "F404");
        Listener listener = download("big.bin", false);

        assertEquals("HTTP 404", listener.error);
        assertFalse(AttachmentDownloader.getInstance().isFileExists("big.bin"));
    }

    @Test
    public void aDownloadReleasedByItsScreenIsSavedWithoutCallingBack() throws Exception {
        // Releasing inside the first progress means no later callback runs and the latch is never
        // counted down, so the test polls the file size instead.
        Listener listener = new Listener(false) {
            public void onProgress(long total, int percent) {
                AttachmentDownloader.getInstance().release();
            }
        };
        AttachmentDownloader.getInstance().download(url, "big.bin", listener);
        waitFor(() -> new File(AppConfig.attachmentDirectory, "big.bin").length() == SIZE);
    }

    @Test
    public void aNameOutsideTheAttachmentsFolderIsRefused() throws Exception {
        // The name climbs out of the attachments folder, so the download is refused with an error
        // naming it and nothing is written in the parent folder.
        Listener listener = download("../outside.bin", false);

        assertEquals("Invalid attachment name: ../outside.bin", listener.error);
        assertFalse(new File(AppConfig.attachmentDirectory, "../outside.bin").exists());
        assertFalse(AttachmentDownloader.getInstance().isFileExists("../outside.bin"));
    }
}
