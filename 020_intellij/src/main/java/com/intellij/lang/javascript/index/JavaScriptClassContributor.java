/*
 * Feeds the "go to class" search with JavaScript class and namespace names and resolves a chosen
 * name into navigation items. Names come from three sources: keys of the stub name index, base
 * names of MXML files, and keys of the class index reduced to their short names. Resolution first
 * keeps resolved elements that are classes or namespace declarations, then adds symbol proxies
 * from JavaScript files whose qualified names are keys in the class index for that same file.
 * Proxies of implicit namespaces are only a fallback, returned when nothing else matched.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSNameIndex;
import com.intellij.navigation.ChooseByNameContributor;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.ProjectScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.ArrayUtil;
import com.intellij.util.indexing.FileBasedIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JavaScriptClassContributor implements ChooseByNameContributor {

  @NotNull
  public String[] getNames(Project project, boolean includeNonProjectItems) {
    // A set, so the same short name from several sources or packages appears once.
    final Set<String> result = new HashSet<String>();
    result.addAll(StubIndex.getInstance().getAllKeys(JSNameIndex.KEY, project));
    collectAllMxmlClassesNames(project, result);

    final Collection<String> jsClasses = FileBasedIndex.getInstance().getAllKeys(JSClassIndex.INDEX_ID, project);
    for (String jsClass : jsClasses) {
      // Class index keys may carry a leading '^', which is dropped before the package is cut off:
      // "^a.b.Foo" becomes "a.b.Foo" and then "Foo"; a key with no dot is kept whole because
      // lastIndexOf returns -1.
      if (jsClass.length() > 0 && jsClass.charAt(0) == '^') jsClass = jsClass.substring(1);
      result.add(jsClass.substring(jsClass.lastIndexOf('.') + 1));
    }

    final String[] ss = ArrayUtil.toStringArray(result);
    // Enforces the @NotNull contract by throwing IllegalStateException instead of returning null;
    // the same guard recurs in the methods below.
    if (ss == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                    "com/intellij/lang/javascript/index/JavaScriptClassContributor",
                                                    "getNames"));
    }
    return ss;
  }

  public static void collectAllMxmlClassesNames(final Project project,
                                                final Collection<String> result) {
    final FileType fileType = JavaScriptSupportLoader.getMxmlFileType();
    // When no MXML file type is available nothing is added, and the caller's collection stays as
    // it was.
    if (fileType == null) return;

    for (VirtualFile file : FileTypeIndex.getFiles(fileType, GlobalSearchScope.allScope(project))) {
      // An MXML file's base name is used as its class name, and every file in the project's
      // all-scope is searched.
      result.add(file.getNameWithoutExtension());
    }
  }

  @NotNull
  public NavigationItem[] getItemsByName(String name, String pattern, final Project project, boolean includeNonProjectItems) {
    final Collection<? extends NavigationItem> result = getItemsByNameStatic(name, pattern, project, includeNonProjectItems);

    if (result.size() == 0) {
      final NavigationItem[] items = NavigationItem.EMPTY_NAVIGATION_ITEM_ARRAY;
      if (items == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                      "com/intellij/lang/javascript/index/JavaScriptClassContributor",
                                                      "getItemsByName"));
      }
      return items;
    }

    final NavigationItem[] items = result.toArray(new NavigationItem[result.size()]);
    if (items == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                    "com/intellij/lang/javascript/index/JavaScriptClassContributor",
                                                    "getItemsByName"));
    }
    return items;
  }

  public static Collection<? extends NavigationItem>
  getItemsByNameStatic(final String name, String pattern, final Project project, boolean includeNonProjectItems) {
    // Non-project items widen the search from project files to the whole project scope, libraries
    // included.
    final GlobalSearchScope scope = includeNonProjectItems ? ProjectScope.getAllScope(project) : ProjectScope.getProjectScope(project);
    final Collection<JSQualifiedNamedElement> result = JSResolveUtil.findElementsByName(name, project, scope);
    // Removes, in place, every resolved element that is neither a class nor a namespace
    // declaration.
    for (Iterator<JSQualifiedNamedElement> q=result.iterator(); q.hasNext(); ) {
      JSQualifiedNamedElement element = q.next();
      if (element instanceof JSClass || element instanceof JSNamespaceDeclaration) continue;
      q.remove();
    }

    final Collection<JSQualifiedNamedElement> possibleResult = new ArrayList<JSQualifiedNamedElement>();

    final List<Pair<String, JSNamedElementProxy>> candidates = new ArrayList<Pair<String, JSNamedElementProxy>>();
    // Collects every symbol proxy with the requested name, paired with its qualified name; a proxy
    // in a namespace with no parent is top-level and keeps its bare name. Returning true lets
    // processing go on through the whole file.
    final JavaScriptSymbolProcessor processor = new JavaScriptSymbolProcessor.DefaultSymbolProcessor() {
      protected boolean process(PsiElement namedElement, JSNamespace ns) {
        if (namedElement instanceof JSNamedElementProxy) {
          final JSNamedElementProxy proxy = (JSNamedElementProxy)namedElement;
          final String elementQName = ns.getParent() == null ? proxy.getName() : ns.getQualifiedName() + '.' + proxy.getName();
          candidates.add(Pair.create(elementQName, (JSNamedElementProxy)namedElement));
        }
        return true;
      }

      public PsiFile getBaseFile() {
        return null;
      }

      public String getRequiredName() {
        return name;
      }
    };

    final JavaScriptIndex index = JavaScriptIndex.getInstance(project);
    // Only files that the symbol index lists for this name within the scope are examined.
    final Collection<VirtualFile> containingFiles = FileBasedIndex.getInstance().getContainingFiles(JSSymbolIndex.INDEX_ID, name, scope);

    for (VirtualFile file : containingFiles) {
      if (file.getFileType() != JavaScriptFileType.INSTANCE) continue;

      final JSIndexEntry entry = index.getEntryForFile(file, scope);
      // The candidate list is shared with the processor, so it is cleared per file to keep one
      // file's proxies from being checked against another file.
      candidates.clear();
      if (entry != null) entry.processSymbols(processor, index);
      for (Pair<String, JSNamedElementProxy> candidate : candidates) {

        final String elementQName = candidate.first;
        final JSNamedElementProxy proxy = candidate.second;

        // The value processor returns false on the first value, so processValues returns false as
        // soon as the key exists for this file; the same test is repeated for the '^'-prefixed
        // key.
        boolean processResult = FileBasedIndex.getInstance().processValues(JSClassIndex.INDEX_ID, elementQName, file, new FileBasedIndex.ValueProcessor<Void>() {
              public boolean process(VirtualFile file, Void value) {
                return false;
              }
            }, scope);

        processResult &= FileBasedIndex.getInstance().processValues(JSClassIndex.INDEX_ID, '^' + elementQName, file, new FileBasedIndex.ValueProcessor<Void>() {
              public boolean process(VirtualFile file, Void value) {
                return false;
              }
            }, scope);

        // A false result means the qualified name is a class index key in this file.
        if (!processResult) {
          if (proxy.getType() == JSNamedElementIndexItemBase.NamedItemType.ImplicitNamespace) possibleResult.add(proxy);
          else result.add(proxy);
        }
      }
    }

    // Implicit namespace proxies are returned only when no class, namespace declaration or other
    // matching proxy was found.
    return (!result.isEmpty()) ? result:possibleResult;
  }
}
