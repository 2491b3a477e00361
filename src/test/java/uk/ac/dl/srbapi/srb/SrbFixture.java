/*
 * Gives each SRB test a fresh server tree and account. Before each test it fills a temp folder
 * with a users file, a grid-mapfile and three data files, writes .MdasEnv and .MdasAuth into a
 * second folder, and points the srb.root property and the global mdas location at them. After each
 * test both are cleared. The helpers write and read files, list scratch download entries and sort
 * zip entry names.
 */
package uk.ac.dl.srbapi.srb;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import uk.ac.dl.srbapi.util.Constants;

/**
 * Makes, in a temp folder, an SRB folder for the JARGON stand-in (srb.root) and a .MdasEnv for
 * it, set as the global mdas location.
 */
public abstract class SrbFixture {

    /**
     * A relative path, so it resolves against the working directory the tests run in.
     */
    static final File PROXY = new File("stubs/sample/x509up_u_user01");
    /**
     * The DN that the grid-mapfile maps to user01.
     */
    static final String DN = "/C=UK/O=eScience/CN=user01";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File root, mdas;

    @Before
    public void makeServer() throws IOException {
        root = tmp.newFolder("srb");
        // The password user01 logs in with; manager() and .MdasAuth both use it.
        write("users.properties", "user01=secret\n");
        write("grid-mapfile", "\"" + DN + "\" user01\n");
        // 5, 6 and 3 bytes, 14 in all, which the size tests rely on.
        write("data/a.txt", "hello");
        write("data/b.txt", "world!");
        write("data/sub/c.txt", "sub");
        mdas = tmp.newFolder("mdas");
        Files.write(new File(mdas, ".MdasEnv").toPath(),
                "srbUser 'user01'\nmdasDomainName 'dom'\nmdasCollectionName '/home/user01.dom'\n".getBytes());
        Files.write(new File(mdas, ".MdasAuth").toPath(), "secret\n".getBytes());
        System.setProperty("srb.root", root.getPath());
        GenericSRB.setGlobalMdasLocation(mdas.getPath());
    }

    @After
    public void resetServer() {
        // Cleared so that the next test, or one that builds its own account, does not inherit this
        // location.
        GenericSRB.setGlobalMdasLocation((String) null);
        System.clearProperty("srb.root");
    }

    File write(String path, String text) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** The scratch download folders and zips now in the temp folder. */
    static Set<String> scratch() {
        File prefix = new File(Constants.DOWNLOAD_DIR);
        // Matches each entry in the temp folder whose name starts with the download prefix, so the
        // folders with random suffixes and the zips made from them are both counted.
        return new HashSet<String>(Arrays.asList(prefix.getParentFile().list((d, n) -> n.startsWith(prefix.getName()))));
    }

    static List<String> zipEntries(File zip) throws IOException {
        List<String> names = new ArrayList<String>();
        try (ZipFile file = new ZipFile(zip)) {
            file.stream().forEach(e -> names.add(e.getName()));
        }
        // Sorted so that tests can compare entry names without depending on the order inside the
        // zip.
        Collections.sort(names);
        return names;
    }

    /** A manager logged in with user and password. */
    static SRBFileManager manager() {
        SRBFileManager manager = new SRBFileManager();
        manager.setCredentials("user01", "secret");
        return manager;
    }
}
