/*
 * Tests the launcher end to end against a small update site built in a temporary folder. Before
 * each test, the working directory is emptied and the update.site property is pointed at that
 * folder. Each test then builds the launcher on the event dispatch thread and checks its log, the
 * files it copied and the panels it shows. The shared launcher field is replaced by start(), which
 * disposes the previous launcher first, and it is disposed again after each test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the launcher in Surefire's working directory against a site in a temporary folder. */
class FBEditorLauncherTest {

    @TempDir
    Path siteRoot;
    Path site;
    FBEditorLauncher launcher;

    @BeforeEach
    void emptyInstallationAndSmallSite() throws IOException {
        // The working directory is the installation folder, so each test starts with no local
        // copies; File.delete leaves non-empty folders in place.
        for (File file : new File("").getAbsoluteFile().listFiles()) {
            file.delete();
        }
        // Set before any launcher is built so that it fetches from the temporary site, where the
        // product's files sit in the fbeditor subfolder.
        System.setProperty("update.site", siteRoot.toUri().toString());
        site = Files.createDirectories(siteRoot.resolve("fbeditor"));
        put("pre.txt", "about.htm\nnotice.htm\n");
        put("post.txt", "editor.jar\n");
        put("about.htm", "<html><body><a href=\"http://example.test/\">About</a></body></html>");
        put("notice.htm", "<html><body>Terms</body></html>");
        put("editor.ini", "site settings");
        put("editor.jar", "site jar");
    }

    @AfterEach
    void dispose() throws Exception {
        // Every test calls start() at least once, so launcher is never null here.
        SwingUtilities.invokeAndWait(launcher::dispose);
    }

    private void put(String name, String content) throws IOException {
        Files.writeString(site.resolve(name), content);
    }

    /** Starts a launcher as the start class does, after disposing the one before. */
    private String start() throws Exception {
        if (launcher != null) {
            dispose();
        }
        SwingUtilities.invokeAndWait(() -> launcher = new FBEditorLauncherMain());
        return launcher.log.getText();
    }

    /** Clicks Yes (0) or No (1) and returns the log. */
    private String click(int button) throws Exception {
        // Yes is component 1 and No is component 2 of the agree panel, so click(1) presses
        // component 2.
        SwingUtilities.invokeAndWait(
                () -> ((JButton) launcher.agreePanel.getComponent(1 + button)).doClick());
        return launcher.log.getText();
    }

    @Test
    void startFetchesPreFilesAndShowsTerms() throws Exception {
        start();
        assertTrue(new File("about.htm").exists() && new File("notice.htm").exists());
        assertTrue(launcher.about.isShowing() && launcher.noticeScroll.isShowing()
                && launcher.agreePanel.isShowing());

        new File("notice.htm").delete();
        Files.delete(site.resolve("notice.htm"));
        // With the terms file gone both locally and on the site, start() must end in failure and
        // must not offer the Yes and No choice.
        assertTrue(start().endsWith("Initialization failed!" + FBEditorLauncher.LINE_SEPARATOR));
        assertFalse(launcher.agreePanel.isShowing());
    }

    @Test
    void yesFetchesMissingIniAndPostFilesAndLaunches() throws Exception {
        start();
        String log = click(0);
        assertEquals("site settings", Files.readString(Path.of("editor.ini")));
        assertEquals("site jar", Files.readString(Path.of("editor.jar")));
        assertTrue(log.contains("Launching FBEditor..."));

        Files.writeString(Path.of("editor.ini"), "local settings");
        // The epoch timestamp makes the local copy older than the site's, yet it is kept: the ini
        // is fetched only when it is missing.
        new File("editor.ini").setLastModified(0);
        start();
        click(0);
        assertEquals("local settings", Files.readString(Path.of("editor.ini")));
    }

    @Test
    void noTerminatesWithoutPostFiles() throws Exception {
        start();
        assertTrue(click(1).endsWith("Launch terminated." + FBEditorLauncher.LINE_SEPARATOR));
        assertFalse(new File("editor.jar").exists() || new File("editor.ini").exists());
    }

    @Test
    void updateSkipsOutsideNamesAndCurrentCopies() throws Exception {
        // The path is resolved against the working directory, so removing it first lets the check
        // below prove that this run did not create it.
        Files.deleteIfExists(Path.of("../outside.txt"));
        put("pre.txt", "../outside.txt\nabout.htm\nnotice.htm\n");
        Files.writeString(siteRoot.resolve("outside.txt"), "outside");
        Files.writeString(Path.of("about.htm"), "<html><body>Local</body></html>");
        // The site copy is one second older than the local one, so the launcher must report no
        // update and keep the local text.
        site.resolve("about.htm").toFile().setLastModified(new File("about.htm").lastModified() - 1000);
        String log = start();
        assertTrue(log.contains("Updating ../outside.txt... Skipped"));
        assertFalse(new File("../outside.txt").exists());
        assertTrue(log.contains("Updating about.htm... No update required."));
        assertEquals("<html><body>Local</body></html>", Files.readString(Path.of("about.htm")));
    }
}
