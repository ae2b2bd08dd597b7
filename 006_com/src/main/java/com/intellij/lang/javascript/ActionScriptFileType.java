/*
 * Defines the single ActionScript file type, with the "as" extension, a description from the
 * bundle and a bundled icon, and binds it to the ECMA_SCRIPT_L4 dialect so these files parse with
 * that language.
 */
package com.intellij.lang.javascript;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class ActionScriptFileType extends LanguageFileType {
  public final static LanguageFileType INSTANCE = new ActionScriptFileType();

  /**
   * Private so that INSTANCE stays the only object of this type.
   */
  private ActionScriptFileType() {
    super(JavaScriptSupportLoader.ECMA_SCRIPT_L4);
  }

  @Override
  @NotNull
  public String getName() {
    return "ActionScript";
  }

  @Override
  @NotNull
  public String getDescription() {
    return JavaScriptBundle.message("actionscript.filetype.description");
  }

  @Override
  @NotNull
  public String getDefaultExtension() {
    return "as";
  }

  @Override
  public Icon getIcon() {
    return AllIcons.FileTypes.AS;
  }
}
