/*
 * Starts a Dropwizard server for virtual services, or runs a single maintenance action chosen by a
 * command-line option and then stops. The actions are help, license release, and deleting,
 * editing, listing or adding users, or changing the user home. The constructor parses the options.
 * On the server path it picks a config file and calls run("server", path), and Dropwizard then
 * calls initialize and run(configuration, environment). initialize builds the Guice bundle, and
 * most later steps take their components from its injector. run is split into prepareStart, which
 * runs before the license check, and startServices, which runs after it. The instance also
 * registers on the event bus to handle lost-license messages, and licenseCheckInProgress keeps
 * that handler idle while the startup check runs.
 */
package com.welvitro.virtserver;

import com.eviware.soapui.DefaultSoapUICore;
import com.eviware.soapui.model.settings.Settings;
import com.eviware.soapui.settings.SSLSettings;
import com.eviware.soapui.support.preferences.UserPreferences;
import com.eviware.soapui.support.swing.SwingUtils;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Stage;
import com.hubspot.dropwizard.guice.GuiceBundle;
import com.welvitro.ready.core.ApplicationEnvironment;
import com.welvitro.ready.core.EventBus;
import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.ready.core.ThreadPools;
import com.welvitro.ready.core.utils.MachineResourceService;
import com.welvitro.ready.license.LicenseManagerServiceFactory;
import com.welvitro.ready.license.api.LicenseManagerService;
import com.welvitro.ready.license.events.LicenseLostMessage;
import com.welvitro.ready.license.protection.LicensedModule;
import com.welvitro.ready.license.util.CommandLineUtils;
import com.welvitro.ready.license.util.UserLicenseInteractionDisabledException;
import com.welvitro.ready.util.ReadyTools;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.servicev.event.AuditMessage;
import com.welvitro.virtserver.config.VirtSSLSettings;
import com.welvitro.virtserver.db.RunnableDbMigrateCommand;
import com.welvitro.virtserver.discovery.DiscoveryListener;
import com.welvitro.virtserver.health.DropWizardHealthCheck;
import com.welvitro.virtserver.message.configuration.SynchronizationConfiguration;
import com.welvitro.virtserver.quartz.UsageTrackingJob;
import com.welvitro.virtserver.resources.serversynchronization.ServerSynchronizationHandler;
import com.welvitro.virtserver.resources.v2.DeploymentResourceV2;
import com.welvitro.virtserver.resources.v2.InfoResourceV2;
import com.welvitro.virtserver.resources.websocket.SocketServerEndpoint;

import de.spinscale.dropwizard.jobs.GuiceJobsBundle;

import io.dropwizard.Application;
import io.dropwizard.assets.AssetsBundle;
import io.dropwizard.configuration.SubstitutingSourceProvider;
import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.jetty.ConnectorFactory;
import io.dropwizard.jetty.HttpsConnectorFactory;
import io.dropwizard.jetty.setup.ServletEnvironment;
import io.dropwizard.migrations.MigrationsBundle;
import io.dropwizard.server.DefaultServerFactory;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;
import io.dropwizard.websockets.WebsocketBundle;

import java.io.Console;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * Keeps the allowed virtual-service count and the injector in static fields, so other code can
 * read them through getNumberOfRunningVirtsAllowed and getInjector without holding this instance.
 */
public class VirtServer extends Application<VirtServerConfiguration> {

    /**
     * Passed to VirtServerUsers.initialize before any option is handled, so every user action and
     * the startup user check work on the same users file.
     */
    private static final String USERS_FILE_NAME = "virt-server-users.txt";

    private static final Logger logger = LoggerFactory.getLogger(VirtServer.class);
    private static final String CONFIG_FILE_NAME = "virt-server.yml";
    /**
     * Name of a system property. Only the value "false", in any case, turns the https-only rule
     * into a warning; unset or any other value makes a non-https connector stop the server.
     */
    protected static final String REQUIRE_HTTPS = "requireHttps";

    /**
     * Classpath folder that the AssetsBundle serves at CONTEXT_PATH, with index.html as the
     * default page.
     */
    private static final String FRONTEND_PATH = "/frontend";
    /**
     * Each of these six keys, when present in virt-server-override.yml, takes priority over the
     * matching value from the main configuration.
     */
    private static final String MAX_TRANSACTION_LOG_KEY = "maxTransactionLog";
    private static final String ENABLE_HAR_LOG_KEY = "enableHarLog";
    private static final String USE_PRETTY_PRINT_KEY = "usePrettyPrint";
    private static final String KEEP_HAR_LOG_TIME_KEY = "keepHarLogTime";
    private static final String KEEP_HAR_LOG_UNIT_KEY = "keepHarLogUnit";
    private static final String ENABLE_REMOVE_OLD_HAR_LOGS_KEY = "enableRemoveOldHarLogs";
    /**
     * URI path of the web frontend; it is also given to AssetFilter as its "path" parameter and
     * shown in the logged Management UI URL.
     */
    private static final String CONTEXT_PATH = "/virtserver";

