// Stands in for the IDE platform: a settings page's refusal to apply its changes.
package com.intellij.openapi.options;

public class ConfigurationException extends Exception {
  public ConfigurationException(String message) {
    super(message);
  }
}
