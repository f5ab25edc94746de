/*
 * Turns each GridFS request into a task that runs on its own daemon thread and returns a report,
 * which submit posts to the client on the calling code's UI thread. Cancellation is a per-client
 * counter: a task remembers the count when it is submitted, checks it between files or documents,
 * and its report is dropped if the count has changed. The search methods build a query on the
 * bucket's files collection and return false, with an operationFailed report, when their input
 * cannot form one. Other operations use GridFS for file content and a plain $set for single
 * fields.
 */
package t3.utils.gridfsview.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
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
 * Searches and manages the files of a GridFS bucket. Each operation runs on a worker thread and reports to its
 * client on the UI thread, unless the client cancelled it.
 */
public class GridFsViewController {

    /** The work of an operation; returns the report to run on the UI thread. */
    private interface Task {
        /**
         * Runs off the UI thread; any exception it throws is reported to the client as
         * operationFailed.
         */
        Runnable run(BooleanSupplier cancelled) throws Exception;
    }

    /** How often each client cancelled; an operation is cancelled when the count changes while it runs. */
    private final Map<GridFsViewControllerCallbacks, Integer> cancels = new ConcurrentHashMap<>();
    /**
     * Used only on the calling thread, in updateMetaData, before the update is submitted.
     */
    private final JsonParserMongoDB jsonParser = new JsonParserMongoDB();

    public boolean retrieveFilesByName(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            String name, int skip, int limit, GridFsField sortField, int sortOrder) {
        // Case-insensitive substring match on the name; an empty name lists every file.
        return retrieve(conn, db, bucket, client, contains("filename", name), skip, limit, sortField, sortOrder);
    }

    public boolean retrieveFilesById(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            String id, int skip, int limit, GridFsField sortField, int sortOrder) {
        BasicDBObject query = new BasicDBObject();
        // A valid ObjectId text matches that id exactly. Empty text leaves the query empty and so
        // lists all files; any other text is refused.
        if (ObjectId.isValid(id)) {
            query.put("_id", new ObjectId(id));
        } else if (!id.isEmpty()) {
            return fail(client, "Invalid ObjectId: " + id);
        }
        return retrieve(conn, db, bucket, client, query, skip, limit, sortField, sortOrder);
    }

    /**
     * @param date yyyy-MM-dd in the display time zone
     * @param after true for files uploaded after the date, false for before it
     */
    public boolean retrieveFilesByDate(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            String date, boolean after, int skip, int limit, GridFsField sortField, int sortOrder) {
        Date when;
        try {
            // The ISO date becomes the start of that day in the display time zone. With after,
            // uploads during that day are included ($gt that moment); with before, the day itself
            // is excluded ($lt that moment).
            when = Date.from(LocalDate.parse(date)
                    .atStartOfDay(AppProperties.INSTANCE.getDateDisplayTimeZone().toZoneId()).toInstant());
        } catch (DateTimeParseException e) {
            return fail(client, "Invalid date (yyyy-MM-dd): " + date);
        }
        DBObject query = new BasicDBObject("uploadDate", new BasicDBObject(after ? "$gt" : "$lt", when));
        return retrieve(conn, db, bucket, client, query, skip, limit, sortField, sortOrder);
    }

    /** @param larger true for files larger than {@code size} bytes, false for smaller ones */
    public boolean retrieveFilesBySize(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            String size, boolean larger, int skip, int limit, GridFsField sortField, int sortOrder) {
        long bytes;
        try {
            // The text is not trimmed, so " 10" is refused. Both bounds are strict, so a file of
            // exactly the given size matches neither.
            bytes = Long.parseLong(size);
        } catch (NumberFormatException e) {
            return fail(client, "Invalid size (bytes): " + size);
        }
        DBObject query = new BasicDBObject("length", new BasicDBObject(larger ? "$gt" : "$lt", bytes));
        return retrieve(conn, db, bucket, client, query, skip, limit, sortField, sortOrder);
    }

    public boolean retrieveFilesByType(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            String type, int skip, int limit, GridFsField sortField, int sortOrder) {
        return retrieve(conn, db, bucket, client, contains("contentType", type), skip, limit, sortField, sortOrder);
    }

    public boolean retrieveFilesByMD5(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            String md5, int skip, int limit, GridFsField sortField, int sortOrder) {
        return retrieve(conn, db, bucket, client, contains("md5", md5), skip, limit, sortField, sortOrder);
    }

    /** Stops the client's running operations; they report nothing more. */
    public void cancelOperation(GridFsViewControllerCallbacks client) {
        // Adds one to the client's count, so every operation submitted earlier sees a changed
        // count: it stops at its next check, and its report is dropped. Operations submitted later
        // start from the new count.
        cancels.merge(client, 1, Integer::sum);
    }