    /**
     * Stays 0 until run has passed the license check; a count of 0 from the license ends the
     * process, so readers only see a non-zero value while the server runs.
     */
    private static int allowedVirtCount = 0;
    /**
     * Set in initialize; null until Dropwizard has bootstrapped the application.
     */
    private static Injector injector;

    /**
     * Built in initialize; every later setup step fetches its components from this bundle's
     * injector, so none of them can run before initialize.
     */
    private GuiceBundle<VirtServerConfiguration> guiceBundle;
    private GuiceJobsBundle guiceJobsBundle;
    /**
     * Absolute path of the chosen config file, set only on the server branch of the constructor;
     * loadOverrideSettings looks for the override file in the same directory.
     */
    private String configFilePath;
    /**
     * Receives the message and stack trace when the floating license address file cannot be read.
     */
    private static PrintStream errorStream = System.err;

    public static void main(String[] args) throws Exception {
        new VirtServer(args);
    }

    /**
     * Only the first matching option in the if/else chain is acted on. For example, with both -d
     * and -a given, only the delete runs. Any non-server action returns here without starting the
     * server, unless the action itself exits.
     */
    public VirtServer(String[] args) {
        // Names the preferences root after this class before the options are built and parsed.
        UserPreferences.ROOT_NODE_NAME = VirtServer.class.getName();
        Options options = VirtServerOptions.createOptions();
        UserPreferences.ROOT_NODE_NAME = VirtServer.class.getName();
        try {
            CommandLine cmd = new DefaultParser().parse(options, args);
            // A non-blank -b value replaces user.home for the whole JVM; it is set before the
            // users file is initialized and before any other step, so everything after sees the
            // new value.
            if (cmd.hasOption("b")
                    && StringUtils.isNotBlank(cmd.getOptionValue("b"))) {
                System.setProperty("user.home", cmd.getOptionValue("b"));
            }
            VirtServerUsers.initialize(USERS_FILE_NAME);

            if (cmd.hasOption("h")) {
                printUsage(options);
                System.exit(0);
            }
            else if (cmd.hasOption("x")) {
                // Builds a separate injector from the license initializer module just to reach the
                // license service; the Dropwizard bundle is never created on this path.
                releaseLicense(Guice.createInjector(new VirtServerLicenseInitializerModule())
                        .getInstance(LicenseManagerServiceFactory.class)
                        .getLicenseManagerServiceForModule(LicensedModule.VirtServer));
            }
            else if (cmd.hasOption("d")) {
                deleteUser(cmd.getOptionValue("d"));
            }
            else if (cmd.hasOption("e")) {
                editUser(cmd.getOptionValue("e"));
            } else if (cmd.hasOption("u")) {
                listUsers();
            } else if (cmd.hasOption("w")) {
                setUserHome(cmd.getOptionValue("w"));
            }else if (cmd.hasOption("a")) {
                addUser(cmd.getOptionValue("a"));
            }
            else {
                // From the -f option or from floating-license-server.txt; when neither gives an
                // address, nothing is set.
                String floatingAddress = getFloatingLicenseServerAddress(cmd);
                if (floatingAddress != null) {
                    CommandLineUtils.setFloatingLicenseServerAddress(floatingAddress);
                }
                File configFile = extractConfigFile(cmd);
                configFilePath = configFile.getAbsolutePath();
                // Hands control to Dropwizard, which parses the YAML and calls initialize and then
                // run(configuration, environment) in this same thread.
                run("server", configFilePath);

            }

        } catch (UserLicenseInteractionDisabledException e) {
            // A license check that may not prompt the user ends here, which also writes a Windows
            // Event Log entry when on Windows.
            terminateService("No valid license found");
        } catch (ParseException e) {
            logger.error("Failed to parse options and arguments. Reason: " + e.getMessage());
            printUsage(options);
            System.exit(0);
        } catch (Throwable t) {
            logger.error("UNEXPECTED ERROR:", t);
            logger.error("Could not start the Server, shutting the JVM down");
            System.exit(-1);
        }
    }

    /**
     * The -f option wins over the file. The file's whole content is returned as read, without
     * trimming, using the platform default charset. Returns null when there is no option, no file,
     * or the file cannot be read.
     */
    private String getFloatingLicenseServerAddress(CommandLine cmd) {
        if (cmd.hasOption("f")) {
            return cmd.getOptionValue("f");
        }
        File file = ReadyApiPaths.relativeToReadyApiDataDir("floating-license-server.txt").toFile();
        if (file.exists()) {
            try {
                return FileUtils.readFileToString(file);
            } catch (IOException e) {
                errorStream.println("Could not read license address file");
                e.printStackTrace(errorStream);
            }
        }
        return null;
    }

