package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers of name and type resolution.
 */
public final class JSResolveUtil {
  private JSResolveUtil() {
  }

  /** Resolves one reference element. */
  public interface Resolver<T extends PsiElement> {
    com.intellij.psi.ResolveResult @NotNull [] doResolve();
  }

  /** The results of resolving {@code element} (of {@code file}) with {@code resolver}. */
  public static <T extends PsiElement> com.intellij.psi.ResolveResult @NotNull [] resolve(@Nullable PsiFile file, @NotNull T element,
                                                                                        @NotNull Resolver<T> resolver) {
    return resolver.doResolve();
  }

  /** Marks a scope's element with the element whose names it belongs to. */
  public static final Key<PsiElement> contextKey = Key.create("js.context.key");

  /** The element a declaration belongs to: its parent, above the var statement for a variable. */
  public static @Nullable PsiElement findParent(@NotNull PsiElement element) {
    PsiElement parent = element.getParent();
    if (parent instanceof JSVarStatement) parent = parent.getParent();
    return parent;
  }

  /** The qualifier of a reference: what stands before its dot, or null for an unqualified name. */
  public static @Nullable JSExpression getRealRefExprQualifier(@NotNull JSReferenceExpression expression) {
    return expression.getQualifier();
  }

  /** Whether the reference stands where only a type may: in an extends or implements list. */
  public static boolean isExprInStrictTypeContext(@NotNull JSReferenceExpression expression) {
    return expression.getParent() instanceof JSReferenceList;
  }

  /** The top of a chain of qualified references that {@code place} starts: a.b.c for a. */
  public static @NotNull PsiElement getTopReferenceExpression(@NotNull PsiElement place) {
    PsiElement element = place;
    while (element.getParent() instanceof JSReferenceExpression &&
           ((JSReferenceExpression)element.getParent()).getQualifier() == element) {
      element = element.getParent();
    }
    return element;
  }

  /** The first element above a chain of references, starting at {@code parent}. */
  public static @Nullable PsiElement getTopReferenceParent(@Nullable PsiElement parent) {
    while (parent instanceof JSReferenceExpression) parent = parent.getParent();
    return parent;
  }

  /** The statements and declarations directly inside {@code element}, or inside its block. */
  public static JSSourceElement @NotNull [] getSourceElements(@NotNull PsiElement element) {
    List<JSSourceElement> result = new java.util.ArrayList<>();
    for (PsiElement child : element.getChildren()) {
      if (child instanceof JSBlockStatement) {
        for (PsiElement statement : child.getChildren()) {
          if (statement instanceof JSSourceElement) result.add((JSSourceElement)statement);
        }
      }
      else if (child instanceof JSSourceElement) {
        result.add((JSSourceElement)child);
      }
    }
    return result.toArray(new JSSourceElement[0]);
  }

  /** The declarations named {@code name} directly inside {@code scope} (a file or a module), variables of its var statements included. */
  public static @NotNull java.util.Collection<com.intellij.lang.javascript.psi.JSElement> findNamedElementsInScope(@NotNull String name,
                                                                                                                @NotNull com.intellij.lang.javascript.psi.JSElement scope) {
    List<com.intellij.lang.javascript.psi.JSElement> result = new java.util.ArrayList<>();
    for (JSSourceElement element : getSourceElements(scope)) {
      if (element instanceof JSVarStatement) {
        for (com.intellij.lang.javascript.psi.JSVariable variable : ((JSVarStatement)element).getVariables()) {
          if (name.equals(variable.getName())) result.add(variable);
        }
      }
      else if (element instanceof com.intellij.lang.javascript.psi.JSNamedElement &&
               name.equals(((com.intellij.lang.javascript.psi.JSNamedElement)element).getName())) {
        result.add(element);
      }
    }
    return result;
  }

  /** The declaration named {@code name} at the top level of the file of {@code context}, if any. */
  public static @Nullable com.intellij.lang.javascript.psi.JSNamedElement findFileLocalElement(@NotNull String name, @NotNull PsiElement context) {
    PsiFile file = context.getContainingFile();
    if (file == null) return null;
    for (JSSourceElement element : getSourceElements(file)) {
      if (element instanceof JSVarStatement) {
        for (com.intellij.lang.javascript.psi.JSVariable variable : ((JSVarStatement)element).getVariables()) {
          if (name.equals(variable.getName())) return variable;
        }
      }
      else if (element instanceof com.intellij.lang.javascript.psi.JSNamedElement &&
               name.equals(((com.intellij.lang.javascript.psi.JSNamedElement)element).getName())) {
        return (com.intellij.lang.javascript.psi.JSNamedElement)element;
      }
    }
    return null;
  }

  /** Whether every result of resolving {@code expression} is a valid one (no candidate with a problem). */
  public static boolean isResolveStrict(@NotNull JSReferenceExpression expression, com.intellij.psi.ResolveResult @NotNull [] results) {
    for (com.intellij.psi.ResolveResult result : results) {
      if (!result.isValidResult()) return false;
    }
    return true;
  }

