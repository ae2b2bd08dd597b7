/*
 * Collects the members reachable through the evaluated type of a qualifier and feeds them into the
 * result sink, while the public field resolved records how final the lookup is. processImpl takes
 * each type in turn: record types go to processRecordTypeImpl, explicitly declared global types
 * have their file's exports walked, and ECMA4 or XML-backed types lead to a class whose
 * declarations addTypeFromClass walks. Record members become implicit elements built by
 * createImplicitElement, and in TypeScript the members of the Object and Function library classes
 * are added as well, cached per project under four keys. The resolved state, the statics flag and
 * the type-context flags are shared between these calls; addTypeFromClass restores the
 * type-context flags in a finally block.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.json.psi.JsonElement;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSymbolNamespace;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSPackageWrapper;
import com.intellij.lang.javascript.psi.impl.JSOffsetBasedImplicitElement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitFunctionImpl;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGlobalTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlToken;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QualifiedItemProcessor<T extends ResultSink> extends SinkResolveProcessor<T>
  implements JSTypeProcessor, com.intellij.lang.javascript.psi.resolve.processors.JSQualifiedItemProcessor {

  /**
   * True only when the file's dialect is ECMA4; a null dialect holder gives false. It gates the
   * class lookup in processImpl, and it makes execute mark the lookup Resolved once any result
   * exists.
   */
  private final boolean myEcma;
  /**
   * Selects RESOLVED rather than SIMPLE type text for implicit elements, and lets prefixResolved
   * and elementIsNotAccessible mark the lookup Resolved.
   */
  protected final boolean myTypeScript;

  public QualifiedItemProcessor(T sink, PsiFile containingFile) {
    super(sink);
    // The dialect may be null for a file without a JavaScript dialect, in which case both flags
    // stay false.
    final DialectOptionHolder holder = DialectDetector.dialectOfFile(containingFile);
    myEcma = (holder != null) && (holder.isECMA4);
    myTypeScript = (holder != null) && (holder.isTypeScript);
    setToProcessHierarchy(true);
  }

  @Override
  public void process(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
    processImpl(type, evaluateContext, source);
  }

  public void processImpl(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
    if (type instanceof JSRecordTypeImpl) {
      processRecordTypeImpl(type, source);
      // An explicitly declared record type seen from a TypeScript place lists all of its members,
      // so no other outcome is expected and the lookup counts as Resolved.
      if (type.getSource().isExplicitlyDeclared() && place != null && DialectDetector.isTypeScript(place)) {
        resolved = TypeResolveState.Resolved;
      }
    }

    // For an explicitly declared global type, the export declarations of its JS scope file are
    // offered to this processor, and the lookup counts as Resolved.
    if (type instanceof JSGlobalTypeImpl && type.getSource().isExplicitlyDeclared()) {
      PsiFile scope = type.getSource().getScope();
      if (scope instanceof JSFile && place instanceof JSElement) {
        ES6PsiUtil.processExportDeclarationInScope((JSElement)scope, this, ResolveState.initial(), null, place);
        resolved = TypeResolveState.Resolved;
      }
    }

    // Returns early when the context reports this serialized type text as already handled, so a
    // type met again during expansion is not walked twice.
    if (evaluateContext.ensureProcessed(type.getTypeText(JSType.TypeTextFormat.SERIALIZED))) {
      return;
    }
    // A false return from the expanded-type walk stops all further processing of this type.
    if (!JSTypeUtils.processExpandedType(this, type, evaluateContext, source)) return;

    final String typeString = JSTypeUtils.getQualifiedNameMatchingType(type, true);

    // An any type, or a type with no matching qualified name, has no class to look up, so
    // processing ends here.
    if (type instanceof JSAnyType || typeString == null) return;

    final PsiElement typeSource = evaluateContext.getSource();

    // Statics are off by default; addTypeFromClass turns them on again for static access.
    setProcessStatics(false);
    final PsiElement placeParent = place.getParent();
    // When the place sits in an extends or implements list, addTypeFromClass switches to type
    // context and stops member processing for the class walk.
    final boolean setTypeContext = placeParent instanceof JSReferenceList;
    if (myEcma || source instanceof XmlBackedJSClass) {
      // A source that is itself a class or an XML file is used directly; otherwise the class is
      // looked up by the qualified type name from the place.
      PsiElement clazz = source != null && (source instanceof JSClass || source instanceof XmlFile) ?
                         source : JSClassResolver.findClassFromNamespace(typeString, place);

      if (clazz instanceof JSQualifiedNamedElement && needProcessTypeMembers(source, clazz)) {
        addTypeFromClass(type, evaluateContext, typeString, typeSource, setTypeContext, (JSQualifiedNamedElement)clazz);
      }

      // An object type leaves the state Unknown, while an explicitly declared type whose class was
      // not found is reported as Undefined.
      if (type instanceof JSObjectType) {
        resolved = TypeResolveState.Unknown;
      }
      else if ((clazz == null || !(clazz instanceof JSQualifiedNamedElement)) && type.getSource().isExplicitlyDeclared()) {
        resolved = TypeResolveState.Undefined;
      }
    }
  }

  @Override
  public void processNamespace(@NotNull final JSSymbolNamespace namespace, final JSEvaluateContext evaluateContext, final PsiElement source) {
    BaseJSSymbolProcessor.TypeProcessorBase.processNamespaceAsType(this, namespace, evaluateContext, source);
  }

  @Override
  public void processResolvedElement(@NotNull final PsiElement element, @NotNull final JSEvaluationResultContext evaluateContext) {
    // For a JSON file the top-level value is used, and for a JSON property its value. Only an
    // object value is searched: with a name, the single matching property is added; with a null
    // name, every property is added. A non-object value leaves resolved unchanged.
    if (element instanceof JsonElement) {
      JsonValue value = null;
      if (element instanceof JsonFile) {
        value = ((JsonFile)element).getTopLevelValue();
      } else if (element instanceof JsonProperty) {
        value = ((JsonProperty) element).getValue();
      }
      if (value instanceof JsonObject) {
        final String name = getName();
        if (name != null) {
          final JsonProperty property = ((JsonObject)value).findProperty(name);
          if (property != null) {
            addResult(property);
          }
        } else {
          final List<JsonProperty> list = ((JsonObject) value).getPropertyList();
          for (JsonProperty property : list) {
            addResult(property);
          }
        }
        resolved = TypeResolveState.Resolved;
      }
    }
  }

  /** Processes the declarations the resolved element holds (a file's or a class's members) with the processor at the place. */
  public static boolean processResolvedElement(@NotNull PsiElement resolve, @NotNull JSEvaluationResultContext context,
                                               @NotNull com.intellij.psi.scope.PsiScopeProcessor processor, @NotNull PsiElement place) {
    return resolve.processDeclarations(processor, ResolveState.initial(), null, place);
  }

  public enum TypeResolveState {
    Unknown,
    Resolved,
    ResolvedAllowsExtras,
    Undefined,
    PrefixUnknown;

    /** The states whose results stand as they are for reference resolve (as the qualified-access shortcut takes them). */
    public boolean isSuitableForReferenceResolve() {
      return this == Resolved || this == Undefined;
    }
  }

  /**
   * Starts as Unknown and is overwritten by many methods here, so the last assignment wins. For
   * example, with ECMA4 on, execute sets Resolved as soon as the sink holds a result.
   */
  public TypeResolveState resolved = TypeResolveState.Unknown;

  /** Whether the results found are all index signatures, and there is at least one. */
  public static boolean hasOnlyIndexers(@NotNull List<? extends PsiElement> elements) {
    return !elements.isEmpty() && elements.stream().allMatch(e -> e instanceof com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature);
  }

  /**
   * Set to true on every implicit element that processRecordProperty builds from a record property
   * signature.
   */
  public static final Key<Boolean> RECORD_TYPE_PROPERTY_KEY = Key.create("js.record.type.property");

  private void processRecordTypeImpl(@NotNull JSType type, PsiElement real_source) {
    // A null source or the NULL_PSI_ELEMENT placeholder falls back to the source element recorded
    // in the type's own source.
    PsiElement sourceElement = (real_source != null && real_source != PsiUtilCore.NULL_PSI_ELEMENT) ? real_source :
                               type.getSource().getSourceElement();
    // TypeScript object types and class expressions are walked through their own declarations, and
    // only while their PSI is valid.
    final boolean processedDeclarationDirectly =
      (sourceElement instanceof TypeScriptObjectType || sourceElement instanceof JSClassExpression) && sourceElement.isValid();

    if (processedDeclarationDirectly) {
      // For a class expression, statics are processed only when the type also has a function type.
      // The method returns straight after the declaration walk, so no record or library members
      // are added.
      if (!(sourceElement instanceof TypeScriptObjectType)) {
        Collection<JSType> fun_type = JSTypeUtils.getFunctionType(type, true, sourceElement).toList();
        setProcessStatics(!fun_type.isEmpty());
        sourceElement.processDeclarations(this, ResolveState.initial(), sourceElement, place);
        return;
      }
      else {
        // An object type also exposes its statics. Unlike the class expression case, the method
        // continues afterwards so that library Object members and call signatures are still
        // handled.
        setProcessStatics(true);
        sourceElement.processDeclarations(this, ResolveState.initial(), null, place);
      }
    }

    // Object literal properties are executed directly and their names are remembered, so the
    // record loop below skips a property with the same name. For example, with {a: 1}, a is
    // reported once, through the literal.
    Set<String> processedElements = ContainerUtil.newHashSet();
    if (sourceElement instanceof JSObjectLiteralExpression && sourceElement.isValid()) {
      for (JSProperty property : ((JSObjectLiteralExpression)sourceElement).getProperties()) {
        this.execute(property, ResolveState.initial());
        String name = property.getName();
        if (!StringUtil.isEmpty(name)) {
          processedElements.add(name);
        }
      }
    }

    List<JSRecordType.TypeMember> typeMembers;
    boolean hasCallSignature = false;
    if (processedDeclarationDirectly) {
      // The object type's declarations were already walked, so its own members are not added
      // again; its members are scanned only to detect a call signature.
      typeMembers = ContainerUtil.newArrayList();
      for (TypeScriptTypeMember m : ((TypeScriptObjectType)sourceElement).getTypeMembers()) {
        if (m instanceof TypeScriptCallSignature) {
          hasCallSignature = true;
        }
      }
    }
    else {
      // Copied into a mutable list because library members are appended to it below.
      typeMembers = ContainerUtil.newArrayList(((JSRecordTypeImpl)type).getTypeMembers());
      for (JSRecordType.TypeMember m : typeMembers) {
        if (m instanceof JSRecordTypeImpl.CallSignature) {
          hasCallSignature = true;
          break;
        }
      }
    }

    // Names of the type's own property signatures. A library member with the same name, such as an
    // own toString, is not added, so the own member shadows it.
    Set<String> recordNames = ContainerUtil.newHashSet();
    for (JSRecordType.TypeMember typeMember : typeMembers) {
      if (typeMember instanceof JSRecordTypeImpl.PropertySignature) {
        recordNames.add(((JSRecordTypeImpl.PropertySignature)typeMember).getName());
      }
    }
    for (JSRecordType.TypeMember propertySignature : getObjectTypeMembers(sourceElement)) {
      if (propertySignature instanceof JSRecordTypeImpl.PropertySignature &&
          !recordNames.contains(((JSRecordTypeImpl.PropertySignature)propertySignature).getName())) {
        typeMembers.add(propertySignature);
      }
    }

    // Members of the Function library class apply only when the type can be called.
    if (hasCallSignature) {
      for (JSRecordType.TypeMember propertySignature : getFunctionTypeMembers(sourceElement)) {
        if (propertySignature instanceof JSRecordTypeImpl.PropertySignature &&
            !recordNames.contains(((JSRecordTypeImpl.PropertySignature)propertySignature).getName())) {
          typeMembers.add(propertySignature);
        }
      }
    }

    for (JSRecordType.TypeMember typeMember : typeMembers) {
      if (!(typeMember instanceof JSRecordTypeImpl.PropertySignature)) {
        continue;
      }

      JSRecordTypeImpl.PropertySignature propertySignature = (JSRecordTypeImpl.PropertySignature)typeMember;
      // The name being looked up; null means every property is reported.
      String name = getName();
      if (processedElements.contains(propertySignature.getName())) continue;

      processRecordProperty(sourceElement, propertySignature, name);
    }
  }

  private void processRecordProperty(PsiElement sourceElement, JSRecordTypeImpl.PropertySignature propertySignature, String name) {
    // Matches the lookup name against the member name, or accepts every member when no name is
    // set.
    if (name == null || name.equals(propertySignature.getMemberName())) {
      JSType propertySignatureType = propertySignature.getType();
      JSImplicitElementImpl element = createImplicitElement(sourceElement, propertySignature, propertySignatureType);

      element.putUserData(RECORD_TYPE_PROPERTY_KEY, true);

      // With a resolve sink and a source that is not TypeScript, the element becomes only a
      // possible candidate; otherwise it is added as a full result.
      if (getResultSink() instanceof ResolveResultSink && !DialectDetector.isTypeScript(sourceElement)) {
        addPossibleCandidateResult(element, null);
      }
      else {
        addResult(element);
      }
    }
  }

  @NotNull
  private JSImplicitElementImpl createImplicitElement(PsiElement sourceElement,
                                                      JSRecordTypeImpl.PropertySignature propertySignature,
                                                      JSType propertySignatureType) {
    JSImplicitElementImpl.Builder
      builder;
    // A function-typed property becomes an implicit function that carries the named parameters and
    // the return type text; any other property becomes a plain implicit element with its type
    // text.
    if (propertySignatureType instanceof JSFunctionTypeImpl) {
      JSFunctionTypeImpl functionType = (JSFunctionTypeImpl)propertySignatureType;
      JSImplicitFunctionImpl.Builder
        funBuilder =
        new JSImplicitFunctionImpl.Builder(propertySignature.getMemberName(), sourceElement);
      funBuilder.setParameters(functionType.getParametersWithName());
      JSType type = functionType.getReturnType();
      if (type != null) {
        funBuilder.setReturnType(type.getTypeText(myTypeScript ? JSType.TypeTextFormat.RESOLVED : JSType.TypeTextFormat.SIMPLE));
      }
      builder = funBuilder;
    }
    else {
      builder = new JSImplicitElementImpl.Builder(propertySignature.getMemberName(), sourceElement).setProperties(JSImplicitElement.Property.MinorImportance);
      if (propertySignatureType != null) {
        builder.setTypeString(
          propertySignatureType.getTypeText(myTypeScript ? JSType.TypeTextFormat.RESOLVED : JSType.TypeTextFormat.SIMPLE));
      }
    }

    // Applied after either branch, so function elements get MinorImportance too.
    builder.setProperties(JSImplicitElement.Property.MinorImportance);

    JSImplicitElementImpl implicitElement = builder.toImplicitElement();
    return implicitElement;
  }

  private static Collection<JSRecordType.TypeMember> getLibTypeMembers(@NotNull PsiElement source,
                                                                       Key<JSRecordTypeImpl> key,
                                                                       String className) {
    Project project = source.getProject();
    // Cached per project under the given key. An empty build is not stored, so it is recomputed on
    // the next call.
    JSRecordTypeImpl data = project.getUserData(key);
    if (data == null) {
      final List<JSRecordType.TypeMember> members = ContainerUtil.newArrayList();
      // Members of every class with this qualified name in the source's resolve scope are merged
      // into one record.
      for (JSClass aClass : TypeScriptClassResolver.getInstance().findClassesByQName(className, JSResolveUtil.getResolveScope(source))) {
        JSRecordType current = TypeScriptTypeParser.buildTypeFromClass(aClass, false);
        members.addAll(current.getTypeMembers());
      }
      JSRecordTypeImpl rec = new JSRecordTypeImpl(JSTypeSourceFactory.createTypeSource(source), members);
      // The record is rewritten recursively onto the EMPTY_TS source, so the cached copy carries
      // that source instead of the source of the element that first triggered the build.
      JSType result = JSTypeUtils.copyWithNewSourceRecursive(rec, JSTypeSource.EMPTY_TS);
      if (result instanceof JSRecordTypeImpl && ((JSRecordTypeImpl)result).getTypeMembers().size() > 0) {
        data = (JSRecordTypeImpl) result;
        project.putUserData(key, data);
      }
    }
    return data == null ? ContainerUtil.<JSRecordType.TypeMember>emptyList() : data.getTypeMembers();
  }

  /**
   * Separate cache entries for the ES5 and ES6 libraries; getObjectTypeMembers and
   * getFunctionTypeMembers pick one through shouldUseES6Lib.
   */
  public static final Key<JSRecordTypeImpl> OBJECT_TYPE_RECORD_KEY      = Key.create("Object.type.record");
  public static final Key<JSRecordTypeImpl> OBJECT_ES6_TYPE_RECORD_KEY  = Key.create("Object.es6.type.record");
  public static final Key<JSRecordTypeImpl> FUNCTION_TYPE_RECORD_KEY     = Key.create("Function.type.record");
  public static final Key<JSRecordTypeImpl> FUNCTION_ES6_TYPE_RECORD_KEY = Key.create("Function.es6.type.record");

  private static Collection<JSRecordType.TypeMember> getObjectTypeMembers(@Nullable PsiElement source) {
    // Library members apply only to TypeScript sources; null or non-TypeScript input gives an
    // empty list.
    if (source == null || !DialectDetector.isTypeScript(source)) {
      return ContainerUtil.emptyList();
    }

    Key<JSRecordTypeImpl> key = OBJECT_TYPE_RECORD_KEY;
    if (TypeScriptUtil.shouldUseES6Lib(source.getContainingFile().getVirtualFile(), source.getProject())) {
      key = OBJECT_ES6_TYPE_RECORD_KEY;
    }

    return getLibTypeMembers(source, key, "Object");
  }

  public static Collection<JSRecordType.TypeMember> getFunctionTypeMembers(@Nullable PsiElement source) {
    if (source == null || !DialectDetector.isTypeScript(source)) {
      return ContainerUtil.emptyList();
    }

    Key<JSRecordTypeImpl> key = FUNCTION_TYPE_RECORD_KEY;
    if (TypeScriptUtil.shouldUseES6Lib(source.getContainingFile().getVirtualFile(), source.getProject())) {
      key = FUNCTION_ES6_TYPE_RECORD_KEY;
    }

    return getLibTypeMembers(source, key, "Function");
  }

  public void addTypeFromClass(JSType type,
                               JSEvaluateContext evaluateContext,
                               String typeString,
                               PsiElement typeSource,
                               boolean setTypeContext,
                               JSQualifiedNamedElement jsClass) {
    // A RemoteObject class reached from a tag-based implicit element exposes the method subtags of
    // that XML tag instead of class members. Each subtag is executed until execute asks to stop,
    // and the lookup then counts as Resolved.
    if ("RemoteObject".equals(jsClass.getName()) && typeSource instanceof JSOffsetBasedImplicitElement &&
        ((JSOffsetBasedImplicitElement)typeSource).getType() == JSImplicitElement.Type.Tag) {
      XmlTag tag = (XmlTag)PsiTreeUtil.getParentOfType(((JSOffsetBasedImplicitElement)typeSource).getElementAtOffset(), XmlTag.class);

      for (XmlTag method : tag.findSubTags("method", tag.getNamespace())) {
        if (!execute(method, ResolveState.initial())) break;
      }
      resolved = TypeResolveState.Resolved;
      return;
    }

    boolean statics = false;

    JSReferenceExpression evaluateQualifier;
    // When the type source is the class itself, the access is static unless the processed
    // expression or its qualifier involves a call or parentheses. For example, Foo.bar gives
    // statics, while Foo().bar keeps instance members.
    if (JSPsiImplUtils.isTheSameClass(typeSource, jsClass) &&
      (evaluateQualifier = evaluateContext.getProcessedExpression()) != null
      ) {
      final JSExpression placeQualifier = evaluateQualifier.getQualifier();

      if (!(placeQualifier instanceof JSCallExpression)
        && !(evaluateQualifier.getParent() instanceof JSCallExpression)
        && !(evaluateQualifier.getParent() instanceof JSParenthesizedExpression)
        && !(placeQualifier instanceof JSParenthesizedExpression)
        ) statics = true;
    }

    // A named type already marked as a static context forces static processing as well.
    if (type instanceof JSNamedType && ((JSNamedType)type).isStaticOrInstance() == JSContext.STATIC) {
      statics = true;
    }
    setProcessStatics(statics);
    if (statics) setTypeName(jsClass.getQualifiedName());

    // Saved so the finally block can restore both flags after a walk done in type context.
    final boolean saveSetTypeContext = isTypeContext();
    final boolean saveToProcessMembers = isToProcessMembers();

    if (setTypeContext) {
      setTypeContext(setTypeContext);
      setToProcessMembers(false);
    }
    try {
      // XML and XMLList lookups become PrefixUnknown unless they are already Resolved.
      if (resolved != TypeResolveState.Resolved && ("XML".equals(typeString) ||
                                                    "XMLList".equals(typeString))
        ) resolved = TypeResolveState.PrefixUnknown;

      boolean b = jsClass.processDeclarations(this, ResolveState.initial(), jsClass, place);
      // A false return means the walk stopped early, which counts as Resolved.
      if (!b) {
        resolved = TypeResolveState.Resolved;
      }

      if (myEcma) {
        JSAttributeList attrList = ((JSAttributeListOwner)jsClass).getAttributeList();
        // A class that is not dynamic cannot gain members at run time, so an ECMA4 lookup is final
        // even when nothing matched; dynamic classes keep the earlier state.
        if (attrList == null || !attrList.hasModifier(JSAttributeList.ModifierType.DYNAMIC)) {
          resolved = TypeResolveState.Resolved;
        }
      }
    } finally {
      if (setTypeContext) {
        setTypeContext(saveSetTypeContext);
        setToProcessMembers(saveToProcessMembers);
      }
    }
  }

  /**
   * Hook for subclasses; by default members are walked only for a JSClass.
   */
  protected boolean needProcessTypeMembers(PsiElement source, PsiElement clazz) {
    return clazz instanceof JSClass;
  }

  @Override
  public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
    if (needPackages()) {
      // When packages are wanted, anything but a package wrapper is skipped, and returning true
      // keeps the walk going.
      if (!(element instanceof JSPackageWrapper)) return true; // skip
    }

    // Under PrefixUnknown, a named lookup skips functions unless the place is itself being called.
    if (resolved == TypeResolveState.PrefixUnknown && myName != null &&
        element instanceof JSFunction && !(place.getParent() instanceof JSCallExpression)) {
      return true;
    }

    boolean b = super.execute(element, state);
    if (myEcma && getResult() != null) {
      resolved = TypeResolveState.Resolved;
    }
    return b;
  }

  @Override
  public void prefixResolved() {
    // ECMA4 and TypeScript treat a resolved prefix as final.
    if (myEcma || myTypeScript) resolved = TypeResolveState.Resolved;
  }

  @Override
  protected void elementIsNotAccessible(PsiElement element) {
    super.elementIsNotAccessible(element);
    // In ECMA4 and TypeScript, an inaccessible match still ends the lookup as Resolved, after the
    // base handling has run.
    if (myEcma || myTypeScript) resolved = TypeResolveState.Resolved;
  }

  @Override
  public PsiElement getTarget() {
    return null;
  }

  @Override
  public void setUnknownElement(@NotNull PsiElement element) {
    // XML tokens leave the state unchanged. Otherwise the state becomes PrefixUnknown when the
    // element is the place's own qualifier, and Unknown when it is not.
    if (!(element instanceof XmlToken)) {
      boolean currentIsNotResolved = isDummyResolve(element, place);
      resolved = currentIsNotResolved ? TypeResolveState.PrefixUnknown : TypeResolveState.Unknown;
    }
  }

  private static boolean isDummyResolve(PsiElement element, PsiElement place) {
    if (place instanceof JSReferenceExpressionImpl) {
      // The place's resolve qualifier is unwrapped to its original form; a call qualifier is
      // reduced to its method expression, so for f().x the element is compared with f by identity.
      JSExpression originalQualifier = BaseJSSymbolProcessor.getOriginalQualifier(((JSReferenceExpressionImpl)place).getResolveQualifier());
      if (originalQualifier instanceof JSCallExpression) {
        originalQualifier = ((JSCallExpression)originalQualifier).getMethodExpression();
      }
      return originalQualifier == element;
    }
    return false;
  }
}