    /**
     * A missing directory is created only after confirmation; an existing plain file ends the
     * process with -1. The valid directory is then written into the VM options file, which ends
     * the process.
     */
    private void setUserHome(String userHomePath) {
        File file = new File(userHomePath);
        if (!file.exists()) {
            Console console = System.console();
            System.out.println("The directory " + userHomePath + " does not exist");
            System.out.print("Do you want to create it? (y/n)");
            // Only an answer beginning with y or Y creates the directory; any other answer exits
            // with -1.
            if (console.readLine().toLowerCase().startsWith("y")) {
                if (!file.mkdirs()) {
                    logger.error("Could not create directory - exiting");
                    System.exit(-1);
                }
            } else {
                logger.error("Exiting without changing directory");
                System.exit(-1);
            }
        } else if (!file.isDirectory()) {
            logger.error(file + " is a file, not a directory - exiting");
            System.exit(-1);
        }

        updateVmOptionsUserHome(file);
    }

    private void updateVmOptionsUserHome(File file) {
        Path path;
        // The options file differs by platform: VirtServer.vmoptions in the home directory on
        // Windows, and vmoptions.txt three directories above it elsewhere.
        if (ReadyTools.isWindows()) {
            path = ReadyApiPaths.relativeToReadyApiHomeDir("VirtServer.vmoptions");
        } else {
            path = ReadyApiPaths.relativeToReadyApiHomeDir("../../../vmoptions.txt");
        }
        String systemProperty = "-Duser.home";
        try {
            File outputFile = path.toFile();
            // Each line whose trimmed text starts with -Duser.home is replaced. For example, "
            // -Duser.home=/old" becomes "-Duser.home=/data/vs" for the directory /data/vs. Other
            // lines are kept as they are, and when no line matches, the file is rewritten without
            // any new line added.
            List<String> lines = Files.readLines(outputFile, Charset.forName("UTF-8"))
                    .stream()
                    .map(line -> line.trim().startsWith(systemProperty) ? systemProperty + "=" + file : line)
                    .collect(Collectors.toList());
            logger.info("Saving copy of {} as {}.bak", outputFile, outputFile);

            // The backup is made before anything is written, so a failed copy leaves the original
            // file untouched.
            try {
                Files.copy(outputFile, new File(outputFile.getAbsolutePath() + ".bak"));
            } catch (IOException e) {
                logger.error("Could not copy " + outputFile + " to " + outputFile + ".bak - exiting", e);
                System.exit(-1);
            }

            // Overwrites the original in UTF-8 with println, so the line separators become the
            // platform's own; the process then exits with 0 on success.
            try (PrintWriter writer = new PrintWriter(Files.newWriter(outputFile, Charset.forName("UTF-8")))) {
                for (String line : lines) {
                    writer.println(line);
                }
            } catch (IOException e) {
                logger.error("UNEXPECTED I/O ERROR: ", e);
                logger.error("Error while writing to " + outputFile + " - exiting."
                        + " A backup of the original file has been saved to " + outputFile + ".bak");
                System.exit(-1);
            }
            logger.info("Successfully modified user home");
            System.exit(0);
        } catch (IOException e) {
            logger.error("Cannot read file " + path + " - exiting");
            System.exit(-1);
        }
    }

    /**
     * On Windows, the reason is added to the APPLICATION event log through the eventcreate
     * command. On every platform the same final message is logged, whatever the reason, and the
     * process exits with -1.
     */
    private void terminateService(String reason) {
        logger.error("Terminating service");
        if (ReadyTools.isWindows()) {
            String query = "eventcreate " +
                    " /l APPLICATION /so \"VirtServer\" /t ERROR /id 1 /d \"VirtServer could not start: " + reason + "\"";
            try {
                Runtime.getRuntime().exec(query);
            } catch (IOException e) {
                logger.error("Failed to add entry to the Windows Event Log", e);
            }
        }
        logger.error("Service cannot start due to missing license and/or users file");
        System.exit(-1);
    }

    /**
     * Runs only in prepareStart. When there are no users, a non-blank configured password creates
     * "defaultUser"; otherwise createDefaultUserIfUsedBefore1_6 is tried. If the list is still
     * empty and a console exists, the user is prompted. A blank name returns with no user, and
     * prepareStart then stops the server.
     */
    private static void ensureUserExists(String defaultUserPassword) throws IOException {
        if (VirtServerUsers.isEmpty()) {
            if (StringUtils.isNotBlank(defaultUserPassword)) {
                logger.info("Configuring defaultUser with password from configuration file");
                VirtServerUsers.addUser("defaultUser", defaultUserPassword);
            } else {
                VirtServerUsers.createDefaultUserIfUsedBefore1_6();
            }
        }
        if (System.console() != null) {
            if (VirtServerUsers.isEmpty()) {
                logger.info("No user has been added to the server. Input the user name and password to add one, or just hit <ENTER> to exit");
                String username = System.console().readLine("User name: ");
                if (StringUtils.isBlank(username)) {
                    return;
                }
                String password = "";
                // Prompts again until the password is non-blank, so an empty entry cannot create a
                // user.
                while (StringUtils.isBlank(password)) {
                    password = new String(System.console().readPassword("Password: "));
                }
                VirtServerUsers.addUser(username, password);
            }
        }
    }

