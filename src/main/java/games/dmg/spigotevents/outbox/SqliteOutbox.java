/*
 * Keeps a durable first-in first-out queue of outbound events in one SQLite table. Rows get an
 * autoincrement sequence, peekBatch reads them in that order without removing them, and
 * acknowledgeThrough deletes them, so an unacknowledged batch is read again later. Every public
 * method is synchronized because they all share one JDBC connection.
 */
package games.dmg.spigotevents.outbox;

import games.dmg.spigotevents.event.OutboundEvent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public final class SqliteOutbox implements AutoCloseable {
    private final Connection connection;

    public SqliteOutbox(Path databasePath)
            throws SQLException, IOException, ClassNotFoundException {
        var absolutePath = databasePath.toAbsolutePath();
        // Creates any missing parent directories so SQLite can create the database file there.
        Files.createDirectories(absolutePath.getParent());

        // Load and initialize the SQLite driver through this plugin's class loader.
        Class.forName("org.sqlite.JDBC", true, SqliteOutbox.class.getClassLoader());
        this.connection = DriverManager.getConnection("jdbc:sqlite:" + absolutePath);
        // A failing initialize closes the connection before rethrowing, so a constructor that
        // throws leaves it closed.
        try {
            initialize();
        } catch (SQLException exception) {
            connection.close();
            throw exception;
        }
    }

    private void initialize() throws SQLException {
        try (var statement = connection.createStatement()) {
            // WAL journaling with FULL sync keeps committed rows across a crash, and the busy
            // timeout makes a locked database wait up to 5000 ms instead of failing at once.
            statement.execute("PRAGMA journal_mode=WAL");
            statement.execute("PRAGMA synchronous=FULL");
            statement.execute("PRAGMA busy_timeout=5000");
            // AUTOINCREMENT keeps sequence values from being reused after deletes, and the UNIQUE
            // event_id backs the duplicate check in append.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS pending_events (
                        sequence INTEGER PRIMARY KEY AUTOINCREMENT,
                        event_id TEXT NOT NULL UNIQUE,
                        payload TEXT NOT NULL,
                        byte_size INTEGER NOT NULL,
                        created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP
                    )
                    """);
        }
    }

    public synchronized void append(OutboundEvent event) throws SQLException {
        // OR IGNORE turns a second append of an already stored event id into a no-op instead of a
        // constraint error.
        try (var statement = connection.prepareStatement(
                "INSERT OR IGNORE INTO pending_events(event_id, payload, byte_size) VALUES (?, ?, ?)")) {
            statement.setString(1, event.id());
            statement.setString(2, event.payload());
            statement.setInt(3, event.byteSize());
            statement.executeUpdate();
        }
    }

    /**
     * Returns the oldest pending rows, at most maxEvents and only as many as fit in maxBytes by
     * stored byte_size; with limits 3 and 100 and sizes 40, 50 and 30 it returns the first two,
     * since the third would reach 120.
     */
    public synchronized List<StoredEvent> peekBatch(int maxEvents, int maxBytes)
            throws SQLException {
        if (maxEvents < 1 || maxBytes < 1) {
            throw new IllegalArgumentException("Batch limits must be positive");
        }

        var events = new ArrayList<StoredEvent>();
        int bytes = 0;
        try (var statement = connection.prepareStatement("""
                SELECT sequence, event_id, payload, byte_size
                FROM pending_events
                ORDER BY sequence
                LIMIT ?
                """)) {
            statement.setInt(1, maxEvents);
            try (var rows = statement.executeQuery()) {
                while (rows.next()) {
                    int eventBytes = rows.getInt("byte_size");
                    if (bytes + eventBytes > maxBytes) {
                        // A first row too large for any batch throws rather than returning an
                        // empty list, which would repeat on every call while that row stays at the
                        // head.
                        if (events.isEmpty()) {
                            throw new SQLException(
                                    "Outbox event " + rows.getString("event_id")
                                            + " is larger than the configured batch byte limit");
                        }
                        break;
                    }
                    events.add(new StoredEvent(
                            rows.getLong("sequence"),
                            rows.getString("event_id"),
                            rows.getString("payload"),
                            eventBytes));
                    bytes += eventBytes;
                }
            }
        }
        return List.copyOf(events);
    }

    /**
     * Deletes every row up to and including the given sequence, so callers pass the last sequence
     * of a batch they have sent.
     */
    public synchronized void acknowledgeThrough(long sequence) throws SQLException {
        try (var statement = connection.prepareStatement(
                "DELETE FROM pending_events WHERE sequence <= ?")) {
            statement.setLong(1, sequence);
            statement.executeUpdate();
        }
    }

    public synchronized long pendingCount() throws SQLException {
        try (var statement = connection.createStatement();
                var rows = statement.executeQuery("SELECT COUNT(*) FROM pending_events")) {
            rows.next();
            return rows.getLong(1);
        }
    }

    /**
     * COALESCE makes an empty table report 0 instead of a null sum.
     */
    public synchronized long pendingBytes() throws SQLException {
        try (var statement = connection.createStatement();
                var rows = statement.executeQuery(
                        "SELECT COALESCE(SUM(byte_size), 0) FROM pending_events")) {
            rows.next();
            return rows.getLong(1);
        }
    }

    @Override
    public synchronized void close() throws SQLException {
        connection.close();
    }
}
