// Stand-in for the host: a settings page that edits a per-file mapping table (no table here).
package com.intellij.util.ui.tree;

import com.intellij.lang.PerFileMappings;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.ui.ColoredTextContainer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public abstract class PerFileConfigurableBase<T> implements Configurable {
  protected static final Key<String> DESCRIPTION = Key.create("DESCRIPTION");
  protected static final Key<String> MAPPING_TITLE = Key.create("MAPPING_TITLE");
  protected static final Key<String> OVERRIDE_QUESTION = Key.create("OVERRIDE_QUESTION");
  protected static final Key<String> OVERRIDE_TITLE = Key.create("OVERRIDE_TITLE");
  protected static final Key<Boolean> ONLY_DIRECTORIES = Key.create("ONLY_DIRECTORIES");
  protected static final Key<Boolean> ADD_PROJECT_MAPPING = Key.create("ADD_PROJECT_MAPPING");

  protected final Project myProject;
  protected final PerFileMappings<T> myMappings;

  protected PerFileConfigurableBase(@NotNull Project project, @NotNull PerFileMappings<T> mappings) {
    myProject = project;
    myMappings = mappings;
  }

  protected abstract <S> @Nullable Object getParameter(@NotNull Key<S> key);

  protected abstract void renderValue(@Nullable Object target, @NotNull T t, @NotNull ColoredTextContainer renderer);

  @Override
  public @Nullable JComponent createComponent() {
    // No component here; IntelliJ's class builds a table editing the mappings.
    return null;
  }

  @Override
  public boolean isModified() {
    // Never reports changes here, unlike IntelliJ, which compares the edited table with the
    // mappings.
    return false;
  }

  @Override
  public void apply() {
  }
}
