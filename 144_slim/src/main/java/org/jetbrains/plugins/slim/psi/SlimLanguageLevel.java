package org.jetbrains.plugins.slim.psi;

/**
 * The Slim syntax a file is read with: that of slim gems before 2.0, or the current one.
 */
public enum SlimLanguageLevel {
  SLIM_1_3,
  DEFAULT
}
