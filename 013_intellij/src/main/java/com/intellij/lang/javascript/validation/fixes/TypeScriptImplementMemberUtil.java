/*
 * Generates TypeScript source text for the members that a class or object literal still lacks from
 * its supertypes or contextual type, and inserts that text into the PSI tree after an anchor. The
 * entry points first collect the missing members as a map from each member declaration to its
 * declaring class: for a class through TypeScriptUtil, and for a literal by matching the expected
 * record type's property signatures against the literal's own property names. invokeOnMemberList
 * then sorts the members into numeric indexers, string indexers, properties grouped by name and
 * functions grouped by name, and emits them in that order. Each insertion returns the node it
 * added, and that node becomes the anchor for the next insertion, so the members come out in
 * sequence. Several declarations that share a name are merged into one member: property and
 * indexer types are intersected, while overload return and parameter types are unioned. Method
 * bodies come from a code template.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.generation.JSChooserElementNode;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamedElementBase;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSOptionalOwner;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.JSFunctionSignatureInfo;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.TypeScriptFunctionSignatureGenerator;
import com.intellij.lang.typescript.psi.TypeScriptChangeUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kotlin.NotImplementedError;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptImplementMemberUtil {
  /**
   * Shared generator that turns a JSFunctionSignatureInfo into signature text, both for a single
   * declaration in buildSignatureText and for a merged overload implementation in doAddFunctions.
   */
  private final static TypeScriptFunctionSignatureGenerator TS_SIGNATURE_GENERATOR = new TypeScriptFunctionSignatureGenerator();
  /**
   * Name of the code template that FileTemplateManager looks up in appendDefaultMethodBody; the
   * template is filled with RETURN_TYPE, DEFAULT_RETURN_VALUE and METHOD_NAME.
   */
  private final static String ourImplementedMethodBodyTemplate = "TypeScript Implemented Method Body.ts";

  /**
   * Merged result of all same-named overloads, built by getParametersAndReturnType. A
   * returnTypeString of "any" with a null returnType means the overloads disagreed on the return
   * type and no union was put in its place.
   */
  private static class Signature {
    List<ParameterInfo> params = ContainerUtil.newArrayList();
    String returnTypeString;
    JSType returnType;
    /**
     * Stays null until the first function's access type is read; later functions can only widen
     * PROTECTED to PUBLIC.
     */
    JSAttributeList.AccessType accessType = null;
  }

  /**
   * One positional parameter merged across overloads; a null type means the overloads' type texts
   * differ, and the position may later receive a union or stay untyped.
   */
  private static class ParameterInfo {
    String name;
    String type;
    boolean isOptional;
    boolean isRest;
  }

  /**
   * Inserts only the non-optional missing members, directly after the owner's opening brace, and
   * does nothing if the owner has no LBRACE child. An object literal without an expected type is
   * left unchanged.
   */
  public static void implementAllMissingMembersForMemberOwner(@NotNull PsiElement memberOwner, @Nullable JSType expectedType) {
    ASTNode anchorNode = memberOwner.getNode().findChildByType(JSTokenTypes.LBRACE);
    if (anchorNode == null) return;

    JSClass jsClass = memberOwner instanceof JSClass ? (JSClass)memberOwner : null;
    if (jsClass != null) {
      Map<JSElement, JSClass> members = TypeScriptUtil.getUnimplementedMembers(jsClass, false);

      invokeOnMemberList(jsClass, anchorNode, members, false);
      return;
    }

    JSObjectLiteralExpression objectLiteral = memberOwner instanceof JSObjectLiteralExpression ? (JSObjectLiteralExpression)memberOwner : null;
    if (objectLiteral != null) {
      if (expectedType != null) {
        Map<JSElement, JSClass> members = getUnimplementedMembersForLiteral(objectLiteral, expectedType, false);
        // For a literal the insertion anchor is the literal's first child instead of the LBRACE
        // node found above.
        invokeOnMemberList(objectLiteral, objectLiteral.getFirstChild().getNode(), members, false);
      }
      return;
    }
    throw new NotImplementedError("Please implement me for: " + memberOwner.getClass());
  }

  /**
   * Each property signature of the expected record type whose name is not already a property of
   * the literal contributes all of its source elements as keys, each mapped to its enclosing class
   * for generic substitution. Type members that are not property signatures are ignored. For
   * example, with expected type {a: string; b?: number; f(): void} and literal {a: ''}, and
   * includeOptional false, b is skipped and every overload of f becomes a key.
   */
  @NotNull
  private static Map<JSElement, JSClass> getUnimplementedMembersForLiteral(@NotNull JSObjectLiteralExpression objectLiteral,
                                                                           @NotNull JSType expectedType,
                                                                           boolean includeOptional) {
    JSRecordType recordType = expectedType.asRecordType();
    Map<JSElement, JSClass> members = ContainerUtil.newHashMap();
    // Literal properties whose name is null are dropped, so they never count as implemented; names
    // are compared as plain strings with getMemberName.
    Set<String> propNames = Arrays.stream(objectLiteral.getProperties())
      .map(p -> p.getName())
      .filter(n -> n != null)
      .collect(Collectors.toSet());

    for (JSRecordType.TypeMember prop : recordType.getTypeMembers()) {
      if (prop instanceof JSRecordType.PropertySignature &&
          !propNames.contains(((JSRecordType.PropertySignature)prop).getMemberName())) {
        for (PsiElement singleElement : prop.getMemberSource().getAllSourceElements()) {
          if (!includeOptional && singleElement instanceof JSOptionalOwner && ((JSOptionalOwner)singleElement).isOptional()) {
            continue;
          }

          if (singleElement instanceof TypeScriptFunction) {
            // Each overload signature becomes its own key, so that grouping by name later merges
            // them into one implementation in doAddFunctions.
            for (JSFunctionItem item : TypeScriptPsiUtil.getAllOverloadSignatures((TypeScriptFunction)singleElement)) {
              members.put((JSElement)item, JSResolveUtil.getClassOfContext(item));
            }
          }
          else {
            members.put((JSElement)singleElement, JSResolveUtil.getClassOfContext(singleElement));
          }
        }
      }
    }

    return members;
  }


  /**
   * Adds a chooser node for each missing member, optional ones included, that passes the filter.
   * Nothing is added for a null container, for other element kinds, or for a literal that has no
   * contextual type.
   */
  public static void addUnimplementedMemberCandidates(@Nullable PsiElement memberContainer,
                                                      @NotNull Collection<JSChooserElementNode> candidates,
                                                      @NotNull Predicate<JSElement> filter) {
    Map<JSElement, JSClass> members;
    if (memberContainer instanceof JSClass) {
      members = TypeScriptUtil.getUnimplementedMembers((JSClass)memberContainer, true);
    }
    else if (memberContainer instanceof JSObjectLiteralExpression) {
      JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)memberContainer, JSExpectedTypeKind.CONTEXTUAL);
      members = expectedType == null ? null : getUnimplementedMembersForLiteral((JSObjectLiteralExpression)memberContainer, expectedType, true);
    }
    else {
      members = null;
    }
    if (members == null) return;

    for (Map.Entry<JSElement, JSClass> entry : members.entrySet()) {
      JSElement key = entry.getKey();
      if (filter.test(key)) {
        candidates.add(JSChooserElementNode.create(key));
      }
    }
  }

  /**
   * Implements exactly the user-chosen set after the anchor has been normalized. For a class, the
   * lookup excludes optional members, but doImplementMembers adds back any chosen member that is
   * absent. For a literal, optional members are included and implementAsAbstract is always passed
   * as false. A literal without a contextual type is left unchanged.
   */
  public static void implementMembersForMemberOwner(@NotNull PsiElement memberOwner,
                                                    @NotNull Set<? extends JSNamedElement> toImplement,
                                                    @Nullable ASTNode anchorNode,
                                                    boolean implementAsAbstract)
  {
    anchorNode = fixAnchorNode(memberOwner, anchorNode);
    if (anchorNode == null) return;

    if (memberOwner instanceof JSClass) {
      doImplementMembers(memberOwner, toImplement, anchorNode, TypeScriptUtil.getUnimplementedMembers((JSClass)memberOwner, false), implementAsAbstract);
    }
    else if (memberOwner instanceof JSObjectLiteralExpression) {
      JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)memberOwner, JSExpectedTypeKind.CONTEXTUAL);
      if (expectedType != null) {
        doImplementMembers(memberOwner, toImplement, anchorNode, getUnimplementedMembersForLiteral((JSObjectLiteralExpression)memberOwner, expectedType, true), false);
      }
    }
    else {
      throw new NotImplementedError("Please implement me for " + memberOwner.getClass());
    }
  }

  /**
   * Returns the owner's LBRACE node when no anchor is given. Otherwise it steps backwards over
   * whitespace and comments, so that a caret anchor sitting on a blank line after a method moves
   * onto that method and the new members follow real code. The result is null if no suitable node
   * is found.
   */
  @Nullable
  private static ASTNode fixAnchorNode(@NotNull PsiElement owner, @Nullable ASTNode anchorNode) {
    if (anchorNode == null) {
      anchorNode = owner.getNode().findChildByType(JSTokenTypes.LBRACE);
    }
    else {
      while (anchorNode != null && TreeUtil.isWhitespaceOrComment(anchorNode)) {
        anchorNode = anchorNode.getTreePrev();
      }
    }
    if (anchorNode == null) return null;
    return anchorNode;
  }

  /**
   * Narrows the given map in place to the chosen set. It removes every key that is not a
   * JSNamedElement or was not chosen, then adds each chosen element that was missing, using its
   * context class as the generic-substitution context.
   */
  private static void doImplementMembers(@NotNull PsiElement jsClass, @NotNull Set<? extends JSNamedElement> toImplement, @NotNull ASTNode anchorNode,
                                         Map<JSElement, JSClass> members, boolean implementAsAbstract) {
    // The keys are copied first because the loop below removes entries from the same map;
    // iterating the live key set while removing would fail.
    List<JSElement> keySet = ContainerUtil.newArrayList(members.keySet());
    for (JSElement element : keySet) {
      if (!(element instanceof JSNamedElement) || !toImplement.contains(element)) {
        members.remove(element);
      }
    }
    for (JSElement element : toImplement) {
      if (!members.containsKey(element)) {
        members.put(element, JSResolveUtil.getClassOfContext(element));
      }
    }

    invokeOnMemberList(jsClass, anchorNode, members, implementAsAbstract);
  }

  /**
   * Properties and functions are grouped in key-ordered multimaps, so same-named declarations end
   * up together and each group becomes a single member. Indexers are emitted only for classes.
   * Every add* call returns the last node it inserted, which becomes the next anchor, and the
   * trailing comma left by literal insertions is removed at the end.
   */
  private static void invokeOnMemberList(@NotNull PsiElement jsClass, @NotNull ASTNode anchorNode,
                                         @NotNull Map<JSElement, JSClass> members,
                                         boolean implementAsAbstract) {
    MultiMap<String, JSNamedElement> properties = new ContainerUtil.KeyOrderedMultiMap<>();
    MultiMap<String, JSFunction> functions = new ContainerUtil.KeyOrderedMultiMap<>();
    List<TypeScriptIndexSignature> stringIndexers = ContainerUtil.newArrayList();
    List<TypeScriptIndexSignature> numericIndexers = ContainerUtil.newArrayList();
    collectPropertiesFunctionsAndIndexersForImplementation(members, properties, functions, stringIndexers, numericIndexers);

    PsiElement anchor = anchorNode.getPsi();

    // first add numeric indexers, then string
    if (jsClass instanceof JSClass) {
      anchor = addIndexerToClass(jsClass, anchor, numericIndexers, members, JSRecordType.IndexSignatureKind.NUMERIC);
      anchor = addIndexerToClass(jsClass, anchor, stringIndexers, members, JSRecordType.IndexSignatureKind.STRING);
    }

    for (Map.Entry<String, Collection<JSNamedElement>> entry : properties.entrySet()) {
      anchor = addPropertyToClass(jsClass, anchor, entry.getKey(), entry.getValue(), members, implementAsAbstract);
    }

    for (Map.Entry<String, Collection<JSFunction>>  entry : functions.entrySet()) {
      anchor = addFunctionToClass(jsClass, entry.getKey(), entry.getValue(), members, anchor, implementAsAbstract);
    }

    fixRedundantTrailingComma(jsClass);
  }

  /**
   * Starts at the element just before the literal's last child and walks back over whitespace and
   * comments; if it reaches a comma, that comma is deleted. For example, {a: 1, b: undefined,}
   * loses the comma after b. Class owners are not changed.
   */
  private static void fixRedundantTrailingComma(@NotNull PsiElement jsClass) {
    if (jsClass instanceof JSObjectLiteralExpression) {
      // the last element might be not the last one if trailing comment follows
      PsiElement child = jsClass.getLastChild();
      if (child != null) child = child.getPrevSibling();

      while (child != null && TreeUtil.isWhitespaceOrComment(child.getNode())) {
        child = child.getPrevSibling();
      }

      if (child == null || !",".equals(child.getText())) {
        return;
      }

      jsClass.deleteChildRange(child, child);
    }
  }

  /**
   * Routes each member into exactly one bucket. The method test runs first, then the property
   * test, then the index signature check; members that match none of these, and index signatures
   * of any other kind, are dropped. The grouping key may be a computed property name's text.
   */
  private static void collectPropertiesFunctionsAndIndexersForImplementation(@NotNull Map<JSElement, JSClass> membersToImplement,
                                                                             @NotNull MultiMap<String, JSNamedElement> properties,
                                                                             @NotNull MultiMap<String, JSFunction> functions,
                                                                             @NotNull List<TypeScriptIndexSignature> stringIndexers,
                                                                             @NotNull List<TypeScriptIndexSignature> numericIndexers)
  {
    for (JSElement member : membersToImplement.keySet()) {
      if (TypeScriptUtil.isTypeScriptMethod(member)) {
        functions.putValue(JSPsiImplUtils.getNameOrComputedPropertyName((JSNamedElementBase)member, false), (JSFunction)member);
      } else if (TypeScriptUtil.isTypeScriptProperty(member)) {
        properties.putValue(JSPsiImplUtils.getNameOrComputedPropertyName((JSNamedElementBase)member, false), (JSNamedElement)member);
      } else if (member instanceof TypeScriptIndexSignature) {
        JSRecordType.IndexSignatureKind indexSignatureKind = ((TypeScriptIndexSignature)member).getIndexSignatureKind();

        if (indexSignatureKind == JSRecordType.IndexSignatureKind.STRING) {
          stringIndexers.add((TypeScriptIndexSignature)member);
        } else if (indexSignatureKind == JSRecordType.IndexSignatureKind.NUMERIC) {
          numericIndexers.add((TypeScriptIndexSignature)member);
        }
      }
    }
  }

  /**
   * Emits one indexer for all indexers of a given kind, with their annotated types adjusted for
   * generics and intersected. For example, [k: string]: A from one interface and [key: string]: B
   * from another produce [p: string] typed as A & B, unless one type absorbs the other. Indexers
   * without a type contribute nothing, and if none has a type the return annotation is omitted.
   */
  private static PsiElement addIndexerToClass(@NotNull PsiElement jsClass,
                                              @Nullable PsiElement anchor,
                                              @NotNull List<TypeScriptIndexSignature> indexers,
                                              @NotNull Map<JSElement, JSClass> interfacesForImplement,
                                              @NotNull JSRecordType.IndexSignatureKind indexSignatureKind)
  {
    if (indexers.size() == 0) {
      return anchor;
    }

    JSType returnType = getBestTypeAnnotationType(jsClass,
                                                  indexers.stream()
                                                    .filter(i -> i.getType() != null)
                                                    .map(i -> fixTypeWithBaseTypes(jsClass, interfacesForImplement, i, TypeScriptTypeParser.buildTypeFromTypeScript(i.getType())))
                                                    .collect(Collectors.toList()));

    String paramName = "p";

    // The source parameter name is kept only when there is exactly one indexer; with several, the
    // generic name "p" avoids choosing between them.
    if (indexers.size() == 1) {
      PsiElement parameterNameElement = indexers.get(0).getParameterNameElement();
      if (parameterNameElement != null) paramName = parameterNameElement.getText();
    }

    StringBuilder builder = new StringBuilder("[");
    builder.append(paramName).append(": ").append(indexSignatureKind == JSRecordType.IndexSignatureKind.NUMERIC ? "number" : "string").append("]");

    if (returnType != null) {
      String text = BaseCreateFix.getTypeText(returnType);
      if (!StringUtil.isEmpty(text)) {
        builder.append(": ").append(text);
      }
    }

    builder.append(JSCodeStyleSettings.getSemicolon(jsClass.getContainingFile()));

    return createAndAppendMember(jsClass, anchor, builder.toString());
  }

  /**
   * Merges all same-named property declarations into one member. A class gets "name: Type" ended
   * by the code-style semicolon. A literal needs a value instead, so it gets "name:
   * defaultValueText" ended by a comma, falling back to undefined when there is no type or no
   * default text. A null name inserts nothing and returns the anchor unchanged.
   */
  private static PsiElement addPropertyToClass(@NotNull PsiElement jsClass,
                                               @Nullable PsiElement anchor,
                                               @Nullable String name,
                                               @NotNull Collection<JSNamedElement> properties,
                                               @NotNull Map<JSElement, JSClass> interfacesForImplement, boolean implementAsAbstract)
  {
    if (name == null) {
      return anchor;
    }
    StringBuilder builder = new StringBuilder();
    List<JSType> types = ContainerUtil.newArrayList();
    String attributes = "";
    // Only TypeScriptPropertySignature and JSVariable declarations supply a type; other
    // declarations can still contribute attributes.
    for (JSNamedElement property : properties) {
      JSType type = null;
      if (property instanceof TypeScriptPropertySignature) {
        type = ((TypeScriptPropertySignature)property).getJSType();
      }
      else if (property instanceof JSVariable) {
        type = ((JSVariable)property).getType();
      }
      if (type != null) {
        type = fixTypeWithBaseTypes(jsClass, interfacesForImplement, property, type);
        types.add(type);
      }

      if (property instanceof JSAttributeListOwner) {
        JSAttributeList attributeList = ((JSAttributeListOwner)property).getAttributeList();
        String attributeListText = getAttributeListString(jsClass, attributeList);
        // When several declarations have attributes, the last non-empty attribute text wins.
        if (!StringUtil.isEmpty(attributeListText)) {
          attributes = attributeListText;
        }
      }
    }

    if (!StringUtil.isEmpty(attributes)) {
      builder.append(attributes).append(' ');
    }
    if (implementAsAbstract) {
      builder.append("abstract").append(' ');
    }

    builder.append(name);

    JSType type = getBestTypeAnnotationType(jsClass, types);
    if (type != null) {
      // Class fields take a type annotation, while literal properties need an initializer
      // expression, so a literal uses the type's default value text.
      String text = jsClass instanceof JSClass ? BaseCreateFix.getTypeText(type) : JSTypeUtils.defaultValueOfType(type);
      if (!StringUtil.isEmpty(text)) {
        builder.append(": ").append(text);
      }
      else if (jsClass instanceof JSObjectLiteralExpression) {
        builder.append(": ").append("undefined");
      }
    }
    else if (jsClass instanceof JSObjectLiteralExpression) {
      builder.append(": ").append("undefined");
    }

    builder.append(jsClass instanceof JSClass ? JSCodeStyleSettings.getSemicolon(jsClass.getContainingFile()) : ",");
    return createAndAppendMember(jsClass, anchor, builder.toString());
  }

  /**
   * Renders the source member's modifiers for the owner's dialect with abstract forced off, so an
   * implemented member does not inherit abstract from the declaration; abstract is added only
   * through implementAsAbstract.
   */
  @NotNull
  private static String getAttributeListString(@NotNull PsiElement jsClass, @Nullable JSAttributeList attributeList) {
    JSAttributeListWrapper wrapper = new JSAttributeListWrapper(attributeList);
    wrapper.overrideModifier(JSAttributeList.ModifierType.ABSTRACT, false);
    return wrapper.computeText(null, DialectDetector.dialectOfElement(jsClass));
  }

  /**
   * Reduces the type with getValuableType. Then, only for class owners and only when the type
   * mentions a generic parameter, it rewrites the type against the implementing class, using the
   * member's declaring class from the map as context. This is how a member typed T in a generic
   * interface receives the concrete argument the class supplies.
   */
  private static JSType fixTypeWithBaseTypes(@NotNull PsiElement jsClass,
                                             @NotNull Map<JSElement, JSClass> interfacesForImplement,
                                             JSElement property,
                                             JSType type) {
    type = JSTypeUtils.getValuableType(type);
    if (jsClass instanceof JSClass && JSTypeUtils.hasGenericParameter(type)) {
      JSClass context = interfacesForImplement.get(property);
      type = TypeScriptUtil.applyGenericsToType(type, (JSClass)jsClass, context);
    }
    return type;
  }

  /**
   * After optimizeTypeSet this returns null for no types, the single type when one remains, and
   * otherwise an intersection sourced at the anchor, because an implementation must satisfy every
   * merged declaration at once.
   */
  @Nullable
  private static JSType getBestTypeAnnotationType(@NotNull PsiElement anchor, @NotNull List<JSType> types) {
    types = optimizeTypeSet(types);
    if (types.size() == 0) {
      return null;
    }
    else if (types.size() == 1) {
      return types.get(0);
    }
    else {
      return JSIntersectionTypeImpl.getIntersectionType(types, JSTypeSourceFactory.createTypeSource(anchor, true));
    }
  }

  /**
   * Any JSAnyType makes the result just [any]. For every other type, if the current type is
   * directly assignable from an already kept type it is dropped, and each kept type that is
   * directly assignable from the current type is removed. Trace for [string | number, string]: the
   * union is kept first; then string is not assignable from the union, but the union is assignable
   * from string, so the union is removed and string is kept, giving [string]. Equal types collapse
   * to one.
   */
  @NotNull
  private static List<JSType> optimizeTypeSet(@NotNull List<JSType> types) {
    List<JSType> newTypes = ContainerUtil.newArrayListWithCapacity(types.size());
    for (JSType currentType : types) {
      if (currentType instanceof JSAnyType) {
        return ContainerUtil.createMaybeSingletonList(currentType);
      }
      boolean add = true;
      List<JSType> toRemove = ContainerUtil.newArrayList();
      for (JSType resultedType : newTypes) {
        if (currentType.isDirectlyAssignableType(resultedType, null)) {
          add = false;
          break;
        }
        else if (resultedType.isDirectlyAssignableType(currentType, null)) {
          toRemove.add(resultedType);
        }
      }
      newTypes.removeAll(toRemove);
      if (add) {
        newTypes.add(currentType);
      }
    }

    return newTypes;
  }

  /**
   * Any group reaching this method comes from the functions multimap and so is non-empty. A single
   * declaration is copied directly; several declarations with one name (overloads, or the same
   * name from different supertypes) go through doAddFunctions. A null name inserts nothing.
   */
  @Nullable
  private static PsiElement addFunctionToClass(@NotNull PsiElement jsClass,
                                               @Nullable String name,
                                               @NotNull Collection<JSFunction> functions,
                                               @NotNull Map<JSElement, JSClass> allMembers,
                                               @Nullable PsiElement anchor,
                                               boolean implementAsAbstract)
  {
    if (name == null) {
      return anchor;
    }

    assert !functions.isEmpty();
    if (functions.size() == 1) {
      JSFunction function = ContainerUtil.getFirstItem(functions);
      assert function != null;
      return addDistinctFunctionToClass(function, name, jsClass, anchor, allMembers, implementAsAbstract);
    }
    return doAddFunctions(functions, name, jsClass, anchor, allMembers, implementAsAbstract);
  }

  /**
   * For a class, each overload is first emitted as a bodiless declaration ended by a semicolon.
   * Unless the owner is ambient or the members are abstract, one implementation with a merged
   * signature follows. Trace for f(a: string): string and f(a: number, b?: boolean): number: the
   * return texts differ, so the return type becomes a union of string and number. Parameter a gets
   * the union of string and number, and b stays optional, giving f(a: string | number, b?:
   * boolean) with a body. A literal gets only the merged implementation, followed by a comma.
   */
  private static PsiElement doAddFunctions(@NotNull Collection<JSFunction> functions,
                                           @NotNull String name,
                                           @NotNull PsiElement jsClass,
                                           @Nullable PsiElement anchor,
                                           @NotNull Map<JSElement, JSClass> allMembers,
                                           boolean implementAsAbstract)
  {
    if (jsClass instanceof JSClass) {
      for (JSFunction function : functions) {
        StringBuilder result = buildSignatureText(function, jsClass, name, allMembers, implementAsAbstract);
        // An overload whose signature cannot be generated is skipped rather than aborting the
        // remaining declarations.
        if (result == null) continue;
        fixSemicolon(jsClass, result);
        PsiElement element = TypeScriptChangeUtil.createClassMemberFromText(jsClass.getProject(), result.toString());
        anchor = jsClass.addAfter(element, anchor);
      }
    }

    if (TypeScriptPsiUtil.isAmbientDeclaration(jsClass) || implementAsAbstract) {
      return anchor;
    }

    Signature signatureInfo = getParametersAndReturnType(functions, jsClass, allMembers);
    JSFunctionSignatureInfo info = new JSFunctionSignatureInfo(name);
    info.setScope(JSFunctionSignatureInfo.Scope.CLASS);
    JSAttributeList.AccessType type = signatureInfo.accessType;
    if (type != null) {
      info.setAccessType(type);
    }
    info.setReturnType(signatureInfo.returnTypeString);

    // Unnamed parameters are numbered p1, p2, … in order of appearance, counting only the unnamed
    // ones.
    int count = 1;
    for (ParameterInfo param : signatureInfo.params) {
      String parameterName = param.name;
      if (parameterName == null) {
        parameterName = "p" + count++;
      }
      // Rest takes precedence over optional, because a rest parameter cannot also carry "?".
      if (param.isRest) {
        parameterName = "... " + parameterName;
      }
      else if (param.isOptional) {
        parameterName = parameterName + "?";
      }
      info.addParameterAndType(parameterName, param.type);
    }

    StringBuilder signature = TS_SIGNATURE_GENERATOR.getSignature(info, jsClass);
    appendFunctionBody(jsClass, signatureInfo.returnType, signature, false, name);

    if (jsClass instanceof JSObjectLiteralExpression) {
      signature.append(',');
    }

    return createAndAppendMember(jsClass, anchor, signature.toString());
  }

  /**
   * Parses the text into a literal property or a class member. For a literal, a comma is added
   * before the new element when the anchor is an existing property, and always after it. A comma
   * inserted by an earlier call is not a JSProperty, so no doubled separator appears. addAfter
   * returns the inserted node, and the last one returned becomes the next anchor.
   */
  private static PsiElement createAndAppendMember(PsiElement jsClass, PsiElement anchor, String signatureText) {
    boolean isObjectLiteral = jsClass instanceof JSObjectLiteralExpression;

    PsiElement element = isObjectLiteral
                         ? JSChangeUtil.createObjectLiteralPropertyFromText(signatureText, jsClass)
                         : TypeScriptChangeUtil.createClassMemberFromText(jsClass.getProject(), signatureText);
    PsiElement comma = isObjectLiteral ? JSChangeUtil.createCommaPsiElement(jsClass) : null;

    if (isObjectLiteral && (anchor instanceof JSProperty)) {
      anchor = jsClass.addAfter(comma, anchor);
    }

    anchor = jsClass.addAfter(element, anchor);
    if (isObjectLiteral) {
      anchor = jsClass.addAfter(comma, anchor);
    }
    return anchor;
  }

  /**
   * Merges overloads position by position. The return text comes from the first overload; any
   * later mismatch turns it into "any" and clears the type. Access starts from the first function
   * and changes only from PROTECTED to PUBLIC on a mismatch, so protected followed by public gives
   * public, while public followed by private stays public. A parameter type text that differs
   * between overloads becomes null, and differing optional or rest flags become true.
   */
  @NotNull
  private static Signature getParametersAndReturnType(@NotNull Collection<JSFunction> functions,
                                                      @NotNull PsiElement jsResultClass,
                                                      @NotNull Map<JSElement, JSClass> allMembers)
  {
    Signature result = new Signature();

    List<ParameterInfo> infos = result.params;

    boolean isFirst = true;
    boolean hasTypeParametersList = false;
    int minParameterCount = Integer.MAX_VALUE;

    List<JSType> returnTypes = ContainerUtil.newArrayList();

    MultiMap<Integer, JSType> paramTypes = MultiMap.createLinked();

    for (JSFunction function : functions) {
      JSClass surroundClass = allMembers.get(function);
      JSType returnType = function.getReturnType();
      JSType fixedType = fixTypeWithBaseTypes(jsResultClass, allMembers, function, returnType);
      if (fixedType != null) {
        returnTypes.add(fixedType);
      }

      if (isFirst) {
        result.returnTypeString = BaseCreateMembersFix.getProcessedType(returnType, jsResultClass, surroundClass);
        result.returnType = returnType;
        isFirst = false;
      }
      else if (result.returnType != null) {
        String newReturnType = BaseCreateMembersFix.getProcessedType(returnType, jsResultClass, surroundClass);
        if (!StringUtil.equals(newReturnType, result.returnTypeString)) {
          result.returnTypeString = "any";
          result.returnType = null;
        }
      }
      JSAttributeList.AccessType accessType = function.getAccessType();

      if (result.accessType != accessType) {
        if (result.accessType == null) {
          result.accessType = accessType;
        }
        else if (result.accessType == JSAttributeList.AccessType.PROTECTED) {
          result.accessType = JSAttributeList.AccessType.PUBLIC;
        }
      }
      // Set once any overload declares type parameters; positions whose collected types mention a
      // generic parameter are then left untyped, since no single signature can express each
      // overload's own generics.
      if (!hasTypeParametersList && function instanceof TypeScriptFunction) {
        hasTypeParametersList = ((TypeScriptFunction)function).getTypeParameterList() != null;
      }
      JSParameterItem[] parameters = function.getParameters();

      // Tracks the shortest overload; every position past it becomes optional below, because
      // shorter overloads allow those arguments to be omitted.
      if (minParameterCount > parameters.length) minParameterCount = parameters.length;

      for (int i = 0; i < parameters.length; i++) {
        JSParameterItem parameter = parameters[i];
        ParameterInfo info = (infos.size() > i) ? infos.get(i) : null;

        JSType parameterType = getParameterType(parameter);
        JSType fixedParamType = fixTypeWithBaseTypes(jsResultClass, allMembers, function, parameterType);
        // For a rest parameter the element type is collected instead of the array type, so a union
        // of elements can be rewrapped as an array by wrapTypeDescAsRest.
        if (fixedParamType != null && parameter.isRest()) {
          fixedParamType = JSTypeUtils.getIterableComponentType(fixedParamType);
        }
        if (fixedParamType != null) {
          paramTypes.putValue(i, fixedParamType);
        }

        if (info == null) {
          info = new ParameterInfo();
          String type = BaseCreateMembersFix.getProcessedType(parameterType, jsResultClass, surroundClass);

          info.name = parameter.getName();
          info.type = type;
          info.isOptional = parameter.isOptional();
          info.isRest = parameter.isRest();

          infos.add(info);
        }
        else {
          String type = BaseCreateMembersFix.getProcessedType(parameterType, jsResultClass, surroundClass);
          if (!StringUtil.equals(type, info.type)) {
            info.type = null;
          }

          if (info.isOptional != parameter.isOptional()) {
            info.isOptional = true;
          }

          if (info.isRest != parameter.isRest()) {
            info.isRest = true;
          }
        }
      }
    }
    // Only when the overloads' return texts disagreed, the owner is a class and more than one
    // adjusted return type was collected does the return type become their union. A union that
    // still mentions a generic parameter falls back to "any".
    if (result.returnType == null) {
      if (returnTypes.size() > 1 && jsResultClass instanceof JSClass) {
        JSType union = createCompositeType(jsResultClass, returnTypes);
        boolean hasGenericParameter = JSTypeUtils.hasGenericParameter(union);
        result.returnTypeString = hasGenericParameter ? "any" : union.getTypeText(JSType.TypeTextFormat.CODE);
        result.returnType = hasGenericParameter ? null : union;
      }
    }

    int restIndex = -1;

    for (int i = 0; i < infos.size(); ++i) {
      int parameterNumber = i + 1;
      ParameterInfo info = infos.get(i);

      if (paramTypes.containsKey(i)) {
        Collection<JSType> types = paramTypes.get(i);

        if (hasTypeParametersList && types.stream().anyMatch(t -> JSTypeUtils.hasGenericParameter(t))) {
          info.type = null;
        }
        else if (info.type == null) {
          // A position whose type texts differed receives the union of all collected types,
          // wrapped as an array when the position is a rest parameter.
          info.type = createCompositeTypeText(jsResultClass, (List)types);
          if (info.isRest) {
            info.type = wrapTypeDescAsRest(info.type);
          }
        }
      }

      if (parameterNumber > minParameterCount) {
        info.isOptional = true;
      }

      // A rest parameter is only legal last. When a merged rest lands earlier, the list is
      // truncated there and the rest absorbs every later position's types. Trace for f(a: string,
      // ...r: number[]) and f(a: string, b: boolean, c: boolean): position 1 becomes rest and is
      // not last of 3, so the result is a followed by r typed as an array of the union of number
      // and boolean.
      if (info.isRest && parameterNumber != infos.size()) {
        info.type = null;
        restIndex = i;
        break;
      }
    }

    if (restIndex != -1) {
      List<ParameterInfo> newList = ContainerUtil.newArrayListWithCapacity(restIndex);
      for (int i = 0; i < restIndex; ++i) {
        newList.add(infos.get(i));
      }

      List<JSType> allTypesForRest = ContainerUtil.newArrayList();
      for (int i = restIndex; i < infos.size(); ++i) {
        if (paramTypes.containsKey(i)) {
          allTypesForRest.addAll(paramTypes.get(i));
        }
      }

      ParameterInfo rest = infos.get(restIndex);
      rest.type = wrapTypeDescAsRest(createCompositeTypeText(jsResultClass, allTypesForRest));
      newList.add(rest);

      result.params = newList;
    }
    return result;
  }

  /**
   * The parentheses keep the whole union as the element type: "(A | B)[]" rather than "A | B[]",
   * which would make only B an array.
   */
  @Nullable
  @Contract("null -> null")
  private static String wrapTypeDescAsRest(@Nullable String typeDesc) {
    if (typeDesc == null) return null;
    return '(' + typeDesc + ")[]";
  }

  @NotNull
  private static String createCompositeTypeText(@Nullable PsiElement jsResultClass, @NotNull List<JSType> types) {
    // The union is sourced at the result class and passed through optimizeTypeIfComposite before
    // its code text is taken.
    JSType union = createCompositeType(jsResultClass, types);
    String typeText = union.getTypeText(JSType.TypeTextFormat.CODE);
    return typeText;
  }

  @NotNull
  private static JSType createCompositeType(@Nullable PsiElement jsResultClass, @NotNull List<JSType> types) {
    JSType union = new JSCompositeTypeImpl(JSTypeSourceFactory.createTypeSource(jsResultClass, true), types);
    union = JSCompositeTypeImpl.optimizeTypeIfComposite(union);
    return union;
  }

  /**
   * For a single declaration, this writes the signature followed by either a body, or only a
   * semicolon when the owner is ambient or abstract, and adds a comma for a literal. If no
   * signature can be built, nothing is inserted and the anchor is returned unchanged.
   */
  @Nullable
  private static PsiElement addDistinctFunctionToClass(@NotNull JSFunction function,
                                                       @NotNull String name,
                                                       @NotNull PsiElement jsClass,
                                                       @Nullable PsiElement anchor,
                                                       @NotNull Map<JSElement, JSClass> allMembers,
                                                       boolean implementAsAbstract)
  {
    StringBuilder result = buildSignatureText(function, jsClass, name, allMembers, implementAsAbstract);
    if (result == null) return anchor;

    appendFunctionBody(jsClass, function.getReturnType(), result, implementAsAbstract, name);

    if (jsClass instanceof JSObjectLiteralExpression) {
      result.append(',');
    }

    return createAndAppendMember(jsClass, anchor, result.toString());
  }

  @Nullable
  private static StringBuilder buildSignatureText(@NotNull JSFunction function,
                                                  @NotNull PsiElement jsResultClass,
                                                  @NotNull String name,
                                                  @NotNull Map<JSElement, JSClass> allMembers,
                                                  boolean implementAsAbstract) {
    // Types are processed relative to the member's declaring class from the map, so references
    // resolve as the implementing owner sees them.
    JSClass interfaceForImplement = allMembers.get(function);
    JSFunctionSignatureInfo info = new JSFunctionSignatureInfo(name);

    if (implementAsAbstract) {
      info.setAbstract(true);
    }

    info.setScope(JSFunctionSignatureInfo.Scope.CLASS);
    info.setAccessType(function.getAccessType());

    JSParameterItem[] parameters = function.getParameters();
    // Unlike the merged path in doAddFunctions, unnamed parameters are left out here instead of
    // being given p-numbered names.
    for (JSParameterItem parameter : parameters) {
      String parameterName = parameter.getName();
      if (parameterName != null) {
        if (parameter.isRest()) {
          parameterName = "... " + parameterName;
        }
        else if (parameter.isOptional()) {
          parameterName += "?";
        }

        info.addParameterAndType(parameterName, BaseCreateMembersFix.getProcessedType(getParameterType(parameter),
                                                                                      jsResultClass, interfaceForImplement));
      }
    }

    if (function instanceof TypeScriptFunction) {
      TypeScriptFunction typeScriptFunction = (TypeScriptFunction)function;
      TypeScriptTypeParameterList list = typeScriptFunction.getTypeParameterList();
      // Type parameters are rendered only when the function declares them, with generics applied
      // for the result owner; empty text leaves the signature without a type parameter list.
      if (list != null) {
        String generics = TypeScriptUtil.buildParameterTypeListStringWithApplyingGenerics(typeScriptFunction, jsResultClass);
        if (!StringUtil.isEmpty(generics)) {
          info.setTypeParameterList(generics);
        }
      }
    }

    JSType returnType = function.getReturnType();
    info.setReturnType(BaseCreateMembersFix.getProcessedType(returnType, jsResultClass, interfaceForImplement));

    return TS_SIGNATURE_GENERATOR.getSignature(info, jsResultClass);
  }

  /**
   * Rest parameters backed by stub-based PSI read their type from the declaration itself; all
   * other parameters use getType.
   */
  @Nullable
  private static JSType getParameterType(@NotNull JSParameterItem parameter) {
    if (parameter.isRest() && parameter instanceof StubBasedPsiElementBase) {
      return TypeScriptPsiUtil.getTypeFromDeclaration((StubBasedPsiElementBase)parameter);
    }
    return parameter.getType();
  }

  /**
   * Produces a braced body filled from the template, with the closing brace on its own line. In an
   * ambient context, or when implementing as abstract, the member gets no body, only the
   * code-style semicolon.
   */
  private static void appendFunctionBody(@NotNull PsiElement jsClass,
                                         @Nullable JSType returnType,
                                         @NotNull StringBuilder builder, boolean implementAsAbstract, String name) {
    if (!TypeScriptPsiUtil.isAmbientDeclaration(jsClass) && !implementAsAbstract) {
      builder.append("{");
      appendDefaultMethodBody(jsClass, returnType, builder, name);
      builder.append("\n}");
    }
    else {
      fixSemicolon(jsClass, builder);
    }
  }

  /**
   * Fills the template with RETURN_TYPE ("any" when no type is known), DEFAULT_RETURN_VALUE (the
   * type's default value, or "undefined" when there is no type or no default) and METHOD_NAME,
   * then appends the rendered text to the builder.
   */
  public static void appendDefaultMethodBody(@NotNull PsiElement contextNode,
                                             @Nullable JSType returnType,
                                             @NotNull StringBuilder builder,
                                             @NotNull String name) {
    FileTemplate template = FileTemplateManager.getInstance(contextNode.getProject()).getCodeTemplate(ourImplementedMethodBodyTemplate);
    Properties properties = new Properties();
    properties.setProperty("RETURN_TYPE", returnType == null ? "any" : BaseCreateFix.getTypeText(returnType));
    String defaultValue = returnType != null ? JSTypeUtils.defaultValueOfType(returnType) : null;
    if (defaultValue == null) defaultValue = "undefined";
    properties.setProperty("DEFAULT_RETURN_VALUE", defaultValue);
    properties.setProperty("METHOD_NAME", name);

    builder.append(getBodyTextFromTemplate(template, properties));
  }

  /**
   * ProcessCanceledException is rethrown unchanged so that IDE cancellation propagates; any other
   * template failure is wrapped in IncorrectOperationException.
   */
  @NotNull
  public static String getBodyTextFromTemplate(@NotNull FileTemplate template, @NotNull Properties properties) {
    String bodyText;
    try {
      bodyText = template.getText(properties);
    }
    catch (ProcessCanceledException e) {
      throw e;
    }
    catch (Exception e) {
      throw new IncorrectOperationException("Failed to parse file template",e);
    }
    return bodyText;
  }

  /**
   * Appends the semicolon text from the file's JavaScript code style settings.
   */
  private static void fixSemicolon(@NotNull PsiElement context, @NotNull StringBuilder builder) {
    builder.append(JSCodeStyleSettings.getSemicolon(context.getContainingFile()));
  }

  /**
   * Appends "return undefined" followed by the code-style semicolon to the builder.
   */
  public static void appendEmptyBodyWithReturn(@NotNull PsiElement context, @NotNull StringBuilder builder) {
    fixSemicolon(context, builder.append("return undefined"));
  }
}
