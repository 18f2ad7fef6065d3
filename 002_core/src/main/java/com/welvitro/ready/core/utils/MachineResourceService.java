package com.welvitro.ready.core.utils;

import com.welvitro.ready.core.exception.ReadyApiException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Facts about this machine: its own addresses, free ports, and per-machine instance locks.
 */
public class MachineResourceService {

    /**
     * Highest TCP port. The search in findFreePortStartingFrom includes it.
     */
    private static final int MAX_PORT = 65535;

    /**
     * Locks taken by this process, kept reachable so they are held until the process ends.
     */
    private static final Map<String, FileLock> HELD_LOCKS = new ConcurrentHashMap<String, FileLock>();

    /**
     * The addresses of all network interfaces of this machine, as {@code getHostAddress()} gives
     * them (IPv6 also without the scope suffix).
     */
    public Set<String> getLocalHostsAddresses() throws SocketException {
        Set<String> addresses = new HashSet<String>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                String hostAddress = address.getHostAddress();
                addresses.add(hostAddress);
                // An IPv6 address with a scope, such as fe80::1%eth0, is added both whole and
                // without the scope, so either form matches.
                int scope = hostAddress.indexOf('%');
                // The test is greater than zero rather than not -1, so a '%' at the very start is
                // also skipped.
                if (scope > 0) {
                    addresses.add(hostAddress.substring(0, scope));
                }
            }
        }
        return addresses;
    }

    /**
     * True when a server socket can be bound to the port on all interfaces.
     */
    public boolean isPortFree(int port) {
        // Try-with-resources closes the socket, so the port is released as soon as the check ends.
        // True means only that the port was free at that moment.
        try (ServerSocket socket = new ServerSocket()) {
            // With address reuse off, a port still in TIME_WAIT from a closed connection may count
            // as taken.
            socket.setReuseAddress(false);
            // A port outside 0 to 65535 makes InetSocketAddress throw IllegalArgumentException,
            // and that is not caught here. Port 0 binds any free port, so it is reported as free.
            socket.bind(new InetSocketAddress(port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the first port from the given one up to 65535 that binds. A start above 65535 skips
     * the loop and throws.
     */
    public int findFreePortStartingFrom(int port) throws ReadyApiException {
        for (int candidate = port; candidate <= MAX_PORT; candidate++) {
            if (isPortFree(candidate)) {
                return candidate;
            }
        }
        throw new ReadyApiException("No free port found from " + port + " to " + MAX_PORT);
    }

    /**
     * Takes an exclusive lock on the file {@code <name>.lock} in the temp directory and holds it
     * for the life of the process, so only one process on the machine holds a given name. Asking
     * again in the same process throws {@link OverlappingFileLockException}; a lock held by another
     * process gives an {@link IOException}.
     */
    public void tryAcquireLock(String name) throws IOException {
        acquireLock(name);
    }

    /**
     * Synchronized on the class, so the check and the put cannot interleave between threads,
     * whichever instance calls.
     */
    private static synchronized void acquireLock(String name) throws IOException {
        // Checked before any channel is opened: closing a second channel on the file would drop the
        // lock this process holds.
        if (HELD_LOCKS.containsKey(name)) {
            throw new OverlappingFileLockException();
        }
        // The same name always maps to the same file. That shared file is how separate processes
        // contend for the lock.
        File lockFile = new File(System.getProperty("java.io.tmpdir"), name + ".lock");
        // Mode "rw" creates the file when it is missing. The file is never deleted here.
        FileChannel channel = new RandomAccessFile(lockFile, "rw").getChannel();
        FileLock lock;
        try {
            // Returns null when another process holds the lock. Throws
            // OverlappingFileLockException when this JVM already holds it.
            lock = channel.tryLock();
        } catch (IOException e) {
            // Closed so that a failed attempt leaves no open channel behind.
            channel.close();
            throw e;
        }
        if (lock == null) {
            channel.close();
            throw new IOException("Lock " + lockFile + " is held by another process");
        }
        // The channel stays open, because closing it would release the lock.
        HELD_LOCKS.put(name, lock);
    }
}
