// Stand-in for the host: accepts directories and files with one of the extensions.
package com.intellij.spring.model.values.converters.resources;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFileSystemItem;
import org.jetbrains.annotations.NotNull;

import java.util.Arrays;
import java.util.List;

public class ResourceTypeCondition implements Condition<PsiFileSystemItem> {
  private final List<String> myExtensions;

  public ResourceTypeCondition(String @NotNull ... extensions) {
    myExtensions = Arrays.asList(extensions);
  }

  @Override
  public boolean value(PsiFileSystemItem item) {
    if (item instanceof PsiDirectory) return true;
    String name = item.getName();
    int dot = name == null ? -1 : name.lastIndexOf('.');
    return dot >= 0 && myExtensions.contains(name.substring(dot + 1));
  }
}