  /** The qualified name of the package statement around {@code place}; empty outside one. */
  /** The class or type declaration named by the qualified name, seen from the scope; null without a scope. */
  public static @Nullable PsiElement findType(@NotNull String qualifiedName, @Nullable PsiElement scope, boolean ecma) {
    return scope == null ? null : JSClassResolver.findClassFromNamespace(qualifiedName, scope);
  }

  public static @NotNull String getPackageNameFromPlace(@Nullable PsiElement place) {
    JSPackageStatement statement = PsiTreeUtil.getParentOfType(place, JSPackageStatement.class, false);
    String name = statement == null ? null : statement.getQualifiedName();
    return name == null ? "" : name;
  }

  /** The package {@code element} is declared in: its qualified name without the last part. */
  public static @NotNull String getPackageName(@NotNull PsiElement element) {
    if (element instanceof JSQualifiedNamedElement) {
      String qName = ((JSQualifiedNamedElement)element).getQualifiedName();
      if (qName != null) {
        int dot = qName.lastIndexOf('.');
        return dot < 0 ? "" : qName.substring(0, dot);
      }
    }
    return getPackageNameFromPlace(element);
  }

  /** The files in the order of their paths, so results do not depend on an index's order. */
  public static @NotNull List<VirtualFile> sortFiles(@NotNull java.util.Collection<? extends VirtualFile> files) {
    List<VirtualFile> result = new java.util.ArrayList<>(files);
    result.sort(java.util.Comparator.comparing(VirtualFile::getPath));
    return result;
  }

  /** Visits the JavaScript files injected into a host; other injected files are skipped. */
  public abstract static class JSInjectedFilesVisitor implements PsiLanguageInjectionHost.InjectedPsiVisitor {
    @Override
    public void visit(@NotNull PsiFile injectedPsi, @NotNull List<? extends PsiLanguageInjectionHost.Shred> places) {
      if (injectedPsi instanceof JSFile) process((JSFile)injectedPsi);
    }

    protected abstract void process(JSFile file);
  }

  /** The declarations of that name in the scope, found through the name index; the collection may be changed. */
  public static @NotNull java.util.Collection<com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement> findElementsByName(
    @NotNull String name, @NotNull com.intellij.openapi.project.Project project, @NotNull GlobalSearchScope scope) {
    return new java.util.ArrayList<>(com.intellij.psi.stubs.StubIndex.getElements(
      com.intellij.lang.javascript.psi.stubs.JSNameIndex.KEY, name, project, scope, com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement.class));
  }

  /** The scope in which JavaScript symbols of the project are looked up: everything the project sees. */
  public static @NotNull GlobalSearchScope getJavaScriptSymbolsResolveScope(@NotNull com.intellij.openapi.project.Project project) {
    return GlobalSearchScope.allScope(project);
  }

  /** The scope in which names used at {@code element} are resolved. */
  public static @NotNull GlobalSearchScope getResolveScope(@NotNull PsiElement element) {
    return element.getResolveScope();
  }

  /** The class that {@code element} is, or stands in. */
  public static @Nullable JSClass getClassOfContext(@Nullable PsiElement element) {
    return PsiTreeUtil.getParentOfType(element, JSClass.class, false);
  }

  /** The evaluated type of the expression, or null when none is known. */
  public static @Nullable com.intellij.lang.javascript.psi.JSType getExpressionJSType(@Nullable JSExpression expression) {
    return expression == null ? null : getElementJSType(expression, false);
  }

  /** The evaluated type of the element, or null when none is known. */
  public static @Nullable com.intellij.lang.javascript.psi.JSType getElementJSType(@Nullable PsiElement element) {
    return getElementJSType(element, false);
  }

  /** The evaluated type of the element, contextual (from where it is used) when asked; null when none is known. */
  public static @Nullable com.intellij.lang.javascript.psi.JSType getElementJSType(@Nullable PsiElement element, boolean isContextual) {
    if (element == null) return null;
    final com.intellij.lang.javascript.psi.JSTypeEvaluationResult result = JSTypeEvaluator.getElementType(element, isContextual);
    return result == null ? null : result.getType();
  }

  /** Whether every result is a declaration that TypeScript merges with others of its name: a module, an interface, a function or a class. */
  public static boolean isTypeScriptDeclarationMerging(com.intellij.psi.ResolveResult @org.jetbrains.annotations.NotNull [] resolveResults) {
    for (com.intellij.psi.ResolveResult result : resolveResults) {
      com.intellij.psi.PsiElement element = result.getElement();
      if (!(element instanceof com.intellij.lang.javascript.psi.ecma6.TypeScriptModule ||
            element instanceof com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface ||
            element instanceof com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction ||
            element instanceof com.intellij.lang.javascript.psi.ecma6.TypeScriptClass)) {
        return false;
      }
    }
    return true;
  }

  /** The type a set accessor takes: the type of its first parameter, or null. */
  public static @org.jetbrains.annotations.Nullable com.intellij.lang.javascript.psi.JSType getTypeFromSetAccessor(@org.jetbrains.annotations.NotNull com.intellij.lang.javascript.psi.JSFunction function) {
    com.intellij.lang.javascript.psi.JSParameter[] parameters = function.getParameterVariables();
    return parameters.length > 0 ? parameters[0].getJSType() : null;
  }

