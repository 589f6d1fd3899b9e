/*
 * Checks EFTApplet's local file calls in a fresh temporary folder for each test. The folder holds
 * a.txt (5 bytes), sub/b.bin (300 bytes), a one-byte .hidden file and an empty folder. Answers are
 * strings of the form "[OK]", "[OK][value]" or "![CODE][message]", so the tests compare whole
 * answers or their prefixes.
 */
package seltavio.eft.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;

/** The local file calls of EFTApplet, on real files. */
public class LocalFilesTest extends UnlockedAppletTest
{
    private File dir;

    @Before
    public void files() throws Exception
    {
        dir = AppletFixture.folder("local");
        AppletFixture.write(new File(dir, "a.txt"), "hello".getBytes());
        AppletFixture.write(new File(dir, "sub/b.bin"), new byte[300]);
        AppletFixture.write(new File(dir, ".hidden"), "h".getBytes());
        new File(dir, "empty").mkdir();
        // Other tests turn hidden filtering on for the shared applet, so each test here starts
        // with it off.
        applet.setLocalHiddenFilter("false");
    }

    private String path(String name)
    {
        return new File(dir, name).getPath();
    }

    @Test
    public void renameLocal()
    {
        assertEquals("[OK]", applet.renameLocal(path("a.txt"), path("c.txt")));
        assertTrue(new File(dir, "c.txt").isFile());
        assertFalse(new File(dir, "a.txt").exists());
        // A missing source is caught before the rename and answers CANNOTRENAME with a message.
        assertTrue(applet.renameLocal(path("missing"), path("d")).startsWith("![CANNOTRENAME]["));
    }

    @Test
    public void deleteLocal()
    {
        assertEquals("[OK]", applet.deleteLocal(path("a.txt"), "false"));
        assertFalse(new File(dir, "a.txt").exists());
        // Without recursion, a folder with content is refused and left intact; with "true" it goes
        // together with its content.
        assertTrue(applet.deleteLocal(path("sub"), "false").startsWith("![CANNOTDELETE]"));
        assertTrue(new File(dir, "sub/b.bin").exists());
        assertEquals("[OK]", applet.deleteLocal(path("sub"), "true"));
        assertFalse(new File(dir, "sub").exists());
    }

    @Test
    public void copyLocalFile() throws Exception
    {
        assertEquals("[OK]", applet.copyLocalFile(path("a.txt"), path("copy.txt")));
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "copy.txt").toPath())));
        assertTrue(new File(dir, "a.txt").exists());
    }

    @Test
    public void makeLocalDirectory()
    {
        assertEquals("[OK]", applet.makeLocalDirectory(path("x/y")));
        assertTrue(new File(dir, "x/y").isDirectory());
        // The folder exists by now, so a second request fails.
        assertTrue(applet.makeLocalDirectory(path("x/y")).startsWith("![CANNOTMAKEDIRECTORY]"));
    }

    @Test
    public void listLocalAndHiddenFilter()
    {
        String all = applet.listLocal(dir.getPath());
        // Entries read "[path|file or dir|size|time|type]", with size -1 for folders, joined by
        // "**". The four entries (a.txt, sub, .hidden, empty) split into four parts.
        assertTrue(all, all.contains("[" + path("a.txt") + "|file|5|"));
        assertTrue(all, all.contains("[" + path("sub") + "|dir|-1|"));
        assertTrue(all, all.contains(path(".hidden")));
        assertEquals(4, all.split("\\*\\*").length);
        assertEquals("[OK]", applet.setLocalHiddenFilter("true"));
        assertFalse(applet.listLocal(dir.getPath()).contains(".hidden"));
        applet.setLocalHiddenFilter("false");
        assertTrue(applet.listLocal(dir.getPath()).contains(".hidden"));
        // A file is not a folder, so listing it fails.
        assertTrue(applet.listLocal(path("a.txt")).startsWith("![CANNOTLIST]"));
    }

    @Test
    public void directoriesAndRoots()
    {
        // Home and temporary folders answer with the absolute path alone.
        assertEquals("[OK][" + new File(System.getProperty("user.home")).getAbsolutePath() + "]", applet.getLocalHomeDirectory());
        assertEquals("[OK][" + new File(System.getProperty("java.io.tmpdir")).getAbsolutePath() + "]", applet.getLocalTemporaryDirectory());
        assertTrue(applet.getLocalDefaultDirectory().startsWith("[OK][/"));
        // Expects a system whose single root is /, listed as a folder with an empty content type.
        assertEquals("[OK][[/|dir|-1|" + new File("/").lastModified() + "|]]", applet.listLocalRoots());
    }

    @Test
    public void infoLocal()
    {
        File a = new File(dir, "a.txt");
        // The content type comes from the file name, here text/plain.
        assertEquals("[OK][" + a.getPath() + "|file|5|" + a.lastModified() + "|text/plain]", applet.infoLocal(a.getPath()));
        assertTrue(applet.infoLocal(path("missing")).startsWith("![CANNOTGETINFO]["));
    }

    @Test
    public void infoLocalDirectoryAddsUpItsFiles()
    {
        // The total is 5 + 300 + 1 = 306 bytes. With hidden files filtered, .hidden drops out and
        // 305 remain.
        assertTrue(applet.infoLocalDirectory(dir.getPath()).startsWith("[OK][" + dir.getPath() + "|dir|306|"));
        applet.setLocalHiddenFilter("true");
        assertTrue(applet.infoLocalDirectory(dir.getPath()).startsWith("[OK][" + dir.getPath() + "|dir|305|"));
    }

    @Test
    public void getFolderDisplayName()
    {
        assertEquals("[OK][sub]", applet.getFolderDisplayName(path("sub")));
    }

    @Test
    public void compressLocalDirectory() throws Exception
    {
        applet.setLocalHiddenFilter("true");
        File zip = new File(dir.getParentFile(), dir.getName() + ".zip");
        // Compression runs as a queue item: the call answers its id, and the test waits for status
        // 1. Hidden filtering is on, so .hidden is left out, while the empty folder is kept as the
        // entry empty/.
        String id = AppletFixture.id(applet.compressLocalDirectory(dir.getPath(), zip.getPath(), "9"));
        AppletFixture.await(applet, id, 1);
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip))
        {
            z.stream().forEach(e -> names.add(e.getName()));
            assertEquals(300, z.getEntry("sub/b.bin").getSize());
        }
        Collections.sort(names);
        assertEquals(List.of("a.txt", "empty/", "sub/b.bin"), names);
        // Compressing again onto the existing archive ends in status 3.
        String again = AppletFixture.id(applet.compressLocalDirectory(dir.getPath(), zip.getPath(), "9"));
        AppletFixture.await(applet, again, 3);
        File emptyZip = new File(dir, "empty.zip");
        // Either final status ends the wait, but the empty folder must reach status 1 and give an
        // archive with no entries.
        String status = AppletFixture.await(applet, AppletFixture.id(applet.compressLocalDirectory(path("empty"), emptyZip.getPath(), "9")), 1, 3);
        assertTrue(status, status.startsWith("[OK][1|"));
        try (ZipFile z = new ZipFile(emptyZip))
        {
            assertEquals(0, z.size());
        }
    }
}
