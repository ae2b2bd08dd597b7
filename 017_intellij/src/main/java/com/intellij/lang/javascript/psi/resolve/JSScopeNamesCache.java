/*
 * Builds and caches, per scope element, a map from the hash code of a declared name to the JS
 * elements declared under that name, for use in name resolution. getOrCreateNamesForScope sends
 * files that have a stub to a stub-based builder. Other scopes are walked by JSNamesCacheVisitor,
 * which scans the scope's direct children and records declarations into one shared map through
 * addElementCompact. A map value is either a single JSElement or a JSElement array when several
 * elements share a key, and getElementsWithName turns both forms into a list. Keys are hash codes,
 * so a lookup can return elements whose names differ but hash equally.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ASTNode;
import com.intellij.lang.actionscript.psi.impl.ActionScriptFunctionImpl;
import com.intellij.lang.actionscript.psi.impl.ActionScriptVariableImpl;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSIncludeDirective;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSUseNamespaceDirective;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSClassBase;
import com.intellij.lang.javascript.psi.impl.JSFileBaseImpl;
import com.intellij.lang.javascript.psi.stubs.JSAttributeListStub;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSDirectiveCommentUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.StringTokenizer;

import gnu.trove.THashSet;
import gnu.trove.TIntObjectHashMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSScopeNamesCache {

  /**
   * Cache key for the map built by JSNamesCacheVisitor.
   */
  private static final Key<CachedValue<TIntObjectHashMap<Object>>> CACHED_DEFS_KEY = Key.create("JS.CachedDefs");
  /**
   * Separate key for the stub-based map, so that both kinds of map can be cached on the same
   * element without replacing each other.
   */
  public static final Key<CachedValue<TIntObjectHashMap<Object>>> STUBBED_CACHED_DEFS_KEY = Key.create("Stubbed.JS.CachedDefs");

  /**
   * Returns the cached name map for the scope, building it on first use or after a dependency
   * changes.
   */
  @NotNull
  public static TIntObjectHashMap<Object> getOrCreateNamesForScope(@NotNull final JSElement scope) {
    // A file that currently has a stub gets its names from the stub tree rather than from a walk
    // over its PSI children.
    if (scope instanceof JSFileBaseImpl && ((JSFileBaseImpl)scope).getStub() != null) {
      return getOrCreateNamesForStubScope(scope);
    }

    // The cached map depends on the scope element and on any files it includes. Callers get the
    // cached instance and must not change it.
    return CachedValuesManager.getCachedValue(scope, CACHED_DEFS_KEY, () -> {
      final TIntObjectHashMap<Object> relevantDefs = new TIntObjectHashMap<>();
      JSNamesCacheVisitor elementVisitor = new JSNamesCacheVisitor(scope, relevantDefs);
      // The visitor fills relevantDefs as a side effect; startVisiting returns nothing.
      elementVisitor.startVisiting(scope);
      final Set<Object> dependencies = new THashSet<>();
      dependencies.add(scope);
      // visitedIncludes stays null unless an include directive was followed, so adding each
      // included file as a dependency is what makes an edit to an included file rebuild this
      // scope's map.
      if (elementVisitor.visitedIncludes != null) dependencies.addAll(elementVisitor.visitedIncludes);
      return new CachedValueProvider.Result<>(relevantDefs, dependencies.toArray());
    });
  }

  /**
   * Builds the map from stubs and caches it with the scope itself as the only dependency.
   */
  @NotNull
  public static TIntObjectHashMap<Object> getOrCreateNamesForStubScope(@NotNull final PsiElement scope) {
    return CachedValuesManager.getCachedValue(scope, STUBBED_CACHED_DEFS_KEY, () -> {
      final TIntObjectHashMap<Object> relevantDefs = JSStubBasedPsiTreeUtil.buildStubBasedNamesMap(scope);
      return new CachedValueProvider.Result<>(relevantDefs, scope);
    });
  }

  /**
   * Stub-only lookup; this path never runs the visitor.
   */
  @NotNull
  public static List<JSElement> findNamedElementsInStubScope(@NotNull final String name, @NotNull final PsiElement scope) {
    final TIntObjectHashMap<Object> defs = getOrCreateNamesForStubScope(scope);
    return getElementsWithName(name, defs);
  }

  /**
   * Looks up by name.hashCode() and wraps the stored value: one element gives a singleton list, an
   * array gives an Arrays.asList view of that stored array, and no entry gives an empty list. For
   * example, two declarations of "foo" give a two-element list.
   */
  @NotNull
  public static List<JSElement> getElementsWithName(@NotNull final String name, final TIntObjectHashMap<Object> defsMap) {
    Object defs = defsMap.get(name.hashCode());

    if (defs instanceof JSElement) {
      return Collections.singletonList((JSElement)defs);
    }
    else if (defs instanceof JSElement[]) {
      return Arrays.asList((JSElement[])defs);
    }
    else {
      return ContainerUtil.emptyList();
    }
  }

  /**
   * Records the declarations found at the top level of one scope. Empty overrides below stop the
   * recursive walk from entering parameters, function expressions, definition expressions, object
   * literals and similar nested code, so only names the scope itself declares are collected.
   */
  public static class JSNamesCacheVisitor extends JSRecursiveWalkingElementVisitor {
    /**
     * Created lazily by visitJSIncludeDirective; it guards against visiting the same included file
     * twice and also serves as the cache dependency list.
     */
    private Set<JSFile>  visitedIncludes;
    private final TIntObjectHashMap<Object> myRelevantDefs;
    private final JSElement myBase;
    /**
     * Points at the file being scanned; it is switched to an included file while that file is
     * walked and then restored.
     */
    private JSElement context;
    /**
     * Both dialect flags are taken once from the base element, so files reached through includes
     * are scanned with the base's dialect.
     */
    private final boolean isTypeScript;
    private final boolean isActionScript;

    public JSNamesCacheVisitor(JSElement base, TIntObjectHashMap<Object> relevantDefs) {
      myRelevantDefs = relevantDefs;
      myBase = base;
      context = base;
      isTypeScript = DialectDetector.isTypeScript(base);
      isActionScript = DialectDetector.isActionScript(base);
    }

    /**
     * Chooses which children to scan from the element's kind: either an explicit array of elements
     * that are all visited, or a first child whose siblings are visited when they are one of a few
     * declaration-like kinds. Finally, a non-interface class gets an implicit prototype property.
     */
    public void startVisiting(JSElement jsElement) {
        PsiElement first = null;
        PsiElement[] arrayElementsToScan = null;

        // TypeScript functions scan their source elements, other dialects scan their body. When
        // the first entry is a block statement, the walk starts at the block's first child node so
        // that the block's statements, not the block itself, are visited.
        if (jsElement instanceof JSFunction) {
          final JSSourceElement[] bodyOrSourceElements =
            isTypeScript ? JSResolveUtil.getSourceElements(jsElement) : ((JSFunction)jsElement).getBody();

          if (bodyOrSourceElements.length > 0) {
            if (bodyOrSourceElements[0] instanceof JSBlockStatement) {
              ASTNode node = bodyOrSourceElements[0].getNode().getFirstChildNode();
              first = node !=null ? node.getPsi():null;
            } else {
              arrayElementsToScan = bodyOrSourceElements;
            }
          }
        } else if (jsElement instanceof TypeScriptInterface) {
          final TypeScriptObjectType body = ((TypeScriptInterface)jsElement).getBody();
          if (body != null) {
            arrayElementsToScan = new PsiElement[]{body};
          }
        } else if (jsElement instanceof JSClass ||
                   jsElement instanceof JSPackageStatement ||
                   jsElement instanceof TypeScriptModule) {
          arrayElementsToScan = JSResolveUtil.getSourceElements(jsElement);
        } else if (jsElement instanceof TypeScriptVariable) {
          final PsiElement typeElement = ((TypeScriptVariable)jsElement).getTypeElement();
          if (typeElement instanceof TypeScriptObjectType) {
            arrayElementsToScan = new PsiElement[] { typeElement };
          }
        } else if (jsElement instanceof JSVariable) {
          // A plain variable scope declares nothing of its own, so an empty array means no
          // children are visited.
          arrayElementsToScan = PsiElement.EMPTY_ARRAY;
        } else if (jsElement instanceof JSObjectLiteralExpression) {
          arrayElementsToScan = ((JSObjectLiteralExpression)jsElement).getProperties();
        } else if (jsElement instanceof JSFile && (isActionScript || isTypeScript)) {
          arrayElementsToScan = JSResolveUtil.getSourceElements(jsElement);
        } else if (jsElement instanceof JSVarStatement) {
          arrayElementsToScan = (!isActionScript && !isTypeScript)
                                ? ((JSVarStatement)jsElement).getVariables()
                                : ((JSVarStatement)jsElement).getStubSafeVariables();
        }
        else {
          first = jsElement.getFirstChild();
        }

        if (arrayElementsToScan != null) {
          for(PsiElement e:arrayElementsToScan) {
            e.accept(this);
          }
        } else {
          // Only source elements, variables, properties, destructuring containers and comments are
          // visited; comments are included so that directive comments can add implicit variables.
          for (PsiElement e = first; e != null; e = e.getNextSibling()) {
            if (e instanceof JSSourceElement ||
                e instanceof JSVariable ||
                e instanceof JSProperty ||
                e instanceof JSDestructuringContainer ||
                e instanceof PsiComment) {
              e.accept(this);
            }
          }
        }

        // The implicit prototype is added only when no entry keyed by the hash of "prototype"
        // exists yet, so a prototype declared in the class body takes precedence.
        if (jsElement instanceof JSClassBase && !((JSClass)jsElement).isInterface() &&
            !myRelevantDefs.containsKey("prototype".hashCode())) {
          addRelevantDef(JSClassUtils.getImplicitPrototypeProperty((JSClassBase)jsElement));
        }
    }

    /**
     * Left empty so that the walk does not descend into the definition expression.
     */
    public void visitJSDefinitionExpression(JSDefinitionExpression node) {
      // do not process definition expressions in statement list
    }

    @Override
    public void visitJSExpressionStatement(JSExpressionStatement node) {
      JSExpression expression = node.getExpression();
      // Either quoting style of the strict-mode directive registers an implicit variable named
      // "use strict", so lookups of that name in this scope find the directive statement.
      if (expression instanceof JSLiteralExpression &&
          ("'use strict'".equals(expression.getText()) || "\"use strict\"".equals(expression.getText()))) {
        addRelevantDef(new ImplicitJSVariableImpl("use strict", (JSType)null, node));
      }
      if (expression != null) {
        visitJSExpression(expression);
      }
    }

    @Override
    public void visitJSVariable(JSVariable node) {
      // Variables that report block scope are left out of this scope-level map.
      if (node.hasBlockScope()) {
        return;
      }

      // ActionScript variables with a qualified name are not recorded under their plain name.
      if (node instanceof ActionScriptVariableImpl && ((ActionScriptVariableImpl)node).hasQualifiedName()) {
        return;
      }

      // A use-namespace directive in the variable's attribute list is recorded before the variable
      // itself.
      processUseDirectiveInAttrList(node);
      addRelevantDef(node);
    }

    /**
     * Prefers the stub child when the attribute list has a stub, and otherwise searches the AST
     * for the directive. A directive that is found is visited, which records it under the
     * namespace it uses.
     */
    private void processUseDirectiveInAttrList( JSAttributeListOwner node ) {
      // find use namespace, to cache it
      final JSAttributeList attributeList = node.getAttributeList();
      if (attributeList != null) {
        PsiElement elt;
        JSAttributeListStub stub = (JSAttributeListStub)attributeList.getStub();

        if (stub != null) {
          StubElement<JSUseNamespaceDirective> useNamespaceDirectiveInStub = stub.findChildStubByType(JSStubElementTypes.USE_NAMESPACE_DIRECTIVE);
          elt = useNamespaceDirectiveInStub != null ? useNamespaceDirectiveInStub.getPsi():null;
        } else {
          final ASTNode useNs = attributeList.getNode().findChildByType(JSStubElementTypes.USE_NAMESPACE_DIRECTIVE);
          elt = useNs !=null ? useNs.getPsi() : null;
        }
        if (elt != null) {
          elt.accept(this);
        }
      }
    }

    public void visitJSIncludeDirective(final JSIncludeDirective includeDirective) {
      final PsiFile resolvedFile = includeDirective.resolveFile();
      // Skips a directive that does not resolve, resolves to a non-JS file, or resolves to the
      // base's own file.
      if (!(resolvedFile instanceof JSFile) || myBase.getContainingFile() == resolvedFile) {
        return;
      }

      final JSFile file = (JSFile)resolvedFile;
      // Skipping files already seen also stops include cycles from recursing without end.
      if (visitedIncludes!=null && visitedIncludes.contains(file)) {
        return;
      }

      if (visitedIncludes == null) {
        visitedIncludes = new THashSet<>();
      }
      visitedIncludes.add(file);

      // During the included file's walk, context is that file and the file's contextKey user data
      // points back to the base. Restoring context afterwards keeps nested includes from leaving
      // it pointing at an inner file.
      final JSElement prevContext = context;
      context = file;
      context.putUserData(JSResolveUtil.contextKey, myBase);

      startVisiting(file);

      context = prevContext;
    }

    public void visitJSVarStatement(JSVarStatement node) {
      // Same dialect choice as in startVisiting: plain JavaScript uses getVariables, while
      // ActionScript and TypeScript use the stub-safe accessor.
      JSVariable[] variables =
        (!isActionScript && !isTypeScript) ? node.getVariables() : node.getStubSafeVariables();
      for(JSVariable variable:variables) {
        variable.accept(this);
      }
    }

    /**
     * Only a class given as the default export is recorded, under the class's own name; other
     * default-exported elements add nothing.
     */
    public void visitES6ExportDefaultAssignment(ES6ExportDefaultAssignment node) {
      JSElement el = node.getStubSafeElement();
      if (el instanceof JSClass) {
        visitJSClass((JSClass)el);
      }
    }

    public void visitTypeScriptExportAssignment(TypeScriptExportAssignment exportAssignment) {
      // not processed
    }

    public void visitJSParameter(JSParameter node) {
      // do not process parameters in statement list
    }

    @Override
    public void visitJSFunctionExpression(JSFunctionExpression node) {
      // do not process function expressions in statement list
    }

    public void visitJSProperty(JSProperty node) {
      addRelevantDef(node);
    }

    public void visitJSObjectLiteralExpression(JSObjectLiteralExpression node) {
      // not processed
    }

    @Override
    public void visitJSClass(final JSClass aClass) {
      processUseDirectiveInAttrList( aClass );

      addRelevantDef(aClass);
    }

    /**
     * Package contents are recorded only when the package itself is the scope passed to
     * startVisiting, not when a package is met as a child.
     */
    public void visitJSPackageStatement(JSPackageStatement packageStatement) {
      // Explicitly do not process
    }

    @Override
    public void visitTypeScriptModule(final TypeScriptModule module) {
      addRelevantDef(module);
    }

    /**
     * ActionScript functions with a qualified name are skipped, just as qualified variables are.
     */
    @Override
    public void visitJSFunctionDeclaration(final JSFunction node) {
      if (node instanceof ActionScriptFunctionImpl && ((ActionScriptFunctionImpl)node).hasQualifiedName()) {
        return;
      }

      processUseDirectiveInAttrList( node );
      addRelevantDef(node);
      // In TypeScript, parameters that TypeScriptPsiUtil.isClassMember accepts also get entries,
      // so they are found in the scope that holds the function.
      if (isTypeScript) {
        for (JSParameter parameter : node.getParameterVariables()) {
          if (TypeScriptPsiUtil.isClassMember(parameter)) {
            addRelevantDef(parameter);
          }
        }
      }
    }

    public void visitJSNamespaceDeclaration(JSNamespaceDeclaration namespaceDeclaration) {
      addRelevantDef(namespaceDeclaration);
    }

    public void visitJSImportStatement(JSImportStatement importStatement) {
      // import statements are not processed
    }

    @Override
    public void visitTypeScriptImportStatement(final TypeScriptImportStatement importStatement) {
      addRelevantDef(importStatement);
    }

    /**
     * Members without a name, which are not JSNamedElement, are ignored.
     */
    public void visitTypeScriptObjectType(TypeScriptObjectType objectType) {
      for (TypeScriptTypeMember member : objectType.getTypeMembers()) {
        if (member instanceof JSNamedElement) {
          addRelevantDef(member);
        }
      }
    }

    /**
     * Keyed by the namespace being used rather than by a name of the directive; a directive
     * without a namespace adds nothing.
     */
    public void visitJSUseNamespaceDirective(JSUseNamespaceDirective useNamespaceDirective) {
      String namespaceToBeUsed = useNamespaceDirective.getNamespaceToBeUsed();
      if (namespaceToBeUsed != null) addNamedElement(useNamespaceDirective, namespaceToBeUsed.hashCode());
    }

    /**
     * Default-style imported bindings are keyed by their own names. A specifier is keyed by its
     * alias when it has one, and otherwise by its reference name: "import {a as b}" yields key
     * hash("b"), while "import {a}" yields hash("a").
     */
    @Override
    public void visitES6ImportDeclaration(ES6ImportDeclaration importDeclaration) {
      final ES6ImportedBinding[] bindings = importDeclaration.getImportedBindings();
      for (ES6ImportedBinding binding : bindings) {
        addRelevantDef(binding);
      }
      for (ES6ImportSpecifier specifier : importDeclaration.getImportSpecifiers()) {
        final ES6ImportSpecifierAlias alias = specifier.getAlias();
        if (alias != null) {
          addRelevantDef(alias);
        }
        else {
          addNamedElement(specifier, specifier.getReferenceName().hashCode());
        }
      }
    }

    /**
     * Export specifiers follow the same alias-or-reference-name rule as imports, and an exported
     * default binding is recorded under its own name.
     */
    public void visitES6ExportDeclaration(ES6ExportDeclaration exportDeclaration) {
      for (ES6ExportSpecifier specifier : exportDeclaration.getExportSpecifiers()) {
        final ES6ExportSpecifierAlias alias = specifier.getAlias();
        if (alias != null) {
          addRelevantDef(alias);
        }
        else {
          addNamedElement(specifier, specifier.getReferenceName().hashCode());
        }
      }
      final ES6ExportedDefaultBinding defaultBinding = exportDeclaration.getExportedDefaultBinding();
      if (defaultBinding != null) {
        addRelevantDef(defaultBinding);
      }
    }

    /**
     * Only directive comments are read. Their body runs from the directive's body start index up
     * to two characters before the end, and it is split on commas into entries of the form "name"
     * or "name:value".
     */
    @Override
    public void visitComment(PsiComment comment) {
      if (!JSDirectiveCommentUtil.isDirectiveCommentTokenType(comment)) return;

      String text = comment.getText();

      final int bodyStartIndex = JSDirectiveCommentUtil.getGlobalDirectiveBodyStartIndex(text);
      // An index of zero or less, or one past length-2, means no usable body, and returning here
      // also keeps the substring bounds valid.
      if (bodyStartIndex <= 0 || bodyStartIndex > text.length()-2) return;
      text = text.substring(bodyStartIndex, text.length() - 2);

      StringTokenizer t = new StringTokenizer(text,",");
      while(t.hasMoreElements()) {
        String s = t.nextElement();
        final int i = s.indexOf(':');
        boolean readOnly = false;

        if (i != -1) {
          // Only a value equal to "false", ignoring case, sets readOnly. For example, "foo:false,
          // bar" makes foo a Constant and bar not, and "baz:true" is also not constant.
          readOnly = StringUtil.equalsIgnoreCase("false",s.substring(i+1).trim());
          s = s.substring(0,i);
        }
        s = s.trim();
        // Entries that are not Java identifiers after trimming, such as empty ones left by a
        // trailing comma, are skipped.
        if (!StringUtil.isJavaIdentifier(s)) continue;

        // Every variable declared in a comment is marked MinorImportance.
        final EnumSet<JSImplicitElement.Property> properties = EnumSet.of(JSImplicitElement.Property.MinorImportance);
        if (readOnly) properties.add(JSImplicitElement.Property.Constant);

        JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(s, comment)
          .setProperties(properties)
          .setType(JSImplicitElement.Type.Variable);

        addRelevantDef(new JSImplicitElementImpl(builder));
      }
    }

    /**
     * Elements that are not PsiNamedElement, or whose name is null, are not recorded.
     */
    private void addRelevantDef(@NotNull JSElement node) {
      String name = node instanceof PsiNamedElement ? ((PsiNamedElement)node).getName() : null;
      if (name != null) {
        int key = name.hashCode();
        addNamedElement(node, key);
      }
    }

    private void addNamedElement(final JSElement node, final int key) {
      addElementCompact(myRelevantDefs, node, key);
    }
  }

  /**
   * Stores under key one element directly. The second element turns the entry into a two-element
   * array, and each later one replaces the array with a copy that is one longer, so adding costs
   * time linear in the entry's size. For example, [a, b] becomes [a, b, c]. The old array is never
   * modified, so a list that getElementsWithName already returned for it does not change.
   */
  public static void addElementCompact(@NotNull TIntObjectHashMap<Object> defs, @NotNull JSElement node, final int key) {
    Object o = defs.get(key);
    if (o == null) {
      defs.put(key, node);
    }
    else if (o instanceof JSElement) {
      final JSElement[] newO = {(JSElement)o, node};
      defs.put(key, newO);
    }
    else {
      final JSElement[] oldO = (JSElement[])o;
      final JSElement[] newO = new JSElement[oldO.length+1];
      System.arraycopy(oldO, 0, newO, 0, oldO.length);
      newO[oldO.length] = node;
      defs.put(key, newO);
    }
  }
}
