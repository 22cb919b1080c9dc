/*
 * Checks that FileSystem.copyNode returns false both when a file is copied onto its own path and
 * when it is copied into the folder that already holds it, and that the file's content is
 * unchanged afterwards.
 */
package com.draronex.diagnostic.fs.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's storage copy (copyStorageNode) through FileSystem. */
@RunWith(RobolectricTestRunner.class)
public class FileSystemTest {

    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    @Test
    public void aFileCopiedOntoItselfIsRefusedAndKept() throws Exception {
        File folder = work.newFolder("d");
        File file = new File(folder, "a.txt");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        FileSystem fileSystem = new FileSystem(folder.getPath());

        assertFalse(fileSystem.copyNode(file.getPath(), file.getPath()));
        // Copying into its own folder would target the same a.txt, so it is refused like the
        // direct self-copy.
        assertFalse(fileSystem.copyNode(file.getPath(), folder.getPath()));
        // The content is still intact, so neither refused copy truncated or rewrote the file.
        assertEquals("abc", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
