/*
 * Recognises CommonJS module patterns in JavaScript PSI and resolves them to the files they name:
 * require('...') calls, assignments to module.exports or exports, and JSDoc module:name types. The
 * require helpers build on one another. getModulePathIfRequireCall checks isRequireCall before
 * delegating to getRequireCallModulePath, whose assertions depend on that check.
 * findReferencedModuleIfRequireCall takes the first of findReferencedModulesIfRequireCall's
 * results. The JSDoc lookups query JSDocModulesIndex within the file's resolve scope and collect
 * containing files into a set, so a file with several matching comments appears once. All members
 * are static and no state is kept between calls.
 */
package com.intellij.lang.javascript.frameworks.commonjs;

import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.impl.JSFileImpl;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSDocModulesIndex;
import com.intellij.lang.javascript.psi.types.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.SmartHashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommonJSUtil {

  /** Whether the file's exports are another module's: it exports the result of a require call. */
  public static boolean hasReexportedModules(@NotNull PsiFile file) {
    // A file that is not a JSFile has no exports alias to inspect, so it answers false at once.
    if (!(file instanceof JSFile)) return false;
    JSType exported = ((JSFile)file).getExportsInnerAlias();
    return exported instanceof com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
  }

  /**
   * Only a bare, unqualified callee named require with exactly one argument counts: require('fs')
   * matches, while module.require('fs'), require() and require('a', 'b') do not.
   */
  public static boolean calculateIsRequireCall(@NotNull JSCallExpression callExpression) {
    final JSReferenceExpression methodExpression = ObjectUtils.tryCast(callExpression.getMethodExpression(), JSReferenceExpression.class);
    return methodExpression != null &&
           callExpression.getArguments().length == 1 &&
           methodExpression.getQualifier() == null && "require".equals(methodExpression.getReferenceName());
  }

  /** The module path a {@code require('path')} call names; null for any other call or a path that is no quoted literal. */
  @Nullable
  public static String getModulePathIfRequireCall(@NotNull JSCallExpression call) {
    return call.isRequireCall() ? getRequireCallModulePath(call) : null;
  }

  /**
   * @param call call to {@code require}
   * @return name specified for the module
   */
  @Nullable
  public static String getRequireCallModulePath(@NotNull JSCallExpression call) {
    // Callers must pass a call that isRequireCall accepts and that has exactly one argument;
    // getModulePathIfRequireCall makes the first check before calling here.
    assert call.isRequireCall();
    final JSExpression[] arguments = call.getArguments();
    assert arguments.length == 1;
    final JSExpression argument = arguments[0];
    // Only a quoted string literal yields a path: require('./a') gives ./a once
    // StringUtil.unquoteString strips the quotes, while require(name) or a number literal gives
    // null.
    if (argument instanceof JSLiteralExpression && ((JSLiteralExpression)argument).isQuotedLiteral()) {
      return StringUtil.unquoteString(argument.getText());
    }
    return null;
  }

  /**
   * Looks for {@code module.exports = require(...)} pattern.
   * Returns the referenced module path if present.
   */
  @Nullable
  public static String getNodeJsRedirectPath(PsiFile mainModule) {
    if (!(mainModule instanceof JSFileImpl)) {
      return null;
    }

    JSAssignmentExpression candidate = null;
    final StubElement stub = ((JSFileImpl)mainModule).getStub();
    // When the file has a stub, its stub children are read, so the check can run without building
    // the full tree; otherwise the tree's top-level expression statements are scanned.
    if (stub != null) {
      final PsiElement[] assignments = stub.getChildrenByType(JSStubElementTypes.ASSIGNMENT_EXPRESSION, PsiElement.ARRAY_FACTORY);
      // The file must contain exactly one assignment among its stub children; a file with two
      // assignments returns null here.
      if (assignments.length == 1 && assignments[0] instanceof JSAssignmentExpression) {
        candidate = (JSAssignmentExpression)assignments[0];
      }
    }
    else {
      final JSExpressionStatement[] expressions = ((JSFileImpl)mainModule).findChildrenByClass(JSExpressionStatement.class);
      // In the tree case the file must have exactly one top-level expression statement, and that
      // statement must be an assignment.
      if (expressions.length == 1) {
        final JSExpression expression = expressions[0].getExpression();
        if (expression instanceof JSAssignmentExpression) {
          candidate = (JSAssignmentExpression)expression;
        }
      }
    }

    if (candidate == null) return null;
    final JSDefinitionExpression definitionExpression = candidate.getDefinitionExpression();

    // The target must be literally module.exports, so exports = require(...) does not match. The
    // path is read from the file's exports alias, not from the assignment's right side, so the
    // alias type decides whether a path is returned.
    if (definitionExpression != null && "module.exports".equals(definitionExpression.getQualifiedName())) {
      final JSType exportsType = ((JSFileImpl)mainModule).getExportsInnerAlias();
      if (!(exportsType instanceof JSRequireCallExpressionType)) {
        return null;
      }

      return ((JSRequireCallExpressionType)exportsType).getReferencedModule();
    }

    return null;
  }

  @NotNull
  public static Collection<PsiFile> resolveJSDocCommentModules(@NotNull JSType type) {
    // Only JSTypeImpl types are looked up, and the type's source scope supplies the file whose
    // project and resolve scope bound the search.
    if (!(type instanceof JSTypeImpl)) return Collections.emptyList();

    final PsiFile file = type.getSource().getScope();

    if (file == null) return Collections.emptyList();

    final String typeText = type.getTypeText(JSType.TypeTextFormat.SIMPLE);

    // JSDoc module types carry a module: prefix; for example, module:foo/bar becomes the index key
    // foo/bar.
    if (!typeText.startsWith("module:")) return Collections.emptyList();

    final String moduleNameWithoutPrefix = typeText.substring("module:".length());
    final GlobalSearchScope scope = JSResolveUtil.getResolveScope(file);

    final Collection<PsiFile> files = new SmartHashSet<>();

    // The processor returns true every time, so every matching comment in scope is visited and
    // each containing file is kept once by the set.
    StubIndex.getInstance().processElements(JSDocModulesIndex.KEY, moduleNameWithoutPrefix, file.getProject(), scope,
                                            JSDocComment.class, element -> {
        files.add(element.getContainingFile());
        return true;
      });

    return files;
  }

  /** The same lookup for a type; the context is not needed, the type carries its own scope. */
  @NotNull
  public static Collection<PsiElement> resolveJSDocCommentModules(@NotNull JSType type, @Nullable PsiElement context) {
    return new java.util.ArrayList<>(resolveJSDocCommentModules(type));
  }

  /** The files whose doc comments declare the module {@code moduleName}, searched in the resolve scope of the context's file. */
  @NotNull
  public static Collection<PsiElement> resolveJSDocCommentModules(@NotNull PsiElement context, @NotNull String moduleName) {
    final PsiFile file = context.getContainingFile();
    if (file == null) return Collections.emptyList();
    final Collection<PsiElement> files = new SmartHashSet<>();
    StubIndex.getInstance().processElements(JSDocModulesIndex.KEY, moduleName, file.getProject(), JSResolveUtil.getResolveScope(file),
                                            JSDocComment.class, element -> files.add(element.getContainingFile()) || true);
    return files;
  }

  public static Collection<JSFile> resolveReferencedElements(@NotNull PsiElement context, @NotNull String path) {
    // Only resolved modules that are JS files are kept; any other kind of result from
    // getMostPriorityModules is dropped.
    return JSFileReferencesUtil.getMostPriorityModules(context, path, true)
      .stream()
      .filter(el -> el instanceof JSFile)
      .map(el -> (JSFile)el)
      .collect(Collectors.toList());
  }

  /** Whether the element is the definition of the export object itself: exports = ... or module.exports = ... */
  public static boolean isModuleExportsElement(@NotNull PsiElement element) {
    if (!(element instanceof JSDefinitionExpression)) return false;
    // The definition's own expression, the assignment target, decides the answer, and
    // JSSymbolUtil.isExportReference classifies it.
    JSExpression expression = ((JSDefinitionExpression)element).getExpression();
    return expression instanceof JSReferenceExpression &&
           com.intellij.lang.javascript.index.JSSymbolUtil.isExportReference((JSReferenceExpression)expression);
  }

  /**
   * Whether the element is what the module exports as a whole: the value of module.exports = ...,
   * or a top-level name that module.exports (or exports) is set to in its file.
   */
  public static boolean isExportedWithModuleExports(@NotNull com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement element) {
    PsiElement context = element.getContext();
    // First case: the element is the right side of an assignment to an export reference, as in
    // module.exports = function f() {}.
    if (context instanceof JSAssignmentExpression && ((JSAssignmentExpression)context).getROperand() == element) {
      JSDefinitionExpression definition = ((JSAssignmentExpression)context).getDefinitionExpression();
      if (definition != null && isModuleExportsElement(definition)) return true;
    }
    String name = element.getName();
    PsiFile file = element.getContainingFile();
    if (name == null || file == null) return false;
    // Second case: the whole file is searched at any depth for an export assignment of an
    // unqualified reference with the element's name. For function f() {} in a file containing
    // module.exports = f, this returns true; matching compares name text only, without resolving.
    for (JSAssignmentExpression assignment : com.intellij.psi.util.PsiTreeUtil.findChildrenOfType(file, JSAssignmentExpression.class)) {
      JSDefinitionExpression definition = assignment.getDefinitionExpression();
      JSExpression value = assignment.getROperand();
      if (definition != null && isModuleExportsElement(definition) && value instanceof JSReferenceExpression &&
          ((JSReferenceExpression)value).getQualifier() == null && name.equals(((JSReferenceExpression)value).getReferenceName())) {
        return true;
      }
    }
    return false;
  }

  public static boolean isExportNamespace(@Nullable JSNamespace namespace) {
    // A null namespace is never an export namespace; otherwise its qualified name decides.
    if (namespace == null) return false;
    return isExportNamespace(namespace.getQualifiedName());
  }

  /** As above, for the qualified name of a namespace. */
  public static boolean isExportNamespace(@Nullable JSQualifiedName qName) {
    // Exactly two shapes pass: a bare exports, or module.exports with nothing above module. For
    // example, a.module.exports fails at the last check and module.foo fails on the name.
    return qName != null &&
           "exports".equals(qName.getName()) &&
           (qName.getParent() == null || "module".equals(qName.getParent().getName()) && qName.getParent().getParent() == null);
  }

  @NotNull
  public static Collection<PsiElement> findReferencedModulesIfRequireCall(@NotNull JSCallExpression callExpression) {
    // A call that is not a require call gives an empty list.
    if (!callExpression.isRequireCall()) return ContainerUtil.emptyList();

    final JSExpression arguments[] = callExpression.getArguments();

    // The first argument must be a literal. References are then taken from the last argument,
    // which in a one-argument call is the same expression, and getMostPriorityModules chooses
    // among their targets.
    if (arguments.length <= 0) return ContainerUtil.emptyList();
    if (!(arguments[0] instanceof JSLiteralExpression)) return ContainerUtil.emptyList();

    final PsiReference[] references = arguments[arguments.length-1].getReferences();
    return JSFileReferencesUtil.getMostPriorityModules(callExpression, references);
  }


  @Nullable
  public static PsiElement findReferencedModuleIfRequireCall(@NotNull JSCallExpression callExpression) {
    // Null when no module was found, as the first item of an empty collection.
    return ContainerUtil.getFirstItem(findReferencedModulesIfRequireCall(callExpression));
  }

  /**
   * Ambient module names may be written with ' or "; every name is given the " form so the same
   * module always has the same name.
   */
  public static String unifyModuleName(String qualifiedName) {
    // A null name stays null; otherwise every single quote anywhere in the name is replaced, so
    // 'fs' becomes "fs".
    if (qualifiedName == null) return null;
    return StringUtil.replaceChar(qualifiedName, '\'', '"');
  }
}
