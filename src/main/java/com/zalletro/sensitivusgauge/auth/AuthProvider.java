package com.zalletro.sensitivusgauge.auth;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the credentials of each server, registered for its base address. Callers that build their
 * own header ask getAuthentication; everything else reaches them through the default
 * Authenticator, which this singleton installs, when a server asks for them.
 */
public class AuthProvider extends Authenticator {
    private static AuthProvider instance;

    private final Map<String, PasswordAuthentication> credentials = new LinkedHashMap<>();

    private AuthProvider() {
    }

    public static synchronized AuthProvider getInstance() {
        if (instance == null) {
            instance = new AuthProvider();
            Authenticator.setDefault(instance);
        }
        return instance;
    }

    public synchronized void addCredentials(URL base, PasswordAuthentication authentication) {
        credentials.put(base.toString(), authentication);
    }

    /**
     * The credentials of the longest registered base that the address equals or lies below
     * (base + "/..." or base + "?..."); null when none does.
     */
    public synchronized PasswordAuthentication getAuthentication(URL url) {
        String address = url.toString();
        String bestBase = null;
        for (String base : credentials.keySet()) {
            boolean below = address.equals(base) || (address.startsWith(base)
                    && (base.endsWith("/") || address.charAt(base.length()) == '/' || address.charAt(base.length()) == '?'));
            if (below && (bestBase == null || base.length() > bestBase.length())) {
                bestBase = base;
            }
        }
        return bestBase != null ? credentials.get(bestBase) : null;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        if (getRequestorType() != RequestorType.SERVER || getRequestingURL() == null) {
            return null;
        }
        return getAuthentication(getRequestingURL());
    }
}
