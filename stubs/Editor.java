import javax.swing.JFrame;

/** Stand-in for the editor that the launcher starts: a window titled with the product name. */
public class Editor {

    public static void main(String[] args) {
        JFrame frame = new JFrame(args[0]);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(400, 300);
        frame.setVisible(true);
    }
}
