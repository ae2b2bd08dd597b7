package com.intellij.lang.javascript.psi.impl;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSFileCachedDataEvaluator;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSTestFileType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.containers.ContainerUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The PSI of a JavaScript file (or a file of one of its dialects).
 */
public class JSFileImpl extends PsiFileBase implements JSFile {
  public JSFileImpl(@NotNull FileViewProvider viewProvider, @NotNull Language language) {
    super(viewProvider, language);
  }

  /** The top-level children of the file of that class. */
  @SuppressWarnings("unchecked")
  public <T> T @NotNull [] findChildrenByClass(@NotNull Class<T> aClass) {
    List<T> result = new ArrayList<>();
    for (PsiElement child : getChildren()) {
      if (aClass.isInstance(child)) result.add(aClass.cast(child));
    }
    return result.toArray((T[])Array.newInstance(aClass, result.size()));
  }

  /**
   * The declarations of the processor's name (every name for a nameless processor) in the innermost scope that declares
   * it around the place, nearest first; for a place in another file, those of the file's top level. For a processor that
   * leaves members out, a class whose members were all that scope held is passed over, and a function, an arrow or a catch
   * block that only assigns the name offers those assignments, nearest first: the look-up goes on around it.
   */
  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent,
                                     @NotNull PsiElement place) {
    PsiElement context = place.getContainingFile() == this ? place : this;
    String name = processor instanceof ResolveProcessor && !((ResolveProcessor)processor).isToProcessMembers()
                  ? ((ResolveProcessor)processor).getName() : null;
    while (name != null) {
      List<PsiElement> held = JSStubBasedPsiTreeUtil.resolveLocallyWithMergedResults(name, context);
      if (held.isEmpty()) break;
      if (ContainerUtil.and(held, e -> !(e instanceof JSParameter) && JSUtils.isMember(e))) {
        context = JSUtils.getMemberContainingClass(held.get(0)).getContext();
        continue;
      }
      JSTreeUtil.JSScopeDeclarationsAndAssignments found =
        context == this ? null : JSTreeUtil.getDeclarationsAndAssignmentsInScopeAndUp(name, context.getNode());
      ASTNode scope = found == null || found.hasDeclarationOrAssignment(false)
                      ? null : TreeUtil.findParent(found.getElements().get(0), JSExtendedLanguagesTokenSetProvider.SCOPE_ELEMENTS);
      if (scope == null) break;
      if (!found.processFromNearest(context.getNode(), processor, true)) return false;
      context = scope.getPsi().getContext();
    }
    return JSStubBasedPsiTreeUtil.processDeclarationsInScope(context, processor, true);
  }

  /** The status the import, export and require markers of the file give (see getModuleData). */
  @NotNull
  @Override
  public ModuleStatus getModuleStatus() {
    return getModuleData().getModuleStatus();
  }

  @Override
  public boolean hasES6Syntax() {
    return getModuleData().hasES6Syntax();
  }

  @Override
  public boolean isCommonJSModule() {
    return getModuleData().isCommonJSModule();
  }

  /** What the dialect's cached data evaluator makes of the file's tree, kept until the file changes. */
  private @NotNull JSFileCachedData getModuleData() {
    return CachedValuesManager.getCachedValue(this, () -> {
      JSFileCachedData data = new JSFileCachedData();
      walk(this, JSDialectSpecificHandlersFactory.forLanguage(getLanguage()).newFileCachedDataEvaluator(data));
      return CachedValueProvider.Result.create(data, this);
    });
  }

  private static void walk(@NotNull PsiElement element, @NotNull JSFileCachedDataEvaluator evaluator) {
    evaluator.startElement(element);
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) walk(child, evaluator);
    evaluator.finishElement(element);
  }

  /** The module paths that the file's imports and reference comments name, as its dialect's evaluator records them. */
  @Override
  public @NotNull Set<String> getReferencedPaths() {
    return getModuleData().getReferencedPaths();
  }

  /** The test framework whose tests the file holds, as the registered framework indexing handlers find it; null for none. */
  @Override
  public @Nullable JSTestFileType getTestFileType() {
    JSFileCachedData data = new JSFileCachedData();
    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getExtensions(this)) handler.processFile(this, data);
    return data.getTestFileType();
  }

  /** The type a CommonJS module gives {@code exports} through an inner alias; evaluating it needs the type engine, none here. */
  @Nullable
  public JSType getExportsInnerAlias() {
    return null;
  }
}
