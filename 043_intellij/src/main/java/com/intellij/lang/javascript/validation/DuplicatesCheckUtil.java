/*
 * Reports a JavaScript name that is declared twice in one scope, or that clashes with a member
 * inherited by its class, as a problem on the declaration's name. Both public entry points pass a
 * name, the declaration and its name node to checkForDuplicateDeclaration. That method builds a
 * resolve processor, walks up the tree from the declaration, and lets the processor pass over
 * candidates that may share the name. These include getter/setter pairs, members in different
 * namespaces or conditional-compile blocks, static versus instance members, implicit variables and
 * definition expressions. Any remaining match is reported: getNs supplies the namespace text for
 * the conflict message, and getHighlightTypeWhenDuplicateFound chooses between a hard error and an
 * error-or-warning.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementType;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.inspections.JSDuplicatedDeclarationInspection;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSConditionalCompileVariableReference;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.resolve.ImplicitJSVariableImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;

import org.jetbrains.annotations.NotNull;

public class DuplicatesCheckUtil {
  /**
   * Declarations without a name are ignored; the name node found here is where a duplicate is
   * later highlighted.
   */
  public static void checkDuplicates(JSNamedElement node, final AnnotationHolder holder) {
    String name = node.getName();
    if (name == null) return;
    ASTNode nameIdentifier = node.findNameIdentifier();

    checkForDuplicateDeclaration(name, node, nameIdentifier, holder);
  }

  /**
   * The name node is used only when a duplicate is found, to place the problem.
   */
  private static void checkForDuplicateDeclaration(@NotNull String name, PsiElement decl, ASTNode nameIdentifier, final AnnotationHolder holder) {
    if (DialectDetector.isTypeScript(decl)) return; // TypeScript declarations are not checked here
    // The search scope is the nearest enclosing execution scope, class, object literal, package
    // statement, file or TypeScript type.
    PsiElement scope = PsiTreeUtil.getParentOfType(decl, JSExecutionScope.class, JSClass.class, JSObjectLiteralExpression.class, JSPackageStatement.class, PsiFile.class, TypeScriptType.class);

    // Declarations directly inside a package statement are not checked.
    if (scope instanceof JSPackageStatement) return;
    // Kept before the scope may be swapped below, because the highlight type depends on the
    // language of this file and not of a host file.
    final PsiElement originalScope = scope;

    // A file that has a context is searched through the file containing that context, so names
    // declared in the host file are also compared.
    if (scope instanceof JSFile && scope.getContext() != null) {
      scope = scope.getContext().getContainingFile();
    }
    PsiElement finalScope = scope;
    // addPossibleCandidateResult is left empty so that partial candidates are not recorded. In
    // execute, returning true passes over an element and keeps walking; only super.execute can
    // record a result.
    final SinkResolveProcessor processor = new SinkResolveProcessor(name, scope) {
      @Override
      protected void addPossibleCandidateResult(PsiElement result, String namespaceUri) {

      }

      @Override
      public boolean execute(@NotNull PsiElement element, ResolveState state) {
        // The walk reaches the declaration itself, which must not match itself.
        if (element == decl) {
          return true;
        }
        // A parameter is compared only with elements under the same parent; any other element
        // stops the walk with no result.
        if (decl instanceof JSParameter && decl.getParent() != element.getParent()) return false;

        // For example, "get x" and "set x" in the same class form one accessor pair and are not
        // duplicates.
        if (element instanceof JSFunction && decl instanceof JSFunction) {
          final JSFunction declFunction = (JSFunction)decl;
          final JSFunction elementFunction = (JSFunction)element;

          // setter & getter fix
          if ((declFunction.isGetProperty() && elementFunction.isSetProperty()) ||
              (declFunction.isSetProperty() && elementFunction.isGetProperty())) {
            return true;
          }
        } else if (element instanceof JSProperty && decl instanceof JSProperty) {
          final JSProperty elementProperty = (JSProperty)element;
          final JSProperty declProperty = (JSProperty)decl;

          // setter & getter fix
          if ((declProperty.isGetProperty() && elementProperty.isSetProperty()) ||
              (declProperty.isSetProperty() && elementProperty.isGetProperty())) {
            return true;
          }
        }

        if (element instanceof JSFunction && decl instanceof JSClass && element.getParent() == decl) {
          // constructor functions has the same names as classes
          return true;
        }

        // Two members with the same name coexist when they differ in namespace,
        // conditional-compile variable or static modifier.
        if (element instanceof JSAttributeListOwner && decl instanceof JSAttributeListOwner) {
          final JSAttributeList attrList = ((JSAttributeListOwner)element).getAttributeList();
          final JSAttributeList declAttrList = ((JSAttributeListOwner)decl).getAttributeList();

          if (attrList != null && declAttrList != null) {
            final String ns = JSResolveUtil.getNamespaceValue(attrList);
            final String declNs = JSResolveUtil.getNamespaceValue(declAttrList);
            // Example: namespace "ns1" against no namespace, or "ns1" against "ns2", passes the
            // element over; two nulls or two equal values fall through.
            if ((ns != null && !ns.equals(declNs)) || (declNs != null && !declNs.equals(ns))) {
              return true;
            }

            final JSConditionalCompileVariableReference conditionalCompileVar = attrList.getConditionalCompileVariableReference();
            final JSConditionalCompileVariableReference declConditionalCompileVar = declAttrList.getConditionalCompileVariableReference();

            if (conditionalCompileVar != null && declConditionalCompileVar != null) {
              final JSReferenceExpression expression = conditionalCompileVar.getExpression();
              final JSReferenceExpression declExpression = declConditionalCompileVar.getExpression();

              // Conditional-compile variables are compared by source text, so differently written
              // references count as different blocks.
              if (expression != null && declExpression != null && !expression.getText().equals(declExpression.getText())) {
                return true;
              }
            }
          } else if ((attrList != null && attrList.getNamespace_2() != null) ||
                     (declAttrList != null && declAttrList.getNamespace_2() != null)) {
            return true;
          }

          final boolean declNotStatic = declAttrList == null || !declAttrList.hasModifier(JSAttributeList.ModifierType.STATIC);
          final boolean elementNotStatic = attrList == null || !attrList.hasModifier(JSAttributeList.ModifierType.STATIC);

          // The element is passed over when exactly one of the two is static.
          if ((declNotStatic && !elementNotStatic) || (elementNotStatic && !declNotStatic)) {
            return true;
          }
        }

        // Implicit variables and definition expressions are never reported as the earlier
        // declaration.
        if (element instanceof ImplicitJSVariableImpl) return true;
        if (element instanceof JSDefinitionExpression) return true;

        return super.execute(element, state);
      }
    };
    processor.setSkipImplicitDeclarations(true);
    // findParent gives the container whose declarations are compared; for class members it is the
    // class.
    PsiElement parent = JSResolveUtil.findParent(decl);

    if (parent instanceof JSClass) {
      //we should be able to resolve super's properties
      processor.configureClassScope((JSClass)parent);
    }

    // By default the walk starts at the declaration itself, with no child to stop at.
    PsiElement startFrom = decl;
    PsiElement lastParent = null;
    boolean eligibleForConflictingDeclarationCheck = false;

    // Functions, variables and namespace declarations start the walk at their container so that
    // every sibling declaration is visited. The cast relies on these three types owning attribute
    // lists.
    if (decl instanceof JSFunction || decl instanceof JSVariable || decl instanceof JSNamespaceDeclaration) {
      final JSAttributeList attrList = ((JSAttributeListOwner)decl).getAttributeList();
      // A static declaration makes the processor look at static members, and a non-static one does
      // not.
      processor.setProcessStatics(attrList != null && attrList.hasModifier(JSAttributeList.ModifierType.STATIC));

      // For an XML-backed class the walk keeps its default start at the declaration.
      if (!(parent instanceof XmlBackedJSClass)) {
        if (parent instanceof JSClass) {
          lastParent = parent;
        } else {
          lastParent = parent.getFirstChild();
        }
        startFrom = parent;
      }

      // Only members that carry an attribute list and are neither override nor static are also
      // compared with members inherited from the class hierarchy.
      eligibleForConflictingDeclarationCheck =
        attrList != null &&
        !attrList.hasModifier(JSAttributeList.ModifierType.OVERRIDE) &&
        !attrList.hasModifier(JSAttributeList.ModifierType.STATIC);
    }

    processor.setLocalResolve(true);

    // Hierarchy search needs an enclosing class; outside one the conflict check is turned off
    // again.
    if (eligibleForConflictingDeclarationCheck) {
      final JSClass clazzOfContext = JSResolveUtil.getClassOfContext(decl);
      if (clazzOfContext != null) {
        // When the direct parent is that class, its scope was already configured above.
        if (parent != clazzOfContext) {
          processor.configureClassScope(clazzOfContext);
        }
        processor.setToProcessHierarchy(true);
      } else {
        eligibleForConflictingDeclarationCheck = false;
      }
    }

    // Function expressions are not searched.
    if (!(decl instanceof JSFunctionExpression)) {
      JSResolveUtil.treeWalkUp(processor, startFrom, lastParent, startFrom, scope);
    }

    PsiElement result = processor.getResult();

    // A match that is the scope itself, or an element that is no longer valid, is not reported.
    if (result != null && result != scope && result.isValid()) {
      PsiElement resultParent = JSResolveUtil.findParent(result);
      // True when the match lies in the declaration's own scope, or when the hierarchy check is
      // off; the plain duplicate message is then used. False means it was found elsewhere in the
      // class hierarchy.
      final boolean problemWithinScope =
        !eligibleForConflictingDeclarationCheck ||
        scope == null ||
        (scope instanceof XmlFile && resultParent == JSResolveUtil.findParent(decl)) ||
        PsiTreeUtil.findCommonParent(result, scope.getFirstChild()) == scope;
      // An empty string selects the default duplicate message below; null suppresses the report.
      String message = "";

      if (!problemWithinScope) {
        final String namespace = getNs(result);

        // An inherited function in the same namespace as the declaration is not reported.
        if (decl instanceof JSFunction && result instanceof JSFunction && getNs(decl).equals(getNs(result))) {
          message = null;
        } else if (resultParent instanceof JSClass) {
          final String qualifiedName = ((JSClass)resultParent).getQualifiedName();
          // Members whose match is in the Object class are not reported; other classes get a
          // message naming the qualified member and its namespace.
          if (!"Object".equals(qualifiedName)) {
            message = JSBundle.message("javascript.validation.message.conflicting.definition.was.found.with.the.same.name", qualifiedName + "." + name, namespace);
          } else {
            message = null;
          }
        }
      }
      // Compared by reference against the same literal assigned above, so only an unchanged
      // message gets the default text.
      if (message == "") {
        message = JSBundle.message("javascript.validation.message.duplicate.declaration");
      }

      if (message != null) {
        JSAnnotatingVisitor.registerProblem(nameIdentifier.getPsi(), message, getHighlightTypeWhenDuplicateFound(originalScope, result, decl), holder,
                                            JSDuplicatedDeclarationInspection.SHORT_NAME);
      }
    }
  }

  /**
   * Example: a private member gives "private"; a member with no attribute list or no known access
   * gives "internal"; a package-local one gives its namespace value when it has one.
   */
  private static String getNs(PsiElement result) {
    String namespace = "internal";

    if (result instanceof JSAttributeListOwner) {
      final JSAttributeList attributeList = ((JSAttributeListOwner) result).getAttributeList();

      if (attributeList != null) {
        final JSAttributeList.AccessType accessType = attributeList.getAccessType();

        if (accessType == JSAttributeList.AccessType.PUBLIC) {
          namespace = "public";
        } else if (accessType == JSAttributeList.AccessType.PROTECTED) {
          namespace = "protected";
        } else if (accessType == JSAttributeList.AccessType.PRIVATE) {
          namespace = "private";
        } else if (accessType == JSAttributeList.AccessType.PACKAGE_LOCAL) {
          final String ns = JSResolveUtil.getNamespaceValue(attributeList);
          if (ns != null) {
            namespace = ns;
          }
        }
      }
    }
    return namespace;
  }

  /**
   * In ECMAScript L4 files a duplicate is a hard error unless a non-parameter repeats a parameter
   * name, or two non-parameter variables both sit inside functions. In other files it is an
   * error-or-warning, raised to an error in ECMAScript 5 code when two parameters or two
   * properties clash.
   */
  private static ProblemHighlightType getHighlightTypeWhenDuplicateFound(final PsiElement originalScope,
                                                                         final PsiElement result,
                                                                         final PsiElement decl) {
    boolean unconditionalError = originalScope.getContainingFile().getLanguage() == JavaScriptSupportLoader.ECMA_SCRIPT_L4;

    if (unconditionalError) {
      final PsiElement declParent = JSResolveUtil.findParent(decl);
      final PsiElement resultParent = JSResolveUtil.findParent(result);

      if (result instanceof JSParameter && !(decl instanceof JSParameter)) {
        unconditionalError = false;
      } else if (decl instanceof JSVariable && !(decl instanceof JSParameter) &&
                 result instanceof JSVariable && isLocalVar(declParent) && isLocalVar(resultParent)) {
        unconditionalError = false;
      }
    } else {
      if ((result instanceof JSParameter && decl instanceof JSParameter) ||
          (result instanceof JSProperty && decl instanceof JSProperty)) {
        if (JSResolveUtil.isEcmaScript5(decl)) {
          unconditionalError = true;
        }
      }
    }
    return unconditionalError ? ProblemHighlightType.GENERIC_ERROR : ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
  }

  private static boolean isLocalVar(final PsiElement declParent) {
    // True when the element or any of its ancestors is a function.
    return PsiTreeUtil.getNonStrictParentOfType(declParent, JSFunction.class) != null;
  }

  /**
   * The name is taken from the identifier token's text. The check runs only when that token is the
   * last child, or is followed by a JavaScript token or whitespace.
   */
  public static void checkDuplicatesForVariable(final JSVariable variable, final AnnotationHolder holder) {
    final ASTNode nameIdentifier = variable.findNameIdentifier();
    final ASTNode next = nameIdentifier != null ? nameIdentifier.getTreeNext():null;
    final String name = nameIdentifier != null ? nameIdentifier.getText():null;

    if (name != null && (next == null || (next.getElementType() instanceof JSElementType) ||
                         next.getPsi() instanceof PsiWhiteSpace)) {
      checkForDuplicateDeclaration(name, variable, nameIdentifier, holder);
    }
  }
}
