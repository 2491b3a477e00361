/*
 * Tests the Srb session, the client version check and the path and download-folder helpers
 * directly, without SRBFileManager. A session opened from the fixture's mdas folder lists, sizes
 * and describes the tree. An older client version is expected to fail a proxy login, and
 * getSRBPath and setDownloadDir are checked on sample values.
 */
package uk.ac.dl.srbapi.srb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.sdsc.grid.io.GeneralFile;
import edu.sdsc.grid.io.srb.SRBAccount;
import edu.sdsc.grid.io.srb.SRBException;

import java.io.File;

import org.junit.Test;

import uk.ac.dl.srbapi.cog.CogUtil;
import uk.ac.dl.srbapi.util.SRBTools;

public class SrbTest extends SrbFixture {

    private static String[] names(GeneralFile[] files) {
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getAbsolutePath();
        }
        return names;
    }

    @Test
    public void sessionListsAndDescribes() throws Exception {
        // A file in the home collection, so that ls with no argument has something to list there.
        write("home/user01.dom/mine.txt", "mine");
        Srb srb = new Srb(mdas.getPath());
        srb.connect("user01", "secret");
        assertArrayEquals(new String[]{"/home/user01.dom/mine.txt"}, names(srb.ls()));
        assertArrayEquals(new String[]{"/data/a.txt", "/data/b.txt", "/data/sub"}, names(srb.ls("/data")));
        assertEquals("/home/user01.dom", srb.getHome());
        assertEquals("user01", srb.getUser());
        assertTrue(srb.isFile("/data/a.txt"));
        assertFalse(srb.isFile("/data/sub"));
        // 5 + 6 + 3 bytes over the whole /data tree.
        assertEquals(14, srb.getSize("/data"));
        // ENCRYPT1 is the password login scheme, option 53 in SRBAccount.
        assertTrue(srb.toString(), srb.toString().contains("Auth type: ENCRYPT1"));
        srb.disconnect();
    }

    @Test
    public void oldJargonIsRefusedForProxyLookup() throws Exception {
        String version = SRBAccount.getVersion();
        // One patch level below the default v1.4.25; the version is static, so finally puts it
        // back for the other tests.
        SRBAccount.setVersion("SRB-3.4jargon_v1.4.19&G");
        try {
            new Srb().connect("srb.project.example", 5544, CogUtil.loadProxy(PROXY));
            fail("version 19");
        } catch (SRBException expected) {
        } finally {
            SRBAccount.setVersion(version);
        }
    }

    @Test
    public void pathsAndDownloadFolders() throws Exception {
        assertEquals("/home/a.b/x", SRBTools.getSRBPath("srb://srb.project.example:5544/home/a.b/x"));
        assertEquals("/home/a.b/x", SRBTools.getSRBPath("srb://user@srb.project.example/home/a.b/x"));
        assertEquals("/home/a.b/x", SRBTools.getSRBPath("/home/a.b/x"));

        File taken = tmp.newFolder("dl");
        // An existing folder is not reused: the expected result appends 0 to its path, while a
        // path not yet taken comes back unchanged.
        assertEquals(new File(taken.getPath() + "0"), SRBUtil.setDownloadDir(taken.getPath()));
        assertEquals(new File(root, "free"), SRBUtil.setDownloadDir(new File(root, "free").getPath()));
    }
}
