package org.jetbrains.plugins.scss.watcher;

import org.jetbrains.plugins.scss.SCSSFileType;

/** The "SCSS to CSS" file watcher: the scss tool compiles a .scss file. */
public class ScssTaskConsumer extends SassScssTaskConsumerBase {
  public ScssTaskConsumer() {
    super(SCSSFileType.INSTANCE, "scss", "Compiles .scss files into .css files");
  }
}
