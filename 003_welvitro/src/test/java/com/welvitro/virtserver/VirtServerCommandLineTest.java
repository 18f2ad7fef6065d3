package com.welvitro.virtserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The user options through VirtServer's own entry, on a users file it makes under the user home
 * given with -b.
 */
public class VirtServerCommandLineTest {

    private String savedHome;
    private String home;

    @Before
    public void setUp() throws Exception {
        savedHome = System.getProperty("user.home");
        // A fresh directory per test, so the users file starts empty.
        home = Files.createTempDirectory("virt-server-cli").toString();
    }

    @After
    public void tearDown() {
        // VirtServer's -b points user.home at the given directory. Restoring it keeps later tests
        // on the real home.
        System.setProperty("user.home", savedHome);
    }

    @Test
    public void addsListsAndDeletesUsersInTheUsersFileOfTheGivenHome() throws Exception {
        // Only the first colon separates user from password, so alice's password is "se:cret", as
        // checked below.
        new VirtServer(new String[]{"-b", home, "-a", "alice:se:cret"});
        new VirtServer(new String[]{"-b", home, "-a", "bob:pw"});

        Properties stored = usersFile();
        // The file stores a BCRYPT-prefixed hash, never the plain password.
        assertTrue(stored.getProperty("alice").startsWith("BCRYPT:$2a$"));
        assertTrue(VirtServerUsers.checkPasswordForUser("alice", "se:cret"));
        assertFalse(VirtServerUsers.checkPasswordForUser("alice", "se"));
        assertTrue(VirtServerUsers.checkPasswordForUser("bob", "pw"));

        // The listing order is not fixed, hence the sort.
        String[] names = listed().trim().split("\\s+");
        Arrays.sort(names);
        assertEquals(Arrays.asList("alice", "bob"), Arrays.asList(names));

        new VirtServer(new String[]{"-b", home, "-d", "bob"});
        assertFalse(usersFile().containsKey("bob"));
        assertFalse(VirtServerUsers.checkPasswordForUser("bob", "pw"));
        assertEquals("alice", listed().trim());
    }

    private String listed() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Captures System.out for the -u listing; the finally block restores it even if the
        // command throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            new VirtServer(new String[]{"-b", home, "-u"});
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    private Properties usersFile() throws Exception {
        Path file = new File(home, ".welvitro/virt-server-users.txt").toPath();
        Properties users = new Properties();
        try (InputStream in = new FileInputStream(file.toFile())) {
            users.load(in);
        }
        return users;
    }
}
