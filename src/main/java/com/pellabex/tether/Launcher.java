package com.pellabex.tether;

import java.net.BindException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * The program's start: creates the settings, the proxies, the device listener, the updater and
 * the tray menu, and joins them.
 */
public class Launcher extends Application {
    static final String APP_NAME = "Tether";
    static final boolean IS_PRO = Boolean.parseBoolean(System.getProperty("com.pellabex.tether.build.PRO"));

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        // The program lives in the tray: closing its last window does not end it.
        Platform.setImplicitExit(false);
        Settings settings = new Settings();
        if (OS.isWindows() && WindowsUtil.isAlreadyRunning()) {
            showAlreadyRunning(settings);
            return;
        }
        // UsbChannel's natives live in the USB layer's library, which nothing else loads.
        System.loadLibrary("usbchannel");
        NetworkManager networkManager = OS.isWindows() ? new WindowsNetworkManager() : new MacNetworkManager();
        ProxyConnector connector;
        try {
            connector = new ProxyConnector(networkManager, settings);
        } catch (BindException e) {
            // Another copy holds the proxy ports.
            Logger.err(e);
            showAlreadyRunning(settings);
            return;
        }
        DeviceListener deviceListener = new DeviceListener(settings);
        VersionUpdater updater = new VersionUpdater();
        UIMenuBar menuBar = new UIMenuBar(connector, deviceListener, updater, getHostServices(), settings);
        connector.setMessager(menuBar);
        connector.setRemovalListener(menuBar::removeDevice);
        connector.start();
        menuBar.listenForUpdates();
        if (settings.showSplashDialog()) {
            Tutorial.show(settings, false);
        }
    }

    /**
     * Shows the tutorial; closing it ends this second process.
     */
    private static void showAlreadyRunning(Settings settings) {
        Logger.info(APP_NAME + " is already running");
        Tutorial.show(settings, true);
    }
}
