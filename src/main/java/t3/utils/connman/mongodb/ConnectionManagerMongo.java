/*
 * Implements the connection manager for MongoDB by keeping connection settings in memory and in
 * connections.properties in the settings folder. The file is read once, on the first call that
 * needs the lists. Connecting opens a MongoClient, checks it with a ping and makes the connection
 * the newest recent entry. infos maps ids to settings while saved and recent hold ids, and every
 * change rewrites the whole file, dropping settings neither list refers to. The nested dialogs
 * change these lists and the ConnectionInfo objects directly.
 */
package t3.utils.connman.mongodb;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.ServerAddress;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.utils.App;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.RecentConnection;
import t3.utils.gui.Components;

/**
 * Connects to MongoDB servers and keeps the saved and the recent connections in the settings
 * folder's {@code connections.properties}.
 */
public class ConnectionManagerMongo implements ConnectionManager {

    /** Every known connection (saved or recent) by id. */
    private final Map<UUID, ConnectionInfo> infos = new HashMap<>();
    /**
     * Ids of the connections shown in the manager dialog, in table order; selection() maps a row
     * index straight into this list.
     */
    private final List<UUID> saved = new ArrayList<>();
    /** Newest first. */
    private final List<UUID> recent = new ArrayList<>();
    /**
     * Set before reading, so a missing or unreadable file is not tried again.
     */
    private boolean loaded;

    @Override
    public Connection show(Shell shell) {
        load();
        ManagerDialog dialog = new ManagerDialog(shell);
        // Returns null when the dialog is cancelled or connecting fails; selected is only set when
        // Connect is pressed with a row chosen.
        return dialog.open() == Window.OK ? connect(dialog.selected, shell) : null;
    }

    @Override
    public Connection showQuickConnect(Shell shell) {
        load();
        InputDialog dialog = new InputDialog(shell, "Quick Connect", "Server as host:port or a mongodb:// URI:",
                "localhost:27017", text -> {
                    try {
                        parse(text.trim());
                        return null;
                    } catch (RuntimeException e) {
                        return e.getMessage();
                    }
                });
        if (dialog.open() != Window.OK) {
            return null;
        }
        String text = dialog.getValue().trim();
        // A fresh info with a new random id, replaced below when the same text was connected to
        // before.
        ConnectionInfo info = parse(text);
        // the same text used again reuses its recent entry
        for (UUID id : recent) {
            // Only unsaved recent entries qualify. For example, typing localhost:27017 a second
            // time finds the first entry by its name, so connect moves it to the front instead of
            // adding a second one. If several match, the last one checked, the oldest, wins.
            if (!saved.contains(id) && text.equals(infos.get(id).getName())) {
                info = infos.get(id);
            }
        }
        return connect(info, shell);
    }

    /** Reads {@code host[:port]} or a {@code mongodb://} URI into a new connection named after the text. */
    private static ConnectionInfo parse(String text) {
        // Any text starting with mongodb counts as a URI. Only its first host fills host and port,
        // and the full URI is kept so open uses it.
        String uri = text.startsWith("mongodb") ? text : null;
        // For db1:27018 this gives host db1 and port 27018; without a port the driver's default
        // port is used. Parsing errors propagate to the validator as its message.
        ServerAddress address = new ServerAddress(uri != null ? new MongoClientURI(uri).getHosts().get(0) : text);
        return new ConnectionInfo(UUID.randomUUID(), text, address.getHost(), address.getPort(), uri);
    }

    @Override
    public Connection showDirectConnectToUUID(UUID connectionUUID, Shell shell) {
        load();
        ConnectionInfo info = infos.get(connectionUUID);
        // An unknown id gives null without a message.
        return info == null ? null : connect(info, shell);
    }

    /** Connects, shows a failure's message, and makes a connection the newest recent one. */
    private Connection connect(ConnectionInfo info, Shell shell) {
        MongoClient client;
        try {
            client = open(info);
        } catch (RuntimeException e) {
            MessageDialog.openError(shell, "Connect", e.getMessage());
            return null;
        }
        // Registered only after a successful open, so text that failed to connect is not
        // remembered.
        infos.put(info.getId(), info);
        recent.remove(info.getId());
        // Removing first keeps each id once: recent [A, B, C] and connecting B gives [B, A, C].
        recent.add(0, info.getId());
        save();
        return new Connection(info, client);
    }

