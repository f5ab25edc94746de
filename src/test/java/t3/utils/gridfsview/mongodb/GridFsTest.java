/*
 * Tests AppController's GridFS operations, with the test class itself as the callbacks object.
 * Each callback stores its result in files or message; run clears both, starts an operation and
 * pumps the display until one of them is set. add writes a temporary file and uploads it, or its
 * folder when keep is set, and check runs a search and compares the comma-joined filenames. setUp
 * creates the controller before starting the server and making the connection.
 */
package t3.utils.gridfsview.mongodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mongodb.DBObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import t3.GuiTestSupport;
import t3.dataman.mongodb.app.AppController;
import t3.utils.connman.Connection;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;
import t3.utils.gridfs.GridFsViewControllerCallbacks;

/** AppController's GridFS operations against the MongoDB stand-in. */
public class GridFsTest extends GuiTestSupport implements GridFsViewControllerCallbacks {

    /**
     * The sort field that every search in these tests uses.
     */
    private static final GridFsField SIZE = GridFsField.SIZE;
    private static final String DATABASE = "db", BUCKET = "fs";
    private Connection conn;
    private Path tmp;
    private List<GridFsFile> files;

    public void filesRetrieved(List<GridFsFile> retrieved) { files = retrieved; }
    /**
     * Success and failure both write message, so the tests tell them apart only by its text or by
     * a returned boolean.
     */
    public void operationFinished(String text) { message = text; }
    public void operationFailed(String text) { message = text; }

    @Before
    public void setUp() throws Exception {
        controller = new AppController();
        startServer();
        conn = connection();
        tmp = Files.createTempDirectory("gridfstest");
    }

    /** Runs the operation and pumps the display until it reports. */
    private void run(Runnable op) throws Exception {
        // Clearing both first means a stale result from an earlier operation cannot end the wait.
        files = null;
        message = null;
        op.run();
        waitFor(() -> files != null || message != null);
    }

    private void check(String names, Runnable search) throws Exception {
        run(search);
        assertEquals(names, files.stream().map(file -> file.filename).collect(Collectors.joining(",")));
    }

    /** Adds the file (with keep: its folder) holding the text. */
    private void add(String path, String text, boolean keep, boolean overwrite) throws Exception {
        Path filePath = tmp.resolve(path);
        Files.createDirectories(filePath.getParent());
        File file = Files.write(filePath, text.getBytes()).toFile();
        // With keep, the folder is uploaded, so the stored name keeps its relative path, as in
        // "photos/a.jpg".
        run(() -> controller.addFiles(conn, DATABASE, BUCKET, this, List.of(keep ? file.getParentFile() : file),
                keep, overwrite));
    }

    @Test
    public void addKeepsStructureAndOverwritesOnlyWhenAsked() throws Exception {
        add("photos/a.jpg", "aaa", true, false);
        add("b.txt", "bb", false, false);
        // Without overwrite, the second upload of b.txt is skipped and reported in message.
        add("b.txt", "new content", false, false);
        assertTrue(message, message.contains("skipped existing: b.txt"));
        add("b.txt", "new content", false, true);
        // Sorted by size with 1: a.jpg (3 bytes) comes before b.txt, whose 11 bytes show that the
        // overwrite replaced "bb" with "new content".
        check("photos/a.jpg,b.txt",
                () -> controller.retrieveFilesByName(conn, DATABASE, BUCKET, this, "", 0, 0, SIZE, 1));
        assertEquals(11, files.get(1).length);
    }

