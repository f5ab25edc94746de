package t3.utils.gridfsview.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.types.ObjectId;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

import t3.utils.connman.Connection;
import t3.utils.gridfs.GridFsField;
import t3.utils.gridfs.GridFsFile;
import t3.utils.gridfs.GridFsViewControllerCallbacks;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.properties.AppProperties;

/**
 * Searches and manages the files of a GridFS bucket ({@code <bucket>.files} / {@code .chunks}). Each operation
 * runs on a worker thread and reports to its client on the UI thread, unless the client cancelled it.
 */
public class GridFsViewController {

    /** One running operation of a client. */
    private static class Op {
        final GridFsViewControllerCallbacks client;
        volatile boolean cancelled;

        Op(GridFsViewControllerCallbacks client) {
            this.client = client;
        }
    }

    /** The work of an operation; returns the report to run on the UI thread. */
    private interface Task {
        Runnable run(Op op) throws Exception;
    }

    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "GridFS operation");
        t.setDaemon(true);
        return t;
    });
    private final Set<Op> running = ConcurrentHashMap.newKeySet();
    private final JsonParserMongoDB jsonParser = new JsonParserMongoDB();

    public GridFsViewController() {
    }


    public boolean retrieveFilesByName(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            String name, int skip, int limit, GridFsField sortField, int sortOrder) {
        return retrieve(conn, db, bucket, client, contains("filename", name), skip, limit, sortField, sortOrder);
    }

    public boolean retrieveFilesById(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            String id, int skip, int limit, GridFsField sortField, int sortOrder) {
        BasicDBObject query = new BasicDBObject();
        String text = id == null ? "" : id.trim();
        if (ObjectId.isValid(text)) {
            query.put("_id", new ObjectId(text));
        } else if (!text.isEmpty()) {
            try {
                // any other id in shell syntax, e.g. ObjectId("..."), 12 or "name"
                BasicDBObject parsed = jsonParser.parse("{\"_id\": " + text + "}");
                if (parsed == null || !parsed.containsField("_id")) {
                    return fail(client, "Invalid id: " + text);
                }
                query.put("_id", parsed.get("_id"));
            } catch (JsonParseException | RuntimeException e) {
                return fail(client, "Invalid id: " + text);
            }
        }
        return retrieve(conn, db, bucket, client, query, skip, limit, sortField, sortOrder);
    }

    /**
     * @param date yyyy-MM-dd or yyyy-MM-dd HH:mm:ss in the display time zone
     * @param after true for files uploaded after the date, false for before it
     */
    public boolean retrieveFilesByDate(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            String date, boolean after, int skip, int limit, GridFsField sortField, int sortOrder) {
        Date when = parseDate(date == null ? "" : date.trim());
        if (when == null) {
            return fail(client, "Invalid date '" + date + "': use yyyy-MM-dd or yyyy-MM-dd HH:mm:ss");
        }
        DBObject query = new BasicDBObject("uploadDate", new BasicDBObject(after ? "$gt" : "$lt", when));
        return retrieve(conn, db, bucket, client, query, skip, limit, sortField, sortOrder);
    }

    /**
     * @param larger true for files larger than {@code size} bytes, false for smaller ones
     */
    public boolean retrieveFilesBySize(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            String size, boolean larger, int skip, int limit, GridFsField sortField, int sortOrder) {
        long bytes;
        try {
            bytes = Long.parseLong(size == null ? "" : size.trim());
        } catch (NumberFormatException e) {
            return fail(client, "Invalid size '" + size + "': give a number of bytes");
        }
        DBObject query = new BasicDBObject("length", new BasicDBObject(larger ? "$gt" : "$lt", bytes));
        return retrieve(conn, db, bucket, client, query, skip, limit, sortField, sortOrder);
    }

    /** Content types that contain {@code type}, ignoring case (e.g. "image" finds image/png). */
    public boolean retrieveFilesByType(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            String type, int skip, int limit, GridFsField sortField, int sortOrder) {
        return retrieve(conn, db, bucket, client, contains("contentType", type), skip, limit, sortField, sortOrder);
    }

    public boolean retrieveFilesByMD5(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            String md5, int skip, int limit, GridFsField sortField, int sortOrder) {
        String text = md5 == null ? "" : md5.trim().toLowerCase();
        DBObject query = text.isEmpty() ? new BasicDBObject() : new BasicDBObject("md5", text);
        return retrieve(conn, db, bucket, client, query, skip, limit, sortField, sortOrder);
    }

    /** Stops the client's running operations; they report nothing more. */
    public void cancelOperation(GridFsViewControllerCallbacks client) {
        for (Op op : running) {
            if (op.client == client) {
                op.cancelled = true;
            }
        }
    }


    /** Writes the files into {@code targetDir}; a name with '/' goes into subfolders. */
    public void writeOutFiles(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            List<GridFsFile> files, String targetDir) {
        submit(client, op -> {
            GridFS fs = gridFs(conn, db, bucket);
            int n = 0;
            for (GridFsFile f : files) {
                if (op.cancelled) {
                    break;
                }
                File out = new File(targetDir, name(f).replaceFirst("^/+", ""));
                out.getParentFile().mkdirs();
                find(fs, f).writeTo(out);
                n++;
            }
            String msg = n + " file(s) written to " + targetDir;
            return () -> op.client.operationFinished(msg);
        });
    }

    public void removeFiles(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            List<GridFsFile> files) {
        submit(client, op -> {
            GridFS fs = gridFs(conn, db, bucket);
            int n = 0;
            for (GridFsFile f : files) {
                if (op.cancelled) {
                    break;
                }
                fs.remove(new BasicDBObject("_id", f.id));
                n++;
            }
            String msg = n + " file(s) removed";
            return () -> op.client.operationFinished(msg);
        });
    }

    /**
     * Stores the files, and the files inside the folders among them.
     *
     * @param keepFileStructure name a file by its path relative to the added folder's parent ("photos/2024/a.jpg"),
     *            else by its own name
     * @param overwrite replace a file of the same name; else such a file is skipped and reported
     */
    public void addFiles(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            List<File> files, boolean keepFileStructure, boolean overwrite) {
        submit(client, op -> {
            GridFS fs = gridFs(conn, db, bucket);
            List<String> skipped = new ArrayList<>();
            int added = 0;
            for (File file : files) {
                Path top = file.toPath().toAbsolutePath();
                List<Path> paths;
                try (Stream<Path> walk = Files.walk(top)) {
                    paths = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
                }
                for (Path p : paths) {
                    if (op.cancelled) {
                        break;
                    }
                    String name = keepFileStructure && top.getParent() != null
                            ? top.getParent().relativize(p).toString().replace(File.separatorChar, '/')
                            : p.getFileName().toString();
                    boolean exists = fs.findOne(name) != null;
                    if (exists && !overwrite) {
                        skipped.add(name);
                        continue;
                    }
                    GridFSInputFile in = fs.createFile(p.toFile());
                    in.setFilename(name);
                    in.setContentType(contentType(p));
                    in.save();
                    if (exists) {
                        // the new file is stored first, so a failure keeps the old one
                        fs.remove(new BasicDBObject("filename", name).append("_id", new BasicDBObject("$ne", in.getId())));
                    }
                    added++;
                }
            }
            String msg = added + " file(s) added"
                    + (skipped.isEmpty() ? "" : "; skipped existing: " + String.join(", ", skipped));
            return () -> op.client.operationFinished(msg);
        });
    }

    /** Writes the file to a temporary file and hands it to the desktop's program for its type. */
    public void openFile(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            GridFsFile file) {
        submit(client, op -> {
            GridFSDBFile in = find(gridFs(conn, db, bucket), file);
            String name = name(file);
            name = name.substring(name.lastIndexOf('/') + 1);
            Path dir = Files.createTempDirectory("gridfs");
            File out = dir.resolve(name.isEmpty() ? String.valueOf(file.id) : name).toFile();
            dir.toFile().deleteOnExit();
            out.deleteOnExit();
            in.writeTo(out);
            String path = out.getAbsolutePath();
            return () -> {
                if (Program.launch(path)) {
                    op.client.operationFinished("Opened: " + path);
                } else {
                    op.client.operationFailed("No program to open: " + path);
                }
            };
        });
    }

    public void renameFile(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            GridFsFile file, String newName) {
        update(conn, db, bucket, client, file, new BasicDBObject("$set", new BasicDBObject("filename", newName)),
                "Renamed '" + name(file) + "' to '" + newName + "'");
    }

    /**
     * @param newMetaData a JSON document; empty removes the metadata
     * @return false (and reported) when the JSON is invalid; nothing is changed then
     */
    public boolean updateMetaData(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            GridFsFile file, String newMetaData) {
        DBObject update;
        if (newMetaData == null || newMetaData.trim().isEmpty()) {
            update = new BasicDBObject("$unset", new BasicDBObject("metadata", ""));
        } else {
            try {
                update = new BasicDBObject("$set", new BasicDBObject("metadata", jsonParser.parse(newMetaData)));
            } catch (JsonParseException | RuntimeException e) {
                return fail(client, "Invalid metadata JSON: " + e.getMessage());
            }
        }
        update(conn, db, bucket, client, file, update, "Metadata of '" + name(file) + "' updated");
        return true;
    }

    public void changeContentType(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            GridFsFile file, String newMimeType) {
        update(conn, db, bucket, client, file, new BasicDBObject("$set", new BasicDBObject("contentType", newMimeType)),
                "Content type of '" + name(file) + "' set to '" + newMimeType + "'");
    }


    private boolean retrieve(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            DBObject query, int skip, int limit, GridFsField sortField, int sortOrder) {
        submit(client, op -> {
            List<GridFsFile> files = new ArrayList<>();
            try (DBCursor cur = files(conn, db, bucket).find(query).skip(Math.max(0, skip)).limit(Math.max(0, limit))) {
                if (sortField != null) {
                    cur.sort(new BasicDBObject(sortField.getFieldName(), sortOrder < 0 ? -1 : 1));
                }
                while (!op.cancelled && cur.hasNext()) {
                    DBObject o = cur.next();
                    files.add(new GridFsFile(o.get("_id"), (String) o.get("filename"), number(o.get("length")),
                            number(o.get("chunkSize")), (Date) o.get("uploadDate"), (String) o.get("md5"),
                            (String) o.get("contentType"), o.get("metadata")));
                }
            }
            return () -> op.client.filesRetrieved(files);
        });
        return true;
    }

    private void update(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            GridFsFile file, DBObject update, String msg) {
        submit(client, op -> {
            if (files(conn, db, bucket).update(new BasicDBObject("_id", file.id), update).getN() == 0) {
                throw new IOException("The file '" + name(file) + "' no longer exists");
            }
            return () -> op.client.operationFinished(msg);
        });
    }

    /** Runs the task on a worker thread and its report (or its error) on the caller's UI thread. */
    private void submit(GridFsViewControllerCallbacks client, Task task) {
        Display display = display();
        Op op = new Op(client);
        running.add(op);
        executor.execute(() -> {
            Runnable report;
            try {
                report = task.run(op);
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                report = () -> client.operationFailed(msg);
            }
            running.remove(op);
            Runnable r = report;
            if (!op.cancelled && !display.isDisposed()) {
                display.asyncExec(() -> {
                    if (!op.cancelled) {
                        r.run();
                    }
                });
            }
        });
    }

    /** Reports unusable input; returns false. */
    private boolean fail(GridFsViewControllerCallbacks client, String msg) {
        display().asyncExec(() -> client.operationFailed(msg));
        return false;
    }

    private static Display display() {
        Display d = Display.getCurrent();
        return d != null ? d : Display.getDefault();
    }

    private static DBObject contains(String field, String text) {
        if (text == null || text.isEmpty()) {
            return new BasicDBObject();
        }
        return new BasicDBObject(field, Pattern.compile(Pattern.quote(text), Pattern.CASE_INSENSITIVE));
    }

    private static Date parseDate(String text) {
        java.time.ZoneId zone = AppProperties.INSTANCE.getDateDisplayTimeZone().toZoneId();
        try {
            return Date.from(LocalDateTime.parse(text, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    .atZone(zone).toInstant());
        } catch (DateTimeParseException e) {
            try {
                return Date.from(LocalDate.parse(text).atStartOfDay(zone).toInstant());
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
    }

    private static String contentType(Path p) {
        String type = null;
        try {
            type = Files.probeContentType(p);
        } catch (IOException ignore) {
            // guessed from the name below
        }
        return type != null ? type : URLConnection.guessContentTypeFromName(p.getFileName().toString());
    }

    private static long number(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : 0;
    }

    private static String name(GridFsFile f) {
        return f.filename != null ? f.filename : String.valueOf(f.id);
    }

    private static GridFSDBFile find(GridFS fs, GridFsFile f) throws IOException {
        GridFSDBFile in = fs.findOne(new BasicDBObject("_id", f.id));
        if (in == null) {
            throw new IOException("The file '" + name(f) + "' no longer exists");
        }
        return in;
    }

    private static DB db(Connection conn, String db) {
        return ((MongoClient) conn.getClient()).getDB(db);
    }

    private static GridFS gridFs(Connection conn, String db, String bucket) {
        return new GridFS(db(conn, db), bucket);
    }

    private static DBCollection files(Connection conn, String db, String bucket) {
        return db(conn, db).getCollection(bucket + ".files");
    }
}
