/*
 * Resolves variable names to environment values for configuration substitution. On Windows it maps
 * HOME to the userprofile variable, and it throws UndefinedEnvironmentVariableException when a
 * variable is unset rather than leaving the expression as is.
 */
package com.welvitro.virtserver;

import com.welvitro.ready.util.ReadyTools;

import io.dropwizard.configuration.UndefinedEnvironmentVariableException;

import org.apache.commons.text.StrLookup;

public class OsSensitiveEnvironmentVariableLookup extends StrLookup<Object> {

  @Override
  public String lookup(final String key) {
    String variableName = key;
    if ("HOME".equals(key) && ReadyTools.isWindows()) {
      variableName = "userprofile";
    }

    String value = System.getenv(variableName);
    if (value == null) {
      throw new UndefinedEnvironmentVariableException(
          "The environment variable '" + variableName + "' is not defined; could not substitute the expression '${" + variableName + "}'.");
    }

    return value;
  }

}