    /** Opens a client and makes a round trip to the server; the client is closed again on failure. */
    private static MongoClient open(ConnectionInfo info) {
        // The 5000 ms server selection timeout bounds how long the ping waits for a reachable
        // server.
        MongoClientOptions.Builder options = MongoClientOptions.builder().serverSelectionTimeout(5000);
        MongoClient client = info.getUri() != null ? new MongoClient(new MongoClientURI(info.getUri(), options))
                : new MongoClient(new ServerAddress(info.getHost(), info.getPort()), options.build());
        try {
            // The ping forces a round trip, so an unreachable server or a rejected login fails
            // here instead of on first use.
            client.getDatabase("admin").runCommand(new Document("ping", 1));
            return client;
        } catch (RuntimeException e) {
            // Closed so a failed open leaves no client behind; the exception then reaches the
            // caller's error dialog.
            client.close();
            throw e;
        }
    }

    @Override
    public void closeConnection(Connection connection) {
        // Only the client is closed; the connection stays in the recent and saved lists.
        connection.close();
    }

    @Override
    public void refreshConnection(Connection connection, Shell shell, RefreshCallback callback) {
        ConnectionInfo info = connection.getConnectionInfo();
        Connection refreshed = null;
        try {
            // Opens a second client with the same ConnectionInfo; the old connection is not closed
            // here and is handed to the callback with the new one.
            refreshed = new Connection(info, open(info));
        } catch (RuntimeException e) {
            MessageDialog.openError(shell, "Refresh", e.getMessage());
        }
        // Called on failure too, with refreshed null after the error dialog.
        callback.connectionRefreshed(connection, refreshed);
    }

    @Override
    public Collection<RecentConnection> getRecentConnections() {
        load();
        List<RecentConnection> res = new ArrayList<>();
        for (UUID id : recent) {
            // Every recent id has an entry in infos, since load, connect and save keep infos for
            // each listed id.
            res.add(new RecentConnection(id, infos.get(id).getName()));
        }
        return res;
    }

    @Override
    public void clearRecentConnections() {
        load();
        // Saved connections stay, and save then drops the settings only the recent list referred
        // to.
        recent.clear();
        save();
    }

