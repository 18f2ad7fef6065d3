package com.welvitro.virtserver;

import com.welvitro.ready.license.LicenseInfo;
import com.welvitro.ready.license.LicenseManagerServiceFactory;
import com.welvitro.ready.license.api.LicenseManagerService;
import com.welvitro.ready.license.protection.LicenseProtectionHelper;
import com.welvitro.ready.license.protection.LicensedModule;
import com.welvitro.servicev.core.license.VirtEngineLicense;
import com.welvitro.virtserver.license.ServerHttpVirtEngineLicense;
import io.dropwizard.Application;
import io.dropwizard.setup.Environment;
import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.DropwizardTestSupport;
import org.glassfish.jersey.client.JerseyClientBuilder;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.Base64;

/**
 * Test harness: starts the whole application (VirtServer with the shipped virt-server.yml) over
 * HTTPS on loopback, beginning behind the license check. Everything before the check
 * ({@link VirtServer#prepareStart}) and after it ({@link VirtServer#startServices}) is the real
 * start; the check itself is replaced by the state a passed check leaves: the allowed virt count
 * and a license double that allows {@link #ALLOWED_VIRTS} running virts, held by the license
 * factory and by the engine's license. user.home is a fresh
 * temporary folder, holding the data dir, the H2 database and the keystore.
 * The instance lock is held for the life of the JVM, so one start per test JVM (surefire forks
 * one per test class). Use: {@code start()} in @BeforeClass, {@code stop()} in @AfterClass,
 * {@code request("/api/v1.2/deployments")} for authenticated calls.
 */
public class VirtServerTestSupport {
    public static final String USER = "tester";
    public static final String PASSWORD = "secret";
    public static final int ALLOWED_VIRTS = 5;

    private static DropwizardTestSupport<VirtServerConfiguration> support;
    private static Client client;
    private static Path home;

    public static void start(ConfigOverride... overrides) throws Exception {
        start(home -> { }, overrides);
    }

    /**
     * As {@link #start(ConfigOverride...)}, first handing the fresh home (already user.home) to
     * seed, to pre-seed the data dir or the database before the application starts.
     */
    public static void start(Seed seed, ConfigOverride... overrides) throws Exception {
        home = Files.createTempDirectory("virt-server-test");
        System.setProperty("user.home", home.toString());
        seed.into(home);
        File keyStore = home.resolve("virt-server.p12").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "virt-server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        VirtServerUsers.initialize("virt-server-users.txt");
        VirtServerUsers.addUser(USER, PASSWORD);
        Path config = home.resolve("virt-server.yml");
        try (InputStream in = VirtServerTestSupport.class.getResourceAsStream("/virt-server.yml")) {
            Files.copy(in, config, StandardCopyOption.REPLACE_EXISTING);
        }
        ConfigOverride[] all = new ConfigOverride[overrides.length + 5];
        all[0] = ConfigOverride.config("server.applicationConnectors[0].port", "0");
        all[1] = ConfigOverride.config("server.applicationConnectors[0].keyStorePath", keyStore.getPath());
        all[2] = ConfigOverride.config("server.applicationConnectors[0].bindHost", "127.0.0.1");
        all[3] = ConfigOverride.config("server.adminConnectors[0].port", "0");
        all[4] = ConfigOverride.config("logging.level", "WARN");
        System.arraycopy(overrides, 0, all, 5, overrides.length);
        support = new DropwizardTestSupport<VirtServerConfiguration>(VirtServer.class, config.toString(), all) {
            @Override
            public Application<VirtServerConfiguration> newApplication() {
                return new BehindLicenseCheck(config.toString());
            }
        };
        support.before();
        SSLContext ssl = trusting(keyStore.toPath(), "PKCS12", "changeit");
        client = new JerseyClientBuilder().sslContext(ssl).hostnameVerifier((host, session) -> true).build();
    }

    public static void stop() {
        if (client != null) {
            client.close();
        }
        if (support != null) {
            support.after();
        }
    }

    /**
     * A TLS context that trusts the certificates held in the given keystore.
     */
    public static SSLContext trusting(Path keyStore, String type, String password) throws Exception {
        KeyStore trust = KeyStore.getInstance(type);
        try (InputStream in = Files.newInputStream(keyStore)) {
            trust.load(in, password.toCharArray());
        }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trustManagers.getTrustManagers(), null);
        return ssl;
    }

    public static String baseUrl() {
        return "https://localhost:" + support.getLocalPort();
    }

    public static Path home() {
        return home;
    }

    public static Client client() {
        return client;
    }

    public static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A request to the server's own URL + path, with the test user's credentials.
     */
    public static Invocation.Builder request(String path) {
        return client.target(baseUrl() + path).request().header("Authorization", basic(USER, PASSWORD));
    }

    /**
     * The real application whose start skips only the license check itself.
     */
    static class BehindLicenseCheck extends VirtServer {
        BehindLicenseCheck(String configFile) {
            super(new String[]{"-u"});
            setField(VirtServer.class, this, "configFilePath", configFile);
        }

        @Override
        public void run(VirtServerConfiguration configuration, Environment environment) throws Exception {
            prepareStart(configuration, environment);
            setField(VirtServer.class, null, "allowedVirtCount", ALLOWED_VIRTS);
            LicenseManagerService allowing = new LicenseManagerService() {
                @Override
                public int getNumberOfAllowedRunningVirts() {
                    return ALLOWED_VIRTS;
                }

                @Override
                public LicenseInfo getLicenseInfo() {
                    return new LicenseInfo("Test", "test-license", true, ALLOWED_VIRTS, LocalDate.now().plusDays(30));
                }

                @Override
                public LicenseProtectionHelper getProtectionHelper() {
                    return reacquire -> true;
                }
            };
            getInjector().getInstance(LicenseManagerServiceFactory.class).setLicenseManagerServiceForModule(LicensedModule.VirtServer, allowing);
            ((ServerHttpVirtEngineLicense) getInjector().getInstance(VirtEngineLicense.class)).setLicenseManagerService(allowing);
            startServices(configuration, environment);
        }
    }

    public interface Seed {
        void into(Path home) throws Exception;
    }

    private static void setField(Class<?> type, Object target, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
