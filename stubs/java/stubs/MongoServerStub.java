package stubs;

import java.util.ArrayList;
import java.util.List;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.Index;
import de.bwaldvogel.mongo.backend.IndexKey;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

/**
 * STAND-IN for a MongoDB server (not the real one): mongo-java-server's in-memory backend on
 * 127.0.0.1, reporting version 5.0.0 (wire version 13, so that mongosh connects) and answering
 * {@code explain} with a plan computed from the query: COLLSCAN, or IXSCAN when an index starts
 * with the filter's first key. Usage: {@code main [port]} (default 27017); tests call
 * {@link #start(String, int)} with port 0 and read {@code getLocalAddress().getPort()}.
 */
public class MongoServerStub extends MemoryBackend {

    /** MongoDB 5.0.0, wire version 13. */
    private static final MongoVersion VERSION = new MongoVersion() {
        @Override
        public List<Integer> getVersionArray() {
            return List.of(5, 0, 0);
        }

        @Override
        public int getWireVersion() {
            return 13;
        }
    };

    /** Starts a server on {@code host}:{@code port} (0: a free port); stop it with shutdownNow(). */
    public static MongoServer start(String host, int port) {
        MongoServer server = new MongoServer(new MongoServerStub().version(VERSION));
        server.bind(host, port);
        return server;
    }

    public static void main(String[] args) throws Exception {
        MongoServer server = start("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 27017);
        System.out.println("MongoDB stand-in listening on " + server.getConnectionString());
        Thread.currentThread().join();
    }

    @Override
    public Document handleCommand(Channel channel, String db, String command, Document query) {
        if ("explain".equalsIgnoreCase(command) && query.get(command) instanceof Document) {
            return explain(db, (Document) query.get(command));
        }
        return super.handleCommand(channel, db, command, query);
    }

    /** The plan of a find (or count, ...) command: {@code {find: coll, filter: {...}}}. */
    private Document explain(String db, Document cmd) {
        String coll = String.valueOf(cmd.get(cmd.keySet().iterator().next()));
        Object f = cmd.containsKey("filter") ? cmd.get("filter") : cmd.get("query");
        Document filter = f instanceof Document ? (Document) f : new Document();
        MongoCollection<?> collection = listDatabaseNames().contains(db)
                ? resolveDatabase(db).resolveCollection(coll, false) : null;

        int returned = 0;
        int total = 0;
        Document plan = new Document("stage", "COLLSCAN").append("filter", filter)
                .append("direction", "forward");
        if (collection != null) {
            returned = (int) collection.handleQueryAsStream(filter).count();
            total = collection.count();
            String firstKey = filter.isEmpty() ? null : filter.keySet().iterator().next();
            // Only the first index whose first key matches is reported, rejectedPlans stays empty
            // and executionTimeMillis is 0, while a MongoDB server weighs the candidate plans and
            // lists the rejected ones.
            for (Index<?> index : collection.getIndexes()) {
                List<IndexKey> keys = index.getKeys();
                if (!keys.isEmpty() && keys.get(0).getKey().equals(firstKey)) {
                    Document keyPattern = new Document();
                    for (IndexKey key : keys) {
                        keyPattern.append(key.getKey(), key.isAscending() ? 1 : -1);
                    }
                    plan = new Document("stage", "IXSCAN").append("filter", filter)
                            .append("keyPattern", keyPattern).append("indexName", index.getName())
                            .append("direction", "forward");
                    total = returned;
                    break;
                }
            }
        }
        Document planner = new Document("plannerVersion", 1).append("namespace", db + "." + coll)
                .append("indexFilterSet", false).append("parsedQuery", filter)
                .append("winningPlan", plan).append("rejectedPlans", new ArrayList<>());
        Document stats = new Document("executionSuccess", true).append("nReturned", returned)
                .append("executionTimeMillis", 0)
                .append("totalKeysExamined", "IXSCAN".equals(plan.get("stage")) ? returned : 0)
                .append("totalDocsExamined", total);
        return new Document("queryPlanner", planner).append("executionStats", stats)
                .append("ok", 1.0);
    }
}
