/*
 * Runs the system-tray side of the app: a tray icon whose popup menu lists devices as on/off
 * items, tray notifications for the Messager calls, power events through PowerCallback, and a
 * background update checker. Device events from DeviceListener go to addDeviceMenuEntry or
 * removeDevice; adding starts a thread that retries pipe.connect once a second and hands a
 * connected pipe to ProxyConnector, while removal takes it out of the connector or closes it. The
 * constructor wires icons, tray, menu and then the listener callback; listenForUpdates must be
 * called separately to start update polling.
 */
package com.pellabex.tether;

import com.pellabex.systemtrayfx.MenuFX;
import com.pellabex.systemtrayfx.MenuItemFX;
import com.pellabex.systemtrayfx.OnOffMenuItemFX;
import com.pellabex.systemtrayfx.SystemTrayFX;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.swing.SwingUtilities;

class UIMenuBar implements Messager, SystemTrayFX.PowerCallback {

    private final ProxyConnector connector;
    private final DeviceListener listener;
    private final MenuFX popup;
    private final SystemTrayFX tray;
    private final VersionUpdater updater;
    /**
     * Icon bytes read once in the constructor; the tray icon alternates between updateIcon and
     * defaultIcon while an update downloads, and the notification icons go to displayMessage.
     */
    private final byte[] updateIcon;
    private final byte[] defaultIcon;
    private final byte[] connectedIcon;
    private final byte[] disconnectedIcon;
    private final byte[] successIcon;
    private final byte[] problemIcon;
    private final Settings settings;
    private final HostServices hostServices;
    /**
     * Non-null while the settings window is open; the Settings menu item refocuses it instead of
     * opening another, and the close request or the controller callback resets it to null.
     */
    private Stage settingsStage = null;

    UIMenuBar(ProxyConnector connector, DeviceListener listener, VersionUpdater updater,
              HostServices hostServices, Settings settings) throws IOException {
        this.connector = connector;
        this.listener = listener;
        this.updater = updater;
        this.hostServices = hostServices;
        this.settings = settings;
        // The messager is set before the tray exists, so a call into it during construction can
        // find tray still null.
        this.listener.setMessager(this);
        this.popup = new MenuFX();
        this.tray = new SystemTrayFX(Launcher.APP_NAME + " System Extension");
        // An IOException reading any icon escapes the constructor.
        updateIcon = getUpdateTrayIcon();
        defaultIcon = getTrayIcon();
        connectedIcon = ResourceUtil.getBytes("connected-notification.png");
        disconnectedIcon = ResourceUtil.getBytes("disconnected-notification.png");
        successIcon = ResourceUtil.getBytes("success-notification.png");
        problemIcon = ResourceUtil.getBytes("problem-notification.png");
        // The tray and menu are ready before initDeviceListener registers, since device callbacks
        // insert menu items and show tray messages.
        initTray();
        initMenuItems();
        initDeviceListener();
        if (OS.isWindows()) {
            showMessage(
                Launcher.APP_NAME + " is active and can be found in your System Tray.",
                "To access " + Launcher.APP_NAME + ", simply click on the System Tray icon located on your Taskbar, and then right-click on the Fetch icon."
            );
        }
    }

    /**
     * A failed icon load becomes a RuntimeException, which leaves the constructor.
     */
    private void initTray() {
        try {
            tray.setIcon(getTrayIcon());
            tray.setMenu(popup);
            tray.setPowerCallback(this);
        } catch (IOException e) {
            Logger.err(e);
            throw new RuntimeException("Couldn't load tray icon!");
        }
    }

    /**
     * Starts checkForUpdates on a new thread; it loops for as long as the connector is running.
     */
    void listenForUpdates() {
        new Thread(this::checkForUpdates).start();
    }

    /**
     * macOS gets a PDF icon and other systems a PNG, both read through the system class loader.
     */
    private byte[] getTrayIcon() throws IOException {
        String iconName;
        if (OS.isMacOS()) {
            iconName = "tray-icon.pdf";
        } else {
            iconName = "tray-icon.png";
        }
        return ResourceUtil.getBytes(
                ClassLoader.getSystemResource(iconName)
        );
    }

    private byte[] getUpdateTrayIcon() throws IOException {
        String iconName;
        if (OS.isMacOS()) {
            iconName = "tray-icon-update.pdf";
        } else {
            iconName = "tray-icon-update.png";
        }
        return ResourceUtil.getBytes(
                ClassLoader.getSystemResource(iconName)
        );
    }

