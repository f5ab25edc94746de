/*
 * Builds a shell tab for one connection and database, with an editor, an output area and a status
 * label. Execute sends the whole editor text to execute. execute runs the configured external
 * shell as a separate process on a daemon thread, passing the target and the command after --eval.
 * It captures the combined output and exit status and hands a ShellOutput to the callback. Each
 * run replaces the volatile status field, which a worker thread writes while the UI thread reads
 * it for the label and getShellStatus. The target comes from host and port, or from the connection
 * string with its path set to the database.
 */
package t3.dataman.gui.megashell;

import com.google.common.base.Strings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.DatabaseController;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.properties.AppProperties;

/**
 * Shell tab on a connection and database: an editor with field-key completion whose commands run in
 * the external shell, the shell's output, and its status.
 */
public class MegaShell extends Composite {

    /**
     * Kept so worker threads can post label and output updates to the UI thread.
     */
    private final Display display;
    private final String database;
    /** host:port, or the hosts of the connection string. */
    private final String server;
    /** The server argument passed to the shell. */
    private final String target;
    private final SourceViewer viewer;
    private final Text output;
    private final Label statusLabel;
    private volatile ShellStatus status;

    public MegaShell(Composite parent, DatabaseController controller, Connection connection, String database) {
        super(parent, SWT.NONE);
        this.display = parent.getDisplay();
        this.database = database;
        ConnectionInfo info = connection.getConnectionInfo();
        String uri = info.getUri();
        if (Strings.isNullOrEmpty(uri)) {
            // Without a connection string, host "localhost" and port 27017 with database "test"
            // give server "localhost:27017" and target "localhost:27017/test".
            server = info.getHost() + ":" + info.getPort();
            target = server + "/" + database;
        } else {
            server = uri.replaceFirst("^[\\w+]+://([^@/]*@)?", "").replaceFirst("[/?].*$", "");
            target = withDatabase(uri, database);
        }
        // The status shows success before any command has run.
        status = new ShellStatus(server, database, true);

        setLayout(new GridLayout(2, false));
        Button executeButton = new Button(this, SWT.PUSH);
        executeButton.setText("Execute");
        statusLabel = new Label(this, SWT.NONE);
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        SashForm sash = new SashForm(this, SWT.VERTICAL);
        sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        viewer = new SourceViewer(sash, null, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        viewer.setDocument(new Document());
        ContentAssistant assistant = new ContentAssistant();
        assistant.setContentAssistProcessor(controller.createShellContentAssistProcessor(this),
                IDocument.DEFAULT_CONTENT_TYPE);
        assistant.enableAutoActivation(true);
        // Proposals pop up 200 ms after a trigger character. With auto-insert off, a single
        // proposal is not inserted without the user choosing it.
        assistant.setAutoActivationDelay(200);
        assistant.enableAutoInsert(false);
        viewer.configure(new SourceViewerConfiguration() {
            @Override
            public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
                return assistant;
            }
        });
        viewer.getTextWidget().setFont(JFaceResources.getTextFont());
        viewer.appendVerifyKeyListener(e -> {
            // MOD1 plus space (Ctrl, or Command on macOS) opens the proposals, and doit = false
            // stops the space from being typed.
            if ((e.stateMask & SWT.MOD1) != 0 && e.character == ' ') {
                e.doit = false;
                viewer.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
            }
        });
        output = new Text(sash, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
        output.setFont(JFaceResources.getTextFont());
        // The editor takes one third of the height and the output two thirds.
        sash.setWeights(new int[] { 1, 2 });

        executeButton.addListener(SWT.Selection, e -> executeEditorText());
        updateStatusLabel();
    }

    /**
     * Runs a command in the external shell on a thread of its own.
     *
     * @param command
     *            JavaScript for the shell
     * @param callback
     *            gets the output and the status after the command, on the shell's thread
     */
    public void execute(String command, Function<ShellOutput, Void> callback) {
        // The thread name carries the target. As a daemon it does not keep the JVM alive, and the
        // callback runs on this thread, not the UI thread.
        Thread thread = new Thread(() -> callback.apply(run(command)), "MegaShell " + target);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * @return the server, the database and whether the last command succeeded
     */
    public ShellStatus getShellStatus() {
        return status;
    }

    private void executeEditorText() {
        String command = viewer.getDocument().get();
        // A blank editor runs nothing.
        if (command.trim().isEmpty()) {
            return;
        }
        output.setText("Running...");
        execute(command, out -> {
            // The callback runs on the worker thread, so the output is set through asyncExec, and
            // only if the tab still exists.
            display.asyncExec(() -> {
                if (!output.isDisposed()) {
                    output.setText(out.getText());
                }
            });
            return null;
        });
    }

    private ShellOutput run(String command) {
        // The path is checked on every run, so a changed property takes effect without reopening
        // the tab.
        String exe = shellPath();
        String text;
        boolean ok = false;
        if (exe == null) {
            text = noShellMessage();
        } else {
            try {
                // Merging stderr into stdout puts error messages in the shown text and leaves only
                // one pipe to drain.
                Process process = new ProcessBuilder(exe, "--quiet", target, "--eval", command)
                        .redirectErrorStream(true).start();
                // Closing stdin means the shell gets no input from this side.
                process.getOutputStream().close();
                // Reads all output until the stream ends before waitFor, so the process cannot
                // stall on a full output pipe.
                text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // Only exit code 0 counts as success.
                ok = process.waitFor() == 0;
            } catch (Exception e) {
                // Any failure to start, read or wait becomes the shown text, and ok stays false.
                Logger.debug(e, "Shell command failed.");
                text = "Could not run " + exe + ": " + e.getMessage();
            }
        }
        // Also replaced when no shell was found, which records a failure.
        status = new ShellStatus(server, database, ok);
        display.asyncExec(this::updateStatusLabel);
        return new ShellOutput(text, status);
    }

    private void updateStatusLabel() {
        if (!statusLabel.isDisposed()) {
            statusLabel.setText(status.toString());
        }
    }

    /**
     * @return the configured shell executable, or null when none is set or it cannot be run
     */
    private static String shellPath() {
        String path = AppProperties.INSTANCE.getMegaShellExecutablePath();
        // The trimmed path must name a file that can be executed; otherwise the result is null.
        return path != null && !path.trim().isEmpty() && new File(path.trim()).canExecute() ? path.trim() : null;
    }

    private static String noShellMessage() {
        return "No shell found: put the 'mongo' executable on the PATH, or set megaShellExecutablePath "
                + "in dataman.properties (now: '" + Strings.nullToEmpty(
                        AppProperties.INSTANCE.getMegaShellExecutablePath()) + "').";
    }

    /**
     * @return the connection string with its path set to the database
     */
    private static String withDatabase(String uri, String database) {
        int hosts = uri.indexOf("://") + 3;
        int query = uri.indexOf('?', hosts) < 0 ? uri.length() : uri.indexOf('?', hosts);
        int slash = uri.indexOf('/', hosts);
        String base = uri.substring(0, slash >= 0 && slash < query ? slash : query);
        return base + "/" + database + uri.substring(query);
    }
}
