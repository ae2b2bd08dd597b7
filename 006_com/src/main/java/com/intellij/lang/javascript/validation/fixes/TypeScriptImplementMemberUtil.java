/*
 * Generates TypeScript source for the members a class or object literal still lacks, parses that
 * text into PSI and inserts it after an anchor node inside the owner. The entry points build a map
 * from each missing member (TypeScriptMemberInfo) to the class that declares it, from
 * TypeScriptUtil.getUnimplementedMembers for classes or from the literal's expected type.
 * invokeOnMemberList then sorts the entries into index signatures, properties and functions and
 * inserts them in that order, each insertion returning the anchor for the next one. Overloaded
 * functions become one declaration per overload plus a single implementation whose merged
 * signature comes from getParametersAndReturnType. The member-to-class map is passed along
 * everywhere so that generic types can be rewritten relative to the target owner.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.ecmascript6.TypeScriptMemberInfo;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.generation.JSChooserElementNode;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamedElementBase;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSOptionalOwner;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeInfoOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContextualUnionType;
import com.intellij.lang.javascript.psi.types.JSRestTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.TypeScriptJSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.typescript.TypeScriptGenericDeclarationTypeImpl;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.JSFunctionSignatureInfo;
import com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator.TypeScriptFunctionSignatureGenerator;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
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
   * One shared generator turns a JSFunctionSignatureInfo into signature text for the target owner;
   * both buildSignatureText overloads end up here.
   */
  private static final TypeScriptFunctionSignatureGenerator TS_SIGNATURE_GENERATOR = new TypeScriptFunctionSignatureGenerator();

  /**
   * Name of the code template used by appendDefaultMethodBody, which fills it with the
   * RETURN_TYPE, DEFAULT_RETURN_VALUE and METHOD_NAME properties.
   */
  private static final String ourImplementedMethodBodyTemplate = "TypeScript Implemented Method Body.ts";

  /**
   * Merged signature that getParametersAndReturnType builds from several overloads and
   * buildCommonSignature renders. When overload return types disagree and cannot be unioned,
   * returnTypeString is "any" and returnType is null.
   */
  public static class Signature {
    public List<ParameterInfo> params = new ArrayList<>();
    public String returnTypeString;
    public JSType returnType;
    /**
     * Stays null until the first overload supplies its access type; when it is null,
     * buildCommonSignature leaves the access type of the signature unset.
     */
    public JSAttributeList.AccessType accessType = null;
  }

  /**
   * One parameter slot of a merged signature. A null name makes buildCommonSignature generate p1,
   * p2 and so on. A null type means the overloads gave differing types that no later step
   * replaced.
   */
  public static class ParameterInfo {
    public String name;
    public String type;
    public boolean isOptional;
    public boolean isRest;
  }

  /**
   * Anchors on the owner's "{" child token and does nothing without one. Classes get every member
   * TypeScriptUtil reports as unimplemented. Object literals get the missing members of
   * expectedType, and nothing when expectedType is null. Any other owner kind with a brace throws
   * NotImplementedError. Members are never made abstract here.
   */
  public static void implementAllMissingMembersForMemberOwner(@NotNull PsiElement memberOwner, @Nullable JSType expectedType) {
    final ASTNode anchorNode = memberOwner.getNode().findChildByType(JSTokenTypes.LBRACE);
    if (anchorNode == null) return;
    final JSClass jsClass = memberOwner instanceof JSClass ? (JSClass)memberOwner : null;
    if (jsClass != null) {
      final Map<TypeScriptMemberInfo, JSClass> members = TypeScriptUtil.getUnimplementedMembers(jsClass, false);
      invokeOnMemberList(jsClass, anchorNode, members, false);
      return;
    }
    final JSObjectLiteralExpression objectLiteral = memberOwner instanceof JSObjectLiteralExpression ? (JSObjectLiteralExpression)memberOwner : null;
    if (objectLiteral != null) {
      if (expectedType != null) {
        // includeOptional is false, so optional members of the expected type are not generated by
        // this bulk action.
        final Map<TypeScriptMemberInfo, JSClass> members = getUnimplementedMembersForLiteral(objectLiteral, expectedType, false);
        // For literals the insertion point is the literal's first child node, not the brace found
        // above.
        invokeOnMemberList(objectLiteral, objectLiteral.getFirstChild().getNode(), members, false);
      }
      return;
    }
    throw new NotImplementedError("Please implement me for: " + memberOwner.getClass());
  }

  /**
   * Narrows an expected type to the parts an object literal can implement. A JavaScript
   * evaluable-only type yields null, meaning nothing to implement. For unions, array, tuple and
   * primitive alternatives are dropped, so "Foo | string | number[]" becomes "Foo", rebuilt as a
   * contextual union for TypeScript types and as a plain union otherwise.
   */
  @Nullable
  public static JSType filterExpectedTypeForImplement(@Nullable JSType expectedType) {
    if (expectedType instanceof JSEvaluableOnlyType && expectedType.isJavaScript()) {
      return null;
    }
    // Expanding first resolves aliases and similar indirections, so the instanceof checks below
    // see the real union.
    expectedType = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(expectedType);

    if (expectedType instanceof JSUnionType || expectedType instanceof JSContextualUnionType) {
      final List<JSType> types = ((JSUnionOrIntersectionType)expectedType).getTypes();
      final List<JSType> filteredTypes = new ArrayList<>(types.size());
      for (JSType type : types) {
        if (!(type instanceof JSArrayType) && !(type instanceof JSTupleType) && !(type instanceof JSPrimitiveType)) {
          filteredTypes.add(type);
        }
      }

      // A new union is built only if something was dropped and something remains. "string |
      // number" keeps nothing, and "A | B" drops nothing, so in both cases the expanded type is
      // returned as it is.
      if (!filteredTypes.isEmpty() && filteredTypes.size() != types.size()) {
        return expectedType.isTypeScript() ? JSCompositeTypeFactory
          .createContextualUnionType(filteredTypes, expectedType.getSource()) : JSCompositeTypeFactory
          .createUnionType(expectedType.getSource(), filteredTypes);
      }
    }
    return expectedType;
  }

  /**
   * Lists the property signatures of the expected record type whose names are not yet used by the
   * literal's properties, mapping each to the class around its declaration. Index and call
   * signatures are skipped because only PropertySignature members pass the first check.
   */
  @NotNull
  public static Map<TypeScriptMemberInfo, JSClass> getUnimplementedMembersForLiteral(@NotNull JSObjectLiteralExpression objectLiteral,
                                                                                     @NotNull JSType expectedType,
                                                                                     boolean includeOptional) {
    final JSType filteredType = filterExpectedTypeForImplement(expectedType);
    if (filteredType == null) return Collections.emptyMap();
    final JSRecordType recordType = filteredType.asRecordType();
    final Map<TypeScriptMemberInfo, JSClass> members = new HashMap<>();

    // Properties whose getName() is null are left out, so they never hide a member of the expected
    // type.
    final Set<String> propNames = Arrays.stream(objectLiteral.getProperties()).map(
      (p) -> p.getName()
    ).filter((n) -> n != null).collect(Collectors.toSet());

    for (JSRecordType.TypeMember prop : recordType.getTypeMembers()) {
      if (!(prop instanceof JSRecordType.PropertySignature)) continue;
      if (propNames.contains(((JSRecordType.PropertySignature)prop).getMemberName())) continue;

      final JSRecordType.MemberSource source = prop.getMemberSource();

      // When the member has no declaring elements, an implicit property element is synthesized
      // from its name and type and anchored at the record type's source element. If that source
      // element is null as well, the member is skipped entirely.
      if (source.isEmpty()) {
        PsiElement sourceElement = recordType.getSource().getSourceElement();
        if (sourceElement != null) {
          members.put(TypeScriptMemberInfo
                        .create(prop, new JSLocalImplicitElementImpl(((JSRecordType.PropertySignature)prop).getMemberName(),
                                                                     ((JSRecordType.PropertySignature)prop).getJSType(), sourceElement,
                                                                     JSImplicitElement.Type.Property)),
                      JSResolveUtil.getClassOfContext(sourceElement));
        }
        continue;
      }

      for (PsiElement singleElement : source.getAllSourceElements()) {
        // Optional declarations are dropped unless includeOptional is set. Elements that are not
        // JSOptionalOwner always pass this check.
        if (!includeOptional && singleElement instanceof JSOptionalOwner && ((JSOptionalOwner)singleElement).isOptional()) continue;

        // A declared function adds one entry per overload signature. These all share a name, so
        // invokeOnMemberList groups them and doAddFunctions merges them.
        if (singleElement instanceof TypeScriptFunction) {
          for (JSFunctionItem item : TypeScriptPsiUtil.getAllOverloadSignatures(((TypeScriptFunction)singleElement))) {
            members.put(TypeScriptMemberInfo.create(prop, item), JSResolveUtil.getClassOfContext(item));
          }
        }
        else {
          members.put(TypeScriptMemberInfo.create(prop, (JSElement)singleElement), JSResolveUtil.getClassOfContext(singleElement));
        }
      }
    }

    return members;
  }

  /**
   * Fills a member chooser with every unimplemented member of a class or literal, optional ones
   * included. A null container, a literal without a contextual expected type, or any other
   * container adds nothing. The filter sees the member's own element before it is wrapped.
   */
  public static void addUnimplementedMemberCandidates(@Nullable final PsiElement memberContainer,
                                                      @NotNull Collection<? super JSChooserElementNode> candidates,
                                                      @NotNull Predicate<? super JSElement> filter) {

    Map<TypeScriptMemberInfo, JSClass> members = null;
    if (memberContainer instanceof JSClass) {
      members = TypeScriptUtil.getUnimplementedMembers((JSClass)memberContainer, true);
    }
    else if (memberContainer instanceof JSObjectLiteralExpression) {
      final JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)memberContainer,
                                                                                    JSExpectedTypeKind.CONTEXTUAL);
      members = expectedType == null ? null : getUnimplementedMembersForLiteral((JSObjectLiteralExpression)memberContainer, expectedType, true);
    }

    if (members == null) return;

    for (final Map.Entry<TypeScriptMemberInfo, JSClass> pair : members.entrySet()) {
      final JSElement key = pair.getKey().getElement();
      if (!filter.test(key)) continue;

      // Entries built from a record type member carry that member. When the member maps to exactly
      // one element, that element is shown; otherwise the entry's own element is shown.
      if (pair.getKey().getMember() != null) {
        Collection<PsiElement> elements = QualifiedItemProcessor.getElementsForTypeMember(pair.getKey().getMember(), key, true);
        candidates.add(JSChooserElementNode.create(elements.size() == 1 ? elements.iterator().next() : key));
      }
      else {
        candidates.add(JSChooserElementNode.create(key));
      }
    }
  }

  /**
   * Implements only the members in toImplement. A null anchorNode means inserting right after the
   * owner's "{". Literal owners need a contextual expected type, include optional members (the
   * user may have chosen them) and are never made abstract. Other owner kinds throw
   * NotImplementedError.
   */
  public static void implementMembersForMemberOwner(@NotNull final PsiElement memberOwner,
                                                    @NotNull Set<? extends JSNamedElement> toImplement,
                                                    @Nullable ASTNode anchorNode, boolean implementAsAbstract) {
    // A caller-supplied anchor is first moved back over trailing whitespace and comments.
    anchorNode = fixAnchorNode(memberOwner, anchorNode);
    if (anchorNode == null) return;

    if (memberOwner instanceof JSClass) {
      doImplementMembers(memberOwner, toImplement, anchorNode, TypeScriptUtil.getUnimplementedMembers((JSClass)memberOwner, false), implementAsAbstract);
    }
    else if (memberOwner instanceof JSObjectLiteralExpression) {
      final JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)memberOwner,
                                                                                    JSExpectedTypeKind.CONTEXTUAL);
      if (expectedType != null) {
        // includeOptional is true here, unlike the bulk path, so chosen optional members still
        // find their entry in the map.
        doImplementMembers(memberOwner, toImplement, anchorNode, getUnimplementedMembersForLiteral((JSObjectLiteralExpression)memberOwner, expectedType, true), false);
      }
    }
    else {
      throw new NotImplementedError("Please implement me for " + memberOwner.getClass());
    }
  }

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
   * Mutates the members map so it holds exactly the chosen elements. Entries for elements outside
   * toImplement are removed, and chosen elements with no entry are added with a null member and
   * the class of their context. The surviving entries keep their record member and declaring
   * class, which later steps use for generics.
   */
  private static void doImplementMembers(@NotNull PsiElement jsClass,
                                         @NotNull Set<? extends JSNamedElement> toImplement,
                                         @NotNull ASTNode anchorNode,
                                         Map<TypeScriptMemberInfo, JSClass> members,
                                         boolean implementAsAbstract) {
    // Iterating over a copy of the keys lets entries be removed from the map inside the loop.
    final List<TypeScriptMemberInfo> keySet = new ArrayList<>(members.keySet());
    for (TypeScriptMemberInfo element : keySet) {
      final JSElement jsElement = element.getElement();
      if (jsElement instanceof JSNamedElement && toImplement.contains(jsElement)) continue;
      members.remove(element);
    }

    // A new key is added only when no equal key already exists, so an element reported by the
    // owner keeps its richer original entry.
    for (JSElement element : toImplement) {
      final TypeScriptMemberInfo info = TypeScriptMemberInfo.create(null, element);
      if (!members.containsKey(info)) {
        members.put(info, JSResolveUtil.getClassOfContext(element));
      }
    }

    invokeOnMemberList(jsClass, anchorNode, members, implementAsAbstract);
  }

  /**
   * Groups the members, then inserts index signatures (classes only, numeric before string),
   * properties and functions. Each add method returns the inserted element, which becomes the
   * anchor for the next one, so generated members appear consecutively after the original anchor.
   * The key-ordered multimaps keep names sorted, which fixes the output order.
   */
  private static void invokeOnMemberList(@NotNull PsiElement jsClass,
                                         @NotNull ASTNode anchorNode,
                                         @NotNull Map<TypeScriptMemberInfo, JSClass> members,
                                         boolean implementAsAbstract) {
    final MultiMap<String, TypeScriptMemberInfo> properties = new ContainerUtil.KeyOrderedMultiMap<>();
    final MultiMap<String, TypeScriptMemberInfo> functions = new ContainerUtil.KeyOrderedMultiMap<>();
    final List<TypeScriptMemberInfo> stringIndexers = new ArrayList<>();
    final List<TypeScriptMemberInfo> numericIndexers = new ArrayList<>();

    collectPropertiesFunctionsAndIndexersForImplementation(members, properties, functions, stringIndexers, numericIndexers);

    PsiElement anchor = anchorNode.getPsi();

    if (jsClass instanceof JSClass) {
      anchor = addIndexerToClass(jsClass, anchor, numericIndexers, members, JSRecordType.IndexSignatureKind.NUMERIC);
      anchor = addIndexerToClass(jsClass, anchor, stringIndexers, members, JSRecordType.IndexSignatureKind.STRING);
    }
    for (Map.Entry<String, Collection<TypeScriptMemberInfo>> entry : properties.entrySet()) {
      anchor = addPropertyToClass(jsClass, anchor, entry.getKey(), entry.getValue(), members, implementAsAbstract);
    }

    for (Map.Entry<String, Collection<TypeScriptMemberInfo>> entry : functions.entrySet()) {
      anchor = addFunctionToClass(jsClass, entry.getKey(), entry.getValue(), members, anchor, implementAsAbstract);
    }

    // Literal members are emitted with a trailing comma, so the last one leaves a comma before the
    // closing brace that this call removes.
    fixRedundantTrailingComma(jsClass);
  }

  /**
   * Only object literals are touched. It starts from the sibling before the literal's last child,
   * skips whitespace and comments, and deletes that node if it is a ",". For example, "{a:
   * undefined,}" becomes "{a: undefined}".
   */
  private static void fixRedundantTrailingComma(@NotNull PsiElement jsClass) {
    if (jsClass instanceof JSObjectLiteralExpression) {
      PsiElement child = jsClass.getLastChild();
      if (child != null) child = child.getPrevSibling();
      while (child != null && TreeUtil.isWhitespaceOrComment(child.getNode())) {
        child = child.getPrevSibling();
      }

      if (child == null || !",".equals(child.getText())) return;
      jsClass.deleteChildRange(child, child);
    }
  }

  /**
   * Sorts members by the kind of their element. Methods and properties are grouped by name or
   * computed name, so overloads and same-named declarations from several interfaces land together.
   * Index signatures are split by kind. Elements of any other kind, and index signatures of other
   * kinds, are ignored.
   */
  private static void collectPropertiesFunctionsAndIndexersForImplementation(@NotNull Map<TypeScriptMemberInfo, JSClass> membersToImplement,
                                                                             @NotNull MultiMap<String, TypeScriptMemberInfo> properties,
                                                                             @NotNull MultiMap<String, TypeScriptMemberInfo> functions,
                                                                             @NotNull List<TypeScriptMemberInfo> stringIndexers,
                                                                             @NotNull List<TypeScriptMemberInfo> numericIndexers) {
    for (TypeScriptMemberInfo member : membersToImplement.keySet()) {
      if (TypeScriptUtil.isTypeScriptMethod(member.getElement())) {
        // The name may be null; addFunctionToClass and addPropertyToClass then return the anchor
        // unchanged.
        functions.putValue(JSPsiImplUtils.getNameOrComputedPropertyName((JSNamedElementBase)member.getElement(), false), member);
      }
      else if (TypeScriptUtil.isTypeScriptProperty(member.getElement()) ||
               member.getElement() instanceof JSLocalImplicitElementImpl ||
               member.getElement() instanceof JSProperty) {
        properties.putValue(JSPsiImplUtils.getNameOrComputedPropertyName((JSNamedElementBase)member.getElement(), false), member);
      }
      else if (member.getElement() instanceof TypeScriptIndexSignature) {
        final JSRecordType.IndexSignatureKind indexSignatureKind =
          ((TypeScriptIndexSignature)member.getElement()).getIndexSignatureKind();
        if (indexSignatureKind == JSRecordType.IndexSignatureKind.STRING) {
          stringIndexers.add(member);
        }
        else if (indexSignatureKind == JSRecordType.IndexSignatureKind.NUMERIC) {
          numericIndexers.add(member);
        }
      }
    }
  }

  /**
   * Merges all index signatures of one kind into a single one. Its value type is the best
   * annotation over their declared types after generic fixing. Its parameter name is taken from
   * the sole indexer, or is "p" when several are merged. For example, one "[key: string]: number"
   * yields "[key: string]: number" plus the code-style semicolon.
   */
  private static PsiElement addIndexerToClass(@NotNull PsiElement jsClass,
                                              @Nullable PsiElement anchor,
                                              @NotNull List<TypeScriptMemberInfo> indexers,
                                              @NotNull Map<TypeScriptMemberInfo, JSClass> interfacesForImplement,
                                              @NotNull JSRecordType.IndexSignatureKind indexSignatureKind) {
    if (indexers.size() == 0) {
      return anchor;
    }

    // Indexers without a declared value type contribute nothing. If none has one, the signature is
    // emitted without a value annotation.
    JSType returnType = getBestTypeAnnotationType(jsClass,
                                                  indexers.stream().filter(i -> ((TypeScriptIndexSignature)i.getElement()).getType() != null).map(i -> fixTypeWithBaseTypes(
                                                    jsClass,
                                                    interfacesForImplement,
                                                    i,
                                                    ((TypeScriptIndexSignature)i.getElement()).getType().getJSType())).collect(
                                                    Collectors.toList()));
    String paramName = "p";

    if (indexers.size() == 1) {
      PsiElement parameterNameElement = ((TypeScriptIndexSignature)indexers.get(0).getElement()).getParameterNameElement();
      if (parameterNameElement != null) {
        paramName = parameterNameElement.getText();
      }
    }

    StringBuilder builder = new StringBuilder("[");
    builder.append(paramName);
    builder.append(": ");
    builder.append(indexSignatureKind == JSRecordType.IndexSignatureKind.NUMERIC ? "number" : "string");
    builder.append("]");

    // An empty type text also leaves the annotation out, so the signature is never left with a
    // dangling ": ".
    if (returnType != null) {
      String text = BaseCreateFix.getTypeText(returnType, jsClass);
      if (!StringUtil.isEmpty(text)) {
        builder.append(": ").append(text);
      }
    }
    builder.append(JSCodeStyleSettings.getSemicolon(jsClass));

    return createAndAppendMember(jsClass, anchor, builder.toString());
  }

  /**
   * Emits one member for every declaration sharing this name. Attribute text comes from the last
   * declaration that produces any. A getter is made only when every declaration is a getter. A
   * function-typed value becomes a method, and anything else becomes a field. Fields get a type
   * annotation in classes and a default value in literals. The returned element is the next
   * anchor, and a null name inserts nothing.
   */
  public static PsiElement addPropertyToClass(@NotNull PsiElement jsClass,
                                              @Nullable PsiElement anchor,
                                              @Nullable String name,
                                              @NotNull Collection<TypeScriptMemberInfo> properties,
                                              @NotNull Map<TypeScriptMemberInfo, JSClass> interfacesForImplement,
                                              boolean implementAsAbstract) {
    if (name == null) {
      return anchor;
    }

    StringBuilder builder = new StringBuilder();
    List<JSType> types = new ArrayList<>();
    String attributes = "";
    boolean hasGetter = false;
    boolean hasNonGetter = false;

    for (TypeScriptMemberInfo propertyInfo : properties) {
      JSType type = null;
      JSElement property = propertyInfo.getElement();
      if (property instanceof JSTypeInfoOwner) {
        type = ((JSTypeInfoOwner)property).getJSType();
      }
      if (type != null) {
        // Each declared type is rewritten relative to the target owner through its declaring class
        // before the types are combined.
        type = fixTypeWithBaseTypes(jsClass, interfacesForImplement, propertyInfo, type);
        types.add(type);
      }
      // An implicit element is replaced by its context so the getter and attribute checks look at
      // the real declaration. If that context is not a JSElement, the property becomes null and
      // counts as a non-getter.
      if (property instanceof JSImplicitElement) {
        property = ObjectUtils.tryCast(property.getContext(), JSElement.class);
      }
      final boolean isGetter = property instanceof JSFunction && ((JSFunction)property).isGetProperty();
      hasGetter |= isGetter;
      hasNonGetter |= !isGetter;

      if (property instanceof JSAttributeListOwner) {
        String attributeListText = getAttributeListString(jsClass, (JSAttributeListOwner)property);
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

    // A getter "get x()" in one interface and a field "x: number" in another make hasNonGetter
    // true, so a plain property is generated.
    final boolean shouldCreateGetter = hasGetter && !hasNonGetter;
    if (shouldCreateGetter) {
      builder.append("get ");
    }

    builder.append(name);

    // Several declared types are pruned and intersected by getBestTypeAnnotationType. The expanded
    // form is used only to detect a function type, while the unexpanded type is what gets printed.
    final JSType type = getBestTypeAnnotationType(jsClass, types);
    final JSType expanded = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    // A property such as "cb: (a: string) => void" is therefore generated as the method "cb(a:
    // string): void" with a body.
    boolean createFunction = !shouldCreateGetter && expanded instanceof JSFunctionType;

    if (createFunction) {
      appendFunctionByType(jsClass, name, implementAsAbstract, builder, (JSFunctionType)expanded);

      return createAndAppendMember(jsClass, anchor, builder.toString());
    }
    else if (shouldCreateGetter) {
      builder.append("()");

      String text = getParameterTypeText(jsClass, type);
      if (!StringUtil.isEmpty(text)) {
        builder.append(": ").append(text);
      }

      appendFunctionBody(jsClass, type, builder, implementAsAbstract, name);

      return createAndAppendMember(jsClass, anchor, builder.toString());
    }

    if (type != null) {
      // Classes get the type text as an annotation, as in "x: number". Literals get the default
      // value text of the expanded type as the initializer, falling back to "undefined" when that
      // text is empty.
      String text = jsClass instanceof JSClass ? BaseCreateFix.getTypeText(type, jsClass) : JSRefactoringUtil.defaultValueOfType(expanded);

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

    // Class fields end with the code-style semicolon and literal properties end with a comma,
    // which fixRedundantTrailingComma trims from the last one.
    builder.append((jsClass instanceof JSClass) ? JSCodeStyleSettings.getSemicolon(jsClass) : ",");

    return createAndAppendMember(jsClass, anchor, builder.toString());
  }

  /**
   * Appends a method built from a function type: generic parameter names such as "<T,U>" when the
   * dialect supports generics, the parameter list, a return annotation and the body or semicolon
   * from appendFunctionBody. Unnamed parameters are named "p" plus their zero-based position.
   */
  private static void appendFunctionByType(@NotNull PsiElement jsClass,
                                           @NotNull String name,
                                           boolean implementAsAbstract,
                                           StringBuilder builder,
                                           JSFunctionType expanded) {
    if (expanded instanceof TypeScriptJSFunctionTypeImpl) {
      List<TypeScriptGenericDeclarationTypeImpl> declarations = ((TypeScriptJSFunctionTypeImpl)expanded).getGenericDeclarations();
      if (!declarations.isEmpty() && DialectDetector.hasFeature(jsClass, JSLanguageFeature.GENERICS)) {
        builder.append("<");

        for (int i = 0; i < declarations.size(); i++) {
          if (i > 0) builder.append(",");
          builder.append(declarations.get(i).getName());
        }

        builder.append(">");
      }
    }

    builder.append("(");

    @NotNull final List<JSParameterTypeDecorator> parameters = expanded.getParameters();

    // Starting at -1 makes the pre-increment give 0 for the first parameter. The same counter also
    // numbers the generated parameter names.
    int i = -1;

    for (JSParameterTypeDecorator parameter : parameters) {

      if (++i > 0) {
        builder.append(", ");
      }

      JSType inferredType = parameter.getInferredType();

      // A rest parameter whose type is a tuple is spread into one ordinary parameter per tuple
      // element. For "(a: string, ...r: [number, boolean])", with no declared names for the tuple
      // elements, the output is "(a: string, p1: number, p2: boolean)".
      if (inferredType instanceof JSRestTypeImpl) {
        JSType iterableType = ((JSRestTypeImpl)inferredType).getIterableType();
        if (iterableType instanceof JSTupleType) {
          // the separator before the first tuple member has already been appended above
          boolean firstTupleMember = true;
          for (JSType jsType : ((JSTupleType)iterableType).getTypes()) {
            if (!firstTupleMember) {
              builder.append(", ");
            }
            firstTupleMember = false;

            final PsiElement sourceElement = jsType.getSourceElement();
            final PsiElement parent = sourceElement == null ? null : sourceElement.getParent();

            // A tuple element keeps the name of the parameter declaring its type when one exists.
            builder.append((String)ObjectUtils.coalesce((parent instanceof JSParameter ? ((JSParameter)parent).getName() : null), "p" + i));

            String text = getParameterTypeText(jsClass, jsType);
            if (!StringUtil.isEmpty(text)) {
              builder.append(": ").append(text);
            }

            // The counter advances per tuple element so generated names stay distinct.
            i++;
          }
          // This break leaves the whole parameter loop; the rest parameter has already been
          // written as its spread elements.
          break;
        }
      }

      builder.append((String)ObjectUtils.coalesce(parameter.getName(), "p" + i));

      String text = getParameterTypeText(jsClass, inferredType);
      if (!StringUtil.isEmpty(text)) {
        builder.append(": ").append(text);
      }
    }

    builder.append(")");

    JSType returnType = expanded.getReturnType();

    String text = getParameterTypeText(jsClass, returnType);
    if (!StringUtil.isEmpty(text)) {
      builder.append(": ").append(text);
    }

    appendFunctionBody(jsClass, returnType, builder, implementAsAbstract, name);
  }

  @Nullable
  private static String getParameterTypeText(@NotNull PsiElement jsClass, JSType inferredType) {
    return inferredType == null ? null : BaseCreateFix.getTypeText(inferredType, jsClass);
  }

  @NotNull
  private static String getAttributeListString(@NotNull PsiElement jsClass, @NotNull JSAttributeListOwner attributeListOwner) {
    if (jsClass instanceof JSObjectLiteralExpression) {
      JSAttributeList list = attributeListOwner.getAttributeList();
      return list != null && list.hasModifier(JSAttributeList.ModifierType.ASYNC) ? "async " : "";
    }

    JSAttributeListWrapper wrapper = new JSAttributeListWrapper(attributeListOwner);

    wrapper.overrideModifier(JSAttributeList.ModifierType.ABSTRACT, false);

    return wrapper.computeText(attributeListOwner, DialectDetector.dialectOfElement(jsClass), true);
  }

  /**
   * Rewrites generic references in a member's type relative to the target owner, using the class
   * recorded for that member in the map.
   */
  private static JSType fixTypeWithBaseTypes(@NotNull PsiElement jsClass,
                                             @NotNull Map<TypeScriptMemberInfo, JSClass> interfacesForImplement,
                                             TypeScriptMemberInfo property,
                                             JSType type) {
    return BaseCreateMembersFix.fixGenericsByOwner(type, jsClass, interfacesForImplement.get(property));
  }

  /**
   * Prunes the types to the narrowest distinct ones and then returns null for none, the type
   * itself for one, and an intersection sourced at the anchor for several.
   */
  @Nullable
  private static JSType getBestTypeAnnotationType(@NotNull PsiElement anchor, @NotNull List<JSType> types) {
    types = optimizeTypeSet(types, anchor);

    if (types.size() == 0) {
      return null;
    }
    else if (types.size() == 1) {
      return types.get(0);
    }

    return JSCompositeTypeFactory.createIntersectionType(types, JSTypeSourceFactory.createTypeSource(anchor, true));
  }

  /**
   * Keeps only the most derived types, and any "any" type makes the result just that type. Tracing
   * [Animal, Dog] where Dog extends Animal: Animal is added; Dog is not wider than Animal, but
   * Animal accepts Dog, so Animal is removed and Dog added, giving [Dog]. Unrelated types all
   * survive.
   */
  @NotNull
  private static List<JSType> optimizeTypeSet(@NotNull List<JSType> types, @NotNull PsiElement contextElement) {
    List<JSType> newTypes = new ArrayList<>(types.size());
    // The comparison context is cached per context element, so the repeated assignability checks
    // reuse earlier work.
    ProcessingContext context = JSTypeComparingContextService.getProcessingContextWithCache(contextElement);

    for (JSType currentType : types) {
      if (currentType instanceof JSAnyType) {
        return ContainerUtil.createMaybeSingletonList(currentType);
      }

      //'currentType' param an instance of union type or base class of new type
      //'resultType' param an instance of union type or derived class of old type

      boolean add = true;
      List<JSType> toRemove = new ArrayList<>();

      for (JSType resultedType : newTypes) {
        // isDirectlyAssignableType asks whether the argument can be assigned to the receiver. A
        // kept type that is already narrower than currentType makes currentType redundant.
        if (currentType.isDirectlyAssignableType(resultedType, context)) {
          add = false;
          break;
        }
        else if (resultedType.isDirectlyAssignableType(currentType, context)) {
          toRemove.add(resultedType);
        }
      }

      // Removals happen after the inner loop so newTypes is not modified while it is being
      // iterated.
      newTypes.removeAll(toRemove);

      if (add) {
        newTypes.add(currentType);
      }
    }

    return newTypes;
  }

  /**
   * Dispatches one name's function declarations. A null name inserts nothing. The group is never
   * empty because it comes from a multimap entry. A single declaration is copied directly, and
   * several are treated as overloads.
   */
  @Nullable
  private static PsiElement addFunctionToClass(@NotNull PsiElement jsClass,
                                               @Nullable String name,
                                               @NotNull Collection<TypeScriptMemberInfo> functions,
                                               @NotNull Map<TypeScriptMemberInfo, JSClass> allMembers,
                                               @Nullable PsiElement anchor,
                                               boolean implementAsAbstract) {
    if (name == null) {
      return anchor;
    }
    assert !functions.isEmpty();

    if (functions.size() == 1) {
      final TypeScriptMemberInfo function = ContainerUtil.getFirstItem(functions);
      assert function != null;
      return addDistinctFunctionToClass(function, name, jsClass, anchor, allMembers, implementAsAbstract);
    }
    else {
      return doAddFunctions(functions, name, jsClass, anchor, allMembers, implementAsAbstract);
    }
  }

  /**
   * Classes get every overload as a signature-only declaration ending in a semicolon; overloads
   * whose text is null or fails to parse are skipped. Unless the owner is ambient or the members
   * are abstract, one implementation with the merged signature follows. Literals get only that
   * implementation, followed by a comma.
   */
  private static PsiElement doAddFunctions(@NotNull Collection<TypeScriptMemberInfo> functions,
                                           @NotNull String name,
                                           @NotNull PsiElement jsClass,
                                           @Nullable PsiElement anchor,
                                           @NotNull Map<TypeScriptMemberInfo, JSClass> allMembers,
                                           boolean implementAsAbstract) {

    if (jsClass instanceof JSClass) {
      for (TypeScriptMemberInfo function : functions) {
        StringBuilder result = buildSignatureText(function, jsClass, name, allMembers, implementAsAbstract);
        if (result == null) continue;

        fixSemicolon(jsClass, result);

        PsiElement element = JSChangeUtil.createClassMemberPsiFromTextWithContext(result.toString(), jsClass, PsiElement.class);
        if (element == null) continue;

        // Each overload becomes the new anchor, so the overloads keep their order and the
        // implementation comes after the last one.
        anchor = jsClass.addAfter(element, anchor);
      }
    }

    if (!TypeScriptPsiUtil.isAmbientDeclaration(jsClass) && !implementAsAbstract) {
      Signature signatureInfo = getParametersAndReturnType(functions, jsClass, allMembers);
      StringBuilder signature = buildCommonSignature(name, jsClass, signatureInfo);

      appendFunctionBody(jsClass, signatureInfo.returnType, signature, false, name);

      if (jsClass instanceof JSObjectLiteralExpression) {
        signature.append(',');
      }

      return createAndAppendMember(jsClass, anchor, signature.toString());
    }
    else {
      return anchor;
    }
  }

  /**
   * Renders a merged Signature in class scope. Only unnamed parameters consume the counter, so
   * they become p1, p2 and so on, one-based. A rest parameter gets a "... " prefix and an optional
   * one a "?" suffix, with rest taking precedence when both flags are set.
   */
  public static StringBuilder buildCommonSignature(@NotNull String name, @NotNull PsiElement jsClass, Signature signatureInfo) {
    JSFunctionSignatureInfo info = new JSFunctionSignatureInfo(name);
    info.setScope(JSFunctionSignatureInfo.Scope.CLASS);

    final JSAttributeList.AccessType type = signatureInfo.accessType;
    if (type != null) {
      info.setAccessType(type);
    }

    info.setReturnType(signatureInfo.returnTypeString);

    int count = 1;

    for (ParameterInfo param : signatureInfo.params) {
      String parameterName = param.name;
      if (parameterName == null) {
        parameterName = "p" + (count++);
      }
      if (param.isRest) {
        parameterName = "... " + parameterName;
      }
      else if (param.isOptional) {
        parameterName = parameterName + "?";
      }
      info.addParameterAndType(parameterName, param.type);
    }

    return buildSignatureText(jsClass, info);
  }

  /**
   * Parses the text as a literal property or as a class member in the owner's context, and asserts
   * that parsing succeeded. It then inserts the element after the anchor, or into the body for
   * interfaces, and returns the inserted element as the next anchor.
   */
  private static PsiElement createAndAppendMember(PsiElement jsClass, PsiElement anchor, String signatureText) {
    boolean isObjectLiteral = jsClass instanceof JSObjectLiteralExpression;

    PsiElement element = isObjectLiteral
                         ? JSChangeUtil.createObjectLiteralPropertyFromText(signatureText, jsClass)
                         : JSChangeUtil.createClassMemberPsiFromTextWithContext(signatureText, jsClass, PsiElement.class);
    assert element != null;

    PsiElement nextElement = PsiTreeUtil.skipWhitespacesForward(anchor);
    // When an end-region comment follows the anchor, the member goes after that comment.
    if (JSRefactoringUtil.isEndRegionComment(nextElement)) {
      anchor = nextElement;
    }

    anchor = jsClass instanceof TypeScriptInterface
             ? ((TypeScriptInterface)jsClass).getBody().addAfter(element, anchor)
             : jsClass.addAfter(element, anchor);

    return anchor;
  }

  /**
   * Merges overloads into one implementation signature. Return type: the first overload's text is
   * kept until another differs, which gives "any"; for classes a union of all return types then
   * replaces it. Access: protected plus another access type yields public. Per slot, differing
   * types are replaced by their union, differing optional or rest flags become true, and slots
   * past the shortest overload become optional. For example, "f(a: string): string" and "f(a:
   * number, b?: boolean): number" give "f(a: string | number, b?: boolean): string | number".
   */
  @NotNull
  public static Signature getParametersAndReturnType(@NotNull Collection<? extends TypeScriptMemberInfo> functions,
                                                        @NotNull PsiElement jsResultClass,
                                                        @NotNull Map<TypeScriptMemberInfo, JSClass> allMembers) {
    Signature result = new Signature();

    List<ParameterInfo> infos = result.params;
    boolean isFirst = true;
    boolean hasTypeParametersList = false;
    // Starts at the largest int so the first overload's parameter count always replaces it.
    int minParameterCount = Integer.MAX_VALUE;
    List<JSType> returnTypes = new ArrayList<>();
    MultiMap<Integer, JSType> paramTypes = MultiMap.createLinked();

    for (TypeScriptMemberInfo functionInfo : functions) {
      JSClass surroundClass = allMembers.get(functionInfo);
      JSFunction function = (JSFunction)functionInfo.getElement();

      JSType returnType = function.getReturnType();
      JSType fixedType = fixTypeWithBaseTypes(jsResultClass, allMembers, functionInfo, returnType);
      if (fixedType != null) returnTypes.add(fixedType);

      if (isFirst) {
        result.returnTypeString = BaseCreateMembersFix.getProcessedType(returnType, jsResultClass, surroundClass);
        result.returnType = returnType;
        isFirst = false;
      }
      else if (result.returnType != null) {
        String newReturnType = BaseCreateMembersFix.getProcessedType(returnType, jsResultClass, surroundClass);
        if (!StringUtil.equals(newReturnType, result.returnTypeString)) {
          // Once returnType is null, later overloads skip this comparison, so the result stays
          // "any" until the union step after the loop.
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

      // This records whether any overload declares its own type parameters; such a type parameter
      // cannot be named in the merged signature.
      if (!hasTypeParametersList && function instanceof TypeScriptFunction) {
        hasTypeParametersList = ((TypeScriptFunction)function).getTypeParameterList() != null;
      }

      final JSParameterListElement[] parameters = function.getParameters();

      if (minParameterCount > parameters.length) {
        minParameterCount = parameters.length;
      }

      for (int i = 0; i < parameters.length; i++) {
        final JSParameterListElement parameter = parameters[i];
        // The first overload that reaches slot i creates its ParameterInfo, including the name;
        // later overloads only widen it.
        ParameterInfo info = infos.size() > i ? infos.get(i) : null;

        JSType parameterType = getParameterType(parameter);
        JSType fixedParamType = fixTypeWithBaseTypes(jsResultClass, allMembers, functionInfo, parameterType);

        // A rest parameter's declared array type is reduced to its element type here, and
        // wrapTypeDescAsRest adds the array form back later.
        if (fixedParamType != null && parameter.isRest()) {
          fixedParamType = JSTypeUtils.getIterableComponentType(fixedParamType, false, true);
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

    // The union is built only for classes and only when at least two return types were known. A
    // union containing another declaration's generic parameter falls back to "any".
    if (result.returnType == null && returnTypes.size() > 1 && jsResultClass instanceof JSClass) {
      JSType union = createCompositeType(jsResultClass, returnTypes);

      boolean hasGenericParameter = JSTypeUtils.hasForeignGenericParameter(union);
      result.returnTypeString = hasGenericParameter ? "any" : union.getTypeText(JSType.TypeTextFormat.CODE);
      result.returnType = hasGenericParameter ? null : union;
    }

    int restIndex = -1;

    for (int i = 0; i < infos.size(); i++) {
      int parameterNumber = i + 1;

      ParameterInfo info = infos.get(i);

      if (paramTypes.containsKey(i)) {
        Collection<JSType> types = paramTypes.get(i);
        // When a slot's types mention a foreign generic parameter and some overload has type
        // parameters, the slot is left untyped rather than naming a type parameter that does not
        // exist in the implementation.
        if (hasTypeParametersList && types.stream().anyMatch(t -> JSTypeUtils.hasForeignGenericParameter(t))) {
          info.type = null;
        }
        else if (info.type == null) {
          info.type = createCompositeTypeText(jsResultClass, ((List<JSType>)types));
          if (info.isRest) {
            info.type = wrapTypeDescAsRest(info.type);
          }
        }
      }

      // Slots that some overload does not have become optional. With overloads of one and two
      // parameters, slot two is optional.
      if (parameterNumber > minParameterCount) {
        info.isOptional = true;
      }

      // A rest flag on a slot that is not the last one turns that slot into a single rest
      // parameter absorbing all later slots. For example, "(...xs: number[])" merged with "(a:
      // string, b: boolean)" gives "(...xs: (number | string | boolean)[])".
      if (info.isRest && parameterNumber != infos.size()) {
        info.type = null;
        restIndex = i;
        break;
      }
    }

    // The rebuilt list keeps the slots before restIndex and adds the rest slot last, typed with
    // the union of every slot from restIndex on.
    if (restIndex != -1) {
      List<ParameterInfo> newList = new ArrayList<>(restIndex);
      for (int i = 0; i < restIndex; i++) {
        newList.add(infos.get(i));
      }

      List<JSType> allTypesForRest = new ArrayList<>();

      for (int i = restIndex; i < infos.size(); i++) {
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
   * The parentheses keep a union element type intact: "a | b" becomes "(a | b)[]", where "a | b[]"
   * would apply the array to b alone.
   */
  @Nullable
  @Contract("null -> null")
  private static String wrapTypeDescAsRest(@Nullable String typeDesc) {
    if (typeDesc == null) return null;
    // ([number, string])[]
    return '(' + typeDesc + ")[]";
  }

  @NotNull
  private static String createCompositeTypeText(@Nullable PsiElement jsResultClass, @NotNull List<JSType> types) {
    JSType union = createCompositeType(jsResultClass, types);
    return union.getTypeText(JSType.TypeTextFormat.CODE);
  }

  /**
   * Builds a union sourced at the target owner and passes it through JSCompositeTypeImpl's
   * optimization for composite types.
   */
  @NotNull
  private static JSType createCompositeType(@Nullable PsiElement jsResultClass, @NotNull List<JSType> types) {
    JSType union = JSCompositeTypeFactory.createUnionType(JSTypeSourceFactory.createTypeSource(jsResultClass, true), types);
    JSType type = JSCompositeTypeImpl.optimizeTypeIfComposite(union);
    return type;
  }

  /**
   * Copies a single function declaration. It emits the signature, then a body, or a semicolon for
   * ambient, abstract and interface targets, then a comma for literals, and inserts the result. A
   * null signature text inserts nothing and returns the anchor unchanged.
   */
  @Nullable
  public static PsiElement addDistinctFunctionToClass(@NotNull TypeScriptMemberInfo function,
                                                      @NotNull String name,
                                                      @NotNull PsiElement jsClass,
                                                      @Nullable PsiElement anchor,
                                                      @NotNull Map<TypeScriptMemberInfo, JSClass> allMembers,
                                                      boolean implementAsAbstract) {
    StringBuilder result = buildSignatureText(function, jsClass, name, allMembers, implementAsAbstract);
    if (result == null) return anchor;

    appendFunctionBody(jsClass, ((JSFunction)function.getElement()).getReturnType(), result, implementAsAbstract, name);

    if (jsClass instanceof JSObjectLiteralExpression) {
      result.append(',');
    }

    return createAndAppendMember(jsClass, anchor, result.toString());
  }

  @Nullable
  public static StringBuilder buildSignatureText(@NotNull TypeScriptMemberInfo function,
                                                 @NotNull PsiElement jsResultClass,
                                                 @NotNull String name,
                                                 @NotNull Map<TypeScriptMemberInfo, JSClass> allMembers,
                                                 boolean implementAsAbstract) {
    JSFunctionSignatureInfo info = buildFunctionInfo(function, jsResultClass, name, allMembers, implementAsAbstract);
    return buildSignatureText(jsResultClass, info);
  }

  public static StringBuilder buildSignatureText(@NotNull PsiElement jsResultClass, JSFunctionSignatureInfo info) {
    return TS_SIGNATURE_GENERATOR.getSignature(info, jsResultClass);
  }

  /**
   * Copies a declared function's shape into signature info for the target: access type, the
   * getter, setter, generator and async flags, abstract when requested, parameters with rest or
   * optional markers, type parameters and return type. Parameter and return types are processed
   * relative to the declaring class recorded in allMembers.
   */
  @NotNull
  public static JSFunctionSignatureInfo buildFunctionInfo(@NotNull TypeScriptMemberInfo functionInfo,
                                                           @NotNull PsiElement jsResultClass,
                                                           @NotNull String name,
                                                           @NotNull Map<TypeScriptMemberInfo, JSClass> allMembers,
                                                           boolean implementAsAbstract) {
    JSClass interfaceForImplement = allMembers.get(functionInfo);
    JSFunction function = (JSFunction)functionInfo.getElement();

    JSFunctionSignatureInfo info = new JSFunctionSignatureInfo(name);

    if (implementAsAbstract) {
      info.setAbstract(true);
    }

    info.setScope(JSFunctionSignatureInfo.Scope.CLASS);
    info.setAccessType(function.getAccessType());
    info.setIsGetter(function.isGetProperty());
    info.setIsSetter(function.isSetProperty());
    info.setIsGenerator(function.isGenerator());
    info.setAsync(JSPsiImplUtils.hasModifier(function, JSAttributeList.ModifierType.ASYNC));

    JSParameterItem[] parameters = function.getParameters();
    for (JSParameterItem parameter : parameters) {
      String parameterName = parameter.getName();
      // Unnamed parameters are left out here, while the merged signature path numbers them
      // instead.
      if (parameterName != null) {
        if (parameter.isRest()) {
          parameterName = "... " + parameterName;
        }
        else if (parameter.isOptional()) {
          parameterName = parameterName + "?";
        }
        info.addParameterAndType(parameterName,
                                 BaseCreateMembersFix.getProcessedType(getParameterType(parameter), jsResultClass,
                                                                       interfaceForImplement));
      }
    }

    if (function instanceof TypeScriptFunction) {
      TypeScriptFunction typeScriptFunction = (TypeScriptFunction)function;
      TypeScriptTypeParameterList list = typeScriptFunction.getTypeParameterList();
      if (list != null) {
        // Type parameters are set only when the generics text after applying the target's
        // substitutions is non-empty.
        String generics = TypeScriptUtil.buildParameterTypeListStringWithApplyingGenerics(typeScriptFunction, jsResultClass);
        if (!StringUtil.isEmpty(generics)) {
          info.setTypeParameterList(generics);
        }
      }
    }

    JSType returnType = function.getReturnType();
    info.setReturnType(BaseCreateMembersFix.getProcessedType(returnType, jsResultClass, interfaceForImplement));
    return info;
  }

  /**
   * For stub-based rest parameters the type is read from the declaration, which keeps the declared
   * array type such as "number[]". Other parameters use their simple type.
   */
  @Nullable
  private static JSType getParameterType(@NotNull JSParameterItem parameter) {
    return parameter.isRest() && parameter instanceof StubBasedPsiElementBase
           ? TypeScriptPsiUtil.getTypeFromDeclaration((StubBasedPsiElementBase)parameter)
           : parameter.getSimpleType();
  }

  /**
   * Writes a real body, "{" plus the template text plus a newline and "}", only for owners that
   * are not ambient, not interfaces and not abstract. Everywhere else the member stays a signature
   * and gets the code-style semicolon.
   */
  private static void appendFunctionBody(@NotNull PsiElement jsClass,
                                         @Nullable JSType returnType,
                                         @NotNull StringBuilder builder,
                                         boolean implementAsAbstract,
                                         String name) {
    if (!TypeScriptPsiUtil.isAmbientDeclaration(jsClass) && !implementAsAbstract) {
      if (!(jsClass instanceof TypeScriptInterface)) {
        builder.append("{");

        appendDefaultMethodBody(jsClass, returnType, builder, name);

        builder.append("\n}");
        return;
      }
    }

    fixSemicolon(jsClass, builder);
  }

  /**
   * Fills the body template. RETURN_TYPE is the return type's text, or "any" when it is unknown.
   * DEFAULT_RETURN_VALUE is the default value for that type, and METHOD_NAME is the member name.
   */
  public static void appendDefaultMethodBody(@NotNull final PsiElement contextNode,
                                             @Nullable JSType returnType,
                                             @NotNull StringBuilder builder,
                                             @NotNull String name) {
    FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(contextNode.getProject());
    FileTemplate template = fileTemplateManager.getCodeTemplate(ourImplementedMethodBodyTemplate);

    final Properties properties = fileTemplateManager.getDefaultProperties();
    properties.setProperty("RETURN_TYPE", returnType == null ? "any" : BaseCreateFix.getTypeText(returnType, contextNode));
    properties.setProperty("DEFAULT_RETURN_VALUE", JSRefactoringUtil.defaultValueOfType(returnType));
    properties.setProperty("METHOD_NAME", name);

    builder.append(getBodyTextFromTemplate(template, properties));
  }

  /**
   * Cancellation is rethrown unchanged so a cancelled operation stops normally. Any other template
   * failure becomes an IncorrectOperationException.
   */
  @NotNull
  public static String getBodyTextFromTemplate(@NotNull final FileTemplate template, @NotNull final Properties properties) {
    String bodyText;
    try {
      bodyText = template.getText(properties);
    }
    catch (ProcessCanceledException e) {
      throw e;
    }
    catch (Exception e) {
      throw new IncorrectOperationException("Failed to parse file template", e);
    }
    return bodyText;
  }

  /**
   * The semicolon text comes from the code style settings that apply to the context element.
   */
  private static void fixSemicolon(@NotNull PsiElement context, @NotNull StringBuilder builder) {
    builder.append(JSCodeStyleSettings.getSemicolon(context));
  }
}
