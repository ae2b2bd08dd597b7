/*
 * Static helpers that recognise package.json files, as JSON PSI files, as virtual files or as bare
 * names, and that locate dependency entries inside them. Recognition is an exact, case-sensitive
 * name match, and a PsiFile must also be a JsonFile. Dependency lookups go from the file's
 * top-level object to the named section properties and then to the entries in those sections.
 * Sections whose value is not an object are skipped. The class holds no state beyond constant
 * section names.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PackageJsonCommonUtil {
  @NlsSafe public static final String FILE_NAME = "package.json";
  public static final String DEPENDENCIES = "dependencies";
  public static final String DEV_DEPENDENCIES = "devDependencies";
  /**
   * Every section name treated as holding dependencies, including both spellings of the bundled
   * section.
   */
  static final List<String> ALL_DEPENDENCIES = List.of(DEPENDENCIES, DEV_DEPENDENCIES, "optionalDependencies", "peerDependencies",
                                                       "bundledDependencies", "bundleDependencies");
  public static final List<String> PROD_DEV_DEPENDENCIES = List.of(DEPENDENCIES, DEV_DEPENDENCIES);
  public static final String MODULE_TYPE = "module";
  public static final String COMMONJS_TYPE = "commonjs";

  public static boolean isInsidePackageJsonFile(@NotNull PsiElement element) {
    return getContainingPackageJsonFile(element) != null;
  }

  @Nullable
  public static JsonFile getContainingPackageJsonFile(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    return asPackageJsonFile(file);
  }

  @Contract("null -> null")
  @Nullable
  public static JsonFile asPackageJsonFile(@Nullable PsiFile file) {
    return isPackageJsonFile(file) ? (JsonFile)file : null;
  }

  @Contract("null -> false")
  public static boolean isPackageJsonFile(@Nullable PsiFile file) {
    // Any JSON file named exactly package.json matches, whatever its folder.
    return file instanceof JsonFile && FILE_NAME.equals(file.getName());
  }

  @Contract("null -> false")
  public static boolean isPackageJsonFile(@Nullable VirtualFile file) {
    // A directory that happens to be named package.json is rejected.
    return file != null && !file.isDirectory() && StringUtil.equals(FILE_NAME, file.getNameSequence());
  }

  @Contract("null -> false")
  public static boolean isPackageJsonFileName(@Nullable CharSequence fileName) {
    return StringUtil.equals(FILE_NAME, fileName);
  }

  public static boolean isTopLevelProperty(@NotNull JsonProperty property) {
    PsiElement parent = property.getParent();
    // A property is top level when its parent object sits directly under the file, following the
    // chain property, then JsonObject, then JsonFile.
    return parent != null && parent.getParent() instanceof JsonFile;
  }

  @Nullable
  public static JsonProperty findContainingProperty(@NotNull PsiElement element) {
    if (isInsidePackageJsonFile(element)) {
      // Non-strict search, so if the element is itself a JsonProperty, it is returned.
      return PsiTreeUtil.getParentOfType(element, JsonProperty.class, false);
    }
    else {
      return null;
    }
  }

  @Nullable
  public static JsonProperty findContainingTopLevelProperty(@Nullable PsiElement element) {
    if (element != null && isInsidePackageJsonFile(element)) {
      JsonProperty property = PsiTreeUtil.getParentOfType(element, JsonProperty.class, false);
      // Climbs outward one property at a time. Example: with the caret in the version of "react"
      // under "dependencies", it first finds "react", which is not top level, and then
      // "dependencies", which is returned. The result is null when nothing top level encloses the
      // element.
      while (property != null && !isTopLevelProperty(property)) {
        property = PsiTreeUtil.getParentOfType(property, JsonProperty.class, true);
      }
      return property;
    }
    else {
      return null;
    }
  }

  /**
   * True for an entry such as "react": "^18" whose enclosing section is a top-level dependency
   * section. A section of the same name nested deeper does not count.
   */
  public static boolean isPackageDependencyProperty(@NotNull JsonProperty property) {
    JsonObject obj = ObjectUtils.tryCast(property.getParent(), JsonObject.class);
    if (obj != null) {
      JsonProperty dependenciesProperty = ObjectUtils.tryCast(obj.getParent(), JsonProperty.class);
      return dependenciesProperty != null && ALL_DEPENDENCIES.contains(dependenciesProperty.getName()) &&
             isTopLevelProperty(dependenciesProperty);
    }
    else {
      return false;
    }
  }

  public static boolean isPackageDependenciesProperty(@Nullable JsonProperty property) {
    // Unlike the check above, this looks only at the name, so a nested property named
    // "dependencies" also passes.
    return property != null && ALL_DEPENDENCIES.contains(property.getName());
  }

  @NotNull
  public static List<JsonProperty> getAllDependencies(@NotNull JsonFile packageJson) {
    return getDependencies(packageJson, ALL_DEPENDENCIES);
  }

  @NotNull
  public static List<JsonProperty> getDependencies(@NotNull JsonFile packageJson, @NotNull Collection<String> enclosingParentAttributes) {
    // A root that is not an object, or is missing, yields an empty list.
    JsonObject obj = ObjectUtils.tryCast(packageJson.getTopLevelValue(), JsonObject.class);

    List<JsonProperty> result = new ArrayList<>();
    if (obj != null) {
      for (JsonProperty property : obj.getPropertyList()) {
        // Entries are gathered in file order, and a section that appears twice contributes both
        // times.
        if (enclosingParentAttributes.contains(property.getName())) {
          JsonObject depObj = ObjectUtils.tryCast(property.getValue(), JsonObject.class);
          if (depObj != null) {
            result.addAll(depObj.getPropertyList());
          }
        }
      }
    }
    return result;
  }

  @Nullable
  public static JsonProperty findDependencyByName(@NotNull JsonFile packageJson, @NotNull String dependencyName) {
    JsonObject obj = ObjectUtils.tryCast(packageJson.getTopLevelValue(), JsonObject.class);

    if (obj != null) {
      for (JsonProperty property : obj.getPropertyList()) {
        // The first section in file order that holds the name wins. A package listed in both
        // devDependencies and dependencies is returned from whichever section comes first in the
        // file.
        if (ALL_DEPENDENCIES.contains(property.getName())) {
          JsonObject depObj = ObjectUtils.tryCast(property.getValue(), JsonObject.class);
          if (depObj != null) {
            JsonProperty dependencyProperty = depObj.findProperty(dependencyName);
            if (dependencyProperty != null) return dependencyProperty;
          }
        }
      }
    }
    return null;
  }

  @Nullable
  public static JsonProperty findProdDependencyByName(@NotNull JsonFile packageJson, @NotNull String dependencyName) {
    // Unlike findDependencyByName, this looks only in the "dependencies" section and returns null
    // at the first missing or non-object level.
    JsonObject rootObj = ObjectUtils.tryCast(packageJson.getTopLevelValue(), JsonObject.class);
    if (rootObj == null) return null;
    JsonProperty depProperty = rootObj.findProperty(DEPENDENCIES);
    if (depProperty == null) return null;
    JsonObject depObj = ObjectUtils.tryCast(depProperty.getValue(), JsonObject.class);
    if (depObj == null) return null;
    return depObj.findProperty(dependencyName);
  }

}
