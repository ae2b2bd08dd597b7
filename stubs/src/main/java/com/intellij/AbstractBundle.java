// Stand-in for the host: messages read from a resource bundle, with {0}-style parameters.
package com.intellij;

import org.jetbrains.annotations.NotNull;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class AbstractBundle {
  private final String myPathToBundle;

  protected AbstractBundle(@NotNull String pathToBundle) {
    myPathToBundle = pathToBundle;
  }

  public @NotNull String getMessage(@NotNull String key, Object @NotNull ... params) {
    String value;
    try {
      // Reads only the base bundle; the host's bundles follow the locale.
      value = ResourceBundle.getBundle(myPathToBundle, java.util.Locale.ROOT, getClass().getClassLoader()).getString(key);
    }
    catch (MissingResourceException e) {
      return "!" + key + "!";
    }
    return params.length == 0 ? value : MessageFormat.format(value, params);
  }
}
