/*
 * Shows a first-run welcome window in one of two forms, chosen by Launcher.IS_PRO: a Swing frame
 * built entirely in code, or a JavaFX stage whose controller is this class, created by FXMLLoader,
 * paging through a platform-dependent list of preloaded FXML pages. In the JavaFX form a static
 * instance marks an open window, so a repeat call refocuses it instead of building a second one,
 * and the close paths clear it. Both forms pass the "do not show" checkbox state to
 * Settings.setShowSplashDialog and, when shouldClose is true, end the process with System.exit(0)
 * once the window is dismissed.
 */
package com.pellabex.tether;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Pagination;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Tutorial {

    /**
     * Holds the open JavaFX controller and is non-null exactly while that window is up, which
     * isShowing reports. It is set only after every page has loaded, so a failed page load leaves
     * it null.
     */
    private static Tutorial instance = null;
    /**
     * Page resource names, picked once at class load: four on Windows, two elsewhere. The
     * pagination page count and the preloaded nodes list both follow its length.
     */
    private static String[] PAGES;

    static {
        if (OS.isWindows()) {
            PAGES = new String[]{
                    "welcome-settings.fxml",
                    "welcome-security.fxml",
                    "welcome-connection.fxml",
                    "welcome-finish.fxml"
            };
        } else {
            PAGES = new String[]{
                    "welcome-settings-mac.fxml",
                    "welcome-finish.fxml"
            };
        }
    }

    /**
     * Injected when FXMLLoader builds this controller from tutorial-pro.fxml, so it is null on a
     * controller not created by that loader.
     */
    @FXML
    private Pagination pagination;
    @FXML
    private CheckBox dontShowAgain;
    /**
     * settings, shouldClose and stage are assigned by showPro after loading, so the FXML handlers
     * below assume showPro has finished.
     */
    private Settings settings;
    private boolean shouldClose;
    private Stage stage;
    /**
     * Page roots in PAGES order; createPage indexes into it, so it must be full before the
     * pagination asks for a page.
     */
    private List<Node> nodes;

    public Tutorial() {
        nodes = new ArrayList<>(PAGES.length);
    }

    static boolean isShowing() {
        return instance != null;
    }

    /**
     * Closes the stage and clears instance so the next show builds a fresh window; with
     * shouldClose the JVM exits afterwards.
     */
    @SuppressWarnings("unused")
    @FXML
    void close() {
        stage.close();
        instance = null;
        if (shouldClose) {
            System.exit(0);
        }
    }

    @SuppressWarnings("unused")
    @FXML
    void dontShowAgain() {
        settings.setShowSplashDialog(dontShowAgain.isSelected());
    }

    /**
     * Page factory: returns the preloaded node, for indexes 0 to PAGES.length - 1 given the page
     * count set in showPro.
     */
    Node createPage(int pageIndex) {
        return nodes.get(pageIndex);
    }

    /**
     * An IOException from building either window is logged, not thrown, so callers get no sign of
     * failure.
     */
    static void show(Settings settings, boolean shouldClose) {
        try {
            if (Launcher.IS_PRO) {
                showPro(settings, shouldClose);
            } else {
                showBasic(settings, shouldClose);
            }
        } catch (IOException e) {
            Logger.info("Could not show tutorial!!!!");
            Logger.err(e);
        }
    }

    /**
     * Builds the frame top to bottom in a vertical BoxLayout. Unlike showPro it has no
     * single-instance guard, so each call opens a new frame.
     */
    private static void showBasic(Settings settings, boolean shouldClose) throws IOException {
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        JFrame frame = new JFrame();
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(Box.createRigidArea(new Dimension(0, 16)));
        // ImageIO.read throws IOException if reading the icon fails, which reaches show and is
        // logged there.
        frame.setIconImage(
                ImageIO.read(ClassLoader.getSystemResource("tether.png"))
        );
        JLabel welcome = new JLabel("Welcome to " + Launcher.APP_NAME);
        welcome.setFont(
                new Font(
                        welcome.getFont().getFamily(),
                        Font.BOLD,
                        14
                )
        );
        welcome.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.add(welcome);
        panel.add(Box.createRigidArea(new Dimension(0, 16)));
        JLabel directions;
        URL menuBarImagePath;
        if (OS.isWindows()) {
            // The paragraph fixes a 400px width so the JLabel wraps the text and centers each
            // line.
            directions = new JLabel(
                    "<html><p style=\"margin: 0 16; width: 400px; text-align: center\">" +
                            "The " + Launcher.APP_NAME + " System Extension is located in your Taskbar Tray, toward the bottom right of your screen." +
                            "<br><br>Clicking on the Fetch icon will show you available devices.</p></html>"
            );
            menuBarImagePath = ClassLoader.getSystemResource("menubar-win.png");
        } else {
            directions = new JLabel(
                    "<html><p style=\"margin: 0 16; width: 400px; text-align: center\">" +
                            "The " + Launcher.APP_NAME + " System Extension is located in your Menu Bar, toward the top right of your screen." +
                            "<br><br>Clicking on the Fetch icon will show you available devices.</p></html>"
            );
            menuBarImagePath = ClassLoader.getSystemResource("menubar-mac.jpg");
        }
        directions.setAlignmentX(Component.CENTER_ALIGNMENT);
        directions.setHorizontalAlignment(JLabel.CENTER);
        panel.add(directions);
        panel.add(Box.createRigidArea(new Dimension(0, 32)));
        panel.add(Box.createVerticalGlue());
        JLabel menuBar = new JLabel();
        menuBar.setHorizontalAlignment(JLabel.CENTER);
        ImageIcon imageIcon = new ImageIcon(menuBarImagePath);
        menuBar.setSize(imageIcon.getIconWidth(), imageIcon.getIconHeight());
        menuBar.setIcon(imageIcon);
        panel.add(menuBar);
        menuBar.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.add(Box.createRigidArea(new Dimension(0, 32)));
        panel.add(Box.createVerticalGlue());
        JCheckBox dontShowAgain = new JCheckBox(
                "Do not show this message again.",
                false
        );
        dontShowAgain.setAlignmentX(Component.CENTER_ALIGNMENT);
        dontShowAgain.addActionListener(
                actionEvent -> settings.setShowSplashDialog(dontShowAgain.isSelected())
        );
        panel.add(dontShowAgain);
        panel.add(Box.createRigidArea(new Dimension(0, 16)));
        JButton okButton = new JButton("Ok");
        okButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.add(okButton);
        // Ok hides and disposes the frame first, and only then exits when shouldClose is set.
        okButton.addActionListener(actionEvent -> {
            frame.setVisible(false);
            frame.dispose();
            if (shouldClose) {
                Logger.info("Closing because Fetch is already open");
                System.exit(0);
            }
        });
        // Runs when the title-bar close is used, so that path also exits under shouldClose.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                if (shouldClose) {
                    System.exit(0);
                }
            }
        });
        panel.add(Box.createRigidArea(new Dimension(0, 16)));
        frame.setSize(600, 300);
        frame.setTitle("Welcome to " + Launcher.APP_NAME + " System Extension");
        frame.getContentPane().add(panel);
        // pack resizes the frame to the panel's preferred size, replacing the 600x300 set above.
        frame.pack();
        // On a 1920x1080 screen this gives x = (1920 - 600) / 2 = 660 and y = (1080 - 500) / 2 =
        // 290.
        frame.setLocation((dim.width - 600) / 2, (dim.height - 500) / 2);
        frame.setVisible(true);
        frame.setAlwaysOnTop(true);
    }

    /**
     * Creates JavaFX stages, so it must run on the JavaFX application thread; the menu bar reaches
     * it through Platform.runLater.
     */
    private static void showPro(Settings settings, boolean shouldClose) throws IOException {
        if (instance != null) {
            instance.stage.setIconified(false);
            instance.stage.requestFocus();
            return;
        }

        FXMLLoader fxmlLoader = new FXMLLoader(
                ResourceUtil.getResource("tutorial-pro.fxml")
        );
        Parent root = fxmlLoader.load();
        Tutorial controller = fxmlLoader.getController();
        controller.settings = settings;
        controller.shouldClose = shouldClose;

        // Pages load eagerly; if any fails the method returns before a stage exists, leaving
        // instance null and the half-filled controller unused.
        for (String page : PAGES) {
            try {
                FXMLLoader pageLoader = new FXMLLoader(ResourceUtil.getResource(page));
                controller.nodes.add(pageLoader.load());
            } catch (IOException e) {
                Logger.err(e);
                Logger.info("Could not show tutorial!");
                return;
            }
        }
        // Checked means the splash is turned off, the inverse of showSplashDialog.
        controller.dontShowAgain.setSelected(!settings.showSplashDialog());
        controller.pagination.setPageCount(PAGES.length);
        controller.pagination.getStyleClass().add(Pagination.STYLE_CLASS_BULLET);
        controller.pagination.setPageFactory(controller::createPage);
        Scene scene = new Scene(root, 500, 450);
        controller.stage = new Stage();
        controller.stage.setScene(scene);
        controller.stage.setTitle("Welcome to FetchPro");
        // Closing from the window frame clears instance just like close(), then exits under
        // shouldClose.
        controller.stage.setOnCloseRequest(event -> {
            instance = null;
            if (shouldClose) {
                System.exit(0);
            }
        });
        controller.stage.getIcons().add(
                new Image(ResourceUtil.getResource("tray-icon.png").toExternalForm())
        );
        // Published before show, so isShowing is already true while the stage opens.
        instance = controller;
        controller.stage.show();
    }

}