    /** Writes the files into {@code targetDir}; a name with '/' goes into subfolders. */
    public void writeOutFiles(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            List<GridFsFile> files, String targetDir) {
        submit(client, cancelled -> {
            GridFS fs = gridFs(conn, db, bucket);
            for (GridFsFile f : files) {
                // Checked before each file; files written before the cancel stay on disk.
                if (cancelled.getAsBoolean()) {
                    break;
                }
                // A name like "a/b.txt" lands in targetDir/a/b.txt, and mkdirs creates the missing
                // folders.
                File out = new File(targetDir, f.filename);
                out.getParentFile().mkdirs();
                fs.findOne(new BasicDBObject("_id", f.id)).writeTo(out);
            }
            return () -> client.operationFinished("Written to " + targetDir);
        });
    }

    public void removeFiles(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            List<GridFsFile> files) {
        submit(client, cancelled -> {
            GridFS fs = gridFs(conn, db, bucket);
            for (GridFsFile f : files) {
                // Files removed before the cancel stay removed.
                if (cancelled.getAsBoolean()) {
                    break;
                }
                fs.remove(new BasicDBObject("_id", f.id));
            }
            return () -> client.operationFinished("Removed");
        });
    }

    /**
     * Stores the files and the files in the folders among them, named by their path from the folder's parent
     * ("photos/2024/a.jpg") if {@code keepFileStructure}; a file of the same name is replaced if {@code overwrite},
     * else skipped and reported.
     */
    public void addFiles(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            List<File> files, boolean keepFileStructure, boolean overwrite) {
        submit(client, cancelled -> {
            GridFS fs = gridFs(conn, db, bucket);
            List<String> skipped = new ArrayList<>();
            for (File file : files) {
                Path top = file.toPath().toAbsolutePath();
                List<Path> paths;
                // A plain file walks to just itself, and a folder to every regular file below it.
                // Sorting gives a fixed order for storing files and for the skipped list.
                try (Stream<Path> walk = Files.walk(top)) {
                    paths = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
                }
                for (Path p : paths) {
                    if (cancelled.getAsBoolean()) {
                        break;
                    }
                    // With structure on, the name is relative to the chosen item's parent, so
                    // choosing /x/docs stores docs/sub/a.txt, with '/' as the separator on every
                    // platform. With structure off, two files of the same name in different
                    // folders collide.
                    String name = keepFileStructure
                            ? top.getParent().relativize(p).toString().replace(File.separatorChar, '/')
                            : p.getFileName().toString();
                    // Matches by filename, so with structure off the second of two same-named
                    // files counts as existing.
                    boolean exists = fs.findOne(name) != null;
                    if (exists && !overwrite) {
                        skipped.add(name);
                        continue;
                    }
                    GridFSInputFile in = fs.createFile(p.toFile());
                    in.setFilename(name);
                    // The type is guessed from the name's extension and may be null.
                    in.setContentType(URLConnection.guessContentTypeFromName(name));
                    in.save();
                    // Removes every older file of this name but not the one just saved, so
                    // duplicates left from earlier uploads go too.
                    if (exists) {
                        // removed after the new one is stored, so a failure keeps the old one
                        fs.remove(new BasicDBObject("filename", name)
                                .append("_id", new BasicDBObject("$ne", in.getId())));
                    }
                }
            }
            // Skipped names are listed in the report, for example "Added; skipped existing: a.txt,
            // b.txt".
            String msg = skipped.isEmpty() ? "Added" : "Added; skipped existing: " + String.join(", ", skipped);
            return () -> client.operationFinished(msg);
        });
    }

    /** Writes the file to a temporary folder and hands it to the desktop's program for its type. */
    public void openFile(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            GridFsFile file) {
        submit(client, cancelled -> {
            // A new temporary folder each time keeps two opens of the same name apart; only the
            // name's last segment is used as the file name.
            File out = Files.createTempDirectory("gridfs")
                    .resolve(file.filename.substring(file.filename.lastIndexOf('/') + 1)).toFile();
            out.deleteOnExit();
            gridFs(conn, db, bucket).findOne(new BasicDBObject("_id", file.id)).writeTo(out);
            String path = out.getAbsolutePath();
            return () -> {
                // The launch happens inside the report, so it runs on the UI thread, and it does
                // not run at all if the client cancelled meanwhile.
                if (Program.launch(path)) {
                    client.operationFinished("Opened: " + path);
                } else {
                    client.operationFailed("No program to open: " + path);
                }
            };
        });
    }

    public void renameFile(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            GridFsFile file, String newName) {
        update(conn, db, bucket, client, file, "filename", newName);
    }