    private void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        Path path = App.getPathCommonSettings("connections.properties");
        // Without a settings folder or file, both lists start empty.
        if (path == null || !Files.exists(path)) {
            return;
        }
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(path)) {
            props.load(in);
            readIds(props, "saved", saved);
            // A bad id or missing port is only logged; ids read before it stay.
            readIds(props, "recent", recent);
        } catch (Exception e) {
            Logger.warn(e, "Couldn't read the connections");
        }
    }

    private void readIds(Properties props, String key, List<UUID> ids) {
        // The value is a comma-joined id list; a missing or empty property splits to one empty
        // string, which is skipped.
        for (String text : props.getProperty(key, "").split(",")) {
            if (!text.isEmpty()) {
                UUID id = UUID.fromString(text);
                ids.add(id);
                // Keys are the id followed by .name, .host, .port and .uri; an absent uri reads as
                // null, meaning host and port are used. An id in both lists is read twice into
                // equal settings.
                infos.put(id, new ConnectionInfo(id, props.getProperty(id + ".name"), props.getProperty(id + ".host"),
                        Integer.parseInt(props.getProperty(id + ".port")), props.getProperty(id + ".uri")));
            }
        }
    }

    /** Writes the saved and the recent connections; others are forgotten. */
    private void save() {
        // For example, after Delete removes an id from both lists, its settings are dropped here
        // as well.
        infos.keySet().removeIf(id -> !saved.contains(id) && !recent.contains(id));
        Properties props = new Properties();
        props.setProperty("saved", saved.stream().map(UUID::toString).collect(Collectors.joining(",")));
        props.setProperty("recent", recent.stream().map(UUID::toString).collect(Collectors.joining(",")));
        for (ConnectionInfo info : infos.values()) {
            props.setProperty(info.getId() + ".name", info.getName());
            props.setProperty(info.getId() + ".host", info.getHost());
            props.setProperty(info.getId() + ".port", "" + info.getPort());
            // Written only when set, so reading it back gives null again.
            if (info.getUri() != null) {
                props.setProperty(info.getId() + ".uri", info.getUri());
            }
        }
        Path path = App.getPathCommonSettings("connections.properties");
        // The file is rewritten in full; a write failure is only logged and the in-memory lists
        // keep their changes.
        try (OutputStream out = Files.newOutputStream(path)) {
            props.store(out, "Connections");
        } catch (Exception e) {
            Logger.warn(e, "Couldn't save the connections");
        }
    }

    /** The saved connections with New, Edit, Delete, Connect and Cancel. */
    private class ManagerDialog extends Dialog {

        private Table table;
        /**
         * Read by show after the dialog closes with OK.
         */
        private ConnectionInfo selected;

        ManagerDialog(Shell shell) {
            super(shell);
            setShellStyle(getShellStyle() | SWT.RESIZE);
        }

        @Override
        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            shell.setText("Connection Manager");
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite area = (Composite) super.createDialogArea(parent);
            area.setLayout(new GridLayout(2, false));
            // Single selection, so selection() reads exactly one row index.
            table = new Table(area, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
            table.setHeaderVisible(true);
            GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
            data.heightHint = 220;
            table.setLayoutData(data);
            for (String title : new String[] { "Name", "Host", "Port" }) {
                TableColumn column = new TableColumn(table, SWT.LEFT);
                column.setText(title);
                column.setWidth(150);
            }
            fill();

            Composite buttons = new Composite(area, SWT.NONE);
            buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
            FillLayout column = new FillLayout(SWT.VERTICAL);
            column.spacing = 5;
            buttons.setLayout(column);
            // A new random id isn't in infos, so edit treats it as new and adds it only when its
            // dialog ends with OK.
            Components.createButton(buttons, "New...", () -> edit(new ConnectionInfo(UUID.randomUUID(),
                    "New Connection", "localhost", 27017, null)));
            Components.createButton(buttons, "Edit...", () -> {
                if (selection() != null) {
                    edit(selection());
                }
            });
            Components.createButton(buttons, "Delete", () -> {
                ConnectionInfo info = selection();
                if (info != null) {
                    // Removed from both lists with no confirmation; save then forgets its
                    // settings.
                    saved.remove(info.getId());
                    recent.remove(info.getId());
                    save();
                    fill();
                }
            });
            return area;
        }

        private void fill() {
            table.removeAll();
            // Rows must follow saved's order, because selection() maps a row index back into
            // saved.
            for (UUID id : saved) {
                ConnectionInfo info = infos.get(id);
                new TableItem(table, SWT.NONE).setText(new String[] { info.getName(), info.getHost(), "" + info.getPort() });
            }
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            createButton(parent, IDialogConstants.OK_ID, "Connect", true);
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        }

        private ConnectionInfo selection() {
            int index = table.getSelectionIndex();
            // Returns null when no row is selected.
            return index < 0 ? null : infos.get(saved.get(index));
        }

        /** Edits a saved connection, or adds info when it is new. */
        private void edit(ConnectionInfo info) {
            // New when the id is unknown; the dialog fills in the settings of an existing entry
            // directly, so only new ones need adding.
            boolean isNew = !infos.containsKey(info.getId());
            if (new EditDialog(getShell(), info, isNew ? "New Connection" : "Edit Connection").open() == Window.OK) {
                if (isNew) {
                    infos.put(info.getId(), info);
                    saved.add(info.getId());
                }
                save();
                fill();
                // Reselects the edited row, whose position in saved doesn't change.
                table.setSelection(saved.indexOf(info.getId()));
            }
        }

        @Override
        protected void okPressed() {
            selected = selection();
            // Connect with no row selected leaves the dialog open.
            if (selected != null) {
                super.okPressed();
            }
        }
    }

    /** Name, host and port of one saved connection. */
    private static class EditDialog extends Dialog {

        private final ConnectionInfo info;
        private final String title;
        private Text nameText, hostText;
        private Spinner portSpinner;

        EditDialog(Shell shell, ConnectionInfo info, String title) {
            super(shell);
            this.info = info;
            this.title = title;
        }

        @Override
        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            shell.setText(title);
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite area = (Composite) super.createDialogArea(parent);
            area.setLayout(new GridLayout(2, false));
            new Label(area, SWT.NONE).setText("Name:");
            nameText = new Text(area, SWT.BORDER);
            nameText.setText(info.getName());
            new Label(area, SWT.NONE).setText("Host:");
            hostText = new Text(area, SWT.BORDER);
            hostText.setText(info.getHost());
            new Label(area, SWT.NONE).setText("Port:");
            portSpinner = new Spinner(area, SWT.BORDER);
            // Port from 1 to 65535, no decimals, step 1, page step 100.
            portSpinner.setValues(info.getPort(), 1, 65535, 0, 1, 100);
            for (Control control : new Control[] { nameText, hostText, portSpinner }) {
                GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
                data.widthHint = 260;
                control.setLayoutData(data);
            }
            return area;
        }

        @Override
        protected void okPressed() {
            info.setName(nameText.getText().trim());
            info.setHost(hostText.getText().trim());
            info.setPort(portSpinner.getSelection());
            // Clears any URI, so after editing the connection uses host and port even if it came
            // from a connection string.
            info.setUri(null);
            super.okPressed();
        }
    }
}
