package t3.utils.gridfsview.mongodb;

import static org.junit.Assert.*;

import com.mongodb.*;

import java.io.File;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Display;
import org.junit.*;

import de.bwaldvogel.mongo.MongoServer;
import stubs.MongoServerStub;
import t3.dataman.mongodb.app.AppController;
import t3.utils.connman.*;
import t3.utils.gridfs.*;

/** AppController's GridFS operations against the MongoDB stand-in (bucket "fs" of db "db"). */
public class GridFsTest implements GridFsViewControllerCallbacks {

    private static final GridFsField SIZE = GridFsField.SIZE;
    private static final String D = "db", B = "fs";
    private final AppController c = new AppController();
    private MongoServer server;
    private MongoClient client;
    private Display display;
    private Connection conn;
    private Path tmp;
    private List<GridFsFile> files;
    private String finished, failed;

    public void filesRetrieved(List<GridFsFile> f) { files = f; }
    public void operationFinished(String m) { finished = m; }
    public void operationFailed(String m) { failed = m; }

    @Before
    public void setUp() throws Exception {
        server = MongoServerStub.start("127.0.0.1", 0);
        int port = server.getLocalAddress().getPort();
        client = new MongoClient("127.0.0.1", port);
        conn = new Connection(new ConnectionInfo(UUID.randomUUID(), "test", "127.0.0.1", port, null), client);
        display = new Display();
        tmp = Files.createTempDirectory("gridfstest");
    }

    @After
    public void tearDown() {
        display.dispose();
        client.close();
        server.shutdownNow();
    }

    /** Runs the call and pumps the display until it reports; returns its result. */
    private boolean call(BooleanSupplier op) throws Exception {
        files = null;
        finished = failed = null;
        boolean res = op.getAsBoolean();
        for (int i = 0; i < 2000 && files == null && finished == null && failed == null; i++) {
            if (!display.readAndDispatch()) {
                Thread.sleep(5);
            }
        }
        return res;
    }

    private void run(Runnable op) throws Exception {
        call(() -> { op.run(); return true; });
        assertNull(failed);
    }

    private void check(String names, BooleanSupplier search) throws Exception {
        assertTrue(call(search));
        assertEquals(names, files.stream().map(f -> f.filename).collect(Collectors.joining(",")));
    }

    private void all(String names, String bucket) throws Exception { // all files, sorted by name
        check(names, () -> c.retrieveFilesByName(conn, D, bucket, this, "", 0, 0, GridFsField.NAME, 1));
    }

    private File file(String path, String text) throws Exception {
        Path p = tmp.resolve(path);
        Files.createDirectories(p.getParent());
        return Files.write(p, text.getBytes()).toFile();
    }

    private void add(String bucket, File f, boolean keep, boolean overwrite) throws Exception {
        run(() -> c.addFiles(conn, D, bucket, this, List.of(f), keep, overwrite));
    }

    @Test
    public void addFolderKeepsStructureAndOverwritesOnlyWhenAsked() throws Exception {
        file("photos/2024/a.jpg", "aaa");
        File b = file("photos/b.txt", "bb");
        add("keep", b.getParentFile(), true, false);
        all("photos/2024/a.jpg,photos/b.txt", "keep");
        add(B, b.getParentFile(), false, false);
        all("a.jpg,b.txt", B);
        assertEquals("image/jpeg", files.get(0).contentType);

        Files.write(b.toPath(), "new content".getBytes());
        add(B, b, false, false);
        assertTrue(finished, finished.contains("skipped existing: b.txt"));
        all("a.jpg,b.txt", B);
        assertEquals(2, files.get(1).length);
        add(B, b, false, true);
        all("a.jpg,b.txt", B);
        assertEquals(11, files.get(1).length);
    }

