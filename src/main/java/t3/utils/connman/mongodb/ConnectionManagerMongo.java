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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.utils.App;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.RecentConnection;

/**
 * Connects to MongoDB servers and keeps the saved and the recent connections in the settings
 * folder's {@code connections.properties}.
 */
public class ConnectionManagerMongo implements ConnectionManager {

    private static final int MAX_RECENT = 10;
    private static final int DEFAULT_PORT = 27017;

    /** Every known connection (saved or recent) by id. */
    private final Map<UUID, ConnectionInfo> infos = new LinkedHashMap<>();
    private final List<UUID> saved = new ArrayList<>();
    /** Newest first. */
    private final List<UUID> recent = new ArrayList<>();
    private boolean loaded;

    @Override
    public Connection show(Shell shell) {
        load();
        ManagerDialog dialog = new ManagerDialog(shell);
        if (dialog.open() != Window.OK || dialog.selected == null) {
            return null;
        }
        return connect(dialog.selected, shell);
    }

    @Override
    public Connection showQuickConnect(Shell shell) {
        load();
        InputDialog dialog = new InputDialog(shell, "Quick Connect", "Server as host:port or a mongodb:// URI:",
                "localhost:" + DEFAULT_PORT, text -> {
                    try {
                        parse(text.trim());
                        return null;
                    } catch (NumberFormatException e) {
                        return "Invalid port";
                    } catch (RuntimeException e) {
                        return e.getMessage() != null ? e.getMessage() : "Invalid server address";
                    }
                });
        if (dialog.open() != Window.OK) {
            return null;
        }
        String text = dialog.getValue().trim();
        ConnectionInfo info = parse(text);
        // the same text used again reuses its recent entry
        for (UUID id : recent) {
            if (!saved.contains(id) && text.equals(infos.get(id).getName())) {
                info = infos.get(id);
            }
        }
        return connect(info, shell);
    }

    /** Reads {@code host[:port]} or a {@code mongodb://} URI into a new connection named after the text. */
    private static ConnectionInfo parse(String text) {
        if (text.startsWith("mongodb://") || text.startsWith("mongodb+srv://")) {
            String host = new MongoClientURI(text).getHosts().get(0);
            ServerAddress address = new ServerAddress(host);
            return new ConnectionInfo(UUID.randomUUID(), text, address.getHost(), address.getPort(), text);
        }
        if (text.isEmpty()) {
            throw new IllegalArgumentException("Enter a server");
        }
        int colon = text.lastIndexOf(':');
        String host = colon < 0 ? text : text.substring(0, colon);
        int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(text.substring(colon + 1));
        if (host.isEmpty() || port < 1 || port > 65535) {
            throw new IllegalArgumentException("Invalid server address");
        }
        return new ConnectionInfo(UUID.randomUUID(), text, host, port, null);
    }

    @Override
    public Connection showDirectConnectToUUID(UUID connectionUUID, Shell shell) {
        load();
        ConnectionInfo info = infos.get(connectionUUID);
        if (info == null) {
            MessageDialog.openError(shell, "Connect", "The connection no longer exists.");
            return null;
        }
        return connect(info, shell);
    }

    /** Connects, shows a failure's message, and makes a connection the newest recent one. */
    private Connection connect(ConnectionInfo info, Shell shell) {
        MongoClient client;
        try {
            client = open(info);
        } catch (RuntimeException e) {
            MessageDialog.openError(shell, "Connect", message(e));
            return null;
        }
        infos.put(info.getId(), info);
        recent.remove(info.getId());
        recent.add(0, info.getId());
        while (recent.size() > MAX_RECENT) {
            recent.remove(MAX_RECENT);
        }
        save();
        return new Connection(info, client);
    }

    /** Opens a client and makes a round trip to the server; the client is closed again on failure. */
    private static MongoClient open(ConnectionInfo info) {
        MongoClientOptions.Builder options = MongoClientOptions.builder().serverSelectionTimeout(5000);
        MongoClient client = info.getUri() != null ? new MongoClient(new MongoClientURI(info.getUri(), options))
                : new MongoClient(new ServerAddress(info.getHost(), info.getPort()), options.build());
        try {
            client.getDatabase("admin").runCommand(new Document("ping", 1));
            return client;
        } catch (RuntimeException e) {
            client.close();
            throw e;
        }
    }

    private static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    @Override
    public void closeConnection(Connection connection) {
        connection.close();
    }