    /**
     * Needs a console and prompts until the password has a non-whitespace character; an I/O
     * failure while saving exits with -1.
     */
    private static void editUser(String user) {
        try {
            String password = "";
            Console c = System.console();
            if (c == null) {
                logger.warn("Console is not available");
                System.exit(-1);
            }
            while (password.trim().isEmpty()) {
                password = new String(c.readPassword("Password: "));
            }

            VirtServerUsers.editUser(user, password);
        } catch (IOException ex) {
            logger.error("UNEXPECTED ERROR: ", ex);
            logger.error("Unable to modify user, exiting... ");
            System.exit(-1);
        }
    }

    private static void listUsers() {
        VirtServerUsers.listUsers();
    }

    /**
     * An I/O failure while saving the changed user list ends the process with -1.
     */
    private static void deleteUser(String user) {
        try {
            VirtServerUsers.deleteUser(user);
        } catch (IOException ex) {
            logger.error("UNEXPECTED ERROR: ", ex);
            logger.error("Unable to save user, exiting...");
            System.exit(-1);
        }
    }

    /**
     * Splits the argument at its first colon: "alice:s3:cr" gives the user alice and the password
     * "s3:cr", and "alice:" gives an empty password. With no colon, or a colon at index 0 as in
     * ":pw", the whole argument is the user name and the password is prompted for.
     */
    private static void addUser(String userPass) {
        try {
            String user = userPass;
            String password;
            int colonIndex = userPass.indexOf(':');
            if (colonIndex <= 0) {
                Console c = System.console();
                if (c == null) {
                    logger.error("Console is not available - unable to get password from user");
                    System.exit(-1);
                }
                password = "";
                while (password.trim().isEmpty()) {
                    password = new String(c.readPassword("Password: "));
                }
            } else {
                password = user.substring(colonIndex + 1);
                user = user.substring(0, colonIndex);
            }
            VirtServerUsers.addUser(user, password);
        } catch (IOException ex) {
            logger.error("UNEXPECTED ERROR:", ex);
            logger.error("Unable to save user, exiting...");
            System.exit(-1);
        }
    }

    /**
     * getArgList holds only the non-option arguments. Given "server x.yml", x.yml is used, and
     * given a lone "x.yml", that file is used. Otherwise the defaults are searched in this order:
     * the data directory, then /etc, then the working directory. The last one is returned even
     * when it does not exist.
     */
    protected File extractConfigFile(CommandLine cmd) {
        List<String> commandArgs = cmd.getArgList();
        // the last argument is taken as the config file only if there are just Virt-Server arguments in the command line
        if (commandArgs.size() == 2 && commandArgs.get(0).equals("server")) {
            return new File(commandArgs.get(1));
        }
        if (commandArgs.size() == 1 && !commandArgs.get(0).equals("server")) {
            return new File(commandArgs.get(0));
        }
        File configFile = ReadyApiPaths.relativeToReadyApiDataDir("virt-server", CONFIG_FILE_NAME).toFile();
        if (configFile.exists()) {
            return configFile;
        }
        configFile = new File("/etc", CONFIG_FILE_NAME);
        if (configFile.exists()) {
            return configFile;
        }
        return new File(CONFIG_FILE_NAME);
    }

    @Override
    public void initialize(Bootstrap<VirtServerConfiguration> bootstrap) {
        guiceBundle = createGuiceBundle();
        bootstrap.addBundle(guiceBundle);
        bootstrap.addBundle(new AssetsBundle(FRONTEND_PATH, CONTEXT_PATH, "index.html", "virtserver-frontend"));
        // Wraps the existing source provider, so placeholders in the YAML are replaced by the
        // substitutor before the text is parsed.
        bootstrap.setConfigurationSourceProvider(
                new SubstitutingSourceProvider(bootstrap.getConfigurationSourceProvider(),
                        new OsSensitiveEnvironmentVariableSubstitutor()));
        // Gives the migrations bundle's database commands the data source from the parsed
        // configuration.
        bootstrap.addBundle(new MigrationsBundle<VirtServerConfiguration>() {
            @Override
            public DataSourceFactory getDataSourceFactory(VirtServerConfiguration configuration) {
                return configuration.getDataSourceFactory();
            }
        });

        bootstrap.addBundle(new WebsocketBundle(SocketServerEndpoint.class));
        // Stored statically so getInjector() can serve code that has no reference to this
        // instance.
        injector =  guiceBundle.getInjector();
    }

    /**
     * Auto-config scans the package of DeploymentResourceV2 for components to register.
     * Stage.DEVELOPMENT lets Guice build singletons that are not eager only when first requested,
     * which is why later steps call getInstance just to create a component.
     */
    private static GuiceBundle<VirtServerConfiguration> createGuiceBundle() {
        return GuiceBundle.<VirtServerConfiguration>newBuilder()
                .addModule(new VirtServerModule())
                .enableAutoConfig(DeploymentResourceV2.class.getPackage().getName())
                .setConfigClass(VirtServerConfiguration.class)
                .build(Stage.DEVELOPMENT);
    }

