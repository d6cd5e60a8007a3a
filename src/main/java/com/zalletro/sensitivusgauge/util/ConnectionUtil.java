package com.zalletro.sensitivusgauge.util;

import android.os.Build;

import com.zalletro.sensitivusgauge.PowerMeterApp;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

// This class provides static utility functions related to connection management.
public class ConnectionUtil {

    /**
     * Opens a URL connection.
     *
     * On devices below API level 21, HTTPS connections are set up
     * with an SSL context that uses TLS 1.2.
     *
     * @param url The URL to connect to.
     * @return A ready to use connection.
     * @throws IOException when the URL cannot be opened.
     */
    public static URLConnection openConnection(URL url) throws IOException {
        URLConnection connection = url.openConnection();

        // Only HTTPS connections below API level 21 get the TLS 1.2 factory; all others keep the
        // default.
        if (Build.VERSION.SDK_INT < 21 && connection instanceof HttpsURLConnection) {
            try {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                // Null managers select the platform default key and trust managers.
                sslContext.init(null, null, new SecureRandom());
                httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                // On failure the exception is reported, and the connection is returned with its
                // default socket factory.
                PowerMeterApp.reportException(e, true);
            }
        }

        return connection;
    }
}
