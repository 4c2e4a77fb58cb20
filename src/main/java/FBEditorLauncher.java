/*
 * Downloads a product's files from an update site into the working directory, shows local about
 * and notice pages with a Yes/No choice, and on Yes starts the editor jar as a separate process.
 * The constructor shows the window and calls initComponents, which processes the remote list
 * pre.txt before loading the pages. updateFiles reads a remote list and hands each line to
 * updateFile, which compares timestamps, keeps a .bak copy and restores it if the download fails.
 * Every remote name resolves against one update URL, built on first use and cached.
 */
import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Subclasses supply the product name, which sets the title, the product folder under the site base
 * and the argument passed to the launched editor.
 */
public abstract class FBEditorLauncher extends JFrame implements HyperlinkListener, ActionListener {

    protected final JButton agreeButton = new JButton("Yes");
    protected final JTextArea log = new JTextArea();
    protected final JScrollPane logScroll = new JScrollPane(log);
    protected static Dimension WINDOW_SIZE = new Dimension(450, 425);
    protected final JEditorPane about = new JEditorPane();
    protected final JEditorPane notice = new JEditorPane();
    protected final JScrollPane noticeScroll = new JScrollPane(notice);
    protected final JPanel agreePanel = new JPanel(
            new FlowLayout(FlowLayout.CENTER));
    /**
     * Filled lazily by getUpdateURL and reused for every later remote lookup.
     */
    private URL updateURL = null;
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private final String productName;

    /**
     * initComponents runs after setVisible, so the log is already on screen while the pre.txt
     * downloads run, and the constructor returns only after they finish.
     */
    protected FBEditorLauncher(String product) {
        super(product + " from Example Software Inc");
        productName = product;
        setIconImage(Toolkit.getDefaultToolkit().getImage(
                getClass().getResource("fb/tools/swing/images/editor.gif")));
        setDefaultCloseOperation(
                javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());
        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the window with integer division, e.g. on a 1920x1080 screen x = (1920-450)/2 =
        // 735 and y = (1080-425)/2 = 327.
        setBounds((screenSize.width - WINDOW_SIZE.width) / 2,
                (screenSize.height - WINDOW_SIZE.height) / 2, WINDOW_SIZE.width,
                WINDOW_SIZE.height);
        setVisible(true);
        initComponents();
    }

    protected final void updateFile(String fileName) {
        // No line separator here, so the outcome logged below lands on the same line, e.g.
        // "Updating editor.ini... No update required."
        log.append("Updating " + fileName + "... ");
        File localFile = new File(fileName);
        if (!isInsideWorkingDirectory(localFile)) {
            log("Skipped: file name outside the installation folder.");
            return;
        }
        URL webFileURL;
        URLConnection webFileConnection;
        try {
            // The name is resolved relative to the update URL, so "lib/x.jar" maps to lib/x.jar
            // inside the product folder.
            webFileURL = new URL(getUpdateURL(), fileName);
            webFileConnection = webFileURL.openConnection();
        } catch (IOException e) {
            log(e.toString());
            return;
        }
        // Skip the download when the local copy exists and is not older than the remote one
        if (localFile.exists()
                && localFile.lastModified() >= webFileConnection.getLastModified()) {
            log("No update required.");
            return;
        }
        File backupFile = new File(fileName + ".bak");
        // Any earlier backup is removed first so the rename below can take the .bak name.
        backupFile.delete();
        if (localFile.exists()) {
            localFile.renameTo(backupFile);
        }
        try (InputStream webFileStream = webFileURL.openStream()) {
            Files.copy(webFileStream, localFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            log("Updated.");
        } catch (IOException e) {
            log(e.toString());
            // Restore the previous version after a failed download
            localFile.delete();
            if (backupFile.exists()) {
                backupFile.renameTo(localFile);
            }
        }
    }

    private static boolean isInsideWorkingDirectory(File file) {
        // Both paths are absolute and normalized, so "../x" resolves above the base and fails,
        // while "." or "a/.." equals the base and is rejected by the second test.
        Path base = new File("").getAbsoluteFile().toPath().normalize();
        Path target = file.getAbsoluteFile().toPath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    private String getUpdateSiteBase() {
        // The site base can be overridden with the update.site system property; the lowercased
        // product name plus a trailing slash makes relative names resolve inside that folder
        // rather than replacing its last segment.
        return System.getProperty("update.site", "https://www.examplesoft.example/")
                + productName.toLowerCase() + '/';
    }

    protected void log(String message) {
        log.append(message);
        log.append(LINE_SEPARATOR);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Either button swaps the pages and buttons for the log; only the event source decides
        // whether the editor is launched.
        remove(about);
        remove(noticeScroll);
        remove(agreePanel);
        add(logScroll, BorderLayout.CENTER);
        revalidate();
        repaint();
        if (evt.getSource() == agreeButton) {
            if (!(new File("editor.ini").exists())) {
                updateFile("editor.ini");
            }
            updateFiles("post.txt");
            log("Launching FBEditor...");
            try {
                // Starts a new JVM found through "java" on the path, in the inherited working
                // directory, sharing this process's console streams; the launcher does not wait
                // for it.
                new ProcessBuilder("java", "-jar", "editor.jar",
                        productName).inheritIO().start();
            } catch (IOException e) {
                log(e.toString());
            }
        } else {
            log("Launch terminated.");
        }
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        // Only clicks are followed; hover enter and exit events fall through.
        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
            try {
                Desktop.getDesktop().browse(e.getURL().toURI());
            } catch (IOException | URISyntaxException e2) {
            }
        }
    }

    protected void initComponents() {
        add(logScroll, BorderLayout.CENTER);
        validate();
        updateFiles("pre.txt");
        // Set before the pages load: a later change rebuilds views that the page loader still fills
        about.setEditable(false);
        notice.setEditable(false);
        try {
            about.setPage(new File("about.htm").toURI().toURL());
            notice.setPage(new File("notice.htm").toURI().toURL());
        } catch (IOException e) {
            log(e.toString());
            log("Initialization failed!");
            // Returning here leaves the log shown and no buttons added, so the launch cannot
            // proceed.
            return;
        }
        remove(logScroll);
        about.addHyperlinkListener(this);
        add(about, BorderLayout.NORTH);
        add(noticeScroll, BorderLayout.CENTER);
        agreePanel.add(new JLabel("I agree to the above terms and conditions"));
        agreePanel.add(agreeButton);
        final JButton disagreeButton = new JButton("No");
        agreePanel.add(disagreeButton);
        agreeButton.addActionListener(this);
        disagreeButton.addActionListener(this);
        add(agreePanel, BorderLayout.SOUTH);
        validate();
    }

    protected final void updateFiles(String fileListName) {
        // The remote list names one file to update per line
        try (LineNumberReader reader = new LineNumberReader(
                new InputStreamReader(new URL(getUpdateURL(),
                        fileListName).
                        openStream()))) {
            // A blank line resolves to the working directory itself, so updateFile logs it as
            // skipped; a failure in one file is logged inside updateFile and the loop goes on,
            // while a read error on the list stops the remaining lines.
            for (String toUpdate = reader.readLine(); toUpdate != null;
                 toUpdate = reader.readLine()) {
                updateFile(toUpdate);
            }
        } catch (IOException e) {
            log(e.toString());
        }
    }

    /**
     * A malformed update.site value throws MalformedURLException, an IOException, so every
     * caller's catch logs it.
     */
    private URL getUpdateURL() throws MalformedURLException {
        if (updateURL == null) {
            updateURL = new URL(getUpdateSiteBase());
        }
        return updateURL;
    }
}