    @Override
    public void run(VirtServerConfiguration configuration, Environment environment) throws Exception {
        prepareStart(configuration, environment);
        // Sets licenseCheckInProgress while it runs, so a lost-license message posted during the
        // check is ignored.
        LicenseManagerService licenseManagerService = acquireLicenseService();
        allowedVirtCount = licenseManagerService.getNumberOfAllowedRunningVirts();
        if (allowedVirtCount == 0) {
            logger.info("No license available, shutting down");
            System.exit(-1);
        }
        logger.info("Allowed number of running virtual services: {}", licenseManagerService.getNumberOfAllowedRunningVirts());
        startServices(configuration, environment);
    }

    /**
     * The part of the start that runs before the license check.
     */
    protected void prepareStart(VirtServerConfiguration configuration, Environment environment) throws Exception {
        // The configured password is used only when the users list is empty.
        ensureUserExists(configuration.getVirtServer().getPassword());
        // A service has no console to prompt for a user, so it is stopped once no user could be
        // made from the configured password.
        if (VirtServerUsers.isEmpty() && ApplicationEnvironment.isRunningAsService()) {
            terminateService("No VirtServer users added");
        }
        if (VirtServerUsers.isEmpty()) {
            logger.warn("No users defined! Run the server with the option --adduser to add a user and password");
            System.exit(-1);
        }
        // Filters, the lock, override settings, synchronization and the https check run in this
        // order, and the https check may still end the process.
        registerServletFilters(environment);
        // Taken before settings and synchronization, so a second instance exits with 1 before it
        // changes anything.
        acquireInstanceLock();
        loadOverrideSettings(configuration);
        configureSynchronization(configuration);
        checkHttpsConnectors(configuration);
        // Registers handleLicenseLostMessage; the licenseCheckInProgress flag covers the license
        // check that run performs right after this.
        EventBus.getEventBus().register(this);
    }

    /**
     * The part of the start that runs once the license check has passed.
     */
    protected void startServices(VirtServerConfiguration configuration, Environment environment) throws Exception {
        // Times the database migration and logs the elapsed milliseconds at debug level; the
        // migration finishes before any service below is set up.
        long start = System.nanoTime();
        new RunnableDbMigrateCommand(configuration).run();
        long millis = (System.nanoTime() - start) / 1000000;
        logger.debug(String.valueOf(millis));

        environment.healthChecks().register("Dropwizard", new DropWizardHealthCheck());
        configureSoapUiSsl(configuration);
        // The listener is started with the full configuration.
        new DiscoveryListener(configuration).start();
        initInfoResource();
        startUsageTracking();
        // Returns at once; the deployment work runs on the shared thread pool.
        autostartVirtualServices();
        // Jobs are configured last, so scheduled jobs start only after the migration and the
        // service setup above have run.
        // The bundle makes its jobs from the injector's bindings as it is built, so it is built here,
        // on the base injector: getInjector() gives a new child injector that holds none of them.
        guiceJobsBundle = new GuiceJobsBundle(guiceBundle.getInjector().getParent());
        guiceJobsBundle.run(configuration, environment);
        logManagementUiUrl(environment);
        EventBus.getEventBus().postAsync(new AuditMessage(AuditLog.ActivityType.SERVER_START, "VirtServer started"));
    }

    /**
     * The handler is always given the configuration, but it starts synchronizing only when the
     * configuration enables it.
     */
    private void configureSynchronization(VirtServerConfiguration configuration) {
        ServerSynchronizationHandler handler = guiceBundle.getInjector().getInstance(ServerSynchronizationHandler.class);

        SynchronizationConfiguration synchronizationConfiguration = configuration.getSynchronizationConfiguration();
        handler.configure(synchronizationConfiguration);
        if (synchronizationConfiguration.isSynchronize()) {
            handler.startSynchronization();
        }
    }

    private void logManagementUiUrl(Environment environment) {

        // The listener runs after Jetty has started, so getLocalPort reports the port actually
        // bound, even when the config asks for port 0.
        environment.lifecycle().addServerLifecycleListener(server -> {
            Connector[] jettyConnectors = server.getConnectors();
            Arrays.stream(jettyConnectors).forEach(connector -> {
                if (connector instanceof ServerConnector) {
                    ServerConnector serverConnector = (ServerConnector) connector;
                    // Only connectors named "application" are reported; the admin connector is
                    // skipped.
                    if (serverConnector.getName().equalsIgnoreCase("application")) {
                        String port = String.valueOf(serverConnector.getLocalPort());
                        // Takes the part of the default protocol before the first slash, in lower
                        // case. For example, "HTTP/1.1" gives http, and a first part of exactly
                        // "ssl", in any case, is shown as https.
                        String protocol = serverConnector.getDefaultProtocol().split("/")[0].toLowerCase();
                        if (protocol.equalsIgnoreCase("ssl")) {
                            protocol = "https";
                        }
                        logger.info("Management UI available at " + protocol + "://<virtserver-ip>:" + port + CONTEXT_PATH);
                    }
                }
            });
        });
    }


