/*
 * Exercises FileUtils in a JUnit temporary folder. Text is written in a named charset, either
 * replacing or appending, then read back whole or by lines, with null for a missing file. A folder
 * tree is then copied, and in the copy files are listed, searched, sized, hashed, moved and
 * deleted.
 */
package com.draronex.diagnostic.fwcom.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * File names go into a sorted set, so the checks hold whatever order the listing returns.
     */
    private static TreeSet<String> names(List<File> files) {
        TreeSet<String> names = new TreeSet<>();
        for (File f : files) {
            names.add(f.getName());
        }
        return names;
    }

    @Test
    public void textWrittenIsReadBack() {
        // Folders a and b do not exist yet, so a true result means writeFile created them.
        String path = tmp.getRoot() + "/a/b/Timestamp.json";
        assertTrue(FileUtils.writeFile(path, "\u8f66\u901f\n1", false, "GBK"));
        assertTrue(FileUtils.writeFile(path, "\n2", true, "GBK"));
        assertEquals("\u8f66\u901f\n1\n2", FileUtils.readAllText(new File(path), "GBK"));
        FileUtils.writeFile(path, "x\ny", false, "");
        assertEquals(Arrays.asList("x", "y"), FileUtils.readAllLine(path));
        assertNull(FileUtils.readAllText(new File(tmp.getRoot(), "missing"), ""));
        assertNull(FileUtils.readAllLine(tmp.getRoot() + "/missing"));
    }

    @Test
    public void foldersCopyListFindMoveAndDelete() throws Exception {
        String src = tmp.getRoot() + "/src";
        FileUtils.writeFile(src + "/V1.00/EN_func.pdf", "pdf", false, "");
        FileUtils.writeFile(src + "/V1.00/sub/CAR.CFG", "cfg", false, "");
        FileUtils.writeFile(src + "/pack.ZIP", "0123456789", false, "");
        String dst = tmp.getRoot() + "/dst";
        assertTrue(FileUtils.copyFolder(src, dst));

        // getListFiles descends into subfolders and returns only files; getDirs returns the
        // folders at every depth.
        assertEquals(new TreeSet<>(Arrays.asList("CAR.CFG", "EN_func.pdf", "pack.ZIP")),
                names(FileUtils.getListFiles(dst, null)));
        assertEquals(new TreeSet<>(Arrays.asList("V1.00", "sub")), names(FileUtils.getDirs(dst, null)));
        // extension with or without its dot, case ignored; the prefix too
        assertEquals(1, FileUtils.findFiles(dst, null, "zip").length);
        assertEquals(1, FileUtils.findFiles(dst + "/V1.00/sub", null, ".cfg").length);
        // The prefix matches even though its case differs from EN_func.pdf.
        assertEquals(1, FileUtils.findFiles(dst + "/V1.00", "en_func.pdf", "").length);
        assertEquals(0, FileUtils.findFiles(dst + "/V1.00", "de_func.pdf", "").length);

        assertEquals(10, FileUtils.getFileSize(dst + "/pack.ZIP", 1), 0);
        // With unit 1 the size is in bytes. With unit 2, the folder's three files of 3, 3 and 10
        // bytes sum to 16, giving 16 / 1024.
        assertEquals(16 / 1024d, FileUtils.getFileSize(dst, 2), 1e-9);
        assertEquals(FileUtils.getMD5FromString("0123456789"),
                FileUtils.calculateFileMD5(new File(dst, "pack.ZIP"), 4));

        // a move replaces the target, as the installer moves a library aside and back
        String moved = dst + "/V1.00/libscan_s.so";
        // Moves the file to another folder as well as renaming it.
        assertTrue(FileUtils.renameFile(dst + "/pack.ZIP", moved));
        assertFalse(new File(dst, "pack.ZIP").exists());
        assertEquals("0123456789", FileUtils.readAllText(new File(moved), ""));
        // A missing source gives an empty string rather than an exception.
        assertEquals("", FileUtils.copyFile(dst + "/gone", dst + "/x"));

        assertTrue(FileUtils.deleteDirectory(dst));
        assertFalse(new File(dst).exists());
        // A folder that no longer exists lists as an empty list, not null.
        assertEquals(new ArrayList<File>(), FileUtils.getListFiles(dst, null));
    }
}
