/*
 * Supplies the settings page for per-file mappings of JavaScript language levels, backed by the
 * project's JSDialectsMappings instance. The base class asks getParameter for its texts and flags,
 * calls renderValue to draw each mapped level, and takes the dialog title from getDisplayName.
 */
package com.intellij.lang.javascript.settings;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.dialects.JSDialectsMappings;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.ui.ColoredTextContainer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ui.tree.PerFileConfigurableBase;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDialectMappingsConfigurable extends PerFileConfigurableBase<JSLanguageLevel> {

  public JSDialectMappingsConfigurable(@NotNull Project project) {
    super(project, JSDialectsMappings.getInstance(project));
  }

  @Override
  @Nullable
  protected <S> Object getParameter(@NotNull Key<S> key) {
    // Keys are compared by identity, so only the base class's own key constants match. Each text
    // comes from the JavaScript message bundle.
    if (key == DESCRIPTION) return JSBundle.message("js.dialect.settings.caption");
    if (key == MAPPING_TITLE) return JSBundle.message("js.dialect.settings.tableTitle");
    if (key == OVERRIDE_QUESTION) return JSBundle.message("js.dialect.settings.override.question");
    if (key == OVERRIDE_TITLE) return JSBundle.message("js.dialect.settings.override.title");
    // These two keys get Boolean flags rather than strings, which is why the return type is
    // Object. Any key not listed here falls through to null.
    if (key == ONLY_DIRECTORIES) return true;
    if (key == ADD_PROJECT_MAPPING) return false;
    //noinspection ConstantConditions
    return null;
  }

  @Override
  protected void renderValue(@Nullable Object file, @NotNull JSLanguageLevel level, @NotNull ColoredTextContainer renderer) {
    // Shows the level's toString text in regular style. The file argument is ignored, so a level
    // looks the same on every row.
    renderer.append(level.toString(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
  }

  @Nls
  public String getDisplayName() {
    return JSBundle.message("js.dialect.settings.dialog.title");
  }

}
