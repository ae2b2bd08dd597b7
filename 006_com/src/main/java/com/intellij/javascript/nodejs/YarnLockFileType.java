/*
 * A singleton file type for yarn.lock files that colors text from a syntax table rather than a
 * full parser. The table highlights the keywords version, resolved and dependencies and treats '#'
 * as a comment marker only at the start of a line.
 */
package com.intellij.javascript.nodejs;

import com.intellij.ide.highlighter.custom.SyntaxTable;
import com.intellij.openapi.fileTypes.impl.CustomSyntaxTableFileType;
import com.intellij.openapi.vfs.VirtualFile;

import icons.JavaScriptLanguageIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YarnLockFileType implements CustomSyntaxTableFileType {
  public static final YarnLockFileType INSTANCE = new YarnLockFileType();

  /**
   * Built once per instance. Since the constructor is private, only INSTANCE holds this table.
   */
  private final SyntaxTable mySyntaxTable = createSyntaxTable();

  private YarnLockFileType() {
  }

  @NotNull
  private static SyntaxTable createSyntaxTable() {
    SyntaxTable table = new SyntaxTable();

    table.addKeyword1("version");
    table.addKeyword1("resolved");
    table.addKeyword1("dependencies");

    table.setLineComment("#");
    // A '#' that appears later in a line, such as inside a resolved URL, stays part of the value
    // instead of starting a comment.
    table.lineCommentOnlyAtStart = true;

    return table;
  }

  @NotNull
  @Override
  public String getName() {
    return "yarn.lock";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "yarn.lock";
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return "yarn.lock";
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return JavaScriptLanguageIcons.Nodejs.Yarn;
  }

  @Override
  public boolean isBinary() {
    return false;
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }

  @Nullable
  @Override
  public String getCharset(@NotNull VirtualFile file, byte @NotNull [] content) {
    return null;
  }

  @Override
  public SyntaxTable getSyntaxTable() {
    return mySyntaxTable;
  }
}
