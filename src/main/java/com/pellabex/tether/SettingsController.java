/*
 * Binds the settings window's controls to a Settings object. setSettings fills each control from
 * the stored values and attaches handlers that write every change straight back, and it also shows
 * the license and subscription details. It must run after FXML has injected the fields, because it
 * uses all of them.
 */
package com.pellabex.tether;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.application.HostServices;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;

import org.json.JSONObject;

public class SettingsController {
    @FXML
    private CheckBox secureRequests;
    @FXML
    private CheckBox dnsOverTLS;
    @FXML
    private ChoiceBox<String> dnsProviders;

    @FXML
    private Label subscriptionStatus;

    @FXML private Label billingText;
    @FXML private Label emailAddress;
    @FXML private Label licenseKey;


    /**
     * Maps the name shown in the choice box to the value stored as the DNS provider.
     */
    private static Map<String, String> providers = new HashMap<>();

    static {
        providers.put("cloudflare-dns.com", "1.1.1.1");
        providers.put("dns.google", "dns.google");
        providers.put("security-filter-dns.cleanbrowsing.org", "security-filter-dns.cleanbrowsing.org");
    }

    private Runnable onClose;
    private HostServices hostServices;

    void setSettings(Settings settings, HostServices hostServices, Runnable onClose) {
        this.onClose = onClose;
        this.hostServices = hostServices;
        secureRequests.setSelected(settings.getHttpsOnly());

        secureRequests.setOnAction(event -> settings.setHttpsOnly(secureRequests.isSelected()));

        dnsOverTLS.setSelected(settings.getDNSOverTLS());
        dnsOverTLS.setOnAction(event -> {
            boolean val = dnsOverTLS.isSelected();
            settings.setDNSOverTLS(val);
            dnsProviders.setDisable(!val);
        });

        // The items come from a HashMap key set, so their order is not fixed. The stored provider
        // is mapped back to its name by scanning for the matching value, and no item is selected
        // when nothing matches.
        dnsProviders.setItems(FXCollections.observableList(new ArrayList<>(providers.keySet())));
        for (Map.Entry<String, String> entry: providers.entrySet()) {
            if (entry.getValue().equals(settings.getDnsProvider())){
                dnsProviders.setValue(entry.getKey());
                break;
            }
        }

        dnsProviders.setDisable(!settings.getDNSOverTLS());
        // The listener is attached after the initial setValue, so filling the box does not trigger
        // a save.
        dnsProviders.getSelectionModel().selectedItemProperty()
            .addListener((v, o, n) -> settings.setDnsOverTlsProvider(providers.get(n)));

        String licenseKeyStr = settings.getLicenseKey();
        if (licenseKeyStr != null) {
            this.licenseKey.setText(licenseKeyStr);
        }
        String subInfo = settings.getSubscriptionInfo();
        if (subInfo != null) {
            // A missing key or malformed JSON throws and is only logged. Labels set before the
            // failing key, such as the email address, keep their new text.
            try {
                JSONObject jso = new JSONObject(subInfo);
                this.emailAddress.setText(jso.getString("email"));
                this.subscriptionStatus.setText(jso.getBoolean("active")? "Active": "Inactive");
                this.billingText.setText(String.format("I am billed $%s monthly for %d license(s).\nI was last billed on %s.",
                    jso.getString("amount"),
                    jso.getInt("license_count"),
                    jso.getString("last_payment")));
            } catch (Exception e) {
                Logger.err(e);
            }
        }
    }

    @FXML void close() {
        if (onClose != null) {
            onClose.run();
        }
    }

    @FXML void cancelSubscription() {
        this.hostServices.showDocument("https://billing.example/cancel-my-subscription");
    }
}
