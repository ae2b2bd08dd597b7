/*
 * Maps a possibly dotted type name written in TypeScript code to a qualified name plus the search
 * scope in which to look it up. The first component is resolved by walking outward from the source
 * through enclosing modules and the file. Import aliases are followed through external module
 * references, export assignments or internal references, recursing on the rewritten name while a
 * visited-file set stops cycles. If nothing matches, the name is tried prefixed by each enclosing
 * module's qualified name, and is finally returned unchanged. `resolveClassNameInParentModules`
 * separately replaces the first component with the qualified name of a class found in an enclosing
 * scope.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveState;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.QualifiedName;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeNameResolver {

  /**
   * Starts resolution with no scope file restriction and an empty visited-file history.
   */
  @Nullable
  public static JSTypeResolveResult resolveTypeName(String type, @NotNull PsiElement source) {
    return resolveTypeName(type, source, null, null);
  }

  @Nullable
  private static JSTypeResolveResult resolveTypeName(String type, @NotNull PsiElement source, @Nullable PsiFile scopeFile,
                                                     @Nullable Set<PsiFile> visitedFiles) {
    if (type == null) return null;
    QualifiedName qualifiedName = QualifiedName.fromDottedString(type);
    // For "a.b.C" the first part is "a" and the suffix is ".b.C". For a single-part name such as
    // "C" the suffix is empty.
    String resolvedTypeNameSuffix = qualifiedName.getComponentCount() > 1 ? "." + qualifiedName.removeHead(1).join(".") : "";
    final String firstNamePart = qualifiedName.getFirstComponent();
    assert firstNamePart != null;
    // Starts at the source itself if it is a module or file, otherwise at its nearest enclosing
    // one.
    PsiElement context = PsiTreeUtil.getNonStrictParentOfType(source, TypeScriptModule.class, PsiFile.class);
    Project project = source.getProject();
    // Only the first name component is looked up, as a local, type-context declaration, without
    // walking class hierarchies.
    SinkResolveProcessor<?> processor = new SinkResolveProcessor<ResolveResultSink>(firstNamePart,  new ResolveResultSink(null, firstNamePart));
    processor.setLocalResolve(true);
    processor.setTypeContext(true);
    processor.setToProcessHierarchy(false);
    // Each pass searches one scope. When nothing yields a type name, the search moves to the next
    // enclosing module or file.
    while (context != null) {
      final ResolveState state = ResolveState.initial();
      context.processDeclarations(processor, state, context, source);
      PsiElement result = processor.getResult();
      String typeName = null;
      if (result instanceof TypeScriptImportStatement) {
        JSExpression referenceExpression = ((TypeScriptImportStatement)result).findReferenceExpression();
        if (referenceExpression instanceof JSLiteralExpression) {
          PsiReference[] references = referenceExpression.getReferences();
          if (references.length > 0) {
            final PsiElement resolve = references[references.length - 1].resolve();
            if (resolve != null && (resolve instanceof TypeScriptModule || resolve instanceof PsiFile)) {
              // A module contributes its qualified name. A file contributes "", meaning the suffix
              // alone names the type.
              typeName = resolve instanceof TypeScriptModule ? ((TypeScriptModule)resolve).getQualifiedName() : "";
              TypeScriptExportAssignment exportAssignment = TypeScriptPsiUtil.findExportAssignment(resolve);
              if (exportAssignment != null) {
                PsiFile currentFile = resolve.getContainingFile();
                // Revisiting a file already reached through an export assignment ends the scope
                // search and drops to the fallbacks, which keeps chains like `export =` from
                // looping.
                if (visitedFiles == null) {
                  visitedFiles = new THashSet<PsiFile>();
                } else if (visitedFiles.contains(currentFile)) {
                  break;
                }

                visitedFiles.add(currentFile);

                // Re-resolves the exported value joined with the suffix, from the export
                // assignment's position. For example, `export = Inner` with type "m.C" continues
                // as "Inner.C".
                return resolveTypeName(exportAssignment.getExportedValue() + resolvedTypeNameSuffix, exportAssignment, scopeFile, visitedFiles);
              }

              // Without an export assignment, later lookups are limited to the imported module's
              // file.
              scopeFile = resolve.getContainingFile();
            }
          }

          // When the literal did not resolve, the module name is derived from the literal's text.
          if (typeName == null) typeName = TypeScriptUtil.unifyModuleName(referenceExpression.getText());
        } else if (referenceExpression instanceof JSReferenceExpression) {
          PsiElement resolve = ((JSReferenceExpression)referenceExpression).resolve();
          if (resolve instanceof JSQualifiedNamedElement) {
            typeName = ((JSQualifiedNamedElement)resolve).getQualifiedName();
            scopeFile = resolve.getContainingFile();
          } else {
            typeName = referenceExpression.getText();
          }
        }
      } else if (result instanceof JSQualifiedNamedElement) {
        typeName = ((JSQualifiedNamedElement)result).getQualifiedName();
      }

      if (typeName == null) {
        context = PsiTreeUtil.getParentOfType(context, TypeScriptModule.class, PsiFile.class);
      } else {
        // For example, typeName "" with suffix ".C" gives "C", while typeName "A.B" with suffix
        // ".C" gives "A.B.C".
        String resolvedName = typeName.isEmpty() && !resolvedTypeNameSuffix.isEmpty() ? resolvedTypeNameSuffix.substring(1) : typeName + resolvedTypeNameSuffix;
        // A direct declaration ends resolution, scoped to the import's file if one was recorded,
        // otherwise to the declaration's resolve scope.
        if (!(result instanceof TypeScriptImportStatement)) {
          GlobalSearchScope scope;
          if (scopeFile != null) {
            scope = GlobalSearchScope.fileScope(project, scopeFile.getVirtualFile());
          } else {
            scope = JSResolveUtil.getResolveScope(result);
          }
          return new JSTypeResolveResult(resolvedName, scope);
        } else {
          // An import resolves again under the rewritten name, unless the import's file has
          // already been visited. In that case the loop ends and the fallbacks apply.
          if (visitedFiles == null) visitedFiles = new THashSet<PsiFile>();
          if (visitedFiles.add(result.getContainingFile())) {
            return resolveTypeName(resolvedName, scopeFile != null ? scopeFile : result, scopeFile, visitedFiles);
          }
        }
        break;
      }
    }

    // Tries the full type name under each enclosing module prefix, dropping the last component
    // each round. In module "A.B", type "C" tries "A.B.C" and then "A.C".
    TypeScriptModule module = PsiTreeUtil.getParentOfType(source, TypeScriptModule.class);
    if (module != null) {
      String moduleName = module.getQualifiedName();

      while (moduleName != null) {
        PsiElement clazz = TypeScriptClassResolver.getInstance()
          .findAnyClassByQName(moduleName + "." + type, JSResolveUtil.getResolveScope(source));
        if (clazz != null) {
          VirtualFile file = clazz.getContainingFile().getVirtualFile();
          // The scope is the class's file when it has a virtual file, otherwise the class's
          // resolve scope.
          GlobalSearchScope scope =
            file != null ? GlobalSearchScope.fileScope(project, file) :
            JSResolveUtil.getResolveScope(clazz);
          return new JSTypeResolveResult(((JSQualifiedNamedElement)clazz).getQualifiedName(), scope);
        }

        int lastIndexOfDot = moduleName.lastIndexOf('.');
        moduleName = lastIndexOfDot >= 0 ? moduleName.substring(0, lastIndexOfDot):null;
      }
    }

    // Falls back to the name unchanged, scoped to the last recorded import file or to the source's
    // resolve scope.
    GlobalSearchScope result;
    if (scopeFile != null) {
      result = GlobalSearchScope.fileScope(project, scopeFile.getVirtualFile());
    } else {
      result = JSResolveUtil.getResolveScope(source);
    }
    return new JSTypeResolveResult(type, result);
  }

  /**
   * Searches from the nearest enclosing module or file outward. The first class named by the first
   * component that has a qualified name replaces that component, so "Foo.Bar" becomes "ns.Foo.Bar"
   * when `Foo` is "ns.Foo". If no class is found, the name is returned unchanged.
   */
  @NotNull
  public static String resolveClassNameInParentModules(@NotNull final String type, @NotNull PsiElement source) {
    QualifiedName qualifiedName = QualifiedName.fromDottedString(type);
    final String name = qualifiedName.getFirstComponent();
    if (name == null) return type;

    // The search begins strictly above the source, so a source that is itself a module or file is
    // not searched.
    JSElement context = PsiTreeUtil.<JSElement>getParentOfType(source, TypeScriptModule.class, JSFile.class);

    while (context != null) {
      final Collection<JSElement> columnResult = JSResolveUtil.findNamedElementsInScope(name, context);

      for (JSElement aResult : columnResult) {
        if (aResult instanceof JSClass) {
          final String resultQName = ((JSClass)aResult).getQualifiedName();

          if (resultQName != null) {
            return qualifiedName.getComponentCount() > 1
                   ? resultQName + "." + qualifiedName.removeHead(1).join(".")
                   : resultQName;
          }
        }
      }

      context = PsiTreeUtil.<JSElement>getParentOfType(context, TypeScriptModule.class, JSFile.class);
    }

    return type;
  }
}
