/*
 * Decides which files and directories completion offers inside a TypeScript module reference.
 * createFileFilter picks the filter from the kind of host: string literals and comments, and
 * import declarations that carry a module text, get variants of the default filter. Other hosts
 * get this class, which narrows the default filter to files with TypeScript extensions taken from
 * the config. It also accepts file names ending with a suffix taken from wildcard module
 * declarations, which are cached per file.
 */
package com.intellij.lang.typescript.modules;

import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.modules.JSDefaultFileReferenceCompletionFilter;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.typescript.modules.resolver.TypeScriptFileReferenceContext;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.ArrayUtil;
import com.intellij.util.SmartList;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptFileReferenceCompletionFilter extends JSDefaultFileReferenceCompletionFilter {
  /**
   * Extensions include the leading dot, and ".json" is present only when the config enables JSON
   * module resolution.
   */
  private final @NotNull String @NotNull [] myExtensionsWithDot;
  /**
   * Name suffixes taken from wildcard module declarations, for example ".vue" from "*.vue"; a file
   * passes when its name ends with one of them.
   */
  private final @NotNull Collection<String> myPatterns;

  public static @NotNull Condition<PsiFileSystemItem> createFileFilter(@Nullable PsiElement host, @Nullable TypeScriptConfig config) {
    // With no usable host there is nothing to base a filter on, so every item is accepted.
    if (host == null || !host.isValid()) {
      return Conditions.alwaysTrue();
    }
    if (host instanceof JSLiteralExpression || host instanceof PsiComment) {
      // For literals and comments the default filter is kept, except that types are not excluded.
      return new JSDefaultFileReferenceCompletionFilter(host) {
        @Override
        protected boolean shouldExcludeTypes() {
          return false;
        }
      };
    }

    if (host instanceof ES6ImportDeclaration && ((ES6ImportDeclaration)host).getImportModuleText() != null) {
      return new JSDefaultFileReferenceCompletionFilter(host);
    }

    // The original file is used because completion may run on a copy of the file, and the default
    // filter compares against the real one.
    PsiFile file = host.getContainingFile().getOriginalFile();
    String[] extensionsWithDot = TypeScriptFileReferenceContext.getTypeScriptExtensionsWithDot(config);

    if (config != null && config.resolveJsonModule()) {
      extensionsWithDot = ArrayUtil.append(extensionsWithDot, ".json");
    }

    Collection<String> patterns = getAcceptablePatterns(host);
    return new TypeScriptFileReferenceCompletionFilter(file, extensionsWithDot, patterns);
  }

  TypeScriptFileReferenceCompletionFilter(@Nullable PsiFile file, @NotNull String @NotNull [] extensionsWithDot, @NotNull Collection<String> patterns) {
    super(file);
    myExtensionsWithDot = extensionsWithDot;
    myPatterns = patterns;
  }

  @Override
  protected boolean shouldExcludeTypes() {
    return false;
  }

  @Override
  public boolean value(PsiFileSystemItem psiFileSystemItem) {
    // The inherited checks run first and can veto; after that, non-file items such as directories
    // always pass so that the user can navigate into them.
    if (!super.value(psiFileSystemItem)) return false;
    if (!(psiFileSystemItem instanceof PsiFile)) return true;
    String name = psiFileSystemItem.getName();
    if (JSFileReferencesUtil.findExtension(name, myExtensionsWithDot) != null) return true;

    for (String pattern : myPatterns) {
      // Example: with pattern ".vue", "App.vue" passes even though ".vue" is not a TypeScript
      // extension.
      if (name.endsWith(pattern)) return true;
    }
    return false;
  }

  private static @NotNull Collection<String> getAcceptablePatterns(@Nullable PsiElement host) {
    // In dumb mode indexes are unavailable, so no wildcard modules can be looked up and only
    // extensions decide.
    if (host == null || DumbService.isDumb(host.getProject())) {
      return Collections.emptySet();
    }

    PsiFile file = host.getContainingFile();

    if (file == null) return Collections.emptySet();

    // The list is cached on the file and recomputed after any PSI change, since the modification
    // count tracks every edit.
    return CachedValuesManager.getCachedValue(file, () -> {
      Collection<TypeScriptModule> patternExternalModules = TypeScriptUtil.getAllPatternExternalModules(file.getProject(), file);
      SmartList<String> patterns = new SmartList<>();

      for (TypeScriptModule module : patternExternalModules) {
        String externalModuleText = module.getExternalModuleText();

        if (externalModuleText == null) continue;

        String pattern = JSStringUtil.unquoteAndUnescapeString(externalModuleText);

        // A lone "*" is skipped because trimming it would leave an empty suffix that every name
        // ends with; declarations not starting with "*" give no suffix. For example, "*.css"
        // becomes ".css".
        if (pattern.length() > 1 && pattern.startsWith("*")) {
          patterns.add(StringUtil.trimStart(pattern, "*"));
        }
      }
      return CachedValueProvider.Result.create(patterns, PsiModificationTracker.MODIFICATION_COUNT);
    });
  }
}
