/*
 * Tests AndroidFile against real files in a JUnit TemporaryFolder. The instance methods resolve a
 * file name and folder against the root given to the constructor, then create, write, read, size,
 * checksum and delete files there. The static helpers take File objects to rename, copy, remove,
 * total folder sizes, report free space, and show a dialog when storage is not mounted. The tests
 * check both the returned values and the files on disk, including repeat calls on something
 * already gone.
 */
package com.draledex.module_features_base.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class AndroidFileTest {
    /**
     * The rule gives each test a fresh root folder and deletes it after the test.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Creates parent folders and writes UTF-8 directly, so the setup does not depend on the class
     * under test.
     */
    private File write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void storesReadsAndRemovesFilesUnderTheRoot() throws Exception {
        File root = mTemp.getRoot();
        AndroidFile files = new AndroidFile(root.getAbsolutePath());
        // A single createDir call makes both nested folders.
        assertTrue(files.createDir("cours/chapitre"));
        // The two-argument addFile creates an empty file.
        files.addFile("vide.txt", "cours");
        assertTrue(new File(root, "cours/vide.txt").exists());
        // A folder with leading and trailing slashes resolves to the same place as
        // "cours/chapitre".
        files.addFile("note.txt", "/cours/chapitre/", "Bonjour".getBytes("UTF-8"));
        assertEquals("Bonjour", files.readFile("note.txt", "cours/chapitre"));
        // The size is 7 because "Bonjour" is 7 bytes in UTF-8.
        assertEquals(7, files.getFileSize("note.txt", "cours/chapitre"));
        CRC32 crc = new CRC32();
        crc.update("Bonjour".getBytes("UTF-8"));
        // The checksum matches a java.util.zip CRC32 computed over the same bytes.
        assertEquals(crc.getValue(), files.getChecksum("note.txt", "cours/chapitre"));
        // each checksum closes the file it read
        int open = new File("/proc/self/fd").list().length;
        // If each call leaked one descriptor, twenty calls would change the count checked below.
        for (int i = 0; i < 20; i++) {
            files.getChecksum("note.txt", "cours/chapitre");
        }
        assertEquals(open, new File("/proc/self/fd").list().length);

        assertTrue(files.removeFile("note.txt", "cours/chapitre"));
        // The second removal returns false because the file is already gone.
        assertFalse(files.removeFile("note.txt", "cours/chapitre"));
        // A missing file reads as an empty string and checksums to 0 instead of throwing.
        assertEquals("", files.readFile("note.txt", "cours/chapitre"));
        assertEquals(0, files.getChecksum("note.txt", "cours/chapitre"));
    }

    @Test
    public void missingFoldersAreOnlyMadeByGetFileSizeAndCreateDir() throws Exception {
        File root = mTemp.getRoot();
        AndroidFile files = new AndroidFile(root.getAbsolutePath());
        // addFile does not create the missing folder "absent".
        files.addFile("perdu.txt", "absent");
        assertFalse(new File(root, "absent").exists());

        // getFileSize returns 0 for a missing file, yet it creates the folders. The doubled slash
        // collapses, leaving a/b/c.
        assertEquals(0, files.getFileSize("f.txt", "/a//b/c"));
        assertTrue(new File(root, "a/b/c").isDirectory());
    }

    @Test
    public void removeDirDeletesTheWholeTree() throws Exception {
        File root = mTemp.getRoot();
        AndroidFile files = new AndroidFile(root.getAbsolutePath());
        write(new File(root, "a/b/c/f.txt"), "x");
        write(new File(root, "a/g.txt"), "y");
        // Deletes files at every depth and returns true, while a second call on the removed folder
        // returns false.
        assertTrue(files.removeDir("a"));
        assertFalse(new File(root, "a").exists());
        assertFalse(files.removeDir("a"));

        write(new File(root, "d/e/f.txt"), "x");
        // The static overload takes a File and behaves the same way.
        assertTrue(AndroidFile.removeDir(new File(root, "d")));
        assertFalse(new File(root, "d").exists());
        assertFalse(AndroidFile.removeDir(new File(root, "d")));
    }

    @Test
    public void staticHelpersRenameRemoveAndCopy() throws Exception {
        File root = mTemp.getRoot();
        File source = write(new File(root, "source.txt"), "contenu");
        File renamed = new File(root, "renomme.txt");
        // rename takes the target as a path string and moves the source away.
        assertTrue(AndroidFile.rename(source, renamed.getAbsolutePath()));
        assertFalse(source.exists());

        File copy = new File(root, "copie.txt");
        assertTrue(AndroidFile.copierFile(renamed, copy));
        assertEquals("contenu", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        // Copying a source that no longer exists returns false.
        assertFalse(AndroidFile.copierFile(source, new File(root, "rien.txt")));

        assertTrue(AndroidFile.removeFile(copy));
        assertFalse(AndroidFile.removeFile(copy));
    }

    @Test
    public void folderSizeLeavesRessourceOutOfBackups() throws Exception {
        File root = mTemp.getRoot();
        write(new File(root, "a.txt"), "12345");
        write(new File(root, "cours/b.txt"), "123");
        write(new File(root, "cours/ressource/c.txt"), "1234567");
        // The whole tree totals 5 + 3 + 7 = 15 bytes.
        assertEquals(15, AndroidFile.getFolderSize(root, false));
        // With true, the folder named ressource is skipped, giving 5 + 3 = 8.
        assertEquals(8, AndroidFile.getFolderSize(root, true));
        // A plain file rather than a folder gives 0, not its own size.
        assertEquals(0, AndroidFile.getFolderSize(new File(root, "a.txt"), false));
    }

    @Test
    public void availableSpaceInMegabytesAndTheUnmountedDialog() {
        // ShadowStatFs uses 4096-byte blocks, so 2621440 available blocks × 4096 / 1048576 = 10240
        // MB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2621440, 2621440, 2621440);
        assertEquals(10240, AndroidFile.getAvailableSpace(), 0);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // A read-only mount counts as mounted, so no dialog is shown and the method returns false.
        assertFalse(AndroidFile.laucnchDialogMediaNotMounted(activity));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Removed storage shows the dialog and returns true.
        assertTrue(AndroidFile.laucnchDialogMediaNotMounted(activity));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
