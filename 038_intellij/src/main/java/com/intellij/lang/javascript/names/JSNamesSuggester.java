package com.intellij.lang.javascript.names;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Proposes the file name for an element that is renamed together with its file. */
public interface JSNamesSuggester {
  ExtensionPointName<JSNamesSuggester> EP_NAME = ExtensionPointName.create("JavaScript.namesSuggester");

  /** The new file name (with extension) for the element's file, or null to leave it to the next suggester or the code style. */
  @Nullable
  String suggestFileName(@NotNull JSNamedElement existingElement, @NotNull String newElementName);
}
