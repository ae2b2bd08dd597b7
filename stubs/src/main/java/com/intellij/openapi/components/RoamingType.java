// Stand-in for the host: whether a stored setting travels with the user's settings.
package com.intellij.openapi.components;

public enum RoamingType {
  DISABLED, PER_OS, DEFAULT
}
