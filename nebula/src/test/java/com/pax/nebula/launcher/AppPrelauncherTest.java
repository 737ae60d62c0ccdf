package com.pax.nebula.launcher;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.core.NestedExceptionUtils;

/**
 * A binding open to the network (non-local or all interfaces) must not start with a trust store
 * that the embedded root did not sign.
 */
class AppPrelauncherTest {

    private static final String PASSWORD = "secret123";

    /**
     * Written by each test run before start-up and read by the bean.
     */
    static Path dir;

    static String host;

    /**
     * Settings of a binding on the given host with stores made here by keytool.
     */
    static class NonLocalSettings {
        @Bean
        @Primary
        AppProperties nonLocalAppProperties() {
            return new AppProperties() {
                @Override
                public String getConfigByKey(String key, String defaultValue) {
                    switch (key) {
                        case "serverSocket.host":
                            return host;
                        case "server.ssl.key-store":
                            return dir.resolve("key.jks").toString();
                        case "server.ssl.trust-store":
                            return dir.resolve("trust.jks").toString();
                        case "server.ssl.key-store-password":
                        case "server.ssl.trust-store-password":
                            return PASSWORD;
                        default:
                            // Any other key falls back to the normal lookup with its default.
                            return super.getConfigByKey(key, defaultValue);
                    }
                }
            };
        }
    }

    /**
     * Runs keytool from the running JDK's bin directory with the given arguments and fails the
     * test unless it exits with 0. Its output goes to the test's console.
     */
    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        assertTrue(new ProcessBuilder(command).inheritIO().start().waitFor() == 0);
    }

    @ParameterizedTest
    @ValueSource(strings = {"127.0.0.2", "0.0.0.0"})
    void selfSignedTrustStoreStopsStartUp(String bindHost) throws Exception {
        host = bindHost;
        // A new directory per run, so keytool never finds the alias already in the stores from an
        // earlier parameter.
        dir = Files.createTempDirectory("tls");
        String key = dir.resolve("key.jks").toString();
        String cert = dir.resolve("key.cer").toString();
        keytool("-genkeypair", "-alias", "pxrrs", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                "-keystore", key, "-storepass", PASSWORD, "-keypass", PASSWORD, "-noprompt");
        keytool("-exportcert", "-alias", "pxrrs", "-keystore", key, "-storepass", PASSWORD, "-file", cert);
        // The trust store gets only the certificate of the key store's own key pair.
        keytool("-importcert", "-alias", "pxrrs", "-file", cert, "-keystore", dir.resolve("trust.jks").toString(),
                "-storepass", PASSWORD, "-noprompt");

        Exception e = assertThrows(Exception.class,
                () -> new SpringApplicationBuilder(MainApplication.class, NonLocalSettings.class).run());
        // The root cause's message must begin with the prefix followed directly by the trust-store
        // path, with no space between them.
        assertTrue(NestedExceptionUtils.getMostSpecificCause(e).getMessage()
                .startsWith("Invalid trust-store:" + dir.resolve("trust.jks")));
        // Connecting must fail, which shows that no listener was left open after the failed start.
        assertThrows(Exception.class, () -> new Socket("127.0.0.2", 9090).close());
    }
}
