// Stand-in for the GDPR consent dialog library (served only by JitPack): what the dialog offers.
package com.michaelflisar.gdprdialog;

public class GDPRSetup {
    public String privacyPolicyUrl = "";
    public boolean bAllowNoConsent = false;

    public GDPRSetup withPrivacyPolicy(String url) {
        privacyPolicyUrl = url;
        return this;
    }

    public GDPRSetup withAllowNoConsent(boolean allow) {
        bAllowNoConsent = allow;
        return this;
    }
}
