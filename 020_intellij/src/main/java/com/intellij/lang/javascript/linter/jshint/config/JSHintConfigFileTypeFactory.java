/*
 * Registers the JSHint config file type for any file with the jshintrc extension and for files
 * named exactly jshint.json.
 */
package com.intellij.lang.javascript.linter.jshint.config;

import com.intellij.openapi.fileTypes.ExactFileNameMatcher;
import com.intellij.openapi.fileTypes.ExtensionFileNameMatcher;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;

import org.jetbrains.annotations.NotNull;

public class JSHintConfigFileTypeFactory extends FileTypeFactory {

  @Override
  public void createFileTypes(@NotNull FileTypeConsumer consumer) {
    consumer.consume(JSHintConfigFileType.INSTANCE,
                     new ExtensionFileNameMatcher("jshintrc"),
                     new ExactFileNameMatcher("jshint.json"));
  }
}
