/*
 * Asks the TypeScript configuration service whether the referencing file may see the file that
 * holds the referenced declaration, and returns "javascript.element.need.to.be.included.to.config"
 * when it may not. The check covers variables, functions, import specifiers, classes, interfaces,
 * enums and type aliases. It applies only when the resolve processor's result sink is TypeScript,
 * and it is exposed through a shared singleton.
 */
package com.intellij.lang.javascript.psi.resolve.accessibility;

import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.resolve.AccessibilityProcessingHandler;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptConfigAccessibilityChecker extends JSAccessibilityChecker {

  public static final TypeScriptConfigAccessibilityChecker INSTANCE = new TypeScriptConfigAccessibilityChecker();

  private static final Collection<Class<? extends JSElement>> myClasses =
    ContainerUtil.newArrayList(JSVariable.class,
                 JSFunction.class,
                 ES6ImportSpecifier.class,
                 TypeScriptClass.class,
                 TypeScriptInterface.class,
                 TypeScriptEnum.class,
                 TypeScriptTypeAlias.class);

  @NotNull
  @Override
  protected Collection<Class<? extends JSElement>> getSuitableClasses() {
    return myClasses;
  }

  @Override
  protected String checkImpl(@Nullable PsiElement place, @NotNull PsiElement element) {
    // With no place there is no referencing file to judge, so nothing is reported.
    if (place == null) {
      return null;
    }

    PsiFile placeContainingFile = place.getContainingFile();
    PsiFile elementContainingFile = element.getContainingFile();
    // Either containing file may be null. A missing file means the check cannot be made, and it
    // yields null rather than a report.
    if (placeContainingFile == null || elementContainingFile == null) {
      return null;
    }
    // The place's virtual file is the scope whose configuration decides, and the element's virtual
    // file is the target. If either one is null, the result is null, so only elements backed by
    // real files are ever flagged.
    VirtualFile scope = placeContainingFile.getVirtualFile();
    VirtualFile referencedFile = elementContainingFile.getVirtualFile();
    if (scope == null || referencedFile == null) {
      return null;
    }
    // The project is taken from the place, and the verdict rests entirely on the provider's
    // answer.
    boolean isAccessible = TypeScriptConfigService.Provider.isAccessible(place.getProject(), scope, referencedFile);
    if (!isAccessible) {
      return "javascript.element.need.to.be.included.to.config";
    }
    return null;
  }

  @Override
  public boolean isAvailable(AccessibilityProcessingHandler handler, SinkResolveProcessor resolveProcessor) {
    return resolveProcessor.getResultSink().isTypeScript();
  }
}
