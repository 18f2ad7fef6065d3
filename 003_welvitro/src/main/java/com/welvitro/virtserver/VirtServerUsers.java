/*
 * Keeps user accounts in a properties file that maps each user name to a BCrypt hash, held in
 * memory as a static Properties that each load replaces wholesale. initialize must run first: it
 * resolves the file under the data directory, creates an empty file when neither it nor a license
 * file exists, loads it, and starts a daemon timer that reloads the file after outside edits.
 * Writes go through synchronized methods that rewrite the whole file and then record its
 * modification time, so the watcher does not reload the process's own changes.
 */
package com.welvitro.virtserver;

import com.eviware.soapui.support.StringUtils;
import com.google.common.io.Files;
import com.welvitro.ready.core.ReadyApiCoreModule;
import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.ready.license.protection.LicensedModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.mindrot.jbcrypt.BCrypt;

public class VirtServerUsers {
    private static final Logger logger = Logger.getLogger(VirtServerUsers.class);
    private static File usersFile;
    /**
     * volatile, so readers that are not synchronized, such as checkPasswordForUser, see the newest
     * map after loadUsers swaps it in.
     */
    private static volatile Properties users;
    private static TimerTask passwordWatcher;
    /**
     * Modification time of the file as last read or written here, or 0 when the file was missing
     * at load.
     */
    private static long lastModified = 0;

    public static final String TYPE = "BCRYPT:";

    private static class PasswordWatcher extends TimerTask {
        @Override
        public final void run() {
            // Reloads only when the timestamp differs from lastModified; a deleted file is
            // skipped, so the users already in memory stay.
            if (usersFile != null && usersFile.exists() && usersFile.lastModified() != lastModified) {
                logger.info("Reloading updated VirtServer user storage");
                loadUsers();
            }
        }
    }

    public static void initialize(String usersFileLocation) throws IOException {
        usersFile = ReadyApiPaths.relativeToReadyApiDataDir(usersFileLocation).toFile();
        if (!usersFile.exists() && !(new File(LicensedModule.VirtServer.getLicenseFilePath())).exists()) {
            Files.touch(usersFile);
        }

        loadUsers();

        // Starts only one timer across repeated initialize calls: the first check comes after 10
        // s, then every 5 s.
        if (passwordWatcher == null) {
            passwordWatcher = new PasswordWatcher();
            (new Timer(true)).scheduleAtFixedRate(passwordWatcher, 10000, 5000);
        }
    }

    /**
     * Requires initialize, because users stays null until loadUsers has run.
     */
    public static boolean isEmpty() {
        return users.isEmpty();
    }

    public static synchronized void deleteUser(String user) throws IOException {
        if (StringUtils.isNullOrEmpty(user)) {
            return;
        } else {
            // The file is rewritten only when the user existed, so removing an unknown name writes
            // nothing.
            if (users.remove(user) != null) {
                try(FileWriter fw = new FileWriter(usersFile, false);) {
                    users.store(fw, null);
                }

                lastModified = usersFile.lastModified();
            }
        }
    }

    public static synchronized void addUser(String user, String password) throws IOException {
        if (StringUtils.isNullOrEmpty(user) || StringUtils.isNullOrEmpty(password)) {
            return;
        } else {
            // gensalt() picks a new salt on each call, so adding the same password twice stores
            // different hashes.
            String hashedPassword = BCrypt.hashpw(password, BCrypt.gensalt());

            // Overwrites any existing entry for the user, which is how editUser changes a
            // password.
            users.put(user, TYPE + hashedPassword);

            try(FileWriter fw = new FileWriter(usersFile, false);) {
                users.store(fw, null);
            }

            lastModified = usersFile.lastModified();
        }
    }

    /**
     * Replaces the whole map once the file is read; users removed from the file disappear. An
     * unreadable file terminates the process.
     */
    private static synchronized void loadUsers() {
        Properties loaded = new Properties();
        if (usersFile.exists()) {
            try {
                lastModified = usersFile.lastModified();

                try(InputStream is = new FileInputStream(usersFile);){
                    loaded.load(is);
                }
            } catch (IOException ex) {
                logger.error("Users file could not be read! Exiting...");
                System.exit(-1);
            }
        } else {
            lastModified = 0;
        }
        users = loaded;
    }

    public static void editUser(String user, String password) throws IOException {
        // Only existing users are changed; an unknown name is logged and nothing is written.
        if (users.containsKey(user)) {
            addUser(user, password);
        } else {
            logger.error(String.format("User '%s' not found in %s VirtServer.", user, ReadyApiCoreModule.READY_API_NAME));
        }
    }

    public static synchronized void listUsers() {
        Set<Object> usernames = users.keySet();
        for (Object username : usernames) {
            System.out.println(username);
        }
    }

    public static boolean checkPasswordForUser(String username, String password) {
        String storedPassword = users.getProperty(username, null);
        if (storedPassword == null) {
            return false;
        }

        // The prefix is optional, and an entry without it is checked as a raw BCrypt hash.
        // BCrypt.checkpw throws IllegalArgumentException when the stored value is not a valid
        // BCrypt hash.
        if (storedPassword.startsWith(TYPE)) {
            storedPassword = storedPassword.substring(TYPE.length());
        }

        return BCrypt.checkpw(password, storedPassword);
    }

    /**
     * Requires initialize, since usersFile is set there.
     */
    public static void createDefaultUserIfUsedBefore1_6() throws IOException {
        // a license file without a users file marks an older installation; give it a default user
        if (!usersFile.exists() && (new File(LicensedModule.VirtServer.getLicenseFilePath())).exists()) {
            addUser("defaultUser", "svp4ever");
        }
    }
}