    @Override
    public void refreshConnection(final Connection connection, Shell shell, final RefreshCallback callback) {
        final Display display = shell != null ? shell.getDisplay() : Display.getDefault();
        final ConnectionInfo info = connection.getConnectionInfo();
        new Thread(() -> {
            Connection refreshed = null;
            String error = null;
            try {
                refreshed = new Connection(info, open(info));
            } catch (RuntimeException e) {
                Logger.debug(e, "Refresh failed");
                error = message(e);
            }
            final Connection result = refreshed;
            final String errMsg = error;
            display.asyncExec(() -> {
                if (errMsg != null) {
                    MessageDialog.openError(shell != null && !shell.isDisposed() ? shell : null, "Refresh", errMsg);
                }
                callback.connectionRefreshed(connection, result);
            });
        }, "ConnectionRefresh").start();
    }

    @Override
    public Collection<RecentConnection> getRecentConnections() {
        load();
        List<RecentConnection> res = new ArrayList<>();
        for (UUID id : recent) {
            res.add(new RecentConnection(id, infos.get(id).getName()));
        }
        return res;
    }

    @Override
    public void clearRecentConnections() {
        load();
        recent.clear();
        save();
    }

    // ================================================================================ //
    //                                     Persistence
    // ================================================================================ //

    private void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        Path path = App.getPathCommonSettings("connections.properties");
        if (path == null || !Files.exists(path)) {
            return;
        }
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(path)) {
            props.load(in);
            readIds(props, "saved", saved);
            readIds(props, "recent", recent);
        } catch (Exception e) {
            Logger.warn(e, "Couldn't read the connections");
            return;
        }
        for (UUID id : new ArrayList<>(saved)) {
            ConnectionInfo info = readInfo(props, id);
            if (info != null) {
                infos.put(id, info);
            }
        }
        for (UUID id : new ArrayList<>(recent)) {
            ConnectionInfo info = infos.containsKey(id) ? infos.get(id) : readInfo(props, id);
            if (info != null) {
                infos.put(id, info);
            }
        }
        saved.retainAll(infos.keySet());
        recent.retainAll(infos.keySet());
    }

    private static void readIds(Properties props, String key, List<UUID> ids) {
        for (String id : props.getProperty(key, "").split(",")) {
            if (!id.isEmpty()) {
                ids.add(UUID.fromString(id));
            }
        }
    }

    private static ConnectionInfo readInfo(Properties props, UUID id) {
        String name = props.getProperty(id + ".name");
        if (name == null) {
            return null;
        }
        return new ConnectionInfo(id, name, props.getProperty(id + ".host", "localhost"),
                Integer.parseInt(props.getProperty(id + ".port", "" + DEFAULT_PORT)), props.getProperty(id + ".uri"));
    }

    /** Writes the saved and the recent connections; others are forgotten. */
    private void save() {
        infos.keySet().removeIf(id -> !saved.contains(id) && !recent.contains(id));
        Path path = App.getPathCommonSettings("connections.properties");
        if (path == null) {
            return;
        }
        Properties props = new Properties();
        props.setProperty("saved", join(saved));
        props.setProperty("recent", join(recent));
        for (ConnectionInfo info : infos.values()) {
            props.setProperty(info.getId() + ".name", info.getName());
            props.setProperty(info.getId() + ".host", info.getHost());
            props.setProperty(info.getId() + ".port", "" + info.getPort());
            if (info.getUri() != null) {
                props.setProperty(info.getId() + ".uri", info.getUri());
            }
        }
        try (OutputStream out = Files.newOutputStream(path)) {
            props.store(out, "Connections");
        } catch (Exception e) {
            Logger.warn(e, "Couldn't save the connections");
        }
    }

    private static String join(List<UUID> ids) {
        StringBuilder res = new StringBuilder();
        for (UUID id : ids) {
            res.append(res.length() > 0 ? "," : "").append(id);
        }
        return res.toString();
    }

    // ================================================================================ //
    //                                       Dialogs
    // ================================================================================ //

    /** The saved connections with New, Edit, Delete, Connect and Cancel. */
    private class ManagerDialog extends Dialog {

        private TableViewer viewer;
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
            viewer = new TableViewer(area, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
            Table table = viewer.getTable();
            table.setHeaderVisible(true);
            table.setLinesVisible(true);
            GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
            data.widthHint = 460;
            data.heightHint = 220;
            table.setLayoutData(data);
            String[] titles = { "Name", "Host", "Port" };
            int[] widths = { 200, 180, 70 };
            for (int i = 0; i < titles.length; i++) {
                TableColumn column = new TableColumn(table, SWT.LEFT);
                column.setText(titles[i]);
                column.setWidth(widths[i]);
            }
            viewer.setContentProvider(ArrayContentProvider.getInstance());
            viewer.setLabelProvider(new InfoLabelProvider());
            viewer.addDoubleClickListener(e -> okPressed());
            viewer.setInput(savedInfos());

            Composite buttons = new Composite(area, SWT.NONE);
            buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
            buttons.setLayout(new GridLayout(1, true));
            addButton(buttons, "New...", () -> edit(null));
            addButton(buttons, "Edit...", () -> {
                ConnectionInfo info = selection();
                if (info != null) {
                    edit(info);
                }
            });
            addButton(buttons, "Delete", () -> {
                ConnectionInfo info = selection();
                if (info != null) {
                    saved.remove(info.getId());
                    recent.remove(info.getId());
                    save();
                    viewer.setInput(savedInfos());
                }
            });
            return area;
        }

        private void addButton(Composite parent, String text, Runnable action) {
            Button button = new Button(parent, SWT.PUSH);
            button.setText(text);
            button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
            button.addListener(SWT.Selection, e -> action.run());
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            createButton(parent, IDialogConstants.OK_ID, "Connect", true);
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        }

        private ConnectionInfo selection() {
            return (ConnectionInfo) viewer.getStructuredSelection().getFirstElement();
        }

        private void edit(ConnectionInfo info) {
            EditDialog dialog = new EditDialog(getShell(), info);
            if (dialog.open() == Window.OK) {
                if (info == null) {
                    info = new ConnectionInfo(UUID.randomUUID(), dialog.name, dialog.host, dialog.port, null);
                    infos.put(info.getId(), info);
                    saved.add(info.getId());
                } else {
                    info.setName(dialog.name);
                    info.setHost(dialog.host);
                    info.setPort(dialog.port);
                    info.setUri(null);
                }
                save();
                viewer.setInput(savedInfos());
                viewer.setSelection(new StructuredSelection(info));
            }
        }

        @Override
        protected void okPressed() {
            selected = selection();
            if (selected != null) {
                super.okPressed();
            }
        }
    }

    private List<ConnectionInfo> savedInfos() {
        List<ConnectionInfo> res = new ArrayList<>();
        for (UUID id : saved) {
            res.add(infos.get(id));
        }
        return res;
    }

    private static class InfoLabelProvider extends LabelProvider implements ITableLabelProvider {
        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        @Override
        public String getColumnText(Object element, int columnIndex) {
            ConnectionInfo info = (ConnectionInfo) element;
            return columnIndex == 0 ? info.getName() : columnIndex == 1 ? info.getHost() : "" + info.getPort();
        }
    }

    /** Name, host and port of one saved connection. */
    private static class EditDialog extends Dialog {

        private final ConnectionInfo info;
        private Text nameText, hostText, portText;
        private String name, host;
        private int port;

        EditDialog(Shell shell, ConnectionInfo info) {
            super(shell);
            this.info = info;
        }

        @Override
        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            shell.setText(info == null ? "New Connection" : "Edit Connection");
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite area = (Composite) super.createDialogArea(parent);
            area.setLayout(new GridLayout(2, false));
            nameText = field(area, "Name:", info == null ? "New Connection" : info.getName());
            hostText = field(area, "Host:", info == null ? "localhost" : info.getHost());
            portText = field(area, "Port:", "" + (info == null ? DEFAULT_PORT : info.getPort()));
            return area;
        }

        private Text field(Composite parent, String label, String value) {
            new Label(parent, SWT.NONE).setText(label);
            Text text = new Text(parent, SWT.BORDER);
            GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
            data.widthHint = 260;
            text.setLayoutData(data);
            text.setText(value);
            text.addModifyListener(e -> validate());
            return text;
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            super.createButtonsForButtonBar(parent);
            validate();
        }

        /** Enables OK when name and host are given and the port is a number from 1 to 65535. */
        private void validate() {
            Button ok = getButton(IDialogConstants.OK_ID);
            if (ok == null) {
                return;
            }
            name = nameText.getText().trim();
            host = hostText.getText().trim();
            try {
                port = Integer.parseInt(portText.getText().trim());
            } catch (NumberFormatException e) {
                port = 0;
            }
            ok.setEnabled(!name.isEmpty() && !host.isEmpty() && port > 0 && port <= 65535);
        }
    }
}
