// Stand-in for the host: a class produced in this build round, with its output file and source.
package org.jetbrains.jps.incremental;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CompiledClass {
  private final File myOutputFile;
  private final File mySourceFile;
  private final String myClassName;
  private BinaryContent myContent;

  public CompiledClass(@NotNull File outputFile, @Nullable File sourceFile, @Nullable String className, @NotNull BinaryContent content) {
    myOutputFile = outputFile;
    mySourceFile = sourceFile;
    myClassName = className;
    myContent = content;
  }

  public void save() throws IOException {
    File parent = myOutputFile.getParentFile();
    if (parent != null) parent.mkdirs();
    Files.write(myOutputFile.toPath(), myContent.getBuffer());
  }

  public @NotNull File getOutputFile() {
    return myOutputFile;
  }

  public @Nullable File getSourceFile() {
    return mySourceFile;
  }

  public @Nullable String getClassName() {
    return myClassName;
  }

  public @NotNull BinaryContent getContent() {
    return myContent;
  }

  public void setContent(@NotNull BinaryContent content) {
    myContent = content;
  }
}