    @Test
    public void searchSortSkipLimitAndCancel() throws Exception {
        add("x.txt", "a", false, false);
        // The sizes are 1, 10 and 100 bytes, so sorting by SIZE gives x.txt, Y.png, z.txt.
        add("Y.png", "a".repeat(10), false, false);
        add("z.txt", "a".repeat(100), false, false);
        // A day two days ahead puts every file uploaded now before it, so the date search below
        // returns all three.
        String day = LocalDate.now().plusDays(2).toString();
        // "y" finds Y.png, so the name search ignores case.
        check("Y.png", () -> controller.retrieveFilesByName(conn, DATABASE, BUCKET, this, "y", 0, 0, SIZE, 1));
        String id = files.get(0).id.toString();
        check("Y.png", () -> controller.retrieveFilesById(conn, DATABASE, BUCKET, this, id, 0, 0, SIZE, 1));
        check("x.txt,Y.png,z.txt",
                () -> controller.retrieveFilesByDate(conn, DATABASE, BUCKET, this, day, false, 0, 0, SIZE, 1));
        // Entry 2 in size order is z.txt, whose md5 is used below.
        String md5 = files.get(2).md5;
        // With true, only sizes above 5 match: Y.png (10) and z.txt (100).
        check("Y.png,z.txt",
                () -> controller.retrieveFilesBySize(conn, DATABASE, BUCKET, this, "5", true, 0, 0, SIZE, 1));
        check("Y.png", () -> controller.retrieveFilesByType(conn, DATABASE, BUCKET, this, "PNG", 0, 0, SIZE, 1));
        check("z.txt", () -> controller.retrieveFilesByMD5(conn, DATABASE, BUCKET, this, md5, 0, 0, SIZE, 1));
        // With false, sizes below 500 match all three; -1 orders them z, Y, x, and skip 1 with
        // limit 1 leaves Y.png.
        check("Y.png",
                () -> controller.retrieveFilesBySize(conn, DATABASE, BUCKET, this, "500", false, 1, 1, SIZE, -1));
        // An id that cannot be parsed makes the call return false.
        run(() -> assertFalse(controller.retrieveFilesById(conn, DATABASE, BUCKET, this, "nonsense", 0, 0, SIZE, 1)));
        // a cancelled search reports nothing
        check("z.txt", () -> {
            controller.retrieveFilesByName(conn, DATABASE, BUCKET, this, "", 0, 0, SIZE, 1);
            controller.cancelGridFSOperation(this);
            controller.retrieveFilesByName(conn, DATABASE, BUCKET, this, "z", 0, 0, SIZE, 1);
        });
    }

    @Test
    public void writeOutOpenEditAndRemove() throws Exception {
        add("a.txt", "hello", false, false);
        check("a.txt", () -> controller.retrieveFilesByName(conn, DATABASE, BUCKET, this, "", 0, 0, SIZE, 1));
        GridFsFile file = files.get(0);
        // The file is written under tmp/out with its stored name.
        run(() -> controller.writeOutFiles(conn, DATABASE, BUCKET, this, List.of(file), tmp + "/out"));
        assertEquals("hello", Files.readString(tmp.resolve("out/a.txt")));
        // the file handed to the desktop (refused without one) holds the bytes
        run(() -> controller.openFile(conn, DATABASE, BUCKET, this, file));
        // message ends with ": " followed by the path of the file handed to the desktop, which
        // must hold the stored bytes.
        assertEquals("hello", Files.readString(Path.of(message.substring(message.indexOf(": ") + 2))));

        run(() -> controller.renameFile(conn, DATABASE, BUCKET, this, file, "b.txt"));
        run(() -> controller.changeContentType(conn, DATABASE, BUCKET, this, file, "text/x-test"));
        run(() -> assertTrue(controller.updateMetaData(conn, DATABASE, BUCKET, this, file, "{owner: 'me'}")));
        // Metadata that does not parse makes the update return false.
        run(() -> assertFalse(controller.updateMetaData(conn, DATABASE, BUCKET, this, file, "{bad")));
        check("b.txt",
                () -> controller.retrieveFilesByType(conn, DATABASE, BUCKET, this, "text/x-test", 0, 0, SIZE, 1));
        assertEquals("me", ((DBObject) files.get(0).metadata).get("owner"));

        run(() -> controller.removeFiles(conn, DATABASE, BUCKET, this, List.of(file)));
        check("", () -> controller.retrieveFilesByName(conn, DATABASE, BUCKET, this, "", 0, 0, SIZE, 1));
    }
}