    /**
     * Menu layout: the disabled title and a separator come first, device entries are inserted
     * between them, pro-only items follow, and Exit is always added last. The update item relies
     * on Exit being last.
     */
    private void initMenuItems() {
        // Disabled so it is shown as a heading only; with no devices, addDeviceMenuEntry inserts
        // at index 1, right after it.
        MenuItemFX devicesTitle = new MenuItemFX("Connected Devices");
        devicesTitle.setEnabled(false);
        popup.addItem(devicesTitle);
        popup.addSeparator();
        if (Launcher.IS_PRO) {
            MenuItemFX tutorial = new MenuItemFX("Replay Tutorial");
            // The tutorial is shown on the JavaFX application thread because it creates JavaFX
            // stages.
            tutorial.setOnActionListener(
                    () -> Platform.runLater(
                            () -> Tutorial.show(settings, false)
                    )
            );
            popup.addItem(tutorial);
            MenuItemFX settingsItem = new MenuItemFX("Settings");
            // Posted to the JavaFX thread because it creates or touches a Stage.
            settingsItem.setOnActionListener(
                    () -> Platform.runLater(
                            () -> {
                                if (settingsStage != null) {
                                    settingsStage.setIconified(false);
                                    settingsStage.requestFocus();
                                } else {
                                    openSettings();
                                }
                            }
                    )
            );
            popup.addItem(settingsItem);
        }
        // Exit runs exit() straight from the menu callback, without Platform.runLater.
        MenuItemFX exitItem = new MenuItemFX("Exit");
        exitItem.setOnActionListener(
                () -> {
                    Logger.info("User exited through menu");
                    exit();
                }
        );
        popup.addItem(exitItem);
    }

    /**
     * The callback given to SettingsController closes and forgets the stage, so the next Settings
     * click opens a new window.
     */
    private void openSettings() {
        try {
            settingsStage = new Stage();
            FXMLLoader fxmlLoader = new FXMLLoader(ResourceUtil.getResource("settings.fxml"));
            Parent root = fxmlLoader.load();
            SettingsController controller = fxmlLoader.getController();
            controller.setSettings(settings, hostServices, () -> {
                if (settingsStage != null) {
                    settingsStage.close();
                }
                settingsStage = null;
            });
            settingsStage.setTitle("Settings");
            settingsStage.getIcons().add(
                    new Image(ResourceUtil.getResource("tray-icon.png").toExternalForm())
            );
            Scene scene = new Scene(root, 400, 250);
            settingsStage.setScene(scene);
            settingsStage.setResizable(false);
            settingsStage.setOnCloseRequest(event -> {
                settingsStage = null;
            });
            settingsStage.show();
            settingsStage.requestFocus();
        } catch (IOException e) {
            Logger.err(e);
        }
    }

    /**
     * Stops the connector first, then the JavaFX platform, then removes the tray icon before the
     * JVM ends.
     */
    private void exit() {
        connector.stop();
        Platform.exit();
        tray.release();
        System.exit(0);
    }

    @Override
    public void showMessage(String title, String message) {
        tray.displayMessage(title, message, successIcon);
    }

    @Override
    public void showErrorMessage(String title, String message) {
        tray.displayMessage(title, message, problemIcon);
    }

    /**
     * A null message falls back to a generic text; after the dialog the connector is stopped and
     * the process exits with status -1.
     */
    @Override
    public void showAbortMessage(String message) {
        if (message == null) {
            message = "An error occurred, " + Launcher.APP_NAME + " will now exit.";
        }
        Dialog.show("Fatal Error", message);
        connector.stop();
        // tray can still be null here when the listener reports during construction, before the
        // tray is created.
        if (tray != null) {
            tray.release();
        }
        System.exit(-1);
    }

    @Override
    public void showErrorDialog(String title, String message) {
        // A null message shows nothing.
        if (message == null) return;
        Dialog.show(title, message);
    }

    private void initDeviceListener() {
        try {
            // ATTACHED and PAIRED add an entry; any other event type removes the device.
            listener.register((type, devicePipe) -> {
                if (type != UsbmuxMessage.Type.ATTACHED && type != UsbmuxMessage.Type.PAIRED) {
                    removeDevice(devicePipe);
                } else {
                    addDeviceMenuEntry(devicePipe);
                }
            });
        } catch (Throwable e) {
            if (tray != null) {
                tray.release();
            }
            throw e;
        }
    }

