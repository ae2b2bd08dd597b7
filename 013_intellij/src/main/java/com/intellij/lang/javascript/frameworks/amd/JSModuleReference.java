package com.intellij.lang.javascript.frameworks.amd;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One path segment of a module reference set: resolved as a module path with implicit extensions,
 * soft when the set says so, and naming the template a missing file would be created from.
 */
public class JSModuleReference extends com.intellij.javascript.JSModuleReference {
  @Nullable private final String myNewFileTemplateName;
  private final boolean mySoft;

  public JSModuleReference(String text, int index, TextRange range, @NotNull FileReferenceSet set,
                           @Nullable String newFileTemplateName, boolean soft) {
    this(text, index, range, set, IMPLICIT_EXTENSIONS, newFileTemplateName, soft);
  }

  public JSModuleReference(String text, int index, TextRange range, @NotNull FileReferenceSet set, String[] implicitExtensions,
                           @Nullable String newFileTemplateName, boolean soft) {
    super(text, index, range, set, implicitExtensions);
    myNewFileTemplateName = newFileTemplateName;
    mySoft = soft;
  }

  @Nullable
  public String getNewFileTemplateName() {
    return myNewFileTemplateName;
  }

  @Override
  public boolean isSoft() {
    return mySoft;
  }
}
