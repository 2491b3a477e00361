/*
 * Drives SRBFileManager through urls on the tree that SrbFixture builds before each test:
 * data/a.txt holding "hello", data/b.txt "world!" and data/sub/c.txt "sub". Most tests log in by
 * user and password through manager(), then check downloaded files, zip entry names, sizes, access
 * flags and uploads on disk under root. Leftover scratch folders are caught by comparing scratch()
 * before and after a call. Which home collection an upload lands in shows which user the server
 * logged in.
 */
package uk.ac.dl.srbapi.srb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.sdsc.grid.io.srb.SRBException;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;

import uk.ac.dl.srbapi.util.AccessInfo;

public class SRBFileManagerTest extends SrbFixture {

    /**
     * The url carries a host and port, but the tests expect only its path, /data, to pick the
     * folder under root.
     */
    private static final String URL = "srb://srb.project.example:5544/data";

    @Test
    public void downloadsOneFileUnzippedOrZipped() throws Exception {
        File file = manager().getSRBFile(URL + "/a.txt");
        assertEquals("a.txt", file.getName());
        assertEquals("hello", read(file));

        // A fresh manager with zipping on returns even a single file as a zip holding that one
        // entry.
        SRBFileManager zipping = manager();
        zipping.setZipeFile(true);
        assertEquals(Arrays.asList("a.txt"), zipEntries(zipping.getSRBFile(URL + "/a.txt")));
    }

    @Test
    public void downloadsFolderOrSeveralUrlsAsOneZip() throws Exception {
        SRBFileManager manager = manager();
        manager.getSRBFile(URL + "/a.txt");
        Set<String> before = scratch();
        // the same manager, after a single file, zips the folder and removes its scratch folder
        File zip = manager.getSRBFile(new String[]{URL});
        assertEquals(Arrays.asList("data/a.txt", "data/b.txt", "data/sub/c.txt"), zipEntries(zip));
        // The new zip is expected to be the only new scratch entry, so the folder the download
        // used must be gone.
        before.add(zip.getName());
        assertEquals(before, scratch());

        // Several file urls are zipped as flat entries named by file, while a folder url keeps its
        // own name as the entry prefix.
        assertEquals(Arrays.asList("a.txt", "b.txt"), zipEntries(manager().getSRBFile(new String[]{URL + "/a.txt", URL + "/b.txt"})));

        SRBFileManager filesOnly = manager();
        // With folder-files-only set, c.txt in the sub folder is left out and only the folder's
        // direct files are zipped.
        filesOnly.setFolderFilesOnly(true);
        assertEquals(Arrays.asList("data/a.txt", "data/b.txt"), zipEntries(filesOnly.getSRBFile(new String[]{URL})));
    }

    @Test
    public void downloadsIntoNamedFile() throws Exception {
        File dest = tmp.newFile("one.txt");
        SRBFileManager manager = manager();
        manager.getSRBFile(URL + "/b.txt", dest);
        assertEquals("world!", read(dest));
        // later calls on the same manager, one failing and one without a destination, leave it be
        try {
            manager.getSRBFile(URL + "/missing");
            fail("missing");
        } catch (FileNotFoundException expected) {
        }
        assertEquals("hello", read(manager.getSRBFile(URL + "/a.txt")));
        assertEquals("world!", read(dest));

        Set<String> before = scratch();
        File zip = new File(tmp.getRoot(), "all.zip");
        // A file url and a folder url mixed: the file goes in at the top level and the folder
        // under data/, the given zip is returned, and no scratch entry is left behind.
        assertEquals(zip, manager().getSRBFile(new String[]{URL + "/a.txt", URL}, zip));
        assertEquals(Arrays.asList("a.txt", "data/a.txt", "data/b.txt", "data/sub/c.txt"), zipEntries(zip));
        assertEquals(before, scratch());
    }

    @Test
    public void totalSizeOfTreesAndUrlsOnEachCall() throws Exception {
        SRBFileManager manager = manager();
        // 14 bytes is 5 for "hello", 6 for "world!" and 3 for "sub"; asking twice must give 14
        // again, so no total may carry over between calls.
        assertEquals(14, manager.getTotalSRBSize(URL));
        assertEquals(14, manager.getTotalSRBSize(URL));
        // 11 is 5 plus 6 for the two files named.
        assertEquals(11, manager.getTotalSRBSize(new String[]{URL + "/a.txt", URL + "/b.txt"}));
    }

    @Test
    public void checkAccessMarksEachEntry() throws Exception {
        // Clearing the read bit for everyone, the owner included, makes canRead of the backing
        // file false.
        write("data/locked.txt", "x").setReadable(false, false);
        AccessInfo[] info = new AccessInfo[3];
        String[] urls = {URL + "/a.txt", URL + "/missing.txt", URL + "/locked.txt"};
        for (int i = 0; i < info.length; i++) {
            info[i] = new AccessInfo();
            info[i].setSrbUrl(urls[i]);
            // Each flag starts opposite to its expected result, so checkAccess must write every
            // one: index 0 starts false and must become true, the others start true and must
            // become false.
            info[i].setRead(i != 0);
        }
        manager().checkAccess(Arrays.asList(info));
        assertTrue(info[0].isRead());
        assertFalse(info[1].isRead());
        assertFalse(info[2].isRead());
    }

    @Test
    public void putsFileIntoPathOrHome() throws Exception {
        File local = tmp.newFile("up.txt");
        manager().putFile(local, "srb://srb.project.example:5544/data", "put.txt");
        assertTrue(new File(root, "data/put.txt").isFile());
        // An empty path is expected to put the file into the home collection that the fixture's
        // .MdasEnv names, /home/user01.dom.
        manager().putFile(local, "", "home.txt");
        assertTrue(new File(root, "home/user01.dom/home.txt").isFile());
    }

