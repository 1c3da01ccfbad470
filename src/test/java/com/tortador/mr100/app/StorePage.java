/*
 * The static block replaces the JVM-wide URL handler factory once. serve() only writes a system
 * property, and each store connection reads it when its stream is asked for, so tests can change
 * the page between checks.
 */
package com.tortador.mr100.app;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The store page the update checks read: tests run without the network, so the store's https address answers
 * with the page last given to serve(); other https addresses keep Java's own handler.
 */
final class StorePage {
    static {
        try {
            // This URL is made before the factory is set, so it keeps Java's built-in https
            // handler. new URL(plain, spec) then reuses that handler for other hosts instead of
            // coming back to this factory.
            final URL plain = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!"play.google.com".equals(url.getHost())) {
                        return new URL(plain, url.toExternalForm()).openConnection();
                    }
                    return new URLConnection(url) {
                        @Override
                        public void connect() {
                        }

                        @Override
                        public InputStream getInputStream() {
                            // With no page served the body is empty; the bytes use the platform
                            // charset.
                            return new ByteArrayInputStream(System.getProperty("test.store.page", "").getBytes());
                        }
                    };
                }
            });
        } catch (Error | IOException alreadySet) {
            // set by an earlier load of this class
        }
    }

    static void serve(String page) {
        System.setProperty("test.store.page", page);
    }
}
