/*
 * Declares the server's command-line options for Apache Commons CLI. The one-letter constants are
 * the short option names and are package-private, so code in this package can query a parsed
 * CommandLine by them. createOptions builds a new Options set on every call.
 */
package com.welvitro.virtserver;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class VirtServerOptions {

    final static String ADD_USER_OPTION = "a";
    final static String DELETE_USER_OPTION = "d";
    final static String LIST_USERS_OPTION = "u";
    final static String EDIT_USER_OPTION = "e";
    /**
     * The short names do not follow the long names: -b is --setUserHome and -w is
     * --changeUserHome.
     */
    final static String SET_USER_HOME_OPTION = "b";
    final static String CHANGE_USER_HOME_OPTION = "w";
    final static String DEACTIVATE_LICENSE_OPTION = "x";
    final static String FLOATING_OPTION = "f";
    final static String HELP_OPTION = "h";


    public static Options createOptions() {
        final Options options = new Options();

        // Builder options with numberOfArgs(1) take exactly one value, for example "-a admin" or
        // "--adduser admin". The argName only labels that value in the help output.
        options.addOption(Option.builder(ADD_USER_OPTION)
                .argName("user")
                .numberOfArgs(1)
                .longOpt("adduser")
                .desc("Adds a user")
                .build());

        options.addOption(Option.builder(DELETE_USER_OPTION)
                .argName("user")
                .numberOfArgs(1)
                .longOpt("deleteuser")
                .desc("Deletes a user")
                .build());

        // Plain flag with no value, because hasArg is false.
        options.addOption(LIST_USERS_OPTION, "listusers", false, "Lists all users");

        options.addOption(Option.builder(EDIT_USER_OPTION)
                .argName("user")
                .numberOfArgs(1)
                .longOpt("edituser")
                .desc("Changes a user's password")
                .build());

        options.addOption(Option.builder(FLOATING_OPTION)
                    .argName("floating license server address")
                    .numberOfArgs(1)
                    .longOpt("floating")
                    .desc("Specify floating license server to check out a floating license from")
                    .build());

        options.addOption(DEACTIVATE_LICENSE_OPTION, "deactivatelicense", false, "Deactivate license or check in floating license");

        // The four-argument addOption with hasArg true takes one value, the same as the builder
        // form with numberOfArgs(1).
        options.addOption(CHANGE_USER_HOME_OPTION, "changeUserHome", true, "Change the user home that the VirtServer will use when running as a service");

        options.addOption(SET_USER_HOME_OPTION, "setUserHome", true, "Sets the user home of the VirtServer for the current execution");


        options.addOption(HELP_OPTION, "help", false, "Print usage");

        return options;
    }

}