    /**
     * Feeds the shared ConfigurationContainer from virt-server-override.yml, placed next to the
     * config file. Six keys may override the main configuration, while the audit, usage and
     * tracking values always come from the main config. When the file is missing, parses to null
     * or fails, the defaults are used.
     */
    private void loadOverrideSettings(VirtServerConfiguration configuration) {
        ConfigurationContainer configurationContainer = guiceBundle.getInjector().getInstance(ConfigurationContainer.class);
        configurationContainer.setConfigFilePath(configFilePath);
        File configFile = new File(configFilePath);
        File overrideFile = new File(configFile.getParent() + "/virt-server-override.yml");
        if (overrideFile.exists()) {
            try {
                Yaml yaml = new Yaml();
                Map<String, Object> overrideSettings;
                try (FileReader overrideReader = new FileReader(overrideFile)) {
                    // An empty file loads as null and falls through to the defaults below.
                    overrideSettings = yaml.load(overrideReader);
                }
                if (overrideSettings != null) {
                    if (overrideSettings.get(MAX_TRANSACTION_LOG_KEY) != null) {
                        // The casts require matching YAML types; for example, maxTransactionLog:
                        // "10" throws here and sends every key, including valid ones, back to the
                        // defaults.
                        configurationContainer.setMaxTransactionLog((Integer) overrideSettings.get(MAX_TRANSACTION_LOG_KEY));
                    } else {
                        configurationContainer.setMaxTransactionLog(configuration.getMaxTransactionLog());
                    }
                    if (overrideSettings.get(ENABLE_HAR_LOG_KEY) != null) {
                        configurationContainer.setHarLogEnabled((Boolean) overrideSettings.get(ENABLE_HAR_LOG_KEY));
                    } else {
                        configurationContainer.setHarLogEnabled(configuration.getVirtLogSettings().isHarLogEnabled());
                    }
                    if (overrideSettings.get(USE_PRETTY_PRINT_KEY) != null) {
                        configurationContainer.setUsePrettyPrint((Boolean) overrideSettings.get(USE_PRETTY_PRINT_KEY));
                    } else {
                        configurationContainer.setUsePrettyPrint(configuration.getVirtLogSettings().isUsePrettyPrint());
                    }

                    if (overrideSettings.get(KEEP_HAR_LOG_TIME_KEY) != null) {
                        configurationContainer.setKeepHarLogTime((Integer) overrideSettings.get(KEEP_HAR_LOG_TIME_KEY));
                    } else {
                        configurationContainer.setKeepHarLogTime(configuration.getKeepHarLogTime());
                    }

                    if (overrideSettings.get(ENABLE_REMOVE_OLD_HAR_LOGS_KEY) != null) {
                        configurationContainer.setRemoveOldHarLogsEnabled((Boolean) overrideSettings.get(ENABLE_REMOVE_OLD_HAR_LOGS_KEY));
                    } else {
                        configurationContainer.setRemoveOldHarLogsEnabled(configuration.getRemoveOldHarLogsEnabled());
                    }

                    if (overrideSettings.get(KEEP_HAR_LOG_UNIT_KEY) != null) {
                        configurationContainer.setKeepHarLogUnit((String) overrideSettings.get(KEEP_HAR_LOG_UNIT_KEY));
                    } else {
                        configurationContainer.setKeepHarLogUnit(configuration.getKeepHarLogUnit());
                    }

                    configurationContainer.setRemoveOldAuditLogs(configuration.isRemoveOldAuditLogs());
                    configurationContainer.setKeepAuditLogTime(configuration.getKeepAuditLogTime());
                    configurationContainer.setKeepAuditLogUnit(configuration.getKeepAuditLogUnit());

                    configurationContainer.setKeepUsageDataTime(configuration.getKeepUsageDataTime());
                    configurationContainer.setKeepUsageDataUnit(configuration.getKeepUsageDataUnit());

                    configurationContainer.setTrackingUsage(configuration.isTrackingUsage());
                    configurationContainer.setUsageServerUrl(configuration.getVirtServer().getUsageServerUrl());
                    // Marked initialized last, after every value is set, in each branch.
                    configurationContainer.setInitialized();
                } else {
                    applyDefaultSettings(configuration, configurationContainer);
                }
            } catch (Exception e) {
                logger.error("Could not read override settings, falling back to standard settings", e);
                applyDefaultSettings(configuration, configurationContainer);
            }
        } else {
            applyDefaultSettings(configuration, configurationContainer);
        }
    }