    private void addDeviceMenuEntry(DevicePipe pipe) {
        // A pipe already held by the connector is ignored, so a repeated attach does not add a
        // second entry.
        if (connector.hasPipe(pipe)) {
            Logger.info("trying to add pipe with name " + pipe.getName() + " more than once");
            Logger.info("pipe count " + connector.pipeCount());
            return;
        }
        Logger.info("adding menu entry for device name " + pipe.getName());
        OnOffMenuItemFX onOffMenuItem = new OnOffMenuItemFX(pipe.getName());
        pipe.setMenuItem(onOffMenuItem);
        // The index follows the connected count: with the title at 0 and no pipes connected, the
        // item goes to index 1.
        popup.insertItem(onOffMenuItem, connector.pipeCount() + 1);
        // on - off
        onOffMenuItem.setOnActionListener(() -> {
            if (onOffMenuItem.isOn()) {
                new Thread(() -> {
                    attemptConnect(pipe);
                }).start();
            } else {
                removeDevice(pipe, false);
            }
        });
        new Thread(() -> {
            attemptConnect(pipe);
        }).start();
    }

    /**
     * Retries pipe.connect every second while the pipe is still connecting and attached; a connect
     * that throws counts as a failure. Success checks the menu item, hands the pipe to the
     * connector and returns with the pipe kept. Otherwise the loop ends once either flag drops and
     * the device is removed with a notification. The finally clears the connecting flag on every
     * exit.
     */
    private void attemptConnect(DevicePipe pipe) {
        if (pipe.isConnecting()) {
            return;
        }
        try {
            pipe.setConnecting(true);
            int attemptCount = 0;
            do {
                try {
                    Logger.info("attempt connect");
                    if (pipe.connect()) {
                        Logger.info("Device is connected");
                        pipe.getMenuItem(popup).setChecked(true);
                        connector.addPipe(pipe);
                        tray.displayMessage(
                                "New Device",
                                "Your smartphone named \"" + pipe.getName() + "\" is now connected.",
                                connectedIcon
                        );
                        return;
                    }
                } catch (IOException e) {
                    Logger.err(e);
                }
                attemptCount++;
                // Equality, not >=, so the warning appears once, after the fifth failure, about
                // five seconds in, while retries go on.
                if (attemptCount == 5) {
                    tray.displayMessage(
                            "Could not connect. Is Fetch open?",
                            Launcher.APP_NAME + " wasn't able is connect to your \"" + pipe.getName() + "\".  Please make sure that Fetch is open on your \"" + pipe.getName() + "\".",
                            problemIcon
                    );
                }
                sleep(1000);
            } while (pipe.isConnecting() && pipe.isAttached());
            removeDevice(pipe);
        } catch (IOException e) {
            Logger.err(e);
        } finally {
            pipe.setConnecting(false);
        }
    }

    /**
     * Synchronized so removals from the listener and connect threads do not interleave on the menu
     * and connector.
     */
    synchronized void removeDevice(DevicePipe pipe) {
        removeDevice(pipe, true);
    }

    /**
     * A detached pipe loses its menu item; a still-attached one only has it unchecked so it can be
     * switched on again. The finally releases the pipe either way: the connector removes pipes it
     * holds, and any other pipe is closed directly.
     */
    private synchronized void removeDevice(DevicePipe pipe, boolean showNotification) {
        Logger.info("Remove device UIMenuBar");
        try {
            if (showNotification) {
                tray.displayMessage(
                        "Device Disconnected",
                        "\"" + pipe.getName() + "\" has  disconnected.",
                        disconnectedIcon
                );
            }
            OnOffMenuItemFX menuItem = pipe.getMenuItem(popup);
            try {
                if (!pipe.isAttached()) {
                    Logger.info("Attempting to remove menu item");
                    popup.removeItem(menuItem);
                } else {
                    if (menuItem != null)
                        menuItem.setChecked(false);
                }
            } finally {
                if (connector.hasPipe(pipe)) {
                    Logger.info("remove pipe UIMenubar");
                    connector.removePipe(pipe);
                } else {
                    Logger.info("NO remove pipe UIMenubar");
                    pipe.close();
                }
            }
        } catch (IOException e) {
            Logger.err(e);
        }
    }

    /**
     * An interrupt only ends the sleep early; the exception is dropped and the caller carries on.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        Logger.info("ON RESUME");
    }

    /**
     * Proxy settings are undone before the regular exit path.
     */
    @Override
    public void onShutdown() {
        Logger.info("Shutdown Callback");
        connector.deconfigProxySetting();
        exit();
    }

