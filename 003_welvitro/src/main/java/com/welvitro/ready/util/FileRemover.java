package com.welvitro.ready.util;

/**
 * Home of the shutdown hook that VirtServerModule binds eagerly. Nothing in the program queues
 * files for removal, so neither class has further members.
 */
public class FileRemover {

    private FileRemover() {
    }

    /**
     * Has no members, so binding it eagerly only creates an instance.
     */
    public static class ShutdownHook {
    }
}