    /**
     * Copies every value from the main configuration into the container and marks it initialized
     * last, exactly as the override path does.
     */
    private void applyDefaultSettings(VirtServerConfiguration configuration, ConfigurationContainer configurationContainer) {
        configurationContainer.setMaxTransactionLog(configuration.getMaxTransactionLog());
        configurationContainer.setHarLogEnabled(configuration.getVirtLogSettings().isHarLogEnabled());
        configurationContainer.setUsePrettyPrint(configuration.getVirtLogSettings().isUsePrettyPrint());

        configurationContainer.setRemoveOldAuditLogs(configuration.isRemoveOldAuditLogs());
        configurationContainer.setKeepAuditLogTime(configuration.getKeepAuditLogTime());
        configurationContainer.setKeepAuditLogUnit(configuration.getKeepAuditLogUnit());

        configurationContainer.setKeepHarLogTime(configuration.getKeepHarLogTime());
        configurationContainer.setKeepHarLogUnit(configuration.getKeepHarLogUnit());
        configurationContainer.setRemoveOldHarLogsEnabled(configuration.getRemoveOldHarLogsEnabled());

        configurationContainer.setKeepUsageDataTime(configuration.getKeepUsageDataTime());
        configurationContainer.setKeepUsageDataUnit(configuration.getKeepUsageDataUnit());
        configurationContainer.setTrackingUsage(configuration.isTrackingUsage());
        configurationContainer.setUsageServerUrl(configuration.getVirtServer().getUsageServerUrl());

        configurationContainer.setInitialized();
    }

    private void registerServletFilters(Environment environment) {
        ServletEnvironment servlets = environment.servlets();
        servlets.addFilter("NoCache Filter", DisableCacheFilter.class)
                .addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");
        FilterRegistration.Dynamic CORS = servlets.addFilter("CORS", CrossOriginFilter.class);
        CORS.setInitParameter("Access-Control-Allow-Origin", "*");
        // Request headers and methods outside these lists are not allowed by the CORS filter.
        CORS.setInitParameter("allowedHeaders", "access-control-allow-origin,authorization,origin,X-Requested-With,content-type");
        CORS.setInitParameter("allowedMethods", "OPTIONS,GET,PUT,POST,DELETE,HEAD");
        CORS.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");
        servlets.addFilter("AllowRequestedHeaders Filter", AllowRequestedHeadersCorsFilter.class)
                .addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");
        servlets.addFilter("OPTIONS Filter", OptionsCORSFilter.class)
                .addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");
        FilterRegistration.Dynamic filter = servlets.addFilter("Assets", AssetFilter.class);
        // Tells AssetFilter the context path that the frontend is served under.
        filter.setInitParameter("path", CONTEXT_PATH);
        filter.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");
    }

    /**
     * Runs on the shared thread pool so startup does not wait. The SoapUI core's extension class
     * loader is obtained before DeploymentResourceV2 is created. Errors are only logged, and the
     * server keeps running without the autostarted services.
     */
    private void autostartVirtualServices() {
        ThreadPools.getThreadPool().submit(() -> {
            try {
                DefaultSoapUICore core = guiceBundle.getInjector().getInstance(DefaultSoapUICore.class);
                core.getExtensionClassLoader();

                guiceBundle.getInjector().getInstance(DeploymentResourceV2.class);
            } catch (Exception e) {
                logger.error("Unexpected error while autostarting virtual services", e);
            }
        });
    }

    private void initInfoResource() {
        // The instance is requested only to have it created by the injector.
        guiceBundle.getInjector().getInstance(InfoResourceV2.class);
    }

    /**
     * Depends on loadOverrideSettings having already set the usage server URL in the container,
     * which prepareStart does before this runs.
     */
    private void startUsageTracking() {
        ConfigurationContainer configurationContainer = guiceBundle.getInjector().getInstance(ConfigurationContainer.class);
        if (configurationContainer.isUsageServerConfigured()) {
            guiceBundle.getInjector().getInstance(UsageTrackingJob.class);
        }
    }

    /**
     * Only application connectors are checked. An https connector gets a keystore check, and the
     * first non-https connector either stops the process with 1 or, when requireHttps is "false",
     * logs a warning. For example, -DrequireHttps=FALSE with an http connector only warns.
     */
    private void checkHttpsConnectors(VirtServerConfiguration configuration) {
        boolean requireHttps = !"false".equalsIgnoreCase(System.getProperty(REQUIRE_HTTPS));

        DefaultServerFactory serverFactory = (DefaultServerFactory) configuration.getServerFactory();
        for (ConnectorFactory connectorFactory : serverFactory.getApplicationConnectors()) {
            if (connectorFactory instanceof HttpsConnectorFactory) {

                File keyStore = new File(((HttpsConnectorFactory) connectorFactory).getKeyStorePath());
                try {
                    // Hashes the keystore bytes with MD5 and compares the hex text with a fixed
                    // digest; a match logs a warning block, and startup continues either way.
                    if ((Files.hash(keyStore, Hashing.md5()).toString()).equals("ed5ad05279f7103da749a2b4ccdded98")) {
                        logger.warn("********************************************************************************");
                        logger.warn("* WARNING! You are using the default server certificate, which means that traffic, including credentials, can be intercepted and read by an attacker.");
                        logger.warn("* Import your own SSL certificate by changing keyStorePath in virt-server.yml");
                        logger.warn("********************************************************************************");
                    }
                } catch (IOException e) {
                    // unreadable keystore: skip the default certificate check
                }
            } else if (requireHttps) {
                logger.error("For security reasons only https connector is supported.");
                System.exit(1);
            } else {
                logger.warn("********************************************************************************");
                logger.warn("For security reason only https connector should be used!");
                logger.warn("********************************************************************************");
            }

        }
    }

