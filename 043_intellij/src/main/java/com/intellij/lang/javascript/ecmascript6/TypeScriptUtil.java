/*
 * Helpers for TypeScript resolution in the JavaScript plugin. Constructor calls are resolved by
 * searching the class and then its superclasses breadth-first. Reference paths are mapped to files
 * through a per-file map that is cleared on any PSI change. Module names are tried first as file
 * paths and then as ambient module declarations in the symbol index. The class also collects
 * ancestors and members. findExternalModule relies on findFileByReferencePath, which reads the
 * cache declared at the end of the class.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.index.JSIndexEntry;
import com.intellij.lang.javascript.index.JSNamedElementIndexItemBase;
import com.intellij.lang.javascript.index.JSNamedElementProxy;
import com.intellij.lang.javascript.index.JSNamespace;
import com.intellij.lang.javascript.index.JSSymbolIndex;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.index.JavaScriptSymbolProcessor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.UserDataCache;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptUtil {
  public static final String TYPESCRIPT_FILE_EXTENSION = ".ts";
  public static final String TYPESCRIPT_DECLARATIONS_FILE_EXTENSION = ".d.ts";

  /**
   * Resolves a "constructor" call at place against clazz with argument type checking. The first
   * valid function found wins, searching the class and then superclasses breadth-first. Otherwise
   * it falls back to the class itself or its single declared constructor, and that fallback is
   * marked invalid.
   */
  @NotNull
  public static ResolveResult resolveConstructorMatchingArguments(JSClass clazz, PsiElement place) {
    final SinkResolveProcessor processor = new TypeScriptResolveProcessor("constructor", place.getContainingFile(), place);
    processor.setCheckArgumentTypes(true);

    final Queue<JSClass> classQueue = new LinkedList<JSClass>();
    classQueue.add(clazz);
    while (!classQueue.isEmpty()) {
      final JSClass currentClass = classQueue.poll();
      JSResolveUtil.processDeclarationsInScope(currentClass, processor, ResolveState.initial(), null, place);
      final ResolveResult[] results = processor.getResultsAsResolveResults();
      for (ResolveResult resolveResult : results) {
        if (resolveResult.isValidResult() && resolveResult.getElement() instanceof JSFunction) {
          return new PsiElementResolveResult(resolveResult.getElement(), true);
        }
      }
      // A lone candidate is returned even though it failed the checks above. Several candidates
      // stop the search, so superclasses are only visited when the current class produced no
      // results at all.
      if (results.length == 1) return results[0];
      if (results.length > 0) break;
      Collections.addAll(classQueue, currentClass.getSuperClasses());
    }
    final PsiElement parent = place.getParent();
    // A `new C()` with no arguments counts as a valid resolution to the class itself, even when no
    // constructor matched.
    if (parent instanceof JSNewExpression && ((JSNewExpression)parent).getArguments().length == 0) {
      return new PsiElementResolveResult(clazz, true);
    }
    JSFunction[] functions = clazz.getFunctions();
    PsiElement resolveResult = clazz;
    boolean constructorFound = false;
    // Only clazz's own functions are scanned. One function named constructor gives that function,
    // two or more give the class back (for example, overloads a(x) and a(x, y)), and none also
    // gives the class.
    for (JSFunction function : functions) {
      if ("constructor".equals(function.getName())) {
        if (constructorFound) {
          resolveResult = clazz;
          break;
        }
        resolveResult = function;
        constructorFound = true;
      }
    }
    return new PsiElementResolveResult(resolveResult, false);
  }

  /**
   * Maps a reference path to a file, relative to file's directory or to any local ancestor
   * directory. Results are kept in the cached per-file map, so repeated lookups within one PSI
   * modification count skip the disk search.
   */
  @Nullable
  public static VirtualFile findFileByReferencePath(@NotNull VirtualFile file, String referencePath, Project project)
  {
    final Map<String, VirtualFile> referencesMap = ourTypeScriptReferencesCache.get(MY_TYPESCRIPT_REFERENCES_KEY, file, project).getValue();

    VirtualFile result = referencesMap.get(referencePath);
    if (result != null) {
      return result;
    }
    // Backslashes become forward slashes so Windows-style paths such as "..\lib\a" resolve with
    // findFileByRelativePath.
    referencePath = StringUtil.replaceChar(referencePath,'\\','/');

    // A relative path is tried only in the containing directory. For "./lib/a" it tries lib/a,
    // then lib/a.ts if that is missing or is a directory, then lib/a.d.ts.
    if (referencePath.startsWith(".")) {
      final VirtualFile dir = file.getParent();
      VirtualFile imported = dir.findFileByRelativePath(referencePath);
      if (imported == null || imported.isDirectory()) imported = dir.findFileByRelativePath(referencePath + TYPESCRIPT_FILE_EXTENSION);
      if (imported == null) imported = dir.findFileByRelativePath(referencePath + TYPESCRIPT_DECLARATIONS_FILE_EXTENSION);
      result = imported;
    } else {
      // A bare path such as "typings/node" is tried with the same three suffixes in each ancestor
      // directory, nearest first. The walk stops at the first hit, at the root, or on leaving the
      // local file system.
      VirtualFile currentParent = file.getParent();
      VirtualFile imported = null;

      // walk up the local directory tree until the reference can be resolved
      while(imported == null && currentParent != null && currentParent.isInLocalFileSystem()) {
        imported = currentParent.findFileByRelativePath(referencePath);
        if (imported == null || imported.isDirectory()) {
          imported = currentParent.findFileByRelativePath(referencePath + TYPESCRIPT_FILE_EXTENSION);
        }
        if (imported == null) {
          imported = currentParent.findFileByRelativePath(referencePath + TYPESCRIPT_DECLARATIONS_FILE_EXTENSION);
        }
        currentParent = currentParent.getParent();
      }
      result = imported;
    }
    // The result is stored under the normalized path, including null when nothing was found.
    referencesMap.put(referencePath,result);
    return result;
  }

  /**
   * Resolves an import or require string to a PSI element. It returns the PsiFile when the path
   * points to a file indexed as a CommonJS module. For names without dots or slashes it returns
   * the first ambient module declaration found in the symbol index, and null otherwise.
   */
  @Nullable
  public static PsiElement findExternalModule(@NotNull VirtualFile refFile, final String moduleReference, final Project project) {
    String unquotedModuleName = StringUtil.stripQuotesAroundValue(moduleReference);
    // Index keys for ambient modules carry double quotes, so 'fs' or fs both become "fs" for the
    // lookup.
    final String quotedModuleName = unifyModuleName("\"" + unquotedModuleName + "\"");
    VirtualFile referencedFile = findFileByReferencePath(refFile, unquotedModuleName, project);
    final JavaScriptIndex index = JavaScriptIndex.getInstance(project);
    final PsiManager psiManager = PsiManager.getInstance(project);
    if (JavaScriptIndex.isAcceptableFile(referencedFile)) {
      assert referencedFile != null;
      PsiFile psiFile = psiManager.findFile(referencedFile);
      JSIndexEntry entry = index.getEntryForFile(referencedFile, JSResolveUtil.getJavaScriptSymbolsResolveScope(project));
      // A file that exists but is not a CommonJS module does not end the search; bare names still
      // go on to the index lookup.
      if (entry != null && entry.isCommonJSModule()) {
        return psiFile;
      }
    }
    // bare module names may refer to ambient module declarations
    if (!moduleReference.contains(".") && !moduleReference.contains("/")) {
      final GlobalSearchScope scope = JSResolveUtil.getJavaScriptSymbolsResolveScope(project);
      // Files are visited in the order JSResolveUtil.sortFiles gives, and the first file that
      // yields a declaration supplies the result.
      for (VirtualFile file : JSResolveUtil.sortFiles(FileBasedIndex.getInstance().getContainingFiles(JSSymbolIndex.INDEX_ID, quotedModuleName, scope))) {
        JSIndexEntry entry = index.getEntryForFile(file, scope);

        final Ref<PsiElement> resolveResult = Ref.create(null);

        final JavaScriptSymbolProcessor.DefaultSymbolProcessor processor = new JavaScriptSymbolProcessor.DefaultSymbolProcessor() {

          @Override
          protected boolean process(PsiElement namedElement, final JSNamespace namespace) {
            // Only a top-level implicit namespace counts, so a namespace nested inside another
            // with the same quoted name is ignored.
            final boolean ambientModuleDeclaration = namespace.getParent() == null && ((JSNamedElementProxy)namedElement).getType() == JSNamedElementIndexItemBase.NamedItemType.ImplicitNamespace;
            if (ambientModuleDeclaration) {
              resolveResult.set(namedElement);
            }
            // Returning false stops symbol processing once a declaration is captured.
            return !ambientModuleDeclaration;
          }

          @Override
          public PsiFile getBaseFile() {
            return null;
          }

          @Override
          public String getRequiredName() {
            // Restricts processing to symbols named with the quoted module name.
            return quotedModuleName;
          }
        };

        if (entry != null) {
          entry.processSymbols(processor, index);
        }

        if (!resolveResult.isNull()) {
          return resolveResult.get();
        }
      }
    }
    return null;
  }

  /**
   * Replaces every single quote with a double quote, so 'a' becomes "a", and null is returned as
   * null.
   */
  public static String unifyModuleName(String qualifiedName) {
    return qualifiedName == null ? null : StringUtil.replaceChar(qualifiedName, '\'', '"');
  }

  /**
   * Breadth-first closure over getSupers, and the result always contains clazz itself. Because the
   * set check guards adding to the frontier, shared or cyclic supertypes are visited once. An
   * interface that is skipped also hides its own supertypes.
   */
  public static Set<JSClass> getAncestors(final JSClass clazz, boolean includeInterfaces) {
    final Set<JSClass> result = new THashSet<JSClass>();
    result.add(clazz);
    final Queue<JSClass> frontier = new LinkedList<JSClass>();
    frontier.add(clazz);
    while (!frontier.isEmpty()) {
      final JSClass currentClass = frontier.poll();
      for (JSClass superClass : currentClass.getSupers()) {
        if (!includeInterfaces && (superClass instanceof TypeScriptInterface)) continue;
        if (result.add(superClass)) frontier.add(superClass);
      }
    }
    return result;
  }

  /**
   * For interfaces, returns the named type members of the body, or an empty list when there is no
   * body. For classes, returns fields followed by functions.
   */
  @NotNull
  public static Iterable<JSNamedElement> getClassMembers(@NotNull JSClass aClass) {
    if (aClass instanceof TypeScriptInterface) {
      final TypeScriptObjectType body = ((TypeScriptInterface)aClass).getBody();
      if (body == null) return Collections.emptyList();
      final TypeScriptTypeMember[] members = body.getTypeMembers();
      final List<JSNamedElement> namedElements = new ArrayList<JSNamedElement>();
      for (TypeScriptTypeMember member : members) {
        if (member instanceof JSNamedElement) {
          namedElements.add((JSNamedElement)member);
        }
      }
      return namedElements;
    } else {
      return ContainerUtil.<JSNamedElement>concat(aClass.getFields(), aClass.getFunctions());
    }
  }

  private static final Key<CachedValue<Map<String, VirtualFile>>> MY_TYPESCRIPT_REFERENCES_KEY = Key.create("typescript.file.references.cache");
  /**
   * One CachedValue per VirtualFile, stored in that file's user data under the key above. It
   * depends on the global PSI modification count, so any PSI change empties every file's map. The
   * map is synchronized because concurrent resolves may put into it.
   */
  private static final UserDataCache<CachedValue<Map<String,VirtualFile>>,VirtualFile,Project> ourTypeScriptReferencesCache =
    new UserDataCache<CachedValue<Map<String,VirtualFile>>, VirtualFile, Project>() {
      @Override
      protected CachedValue<Map<String, VirtualFile>> compute(VirtualFile file, Project project) {
        return CachedValuesManager.getManager(project).createCachedValue(new CachedValueProvider<Map<String, VirtualFile>>() {
          @Override
          public Result<Map<String, VirtualFile>> compute() {
            return new Result<Map<String, VirtualFile>>(Collections.synchronizedMap(new THashMap<String, VirtualFile>()), PsiModificationTracker.MODIFICATION_COUNT);
          }
        }, false);
      }
    };
}