    /** Uploads into the home collection, which tells who the server logged in. */
    private void assertHome(SRBFileManager manager, String home) throws Exception {
        // Deleting the uploaded file both checks where it went and removes it, so the helper can
        // be called again on the same tree.
        manager.putFile(tmp.newFile(), "", "who");
        assertTrue(home, new File(root, home + "/who").delete());
    }

    @Test
    public void eachConnectionTypeReachesTheServerAsTheUser() throws Exception {
        // Type 1 with no location is expected to read the global .MdasEnv that the fixture set,
        // whose home is /home/user01.dom.
        SRBFileManager byDefault = new SRBFileManager();
        byDefault.setCredentials(1);
        assertHome(byDefault, "home/user01.dom");

        File other = tmp.newFolder("other");
        // This .MdasEnv names only a user and a home, so an upload landing in /home/other shows
        // that the manager read its own location.
        Files.write(new File(other, ".MdasEnv").toPath(), "srbUser 'user01'\nmdasCollectionName '/home/other'\n".getBytes());
        Files.write(new File(other, ".MdasAuth").toPath(), "secret".getBytes());
        SRBFileManager local = new SRBFileManager(other.getPath());
        local.setCredentials(1);
        assertHome(local, "home/other");
        // the local location belongs to that manager alone
        byDefault = new SRBFileManager();
        byDefault.setCredentials(1);
        assertHome(byDefault, "home/user01.dom");

        // Points the proxy location at the sample proxy for the portal case, and is cleared in
        // finally so later tests do not see it.
        System.setProperty("X509_USER_PROXY", PROXY.getPath());
        try {
            SRBFileManager portal = new SRBFileManager();
            portal.setCredentials(2);
            assertHome(portal, "home/user01.dom");
        } finally {
            System.clearProperty("X509_USER_PROXY");
        }

        SRBFileManager userProxy = new SRBFileManager();
        userProxy.setCredentials("user01", PROXY);
        assertHome(userProxy, "home/user01.dom");

        assertHome(manager(), "home/user01.dom");

        SRBFileManager hostProxy = new SRBFileManager();
        hostProxy.setCredentials("srb.project.example", 5544, PROXY);
        // Logging in by host, port and proxy, the expected home has no domain suffix.
        assertHome(hostProxy, "home/user01");

        hostProxy.setDefaultUser("user01");
        hostProxy.setDefaultPass("secret");
        hostProxy.setDefaultDomain("grid");
        // Once a default user, password and domain are set, the domain grid is expected in the
        // home name.
        assertHome(hostProxy, "home/user01.grid");

        // the firewall range is the one each new Srb is given
        hostProxy.setFireWallPorts(64100, 64200);
        assertEquals(64100, GenericSRB.MIN_PORT);
        assertEquals(64200, GenericSRB.MAX_PORT);
        // Puts the range back to the values in Constants, since the ports are static and later
        // tests share them.
        hostProxy.setFireWallPorts(64000, 65250);
    }

    @Test
    public void argumentsAndCredentialsAreCheckedFirst() throws Exception {
        // With srb.root cleared there is no server tree, so the expected IllegalStateException has
        // to come from the credentials check before any connection is tried.
        System.clearProperty("srb.root");
        try {
            new SRBFileManager().getSRBFile(URL);
            fail("no credentials");
        } catch (IllegalStateException expected) {
        }
        // A null array, an empty array, an array holding null and an array holding an empty url
        // must each be refused with IllegalArgumentException.
        for (String[] urls : new String[][]{null, {}, {null}, {""}}) {
            try {
                manager().getSRBFile(urls);
                fail(Arrays.toString(urls));
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void missingEmptyOrUnreadableFilesAreRefused() throws Exception {
        new File(root, "empty").mkdir();
        write("data/locked.txt", "x").setReadable(false, false);
        // Bare paths are used, since getSRBPath passes them through; a missing path and an empty
        // folder give FileNotFoundException, while a locked file, or a folder that holds one,
        // gives ReadAccessException.
        String[][] cases = {{"/missing", "FileNotFoundException"}, {"/empty", "FileNotFoundException"},
            {"/data/locked.txt", "ReadAccessException"}, {"/data", "ReadAccessException"}};
        for (String[] c : cases) {
            try {
                manager().getSRBFile(c[0]);
                fail(c[0]);
            } catch (FileNotFoundException | ReadAccessException e) {
                assertEquals(c[0], c[1], e.getClass().getSimpleName());
            }
        }
    }

    @Test
    public void refusedLoginsReachTheCaller() throws Exception {
        // Replaces the fixture's mapping with one for a different DN, so this login is expected to
        // fail with NoAccessToDataStorage.
        write("grid-mapfile", "\"/C=UK/O=eScience/CN=someone\" user01\n");
        SRBFileManager unmapped = new SRBFileManager();
        unmapped.setCredentials("srb.project.example", 5544, PROXY);
        unmapped.setDefaultUser("user01");
        unmapped.setDefaultPass("secret");
        unmapped.setDefaultDomain("dom");
        try {
            unmapped.getSRBFile(URL);
            fail("DN not mapped");
        } catch (NoAccessToDataStorage expected) {
        }

        SRBFileManager wrong = new SRBFileManager();
        // A wrong password is expected to reach the caller as the library's own SRBException.
        wrong.setCredentials("user01", "wrong");
        try {
            wrong.getTotalSRBSize(URL);
            fail("wrong password");
        } catch (SRBException expected) {
        }
    }
}
