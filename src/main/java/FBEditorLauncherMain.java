import javax.swing.SwingUtilities;

/** Starts the launcher for FBEditor, the product that it launches. */
public class FBEditorLauncherMain extends FBEditorLauncher {

    FBEditorLauncherMain() {
        // The product name appears in the log, as in "Launching FBEditor...".
        super("FBEditor");
    }

    public static void main(String[] args) {
        // Swing components are built and changed on the event dispatch thread only
        SwingUtilities.invokeLater(FBEditorLauncherMain::new);
    }
}
