package org.jetbrains.plugins.scss.watcher;

import org.jetbrains.plugins.sass.SASSFileType;

/** The "Sass to CSS" file watcher: the sass tool compiles a .sass file. */
public class SassTaskConsumer extends SassScssTaskConsumerBase {
  public SassTaskConsumer() {
    super(SASSFileType.INSTANCE, "sass", "Compiles .sass files into .css files");
  }
}
