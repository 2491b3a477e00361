/*
 * Runs SRBFileManagerThread downloads on the fixture tree in their own thread. thread() sets the
 * url and a byte count, where 0 has the thread look the size up, and logs in by password; finish()
 * starts it, waits at most ten seconds and requires the finished flag. The tests check the stored
 * file or exception, progress and rate figures, stopping mid-download, and that the helper threads
 * end.
 */
package uk.ac.dl.srbapi.srb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.sdsc.grid.io.srb.SRBException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;

public class SRBFileManagerThreadTest extends SrbFixture {

    private static final String URL = "srb://srb.project.example/data";

    private static SRBFileManagerThread thread(String url, long bytes) throws Exception {
        SRBFileManagerThread th = new SRBFileManagerThread();
        th.setSRBFile(url, bytes);
        th.setCredentials("user01", "secret");
        return th;
    }

    private static SRBFileManagerThread finish(SRBFileManagerThread th) throws Exception {
        th.start();
        th.join(10000);
        assertTrue(th.isFinished());
        return th;
    }

    @Test
    public void downloadsInItsOwnThreadWithProgress() throws Exception {
        SRBFileManagerThread th = finish(thread(URL, 0));
        assertNull(th.getException());
        assertEquals(Arrays.asList("data/a.txt", "data/b.txt", "data/sub/c.txt"), zipEntries(th.getFile()));
        assertEquals(14, th.getTotalSize());
        // After completion the figure is 99, not 100, because the percentage is held within 1 to
        // 99, as the rounding test shows.
        assertEquals(99, th.getPercentageComplete());
        assertTrue(th.getTimeStats(), th.getTimeStats().contains("SRB Download time"));

        // a destination that an earlier setSRBFile gave is not kept
        th = thread(URL + "/b.txt", 0);
        th.setSRBFile(URL + "/b.txt", tmp.newFile("old.txt"));
        th.setSRBFile(URL + "/a.txt", 1234);
        finish(th);
        assertEquals("a.txt", th.getFile().getName());
        assertEquals("hello", read(th.getFile()));
        // The total is the 1234 passed in, not the real 5 bytes, because a size that is given
        // skips the lookup.
        assertEquals(1234, th.getTotalSize());
    }

    @Test
    public void stopDownloadEndsThreadAndDeletesPartialFiles() throws Exception {
        File pipe = new File(root, "slow/pipe");
        pipe.getParentFile().mkdir();
        // reading the pipe blocks the download until a writer opens it
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Set<String> before = scratch();
        SRBFileManagerThread th = thread(URL.replace("data", "slow"), 0);
        th.start();
        // Waits up to 500 × 20 ms, ten seconds, for a new scratch folder, the sign that the
        // download has begun and is blocked on the pipe.
        for (int i = 0; i < 500 && scratch().equals(before); i++) {
            Thread.sleep(20);
        }
        th.stopDownload();
        // Opening the pipe for writing and closing it lets the blocked read end, so the thread can
        // act on the stop.
        new RandomAccessFile(pipe, "rw").close();
        th.join(10000);
        assertFalse(th.isAlive());
        assertTrue(th.isFinished());
        assertNull(th.getException());
        assertNull(th.getFile());
        // A stopped download is expected to leave no file, no exception and no scratch entries
        // behind.
        assertEquals(before, scratch());
    }

    /** The counter threads of SRBFileManagerThreads now alive. */
    private static long counters() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getEnclosingClass() == SRBFileManagerThread.class).count();
    }

    @Test
    public void failureIsStoredAndFinishes() throws Exception {
        // with the size given, the missing file fails in the transfer, not in the size lookup
        SRBFileManagerThread th = finish(thread(URL + "/missing", 5));
        assertTrue(th.getException() instanceof FileNotFoundException);
        th = thread(URL, 0);
        th.setCredentials("user01", "wrong");
        assertTrue(finish(th).getException() instanceof SRBException);
        // the counter threads end too
        for (int i = 0; i < 30 && counters() > 0; i++) {
            // Polls up to 30 × 100 ms, three seconds, for them to end.
            Thread.sleep(100);
        }
        assertEquals(0, counters());
    }

    @Test
    public void percentageIsRoundedIntoOneTo99() throws Exception {
        SRBFileManagerThread th = thread(URL, 1000);
        long[][] cases = {{1, 1}, {500, 50}, {996, 99}, {1000, 99}};
        for (long[] c : cases) {
            // setSize gives the bytes done against the total of 1000: 1 is 0.1% raised to 1, 500
            // gives 50, and 996 or 1000 are held at 99.
            th.setSize(c[0]);
            assertEquals(c[1], th.getPercentageComplete());
        }
        // With a total of 0 the result is still 1.
        assertEquals(1, thread(URL, 0).getPercentageComplete());
    }

    @Test
    public void timeStatsNeedADownloadAndKeepRateFractions() throws Exception {
        SRBFileManagerThread th = thread(URL, 1000000);
        assertEquals("No details avaliable", th.getTimeStats());
        // The fields are set directly from the same package: 1000 ms between start and end for
        // 1,000,000 bytes gives 7.63, which equals 8,000,000 bits over 1,048,576 per second.
        th.starttime = 1;
        th.findsizetime = 1;
        th.totaltime = 1001;
        assertEquals(7.63f, th.getDownloadRate(), 0.01f);
        assertEquals(7.63f, th.getSRBDownloadRate(), 0.01f);
    }
}