    @Test
    public void searchSortSkipLimit() throws Exception {
        String[][] data = { { "x.txt", "1", "2020-01-01" }, { "Y.png", "1234567890", "2022-06-01" },
                { "z.txt", "z".repeat(100), "2024-01-01" } };
        for (String[] d : data) {
            add(B, file(d[0], d[1]), false, false);
            Date day = Date.from(LocalDate.parse(d[2]).atStartOfDay(ZoneId.systemDefault()).toInstant());
            client.getDB("db").getCollection("fs.files").update(new BasicDBObject("filename", d[0]),
                    new BasicDBObject("$set", new BasicDBObject("uploadDate", day)));
        }
        check("Y.png", () -> c.retrieveFilesByName(conn, D, B, this, "y", 0, 0, SIZE, 1));
        String id = files.get(0).id.toString();
        check("Y.png", () -> c.retrieveFilesById(conn, D, B, this, id, 0, 0, SIZE, 1));
        check("x.txt", () -> c.retrieveFilesByDate(conn, D, B, this, "2021-01-01", false, 0, 0, SIZE, 1));
        check("z.txt", () -> c.retrieveFilesByDate(conn, D, B, this, "2022-06-01 00:00:01", true, 0, 0, SIZE, 1));
        String md5 = files.get(0).md5;
        check("Y.png,z.txt", () -> c.retrieveFilesBySize(conn, D, B, this, "5", true, 0, 0, SIZE, 1));
        check("Y.png,x.txt", () -> c.retrieveFilesBySize(conn, D, B, this, "50", false, 0, 0, SIZE, -1));
        check("Y.png", () -> c.retrieveFilesByType(conn, D, B, this, "PNG", 0, 0, SIZE, 1));
        check("z.txt", () -> c.retrieveFilesByMD5(conn, D, B, this, md5, 0, 0, SIZE, 1));
        check("Y.png", () -> c.retrieveFilesByName(conn, D, B, this, "", 1, 1, SIZE, -1));
        // unusable input is refused and reported
        assertFalse(call(() -> c.retrieveFilesById(conn, D, B, this, "nonsense", 0, 0, SIZE, 1)));
        assertFalse(call(() -> c.retrieveFilesByDate(conn, D, B, this, "2021-13-45", true, 0, 0, SIZE, 1)));
        assertFalse(call(() -> c.retrieveFilesBySize(conn, D, B, this, "big", true, 0, 0, SIZE, 1)));
        assertNotNull(failed);
    }

    @Test
    public void writeOutOpenEditAndRemove() throws Exception {
        add(B, file("a.txt", "hello"), false, false);
        all("a.txt", B);
        GridFsFile f = files.get(0);
        Path out = tmp.resolve("out");
        run(() -> c.writeOutFiles(conn, D, B, this, List.of(f), out.toString()));
        assertEquals("hello", Files.readString(out.resolve("a.txt")));
        // open: the temp file handed to the desktop (or refused without one) holds the bytes
        call(() -> { c.openFile(conn, D, B, this, f); return true; });
        String msg = finished != null ? finished : failed;
        assertEquals("hello", Files.readString(Path.of(msg.substring(msg.indexOf(": ") + 2))));

        run(() -> c.renameFile(conn, D, B, this, f, "b.txt"));
        run(() -> c.changeContentType(conn, D, B, this, f, "text/x-test"));
        assertTrue(call(() -> c.updateMetaData(conn, D, B, this, f, "{owner: 'me'}")));
        assertFalse(call(() -> c.updateMetaData(conn, D, B, this, f, "{bad")));
        assertNotNull(failed);
        DBCollection coll = client.getDB("db").getCollection("fs.files");
        DBObject doc = coll.findOne();
        assertEquals("b.txt", doc.get("filename"));
        assertEquals("text/x-test", doc.get("contentType"));
        assertEquals("me", ((DBObject) doc.get("metadata")).get("owner"));

        run(() -> c.removeFiles(conn, D, B, this, List.of(f)));
        assertEquals(0, coll.count() + client.getDB("db").getCollection("fs.chunks").count());
    }
}