    /** @return false (and reported) when the JSON is invalid; nothing is changed then */
    public boolean updateMetaData(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            GridFsFile file, String newMetaData) {
        try {
            // The JSON is parsed here on the calling thread, so a parse error is reported before
            // anything is submitted; true means the update was submitted, not that it was stored.
            update(conn, db, bucket, client, file, "metadata", jsonParser.parse(newMetaData));
            return true;
        } catch (JsonParseException e) {
            return fail(client, "Invalid metadata JSON: " + e.getMessage());
        }
    }

    public void changeContentType(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            GridFsFile file, String newMimeType) {
        update(conn, db, bucket, client, file, "contentType", newMimeType);
    }

    private boolean retrieve(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            DBObject query, int skip, int limit, GridFsField sortField, int sortOrder) {
        submit(client, cancelled -> {
            List<GridFsFile> files = new ArrayList<>();
            // Sort, skip and limit are all set before the first hasNext, which is when the driver
            // sends the query.
            try (DBCursor cur = files(conn, db, bucket).find(query).skip(skip).limit(limit)) {
                if (sortField != null) {
                    // sortOrder is passed as the MongoDB sort direction, 1 for ascending and -1
                    // for descending.
                    cur.sort(new BasicDBObject(sortField.getFieldName(), sortOrder));
                }
                while (!cancelled.getAsBoolean() && cur.hasNext()) {
                    DBObject o = cur.next();
                    // length is read as any Number, since stored documents may hold it as an int
                    // or a long.
                    files.add(new GridFsFile(o.get("_id"), (String) o.get("filename"),
                            ((Number) o.get("length")).longValue(), (Date) o.get("uploadDate"), (String) o.get("md5"),
                            (String) o.get("contentType"), o.get("metadata")));
                }
            }
            return () -> client.filesRetrieved(files);
        });
        // Always true once the search is submitted; failures of the search arrive later through
        // operationFailed.
        return true;
    }

    private void update(Connection conn, String db, String bucket, GridFsViewControllerCallbacks client,
            GridFsFile file, String field, Object value) {
        submit(client, cancelled -> {
            // Sets the one field on the document with the file's _id in the files collection; the
            // chunks are left as they are.
            files(conn, db, bucket).update(new BasicDBObject("_id", file.id),
                    new BasicDBObject("$set", new BasicDBObject(field, value)));
            return () -> client.operationFinished("Updated " + field);
        });
    }

    /** Runs the task on a worker thread and its report (or its error) on the caller's UI thread. */
    private void submit(GridFsViewControllerCallbacks client, Task task) {
        // Must run on a UI thread, since the report is posted to this display.
        Display display = Display.getCurrent();
        // The count at submission; the task counts as cancelled as soon as the client's count
        // differs from it.
        int cancelsBefore = cancels.getOrDefault(client, 0);
        BooleanSupplier cancelled = () -> cancels.getOrDefault(client, 0) != cancelsBefore;
        Thread thread = new Thread(() -> {
            Runnable report;
            try {
                report = task.run(cancelled);
            } catch (Exception e) {
                // String.valueOf gives the exception's class name and its message.
                report = () -> client.operationFailed(String.valueOf(e));
            }
            Runnable r = report;
            // If the display is already disposed, the report is dropped.
            if (!display.isDisposed()) {
                display.asyncExec(() -> {
                    // Checked again on the UI thread, so a cancel that comes between the end of
                    // the work and the report still suppresses the report.
                    if (!cancelled.getAsBoolean()) {
                        r.run();
                    }
                });
            }
        }, "GridFS operation");
        thread.setDaemon(true);
        thread.start();
    }

    /** Reports unusable input; returns false. */
    private boolean fail(GridFsViewControllerCallbacks client, String msg) {
        // Posted rather than called directly, so the caller gets false before the client hears of
        // the failure; this report is not subject to cancellation.
        Display.getCurrent().asyncExec(() -> client.operationFailed(msg));
        return false;
    }

    private static DBObject contains(String field, String text) {
        if (text.isEmpty()) {
            return new BasicDBObject();
        }
        // Pattern.quote makes the text match literally, so "a.b" matches only a real dot, not any
        // character.
        return new BasicDBObject(field, Pattern.compile(Pattern.quote(text), Pattern.CASE_INSENSITIVE));
    }

    private static GridFS gridFs(Connection conn, String db, String bucket) {
        // A new GridFS object per operation, on the bucket's files and chunks collections.
        return new GridFS(((MongoClient) conn.getClient()).getDB(db), bucket);
    }

    /** The files collection, without the index creation of a new GridFS (a search writes nothing). */
    private static DBCollection files(Connection conn, String db, String bucket) {
        // The bucket's files collection, for example "fs.files" for the bucket "fs".
        return ((MongoClient) conn.getClient()).getDB(db).getCollection(bucket + ".files");
    }
}
