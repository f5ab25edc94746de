package t3.utils.gridfsview.mongodb;

import static org.junit.Assert.*;

import com.mongodb.DBObject;

import java.io.File;
import java.nio.file.*;
import java.time.LocalDate;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.*;

import t3.GuiTestSupport;
import t3.dataman.mongodb.app.AppController;
import t3.utils.connman.*;
import t3.utils.gridfs.*;

/** AppController's GridFS operations against the MongoDB stand-in. */
public class GridFsTest extends GuiTestSupport implements GridFsViewControllerCallbacks {

    private static final GridFsField SIZE = GridFsField.SIZE;
    private static final String D = "db", B = "fs";
    private final AppController c = new AppController();
    private Connection conn;
    private Path tmp;
    private List<GridFsFile> files;

    public void filesRetrieved(List<GridFsFile> f) { files = f; }
    public void operationFinished(String m) { message = m; }
    public void operationFailed(String m) { message = m; }

    @Before
    public void setUp() throws Exception {
        startServer();
        conn = connection();
        tmp = Files.createTempDirectory("gridfstest");
    }

    /** Runs the operation and pumps the display until it reports. */
    private void run(Runnable op) throws Exception {
        files = null;
        message = null;
        op.run();
        waitFor(() -> files != null || message != null);
    }

    private void check(String names, Runnable search) throws Exception {
        run(search);
        assertEquals(names, files.stream().map(f -> f.filename).collect(Collectors.joining(",")));
    }

    /** Adds the file (with keep: its folder) holding the text. */
    private void add(String path, String text, boolean keep, boolean overwrite) throws Exception {
        Path p = tmp.resolve(path);
        Files.createDirectories(p.getParent());
        File f = Files.write(p, text.getBytes()).toFile();
        run(() -> c.addFiles(conn, D, B, this, List.of(keep ? f.getParentFile() : f), keep, overwrite));
    }

    @Test
    public void addKeepsStructureAndOverwritesOnlyWhenAsked() throws Exception {
        add("photos/a.jpg", "aaa", true, false);
        add("b.txt", "bb", false, false);
        add("b.txt", "new content", false, false);
        assertTrue(message, message.contains("skipped existing: b.txt"));
        add("b.txt", "new content", false, true);
        check("photos/a.jpg,b.txt", () -> c.retrieveFilesByName(conn, D, B, this, "", 0, 0, SIZE, 1));
        assertEquals(11, files.get(1).length);
    }

    @Test
    public void searchSortSkipLimitAndCancel() throws Exception {
        add("x.txt", "a", false, false);
        add("Y.png", "a".repeat(10), false, false);
        add("z.txt", "a".repeat(100), false, false);
        String day = LocalDate.now().plusDays(2).toString();
        check("Y.png", () -> c.retrieveFilesByName(conn, D, B, this, "y", 0, 0, SIZE, 1));
        String id = files.get(0).id.toString();
        check("Y.png", () -> c.retrieveFilesById(conn, D, B, this, id, 0, 0, SIZE, 1));
        check("x.txt,Y.png,z.txt", () -> c.retrieveFilesByDate(conn, D, B, this, day, false, 0, 0, SIZE, 1));
        String md5 = files.get(2).md5;
        check("Y.png,z.txt", () -> c.retrieveFilesBySize(conn, D, B, this, "5", true, 0, 0, SIZE, 1));
        check("Y.png", () -> c.retrieveFilesByType(conn, D, B, this, "PNG", 0, 0, SIZE, 1));
        check("z.txt", () -> c.retrieveFilesByMD5(conn, D, B, this, md5, 0, 0, SIZE, 1));
        check("Y.png", () -> c.retrieveFilesBySize(conn, D, B, this, "500", false, 1, 1, SIZE, -1));
        run(() -> assertFalse(c.retrieveFilesById(conn, D, B, this, "nonsense", 0, 0, SIZE, 1)));
        // a cancelled search reports nothing
        check("z.txt", () -> {
            c.retrieveFilesByName(conn, D, B, this, "", 0, 0, SIZE, 1);
            c.cancelGridFSOperation(this);
            c.retrieveFilesByName(conn, D, B, this, "z", 0, 0, SIZE, 1);
        });
    }

    @Test
    public void writeOutOpenEditAndRemove() throws Exception {
        add("a.txt", "hello", false, false);
        check("a.txt", () -> c.retrieveFilesByName(conn, D, B, this, "", 0, 0, SIZE, 1));
        GridFsFile f = files.get(0);
        run(() -> c.writeOutFiles(conn, D, B, this, List.of(f), tmp + "/out"));
        assertEquals("hello", Files.readString(tmp.resolve("out/a.txt")));
        // the file handed to the desktop (refused without one) holds the bytes
        run(() -> c.openFile(conn, D, B, this, f));
        assertEquals("hello", Files.readString(Path.of(message.substring(message.indexOf(": ") + 2))));

        run(() -> c.renameFile(conn, D, B, this, f, "b.txt"));
        run(() -> c.changeContentType(conn, D, B, this, f, "text/x-test"));
        run(() -> assertTrue(c.updateMetaData(conn, D, B, this, f, "{owner: 'me'}")));
        run(() -> assertFalse(c.updateMetaData(conn, D, B, this, f, "{bad")));
        check("b.txt", () -> c.retrieveFilesByType(conn, D, B, this, "text/x-test", 0, 0, SIZE, 1));
        assertEquals("me", ((DBObject) files.get(0).metadata).get("owner"));

        run(() -> c.removeFiles(conn, D, B, this, List.of(f)));
        check("", () -> c.retrieveFilesByName(conn, D, B, this, "", 0, 0, SIZE, 1));
    }
}