    /**
     * Returns 0 before run has passed the license check.
     */
    public static int getNumberOfRunningVirtsAllowed() {
        return allowedVirtCount;
    }

    /**
     * Run from the -x option on a separate injector; the server is not started.
     */
    private static void releaseLicense(LicenseManagerService licenseManagerService) {
        CommandLineUtils.deactivateOrCheckInLicense(licenseManagerService);
    }

    /**
     * Does nothing without a virtSSL section. Otherwise it overwrites the five SoapUI keystore and
     * truststore settings on each start and saves them, and a failed save is only logged.
     */
    private void configureSoapUiSsl(VirtServerConfiguration configuration) {
        VirtSSLSettings virtSSL = configuration.getVirtServer().getVirtSSL();
        if (virtSSL != null) {
            Settings settings = ApplicationEnvironment.getSoapUICore().getSettings();

            settings.setString(SSLSettings.MOCK_KEYSTORE, virtSSL.getVirtKeystorePath());
            // The engine opens the keystore with MOCK_PASSWORD and the key with MOCK_KEYSTORE_PASSWORD.
            settings.setString(SSLSettings.MOCK_PASSWORD, virtSSL.getVirtKeystorePassword());
            settings.setString(SSLSettings.MOCK_KEYSTORE_PASSWORD, virtSSL.getVirtKeyPassword());
            settings.setString(SSLSettings.MOCK_TRUSTSTORE, virtSSL.getVirtTrustStorePath());
            settings.setString(SSLSettings.MOCK_TRUSTSTORE_PASSWORD, virtSSL.getVirtTrustStorePassword());
            try {
                ApplicationEnvironment.getSoapUICore().saveSettings();
            } catch (Exception e) {
                logger.error("Failed to save settings", e);
            }
        }
    }

    /**
     * An OverlappingFileLockException is reported as another running instance; any other failure
     * to take the lock also exits with 1.
     */
    private void acquireInstanceLock() {
        MachineResourceService machineResourceService = guiceBundle.getInjector().getInstance(MachineResourceService.class);
        try {
            machineResourceService.tryAcquireLock("virt-server-lock");
        } catch (OverlappingFileLockException e) {
            logger.error("Another instance of Virt-Server already running. Please stop it before starting a new one.");
            System.exit(1);
        } catch (Exception e) {
            logger.error("Could not start application - lock cannot be acquired due to error: " + e);
            System.exit(1);
        }
    }

    /**
     * Volatile, so a lost-license message handled on another thread sees the flag that
     * acquireLicenseService sets and clears.
     */
    private volatile boolean licenseCheckInProgress = false;

    @Handler
    public void handleLicenseLostMessage(LicenseLostMessage message) {
        if (LicensedModule.VirtServer.name().equals(message.getLicensedModuleName()) && !licenseCheckInProgress) {
            logger.error("License lost, reason = {}", message.getReason().toString());

            LicenseManagerService licenseManagerService = getLicenseManagerServiceFactory().getLicenseManagerServiceForModule(LicensedModule.VirtServer);

            if (message.getReason() == LicenseLostMessage.Reason.LICENSE_LOCK_EXPIRED) {
                boolean successfulReaquire = licenseManagerService.getProtectionHelper().checkLicense(true);
                if (successfulReaquire) {
                    logger.info("Successfully reacquired license");
                    return;
                } else {
                    logger.info("Failed to renegotiate license after lock expired");
                }
            }

            SwingUtils.exit(-1);

        }
    }

    /**
     * Looks up the factory from the injector on each call, and it is protected so a subclass can
     * supply a different one.
     */
    protected LicenseManagerServiceFactory getLicenseManagerServiceFactory() {
        return guiceBundle.getInjector().getInstance(LicenseManagerServiceFactory.class);
    }

    /**
     * The finally block clears the flag even when the check throws, so later lost-license messages
     * are handled again.
     */
    private LicenseManagerService acquireLicenseService() {
        licenseCheckInProgress = true;
        try {
            CommandLineUtils.checkLicenseForModule(getLicenseManagerServiceFactory(), LicensedModule.VirtServer);
            return getLicenseManagerServiceFactory().getLicenseManagerServiceForModule(LicensedModule.VirtServer);
        } finally {
            licenseCheckInProgress = false;
        }
    }

    private static void printUsage(Options options) {
        // The script name shown in the usage depends on the platform: .bat on Windows and .sh
        // elsewhere.
        String command = "virtserver" + (ReadyTools.isWindows() ? ".bat" : ".sh");
        HelpFormatter formatter = new HelpFormatter();

        String cmdLineSyntax = command + " [options] [<path_to_properties_file>]";
        formatter.printHelp(cmdLineSyntax, options);
    }

    /**
     * Null until initialize has run.
     */
    protected GuiceBundle getGuiceBundle() {
        return guiceBundle;
    }

    /**
     * Null until initialize has run; the value is the injector that the bundle returned at
     * bootstrap.
     */
    public static Injector getInjector() {
        return injector;
    }

}
