/*
 * Checks rules that file operations rely on: how unique names for copies are built, which move
 * targets are refused, and that a moved folder still lists its contents. It also checks that an
 * operation message keeps every field through a Parcel and through a Messenger.
 */
package com.garlevia.filewrangler.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;

import com.garlevia.filewrangler.util.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OperationRulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void uniqueNamesCountUpBeforeTheFirstDotAndKeepFolderNamesWhole() throws Exception {
        String dir = folder.getRoot().toURI().toString();
        // A free name comes back unchanged.
        assertEquals("free.txt", FileUtils.getUniqueFileName(dir, "free.txt"));
        folder.newFile("a.tar.gz");
        folder.newFile("a-1.tar.gz");
        // The counter goes before the first dot: a.tar.gz and a-1.tar.gz exist, so the next name
        // is a-2.tar.gz, not a.tar-1.gz.
        assertEquals("a-2.tar.gz", FileUtils.getUniqueFileName(dir, "a.tar.gz"));
        folder.newFolder("dir.x");
        // A folder's dot is part of its name, so dir.x becomes dir.x-1.
        assertEquals("dir.x-1", FileUtils.getUniqueFileName(dir, "dir.x"));
    }

    @Test
    public void moveIsRefusedIntoItselfItsOwnFolderOrBelowItself() {
        List<String> folders = Arrays.asList("file:/a/b/", "file:/a/c.txt");
        // Refused, because the target is one of the source folders.
        assertFalse(MoveOperation.isValidMove(folders, "file:/a/b/"));
        assertFalse(MoveOperation.isValidMove(folders, "file:/a/b/deeper/"));
        // Refused, because file:/a/ already holds both sources.
        assertFalse(MoveOperation.isValidMove(folders, "file:/a/"));
        assertTrue(MoveOperation.isValidMove(folders, "file:/d/"));
        // Paths are compared by whole segments: budget-2024 starts with budget but is not inside
        // it.
        assertTrue(MoveOperation.isValidMove(Arrays.asList("file:/a/budget"), "file:/a/budget-2024/"));
    }

    @Test
    public void aMovedFolderStaysAFolderThatLists() throws Exception {
        File trip = folder.newFolder("trip");
        new File(trip, "a.jpg").createNewFile();
        com.garlevia.filewrangler.file.File moved = com.garlevia.filewrangler.file.File.createNodeFromUri(trip.toURI().toString())
            .moveTo(com.garlevia.filewrangler.file.File.createNodeFromUri(folder.newFolder("photos").toURI().toString()), "trip");
        assertTrue(moved.isDirectory());
        // The one file inside moved with the folder.
        assertEquals(1, moved.getFiles().size());
    }

    @Test
    public void messagesSurviveTheParcelAndTheMessengerUnchanged() {
        FileOperationMessage message = new FileOperationMessage();
        // Every field gets a non-default value, so a dropped field shows up as a mismatch.
        message.setOperationId(10007);
        message.setMessageType(FileOperationProtocol.MSG_OPERATION_RESOLVE);
        message.setOperationCode(FileOperationProtocol.MOVE_OPERATION_CODE);
        message.setResolutionCode(FileOperationProtocol.RENAME_RESOLUTION);
        message.setApplyToAll(true);
        message.setDesiredName("b-1.png");
        message.setFilePaths(new ArrayList<>(Arrays.asList("file:/a/b.png", "file:/a/c/")));

        Parcel parcel = Parcel.obtain();
        message.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before reading.
        parcel.setDataPosition(0);
        assertSameMessage(message, FileOperationMessage.CREATOR.createFromParcel(parcel));

        List<FileOperationMessage> received = new ArrayList<>();
        // The handler runs on the main looper and rebuilds the message from each Message it
        // receives.
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(new FileOperationMessage(msg));
            }
        });
        message.sendMessageTo(messenger);
        // Delivers the queued message before received is read.
        ShadowLooper.idleMainLooper();
        assertSameMessage(message, received.get(0));
    }

    private static void assertSameMessage(FileOperationMessage expected, FileOperationMessage actual) {
        assertEquals(expected.getOperationId(), actual.getOperationId());
        assertEquals(expected.getMessageType(), actual.getMessageType());
        assertEquals(expected.getOperationCode(), actual.getOperationCode());
        assertEquals(expected.getResolutionCode(), actual.getResolutionCode());
        assertEquals(expected.getApplyToAll(), actual.getApplyToAll());
        assertEquals(expected.getDesiredName(), actual.getDesiredName());
        assertEquals(expected.getFilePaths(), actual.getFilePaths());
    }
}