  /** Whether {@code elementType} may be given where {@code type} is expected; anything may go where no type is known. */
  public static boolean isAssignableJSType(@Nullable com.intellij.lang.javascript.psi.JSType type,
                                           @Nullable com.intellij.lang.javascript.psi.JSType elementType) {
    return isAssignableJSType(type, elementType, null);
  }

  public static boolean isAssignableJSType(@Nullable com.intellij.lang.javascript.psi.JSType type,
                                           @Nullable com.intellij.lang.javascript.psi.JSType elementType,
                                           @Nullable com.intellij.util.ProcessingContext processingContext) {
    return type == null || type.isDirectlyAssignableType(elementType, processingContext);
  }

  /** Whether the element is a constructor: a function of the constructor kind. */
  public static boolean isConstructorFunction(@Nullable PsiElement element) {
    return element instanceof com.intellij.lang.javascript.psi.JSFunction && ((com.intellij.lang.javascript.psi.JSFunction)element).isConstructor();
  }

  /** The namespace an attribute list puts its declaration in, or null when it names none. */
  public static @Nullable String getNamespaceValue(@Nullable com.intellij.lang.javascript.psi.ecmal4.JSAttributeList attributeList) {
    return attributeList == null ? null : attributeList.getNamespace_2();
  }

  /** Whether the element is declared outside the package statement of a file that has one: seen only in its own file. */
  public static boolean isFileLocalSymbol(@NotNull PsiElement element) {
    if (PsiTreeUtil.getParentOfType(element, JSPackageStatement.class, false) != null) return false;
    PsiFile file = element.getContainingFile();
    return file != null && PsiTreeUtil.getChildOfType(file, JSPackageStatement.class) != null;
  }

  /** The elements a CommonJS file hands out when its exports are set to another value (module.exports = ...); empty otherwise. */
  public static @NotNull java.util.Collection<? extends PsiElement> getExportedElements(@NotNull JSFile file) {
    com.intellij.lang.javascript.psi.JSType alias = file.getExportsInnerAlias();
    PsiElement source = alias == null ? null : alias.getSource().getSourceElement();
    return source == null ? java.util.Collections.emptyList() : java.util.Collections.singletonList(source);
  }

  /** Passes the declarations of the element's scope to the processor; false when it stopped. */
  public static boolean processDeclarationsInScope(@NotNull PsiElement element,
                                                   @NotNull com.intellij.psi.scope.PsiScopeProcessor processor,
                                                   @NotNull com.intellij.psi.ResolveState state,
                                                   @Nullable PsiElement lastParent,
                                                   @NotNull PsiElement place) {
    return element.processDeclarations(processor, state, lastParent, place);
  }

  /** The function that gives {@code this} at the place its meaning: the nearest enclosing function that is not an arrow function. */
  private static @Nullable com.intellij.lang.javascript.psi.JSFunction getThisOwnerFunction(@NotNull PsiElement place) {
    PsiElement element = place.getContext();
    while (element != null && !(element instanceof PsiFile) && !(element instanceof JSClass)) {
      if (element instanceof com.intellij.lang.javascript.psi.JSFunction && !((com.intellij.lang.javascript.psi.JSFunction)element).isArrowFunction()) {
        return (com.intellij.lang.javascript.psi.JSFunction)element;
      }
      element = element.getContext();
    }
    return null;
  }

  /** Whether the function that owns {@code this} at the place declares an explicit {@code this} parameter (its first parameter). */
  public static boolean ownerHasExplicitThisParameter(@NotNull PsiElement place) {
    com.intellij.lang.javascript.psi.JSFunction owner = getThisOwnerFunction(place);
    if (owner == null) return false;
    com.intellij.lang.javascript.psi.JSParameterItem[] parameters = owner.getParameters();
    return parameters.length > 0 && "this".equals(parameters[0].getName());
  }

  /** Whether the place lies in a static member of a class (arrow functions pass through to their owner). */
  public static boolean calculateStaticFromContext(@NotNull PsiElement place) {
    PsiElement element = place;
    while (element != null && !(element instanceof PsiFile) && !(element instanceof JSClass)) {
      PsiElement context = element.getContext();
      if (context instanceof JSClass && element instanceof com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner) {
        com.intellij.lang.javascript.psi.ecmal4.JSAttributeList list = ((com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner)element).getAttributeList();
        return list != null && list.hasModifier(com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.ModifierType.STATIC);
      }
      element = context;
    }
    return false;
  }

  /** Whether the reference is itself the declaration it resolves to: the resolved element, or the definition expression holding it. */
  public static boolean isSameReference(@NotNull JSReferenceExpression expression, @NotNull PsiElement resolved) {
    return resolved == expression ||
           resolved instanceof com.intellij.lang.javascript.psi.JSDefinitionExpression &&
           ((com.intellij.lang.javascript.psi.JSDefinitionExpression)resolved).getExpression() == expression;
  }
}