    /**
     * Dropping all pipes runs on its own thread so the callback returns at once.
     */
    @Override
    public void onSuspend() {
        Logger.info("ON SuspendS");
        new Thread(
                connector::removeAllPipes
        ).start();
    }

    /**
     * Waits 10 seconds before the first check, then checks every 10 minutes while the connector
     * runs; any exception is logged and the loop goes on. invokeAndWait holds this thread until
     * the Swing event thread has rebuilt the update item.
     */
    private void checkForUpdates() {
        sleep(10000);

        while (connector.isRunning()) {
            Logger.info("Version checker loop");
            try {
                Logger.info("Checking for new version of " + Launcher.APP_NAME);
                // Whether any device is connected is passed to the updater with each request.
                boolean isConnected = connector.pipeCount() > 0;
                VersionUpdater.Version remoteVersion = updater.getLatestVersion(isConnected);
                // Only a remote version above Build.VERSION triggers the update item.
                if (VersionUpdater.Version.compareVersions(Build.VERSION, remoteVersion.getVersion()) < 0) {
                    SwingUtilities.invokeAndWait(
                            () -> setUpdateVersion(remoteVersion)
                    );
                }
            } catch (Exception e) {
                Logger.err(e);
            }
            sleep(600000); // 10 min
        }
    }

    /**
     * Any earlier update item is found by its data tag, the updater, and removed, so repeated
     * checks leave one entry. The new item goes at getItemCount() - 1, just before Exit: with
     * title, separator and Exit it lands at index 2.
     */
    private void setUpdateVersion(VersionUpdater.Version remoteVersion) {
        tray.setIcon(updateIcon);
        popup.removeItemByData(updater);
        MenuItemFX menuItem = new MenuItemFX("Download " + Launcher.APP_NAME + " v" + remoteVersion.getVersion());
        menuItem.setData(updater);
        menuItem.setOnActionListener(
                () -> {
                    menuItem.setEnabled(false);
                    menuItem.setTitle("Update 0% downloaded");
                    // The download runs at minimum priority. Each progress callback flips the tray
                    // icon (even count gives updateIcon), making it blink, and shows the
                    // percentage. Success removes the item and offers the upgrade; a false return
                    // is turned into an exception so failure shares one path, which restores the
                    // item's title and enables it for a retry.
                    Thread downloadThread = new Thread(() -> {
                        try {
                            AtomicInteger count = new AtomicInteger();
                            boolean isConnected = connector.pipeCount() > 0;
                            boolean downloaded = updater.downloadVersion(
                                    remoteVersion,
                                    isConnected,
                                    (progress) -> {
                                        SwingUtilities.invokeLater(
                                                () -> {
                                                    tray.setIcon(count.getAndIncrement() % 2 == 0 ? updateIcon : defaultIcon);
                                                    menuItem.setTitle("Update " + progress + "% downloaded");
                                                }
                                        );
                                    }
                            );
                            if (!downloaded) {
                                throw new IOException("Download failed");
                            }
                            popup.removeItem(menuItem);
                            SwingUtilities.invokeLater(() -> tray.setIcon(defaultIcon));
                            showUpgradeDialog(remoteVersion);
                        } catch (Exception e) {
                            Logger.err(e);
                            tray.displayMessage(
                                    "Failed to download",
                                    "There was an error downloading the latest version of " + Launcher.APP_NAME + ".",
                                    problemIcon
                            );
                            SwingUtilities.invokeLater(
                                    () -> {
                                        tray.setIcon(updateIcon);
                                        menuItem.setTitle("Download " + Launcher.APP_NAME + " v" + remoteVersion.getVersion());
                                        menuItem.setEnabled(true);
                                    }
                            );
                        }
                    });
                    downloadThread.setPriority(Thread.MIN_PRIORITY);
                    downloadThread.start();
                }
        );
        popup.insertItem(menuItem, popup.getItemCount() - 1);
    }

    /**
     * Yes launches the installer and then shuts the app down through exit().
     */
    private void showUpgradeDialog(VersionUpdater.Version version) {
        Dialog.showYesNoDialog(
                "Upgrade " + Launcher.APP_NAME + " to " + version.getVersion(),
                "Would you like to upgrade " + Launcher.APP_NAME + " to version " + version.getVersion() + "?",
                () -> {
                    updater.launchInstaller(version);
                    exit();
                }
        );
    }

}
