/*
 * StrSubstitutor that resolves ${...} variables through OsSensitiveEnvironmentVariableLookup, so
 * an unset variable throws.
 */
package com.welvitro.virtserver;

import org.apache.commons.text.StrSubstitutor;

public class OsSensitiveEnvironmentVariableSubstitutor extends StrSubstitutor {

  public OsSensitiveEnvironmentVariableSubstitutor() {
    super(new OsSensitiveEnvironmentVariableLookup());
  }

}
