/*
 * Turns a dotted type name written in TypeScript code into a qualified name plus the search scope
 * in which to look it up. resolveTypeName takes one of two paths. For an index proxy, it reads the
 * import map stored in the index entry, namespace by namespace outward. For ordinary PSI, it walks
 * the enclosing modules and then the file, looking for a declaration or import of the name's first
 * component. Failing that, it tries the whole name under each enclosing module's qualified-name
 * prefix. resolveClassNameInParentModules does a simpler outward walk that accepts only class
 * declarations, and returns the input unchanged when nothing matches.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.index.JSIndexEntry;
import com.intellij.lang.javascript.index.JSNamedElementIndexItemBase;
import com.intellij.lang.javascript.index.JSNamedElementProxy;
import com.intellij.lang.javascript.index.JSNamespace;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.index.JavaScriptSymbolProcessor;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveState;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.QualifiedName;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptImportHandlingUtil {

  @Nullable
  public static JSTypeResolveResult resolveTypeName(String type, @NotNull PsiElement source) {
    // steps:
    //  - check if topmost qualifier is imported alias
    //  - looking for import statement in enclosing parent modules/file until we reached another namespace
    // if we found import: resolve it using already cached resolve from index
    // else: qualifier is not imported: prepend path if result is fully solved
    // else: prepend it with current module path
    if (type == null) return null;
    // Index proxies are resolved through the import references recorded in the index rather than
    // by walking a PSI tree.
    if (source instanceof JSNamedElementProxy) {
      return resolveTypeNameWithProxyContext(type, (JSNamedElementProxy)source);
    }

    // resolve first component of type
    QualifiedName qualifiedName = QualifiedName.fromDottedString(type);
    // Only the head component can be an import alias or a local declaration; the rest is kept as a
    // suffix for whatever the head resolves to. For example, "ns.Foo.Bar" gives the head "ns" and
    // the suffix ".Foo.Bar".
    String resolvedTypeNameSuffix = qualifiedName.getComponentCount() > 1 ? "." + qualifiedName.removeHead(1).join(".") : "";
    String firstNamePart = qualifiedName.getFirstComponent();
    assert firstNamePart != null;


    // The search starts at the nearest module or file enclosing the source and then moves outward.
    PsiElement context = PsiTreeUtil.getParentOfType(source, TypeScriptModule.class, PsiFile.class);
    Project project = source.getProject();

    // search upwards imports
    final SinkResolveProcessor processor = new SinkResolveProcessor(firstNamePart);
    // The one processor, which looks only for the head name, is reused for every context. Its
    // settings ask for local declarations in a type context and turn off hierarchy processing.
    processor.setLocalResolve(true);
    processor.setTypeContext(true);
    processor.setToProcessHierarchy(false);
    while (context != null) {
      context.processDeclarations(processor, ResolveState.initial(), context, source);
      PsiElement result = processor.getResult();
      String typeName = null;
      GlobalSearchScope scope = null;

      // An import is followed to its target. A string literal names an external module, while a
      // reference expression names a module or namespace declaration.
      if (result instanceof TypeScriptImportStatement) {
        JSExpression referenceExpression = ((TypeScriptImportStatement)result).findReferenceExpression();
        if (referenceExpression instanceof JSLiteralExpression) {
          PsiReference[] references = referenceExpression.getReferences();
          if (references.length > 0) {
            // The last of the literal's references is the one resolved.
            PsiElement resolve = references[references.length - 1].resolve();
            if (resolve != null) {
              // resolve type for current namespace:
              //  - resolve it in index(using already cached resolve from there)
              //  - it may attach internal module alias
              PsiFile psiFile = resolve.getContainingFile();
              JSIndexEntry entry =
                JavaScriptIndex.getInstance(resolve.getProject()).getEntryForFile(psiFile);
              if (entry != null) {
                // A proxy target contributes its parent namespace's child of the same name; any
                // other target uses its file's top-level namespace. An inner alias exported for
                // that namespace takes precedence, and the chosen qualified name is normalized by
                // unifyModuleName.
                JSNamespace namespace =
                  resolve instanceof JSNamedElementProxy
                  ? ((JSNamedElementProxy)resolve).getIndexItem().getNamespace()
                   .getChildNamespace(((JSNamedElementProxy)resolve).getName()) : entry.getTopLevelNs();
                JSNamespace innerNs = entry.getExportedNamespaceInnerAlias(namespace);
                typeName = TypeScriptUtil.unifyModuleName(innerNs != null ? innerNs.getQualifiedName() : namespace.getQualifiedName());
              }

              // Narrowing the scope to the target's file keeps the later lookup inside the
              // imported module.
              VirtualFile file = psiFile.getVirtualFile();
              if (file != null) {
                scope = GlobalSearchScope.fileScope(project, file);
              }
            }
          }
          // This applies when the literal did not resolve or the index has no entry for the file.
          // The literal's own text, normalized, then stands in as the module name.
          if (typeName == null) {
            // just replace namespace name by module name
            typeName = TypeScriptUtil.unifyModuleName(referenceExpression.getText());
          }
        } else if (referenceExpression instanceof JSReferenceExpression) {
          PsiElement resolve = ((JSReferenceExpression)referenceExpression).resolve();
          if (resolve instanceof JSQualifiedNamedElement) {
            typeName = ((JSQualifiedNamedElement)resolve).getQualifiedName();
            VirtualFile file = resolve.getContainingFile().getVirtualFile();
            if (file != null) {
              scope = GlobalSearchScope.fileScope(project, file);
            }
          } else {
            // A target that did not resolve to a qualified element falls back to the reference's
            // source text.
            typeName = referenceExpression.getText();
          }
        }
      } else if (result instanceof JSQualifiedNamedElement) {
        typeName = ((JSQualifiedNamedElement)result).getQualifiedName();
      }

      if (typeName != null) {
        // An empty typeName would otherwise leave a leading dot. With the suffix ".Foo.Bar", the
        // result is "Foo.Bar"; with typeName "m" and the suffix ".Foo", the result is "m.Foo".
        String resolvedName = typeName.isEmpty() && !resolvedTypeNameSuffix.isEmpty()
                              ? resolvedTypeNameSuffix.substring(1)
                              : typeName + resolvedTypeNameSuffix;
        // Without a file-specific scope, the resolve scope of the declaration or import found is
        // used.
        if (scope == null) scope = JSResolveUtil.getResolveScope(result);
        return new JSTypeResolveResult(resolvedName, scope);
      }
      // Past the file there is no enclosing module or file, so the loop ends after the file has
      // been searched.
      context = PsiTreeUtil.getParentOfType(context, TypeScriptModule.class, PsiFile.class);
    }

    // just resolve in index along modules qualified names path
    TypeScriptModule module = (TypeScriptModule)PsiTreeUtil.getParentOfType(source, TypeScriptModule.class);
    if (module != null) {
      // The whole type is tried under each module prefix, innermost first. Inside module "a.b"
      // with the type "C", it tries "a.b.C" and then "a.C". Bare "C" is left to the final return.
      for (String moduleName = module.getQualifiedName(); moduleName != null; ) {
        PsiElement clazz = JSClassResolver.findClassFromNamespace(moduleName + "." + type, source);
        if (clazz instanceof JSQualifiedNamedElement) {
          VirtualFile file = clazz.getContainingFile().getVirtualFile();
          GlobalSearchScope scope = file != null
                                    ? GlobalSearchScope.fileScope(project, file)
                                    : JSResolveUtil.getResolveScope(clazz);
          return new JSTypeResolveResult(((JSQualifiedNamedElement)clazz).getQualifiedName(), scope);
        } else {
          // Dropping the last component moves one module outward, and null ends the loop once no
          // dot is left.
          int lastIndexOfDot = moduleName.lastIndexOf('.');
          moduleName = lastIndexOfDot >= 0 ? moduleName.substring(0, lastIndexOfDot) : null;
        }
      }

    }
    // When nothing matched, the name is returned as written, with the source's resolve scope.
    return new JSTypeResolveResult(type, JSResolveUtil.getResolveScope(source));
  }

  /**
   * Walks from the proxy's namespace out to the root. At each level it first checks the import
   * map, then the namespace's own declarations of the head name, and stops at the first hit.
   */
  private static JSTypeResolveResult resolveTypeNameWithProxyContext(@NotNull final String type,
                                                                     JSNamedElementProxy proxy) {
    QualifiedName typeWithImports = QualifiedName.fromDottedString(type);
    final String importName = typeWithImports.getFirstComponent();
    Map<String, String> importReferences = proxy.getIndexItem().getEntry().getImportReferences();
    JSNamespace proxyNs = proxy.getIndexItem().getNamespace();
    final PsiFile file = proxy.getContainingFile();
    while (proxyNs != null) {
      // Import keys are qualified by the namespace, except at the root. For example, the head "x"
      // in namespace "a.b" is looked up as "a.b.x", and at the root as "x".
      String importQName = proxyNs.getParent() == null ? importName : proxyNs.getQualifiedName() + "." + importName;
      String importValue = importReferences.get(importQName);
      if (importValue != null) {
        // The head component is replaced in place by the import value, so "x.Y" with the value "m"
        // becomes "m.Y".
        typeWithImports.getComponents().set(0, importValue);
        String resolvedTypeName = typeWithImports.join(".");
        GlobalSearchScope scope = null;
        final Project project = proxy.getProject();
        // A quoted value names an external module. When that module is found, its file becomes the
        // scope.
        if (StringUtil.isQuotedString(importValue)) {
          PsiElement element = TypeScriptUtil.findExternalModule(file.getVirtualFile(), importValue, project);
          final VirtualFile referencedFile = element != null ? element.getContainingFile().getVirtualFile() : null;
          if (referencedFile != null) {
            scope = GlobalSearchScope.fileScope(project, referencedFile);
          }
        }
        if (scope == null) scope = JSResolveUtil.getResolveScope(proxy);
        return new JSTypeResolveResult(resolvedTypeName, scope);
      } else {
        // The processor stops, making processDeclarations return false, at the first declaration
        // of the head name that is not an implicit namespace.
        boolean result = proxyNs.processDeclarations(new JavaScriptSymbolProcessor.DefaultSymbolProcessor() {
          @Override
          protected boolean process(PsiElement namedElement, JSNamespace namespace) {
            return ((JSNamedElementProxy)namedElement).getType() != JSNamedElementIndexItemBase.NamedItemType.ImplicitNamespace;
          }

          @Override
          public PsiFile getBaseFile() {
            return file;
          }

          @Override
          public String getRequiredName() {
            return importName;
          }
        });
        if (!result) {
          // A real declaration in this namespace qualifies the type with the namespace name; at
          // the root, the type is returned as written.
          return new JSTypeResolveResult(proxyNs.getParent() == null ? type : proxyNs.getQualifiedName() + "." + type,
                                         JSResolveUtil.getResolveScope(proxy));
        }
      }
      proxyNs = proxyNs.getParent();
    }
    return new JSTypeResolveResult(type, JSResolveUtil.getResolveScope(proxy));
  }

  @NotNull
  public static String resolveClassNameInParentModules(@NotNull String type, @NotNull PsiElement source) {
    QualifiedName qualifiedName = QualifiedName.fromDottedString(type);
    String name = qualifiedName.getFirstComponent();
    if (name == null) return type;

    JSElement context = PsiTreeUtil.getParentOfType(source, TypeScriptModule.class, JSFile.class);
    while (context != null) {
      Collection<JSElement> results = JSResolveUtil.findNamedElementsInScope(name, context);
      for (JSElement element : results) {
        if (element instanceof JSClass) {
          final String resultQName = ((JSClass)element).getQualifiedName();
          if (resultQName != null) {
            String suffix = qualifiedName.getComponentCount() > 1 ? "." + qualifiedName.removeHead(1).join(".") : "";
            return resultQName + suffix;
          }
        }
      }
      context = PsiTreeUtil.getParentOfType(context, TypeScriptModule.class, JSFile.class);
    }
    return type;
  }
}
