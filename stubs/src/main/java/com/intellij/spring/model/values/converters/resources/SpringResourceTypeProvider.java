// Stand-in for the host: narrows the files offered for a Spring resource value.
package com.intellij.spring.model.values.converters.resources;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.xml.GenericDomValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SpringResourceTypeProvider {
  ExtensionPointName<SpringResourceTypeProvider> EP_NAME = ExtensionPointName.create("com.intellij.spring.resourceTypeProvider");

  @Nullable Condition<PsiFileSystemItem> getResourceFilter(@NotNull GenericDomValue genericDomValue);
}
