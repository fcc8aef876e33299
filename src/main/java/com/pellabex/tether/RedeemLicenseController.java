/*
 * Handles the license entry window. The typed key is read, redemption runs on a new thread, and
 * the window closes at once without waiting for the result. The outcome is reported only through
 * dialogs, and the shared Verifier.redeemLicenseKey is cleared whatever happens.
 */
package com.pellabex.tether;

import java.io.FileNotFoundException;
import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class RedeemLicenseController {
    private Verifier verifier;

    private boolean useProxy;

    @FXML
    private TextField license;

    public void setVerifier(Verifier verifier){
        this.verifier = verifier;
    }

    public void setUseProxy(boolean useProxy){
        this.useProxy = useProxy;
    }

    @FXML
    void redeemLicense() {
        String licenseKey = license.getCharacters().toString();
        new Thread(()-> doVerification(licenseKey, verifier, useProxy)).start();
        ((Stage)license.getScene().getWindow()).close();
    }

    /**
     * FileNotFoundException, a subclass of IOException, is caught first and reported as an invalid
     * code. Other IOExceptions show a dialog only when their message contains 403, and are logged
     * either way.
     */
    private void doVerification(String licenseKey, Verifier verifier, boolean useProxy) {
        try {
            verifier.redeem(licenseKey, useProxy);
            Dialog.show("Successful License Code Redemption", "Thank you for entering your FetchPro license code. " +
                    "You have successfully activated your license, and FetchPro is now working.");
        } catch (FileNotFoundException e) {
            Logger.err(e);
            Dialog.show("Unable to Verify License Code", "The license code you entered is invalid. " +
                    "Please enter a valid license code.");
        } catch (Verifier.VerificationException e) {
            Dialog.show("Unable to Verify License Code", e.getErrorMessage());
        } catch (IOException e) {
            if (e.getMessage().contains("403")) {
                Dialog.show("Unable to Verify License Code", new Verifier.VerificationException(403).getErrorMessage());
            }
            Logger.err(e);
            Logger.info("Unable to redeem licenseKey");
        } finally {
            Verifier.redeemLicenseKey = null;
        }
    }

}
