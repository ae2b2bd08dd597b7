/*
 * Reads a JSCS JSON config through the PSI inside a read action, rebuilds its text and records the
 * esnext, es3 and esprima options. Only the first top-level object is rewritten property by
 * property; every other top-level element is copied as text. When the config was copied, a
 * relative esprima path is resolved to an absolute one and written into the rebuilt text. It is
 * resolved either as a Node module name or against the config's directory. process() must run
 * before the getters, which report the two flags, the esprima path and any resolution error.
 */
package com.intellij.lang.javascript.linter.jscs;

import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.json.psi.JsonBooleanLiteral;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.linter.jscs.config.JscsOption;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.ObjectUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JscsConfigCopier {
  private final Project myProject;
  private final VirtualFile myConfig;
  /**
   * When this is false, process returns null and esprima paths are not rewritten.
   */
  private final boolean myConfigWasCopied;
  private boolean myUseEsNext;
  private boolean myUseEs3;
  private String myEsPrimaPath;
  private StringBuilder myText;
  /**
   * Buffer length at the point where the main object's output begins; comparing against it shows
   * whether the opening brace has been written.
   */
  private int myObjectStart;
  /**
   * Set only when a relative esprima path cannot be resolved.
   */
  private String myError;

  public JscsConfigCopier(Project project, VirtualFile config, boolean wasCopied) {
    myProject = project;
    myConfig = config;
    myConfigWasCopied = wasCopied;
  }

  @Nullable
  public String process() {
    myText = new StringBuilder();
    ApplicationManager.getApplication().runReadAction(new Runnable() {
      @Override
      public void run() {
        PsiFile psiFile = PsiManager.getInstance(myProject).findFile(myConfig);
        if (psiFile == null) {
          return;
        }
        JsonFile file = ObjectUtils.tryCast(psiFile, JsonFile.class);
        if (file == null) {
          return;
        }

        // Only the first JsonObject child gets property-level rewriting; whitespace and any later
        // elements are appended verbatim, in their original order.
        boolean mainChecked = false;
        for (PsiElement element : file.getChildren()) {
          JsonObject objectLiteralExpression = ObjectUtils.tryCast(element, JsonObject.class);
          if (!mainChecked && objectLiteralExpression != null) {
            reviewProperties(objectLiteralExpression);
            mainChecked = true;
          }
          else {
            myText.append(element.getText());
          }
        }
      }
    });
    // The rebuilt text is returned only when an esprima value was seen and the config was copied;
    // otherwise the result is null, even if text was built.
    return myEsPrimaPath != null && myConfigWasCopied ? myText.toString() : null;
  }

  /**
   * An opening brace is written before the first property, and a closing brace is added only if
   * something was written. An object with no properties therefore adds nothing to the buffer.
   */
  private void reviewProperties(@NotNull JsonObject object) {
    myObjectStart = myText.length();
    List<JsonProperty> list = object.getPropertyList();
    for (JsonProperty property : list) {
      if (JscsOption.esnext.name().equals(property.getName()) && isTrue(property.getValue())) {
        myUseEsNext = true;
      }
      else if (JscsOption.es3.name().equals(property.getName()) && isTrue(property.getValue())) {
        myUseEs3 = true;
      }
      else if (JscsOption.esprima.name().equals(property.getName()) && isNotEmptyString(property.getValue())) {
        myEsPrimaPath = StringUtil.unquoteString(property.getValue().getText());
        // When the path is replaced, the rewritten property is already in the buffer, so the
        // original is skipped. Otherwise the original property text is kept, including when
        // resolution failed.
        if (myConfigWasCopied && replaceEsprimaPath()) {
          continue;
        }
      }
      appendProperty(property);
    }
    if (myText.length() > myObjectStart) {
      myText.append("}");
    }
  }

  /**
   * Absolute paths are left as they are and give false, so the caller keeps the original property.
   */
  private boolean replaceEsprimaPath() {
    File esPrimaFile = new File(myEsPrimaPath);
    if (!esPrimaFile.isAbsolute()) {
      String absolutePath = findAbsolutePath();
      if (absolutePath != null) {
        myEsPrimaPath = FileUtil.toSystemIndependentName(absolutePath);
        beforeProperty();
        myText.append("\"esprima\": ").append("\"").append(myEsPrimaPath).append("\"");
        return true;
      }
      else {
        myError = "Can not find module '" + myEsPrimaPath + "'";
      }
    }
    return false;
  }

  private String findAbsolutePath() {
    String path = FileUtil.toSystemIndependentName(myEsPrimaPath);
    // Bare names such as "esprima-fb/lib" are treated as module specifiers. The first segment is
    // resolved as a Node module from the config file, and the rest is appended to the module root:
    // root "/p/node_modules/esprima-fb" plus "lib" gives "/p/node_modules/esprima-fb/lib".
    if (!path.startsWith("/") && !path.startsWith("./") && !path.startsWith("../")) {
      String[] parts = path.split("/");
      String name = parts[0];
      ResolvedModuleInfo info = NodeModuleSearchUtil.resolveModule(name, myConfig, null, Collections.<VirtualFile>emptyList());
      if (info != null) {
        String basePath = info.getModuleSourceRoot().getPath();
        if (parts.length == 1) {
          return basePath;
        }
        else {
          String suffix = StringUtil.join(parts, 1, parts.length, "/");
          // This check avoids a double slash when the root already ends with one.
          return basePath.endsWith("/") ? basePath + suffix : basePath + "/" + suffix;
        }
      }
    }
    // Explicit relative paths, and module names that did not resolve, are tried against the
    // config's directory and accepted only if that file exists.
    if (myConfig.getParent() != null) {
      File esPrimaFile = new File(myConfig.getParent().getPath(), myEsPrimaPath);
      if (esPrimaFile.exists()) {
        return FileUtil.toSystemIndependentName(esPrimaFile.getAbsolutePath());
      }
    }
    return null;
  }

  private void appendProperty(JsonProperty property) {
    beforeProperty();
    myText.append(property.getText());
  }

  /**
   * This works only because myObjectStart marks where the current object's output began.
   */
  private void beforeProperty() {
    if (myText.length() > myObjectStart) {
      myText.append(",");
    }
    else {
      myText.append("{");
    }
  }

  /**
   * Non-boolean values, such as the string "true", count as false.
   */
  private static boolean isTrue(JsonValue value) {
    JsonBooleanLiteral boolLiteral = ObjectUtils.tryCast(value, JsonBooleanLiteral.class);
    return boolLiteral == null ? false : boolLiteral.getValue();
  }

  /**
   * Only string literals with non-blank content count; other value types are rejected.
   */
  private static boolean isNotEmptyString(JsonValue value) {
    JsonStringLiteral stringLiteral = ObjectUtils.tryCast(value, JsonStringLiteral.class);
    return stringLiteral == null ? false : !StringUtil.isEmptyOrSpaces(stringLiteral.getValue());
  }

  public boolean isUseEsNext() {
    return myUseEsNext;
  }

  public boolean isUseEs3() {
    return myUseEs3;
  }

  public String getEsPrimaPath() {
    return myEsPrimaPath;
  }

  public String getError() {
    return myError;
  }
}
