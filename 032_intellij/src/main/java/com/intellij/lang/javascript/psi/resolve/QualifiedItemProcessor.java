/*
 * Resolves the members reachable through a qualifier by walking that qualifier's type and feeding
 * candidate elements into the result sink through execute. Record types contribute their
 * declaration's members or synthesized implicit elements. Named types are looked up as classes,
 * but only in ECMA dialects or for XML-backed classes. JSON objects and ES6 module exports are
 * handled in processResolvedElement. The public field resolved is shared state that process,
 * addTypeFromClass, execute, prefixResolved, elementIsNotAccessible and setUnknownElement each
 * overwrite, so its value after processing reflects the last writer. Statics, type-context and
 * nesting settings are changed around nested walks and restored in finally blocks.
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
import com.intellij.lang.javascript.ecmascript6.TypeScriptQualifiedItemProcessor;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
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
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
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
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Combines a sink-based resolve processor with a type visitor, so one instance both receives types
 * to expand and collects the members found in them.
 */
public class QualifiedItemProcessor<T extends ResultSink> extends SinkResolveProcessor<T> implements JSTypeProcessor {
  /**
   * Both flags are read from the containing file's dialect once at construction; a null dialect
   * leaves both false.
   */
  private final boolean myEcma;
  private final boolean myTypeScript;

  public QualifiedItemProcessor(T sink, PsiFile containingFile) {
    super(sink);

    final DialectOptionHolder dialect = DialectDetector.dialectOfFile(containingFile);
    myEcma = dialect != null && dialect.isECMA4;
    myTypeScript = dialect != null && dialect.isTypeScript;
    // Inherited members are visited as well as those declared directly on the class.
    setToProcessHierarchy(true);
  }

  @Override
  public void process(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
    // Record members are fed before the ensureProcessed check below, so they are offered even when
    // that check makes the method return early.
    if (type instanceof JSRecordType) {
      processRecordTypeImpl((JSRecordType)type, source);
      // An explicitly declared record type in TypeScript is treated as complete, so members
      // missing from it count as settled rather than unknown.
      if (type.getSource().isExplicitlyDeclared() && place != null && DialectDetector.isTypeScript(place)) {
        resolved = TypeResolveState.Resolved;
      }
    }

    // Keyed on the serialized type text, so two types with identical text are expanded only once
    // per evaluation context.
    if (evaluateContext.ensureProcessed(type.getTypeText(JSType.TypeTextFormat.SERIALIZED))) return;
    // When the expanded type's processing returns false, the walk stops here and no class lookup
    // happens.
    if (!JSTypeUtils.processExpandedType(this, type, evaluateContext, source)) return;

    final String typeString = JSTypeUtils.getQualifiedNameMatchingType(type, true);
    // Any-typed values and types without a matching qualified name have no class to search.
    if (type instanceof JSAnyType || typeString == null) return;

    final PsiElement typeSource = evaluateContext.getSource();
    // Instance members are the default; addTypeFromClass switches statics back on when the access
    // is static.
    setProcessStatics(false);

    final PsiElement placeParent = place.getParent();
    // A place inside a reference-list member is resolved in type context, which addTypeFromClass
    // applies only while walking the class.
    final boolean setTypeContext = placeParent instanceof JSReferenceListMember;

    // A source that is already a JSClass or XmlFile is used directly; otherwise the class is found
    // by qualified name relative to place.
    if (myEcma || source instanceof XmlBackedJSClass) {
      PsiElement clazz = source != null && (source instanceof JSClass || source instanceof XmlFile) ?
                               source :
                               JSClassResolver.findClassFromNamespace(typeString, place);
      if (clazz instanceof JSQualifiedNamedElement && needProcessTypeMembers(source, clazz)) {
        addTypeFromClass(type, evaluateContext, typeString, typeSource, setTypeContext, (JSQualifiedNamedElement)clazz);
      }

      // Object types leave the outcome open, while an explicitly declared type whose class was not
      // found is reported as Undefined.
      if (type instanceof JSObjectType) {
        resolved = TypeResolveState.Unknown;
      }
      else if ((clazz == null || !(clazz instanceof JSQualifiedNamedElement)) &&
               type.getSource().isExplicitlyDeclared()) {
        resolved = TypeResolveState.Undefined;
      }
    }
  }

  @Override
  public void processNamespace(@NotNull final JSSymbolNamespace namespace, JSEvaluateContext evaluateContext, PsiElement source) {
    BaseJSSymbolProcessor.TypeProcessorBase.processNamespaceAsType(this, namespace, evaluateContext, source);
  }

  @Override
  public void processResolvedElement(@NotNull PsiElement element, @NotNull JSEvaluationResultContext evaluateContext) {
    // For a JSON file the top-level value is searched, and for a JSON property its value; other
    // JSON elements leave value null and add nothing.
    if (element instanceof JsonElement) {
      JsonValue value = null;
      if (element instanceof JsonFile) {
        value = ((JsonFile)element).getTopLevelValue();
      }
      else if (element instanceof JsonProperty) {
        value = ((JsonProperty)element).getValue();
      }
      if (value instanceof JsonObject) {
        final String name = getName();
        // A non-null name looks up that single property, while a null name adds every property, as
        // a completion-style query would.
        if (name != null) {
          final JsonProperty property = ((JsonObject)value).findProperty(name);
          if (property != null) {
            addResult(property);
          }
        }
        else {
          final List<JsonProperty> list = ((JsonObject)value).getPropertyList();
          for (JsonProperty property : list) {
            addResult(property);
          }
        }
        // The state is Resolved whenever the value is an object, even when the named property is
        // absent.
        resolved = TypeResolveState.Resolved;
      }
    }
    else if (element instanceof JSFile) {
      // The export walk returning false means the processor asked to stop, i.e. a match was
      // accepted.
      if (!ES6PsiUtil.processExportDeclarationInScope((JSFile)element, this, ResolveState.initial(), null, place)) {
        resolved = TypeResolveState.Resolved;
      }
    }
  }

  private void processRecordTypeImpl(@NotNull JSRecordType type, PsiElement realSource) {

    // NULL_PSI_ELEMENT is treated like null, falling back to the element the record type was built
    // from.
    PsiElement source =
      realSource != null && realSource != PsiUtilCore.NULL_PSI_ELEMENT ? realSource : type.getSource().getSourceElement();

    boolean processedDeclarationDirectly = false;
    boolean hasCallSignature = false;

    if (source != null && source.isValid()) {
      processedDeclarationDirectly = true;

      // A TypeScript object type literal is walked with statics enabled and then scanned for a
      // call signature, which later selects Function instead of Object members.
      if (source instanceof TypeScriptObjectType) {
        setProcessStatics(true);
        source.processDeclarations(this, ResolveState.initial(), null, place);

        TypeScriptTypeMember[] members = ((TypeScriptObjectType)source).getTypeMembers();
        for (TypeScriptTypeMember member : members) {
          if (member instanceof TypeScriptCallSignature) {
            hasCallSignature = true;
            break;
          }
        }
      } else if (source instanceof JSObjectLiteralExpression) {
        // Object literal properties are passed straight to execute instead of being turned into
        // implicit elements.
        for (JSProperty property : ((JSObjectLiteralExpression)source).getProperties()) {
          execute(property, ResolveState.initial());
        }
      } else if (source instanceof JSClassExpression) {
        // Statics are processed only when the type has constructor function types; the early
        // return skips the Object/Function member pass below.
        Collection<JSType> constructors = JSTypeUtils.getFunctionType(type, true);
        setProcessStatics(!constructors.isEmpty());

        source.processDeclarations(this, ResolveState.initial(), source, place);
        return;
      } else {
        // Any other valid source falls through to building members from the type's own signatures.
        processedDeclarationDirectly = false;
      }
    }
    if (!processedDeclarationDirectly) {
      for (JSRecordType.TypeMember signature : type.getTypeMembers()) {
        // Call signatures are noted before the property filter, so a callable record type still
        // gets Function members even though the signature itself adds no result.
        hasCallSignature |= signature instanceof JSRecordType.CallSignature;
        if (!(signature instanceof JSRecordType.PropertySignature)) {
          continue;
        }
        final JSRecordType.PropertySignature propertySignature = (JSRecordType.PropertySignature)signature;
        String name = getName();
        processRecordProperty(source, propertySignature, name);
      }
    }

    // TypeScript sources also receive members of the library Object or Function class, chosen by
    // hasCallSignature.
    if (source != null && source.isValid() && DialectDetector.isTypeScript(source)) {
      processSuperClassMembers(source, hasCallSignature);
    }
  }

  /**
   * PrefixUnknown is set when the qualifier itself failed to resolve or the type is XML or
   * XMLList; in that state execute skips functions for named lookups outside a call.
   */
  public enum TypeResolveState {
    Unknown,
    Resolved,
    Undefined,
    PrefixUnknown
  }

  /**
   * Starts as Unknown and is never reset here, so a reused instance carries the previous outcome
   * into the next walk.
   */
  public TypeResolveState resolved = TypeResolveState.Unknown;

  private void processSuperClassMembers(PsiElement source, boolean hasCallSignature) {
    // The sink's nesting level and the statics flag are saved, overridden for the nested walk and
    // restored in finally, even if the lookup throws.
    final int nestingLevel = getResultSink().getNestingLevel();
    final boolean processStatics = getAccessibilityProcessingHandler().isProcessStatics();
    getResultSink().setNestingLevel(10);
    getAccessibilityProcessingHandler().setProcessStatics(false);

    try {
      // A callable source such as a type with a call signature is searched in Function; all others
      // in Object.
      String classParentName = hasCallSignature ? "Function":"Object";
      for (JSQualifiedNamedElement jsClass : TypeScriptClassResolver.getInstance().findElementsByQNameAndPlace(classParentName, source)) {
        TypeScriptQualifiedItemProcessor.processNamespaceChildren(this, ResolveState.initial(), source, place, jsClass);
      }
    }
    finally {
      getResultSink().setNestingLevel(nestingLevel);
      getAccessibilityProcessingHandler().setProcessStatics(processStatics);
    }
  }

  public final static Key<Boolean> RECORD_TYPE_PROPERTY_KEY = Key.create("js.record.type.property");

  /**
   * A null name accepts every property signature; otherwise only the signature with an equal name
   * is turned into an element.
   */
  private void processRecordProperty(PsiElement source, JSRecordType.PropertySignature propertySignature, String name) {
    if (name == null || name.equals(propertySignature.getName())) {
      JSType propertySignatureType = propertySignature.getType();

      final JSImplicitElementImpl property = createImplicitElement(source, propertySignature, propertySignatureType);
      // Tagging lets consumers of the result tell synthesized record properties apart from real
      // declarations.
      property.putUserData(RECORD_TYPE_PROPERTY_KEY, true);

      // Outside TypeScript a resolve sink receives the element only as a possible candidate, since
      // the record type may be inferred rather than declared.
      if ((getResultSink() instanceof ResolveResultSink) && !DialectDetector.isTypeScript(source)) {
        addPossibleCandidateResult(property, null);
      } else {
        addResult(property);
      }
    }
  }

  @NotNull
  private JSImplicitElementImpl createImplicitElement(PsiElement source, JSRecordType.PropertySignature propertySignature,
                                                      JSType propertySignatureType) {
    final JSImplicitElementImpl.Builder builder;
    // A function-typed property becomes an implicit function carrying named parameters and return
    // type text, so callers see a callable member.
    if (propertySignatureType instanceof JSFunctionTypeImpl) {
      JSFunctionTypeImpl functionType = (JSFunctionTypeImpl)propertySignatureType;
      JSImplicitFunctionImpl.Builder funBuilder = new JSImplicitFunctionImpl.Builder(propertySignature.getName(), source);

      funBuilder.setParameters(functionType.getParametersWithName());
      JSType returnType = functionType.getReturnType();
      if (returnType != null) {
        // TypeScript uses resolved type text and other dialects the simple form, matching the
        // typeString branch below.
        funBuilder.setReturnType(returnType.getTypeText(myTypeScript ? JSType.TypeTextFormat.RESOLVED : JSType.TypeTextFormat.SIMPLE));
      }

      builder = funBuilder;
    }
    else {
      builder = new JSImplicitElementImpl.Builder(propertySignature.getName(), source).setProperties(JSImplicitElement.Property.MinorImportance);
      if (propertySignatureType != null) {
        builder.setTypeString(propertySignatureType.getTypeText(myTypeScript ? JSType.TypeTextFormat.RESOLVED : JSType.TypeTextFormat.SIMPLE));
      }
    }
    // Applies minor importance to the function branch too; the plain branch already set it when
    // the builder was created.
    builder.setProperties(JSImplicitElement.Property.MinorImportance);
    final JSImplicitElementImpl impl = builder.toImplicitElement();
    assert impl != null;
    return impl;
  }

  private static Collection<JSRecordType.TypeMember> getLibTypeMembers(@NotNull PsiElement source, Key<JSRecordType> key, String className) {
    Project project = source.getProject();
    JSRecordType data = project.getUserData(key);
    // Members are cached on the project under the given key; an empty merge is not cached, so the
    // next call searches again.
    if (data == null) {
      List<JSRecordType.TypeMember> members = ContainerUtil.newArrayList();
      // Type members of every class found under className in the source's resolve scope are merged
      // into one record type.
      for(JSClass aClass: TypeScriptClassResolver.getInstance().findClassesByQName(className, JSResolveUtil.getResolveScope(source))) {
        JSRecordType current = TypeScriptTypeParser.buildTypeFromClass(aClass, false);
        members.addAll(current.getTypeMembers());
      }
      JSRecordType recordType = new JSRecordTypeImpl(JSTypeSourceFactory.createTypeSource(source), members);
      // The copy's source is replaced recursively with an empty TypeScript source, so cached
      // members do not keep the first caller's element as their source.
      JSType result = JSTypeUtils.copyWithNewSourceRecursive(recordType, JSTypeSource.EMPTY_TS);
      if (result instanceof JSRecordType && ((JSRecordType)result).getTypeMembers().size() > 0) {
        data = (JSRecordType)result;
        project.putUserData(key, data);
      }
    }
    return data == null ? ContainerUtil.<JSRecordType.TypeMember>emptyList():data.getTypeMembers();
  }

  public final static Key<JSRecordType> OBJECT_TYPE_RECORD_KEY = Key.create("Object.type.record");
  public final static Key<JSRecordType> OBJECT_ES6_TYPE_RECORD_KEY = Key.create("Object.es6.type.record");
  public final static Key<JSRecordType> FUNCTION_TYPE_RECORD_KEY = Key.create("Function.type.record");
  public final static Key<JSRecordType> FUNCTION_ES6_TYPE_RECORD_KEY = Key.create("Function.es6.type.record");

  public static Collection<JSRecordType.TypeMember> getFunctionTypeMembers(@Nullable PsiElement source) {
    // Non-TypeScript or null sources get an empty list; the ES6 key keeps ES6 and older library
    // members in separate cache entries.
    if (source != null && DialectDetector.isTypeScript(source)) {
      Key<JSRecordType> key = FUNCTION_TYPE_RECORD_KEY;
      if (TypeScriptUtil.shouldUseES6Lib(source.getContainingFile().getVirtualFile(), source.getProject())) {
        key = FUNCTION_ES6_TYPE_RECORD_KEY;
      }
      return getLibTypeMembers(source, key, "Function");
    }
    return ContainerUtil.emptyList();
  }

  public void addTypeFromClass(JSType type,
                               JSEvaluateContext evaluateContext,
                               String typeString,
                               PsiElement typeSource,
                               boolean setTypeContext,
                               JSQualifiedNamedElement jsClass) {
    // For a RemoteObject reached from an implicit Tag element, the method child tags of the
    // enclosing XmlTag are offered as members, stopping once execute returns false.
    if ("RemoteObject".equals(jsClass.getName())
        && typeSource instanceof JSOffsetBasedImplicitElement
        && ((JSOffsetBasedImplicitElement)typeSource).getType() == JSImplicitElement.Type.Tag) {
      XmlTag tag = (XmlTag) PsiTreeUtil.getParentOfType(((JSOffsetBasedImplicitElement)typeSource).getElementAtOffset(), XmlTag.class);
      for (XmlTag method : tag.findSubTags("method", tag.getNamespace())) {
        if (!execute(method, ResolveState.initial())) break;
      }
      resolved = TypeResolveState.Resolved;
      return;
    }

    boolean statics = false;
    final JSReferenceExpression evaluateQualifier;
    // Access counts as static when the type source is the class itself and the processed reference
    // neither has a call or parenthesized qualifier nor sits inside a call or parentheses.
    if (JSPsiImplUtils.isTheSameClass(typeSource, jsClass) && (evaluateQualifier = evaluateContext.getProcessedExpression()) != null) {
      JSExpression placeQualifier = evaluateQualifier.getQualifier();
      if (!(placeQualifier instanceof JSCallExpression) &&
          !(evaluateQualifier.getParent() instanceof JSCallExpression) &&
          !(evaluateQualifier.getParent() instanceof JSParenthesizedExpression) &&
          !(placeQualifier instanceof JSParenthesizedExpression)) {
        statics = true;
      }
    }

    // A named type marked with static context forces statics regardless of the expression shape
    // above.
    if (type instanceof JSNamedType && ((JSNamedType)type).isStaticOrInstance() == JSContext.STATIC) {
      statics = true;
    }

    setProcessStatics(statics);

    if (statics) {
      setTypeName(jsClass.getQualifiedName());
    }

    // Type context and member processing are saved and, only when set here, restored in finally,
    // so later walks on this processor see the caller's settings.
    final boolean saveSetTypeContext = isTypeContext();
    final boolean saveToProcessMembers = isToProcessMembers();
    if (setTypeContext) {
      setTypeContext(setTypeContext);
      setToProcessMembers(false);
    }

    try {
      // XML and XMLList qualifiers are marked PrefixUnknown unless an earlier step already
      // resolved the lookup.
      if (resolved != TypeResolveState.Resolved &&
          ("XML".equals(typeString) || "XMLList".equals(typeString))
        ) {
        resolved = TypeResolveState.PrefixUnknown;
      }

      boolean continueProcessing = jsClass.processDeclarations(this, ResolveState.initial(), jsClass, place);
      
      // processDeclarations returning false means a matching member stopped the walk.
      if (!continueProcessing) resolved = TypeResolveState.Resolved;

      if (myEcma) {
        // Only dynamic classes may gain members at runtime; a class without an attribute list or
        // the dynamic modifier is treated as closed, so the lookup counts as settled.
        JSAttributeList attrList = ((JSAttributeListOwner)jsClass).getAttributeList();

        if (attrList == null || !attrList.hasModifier(JSAttributeList.ModifierType.DYNAMIC)) {
          resolved = TypeResolveState.Resolved;
        }
      }
    }
    finally {
      if (setTypeContext) {
        setTypeContext(saveSetTypeContext);
        setToProcessMembers(saveToProcessMembers);
      }
    }
  }

  /**
   * Subclasses can widen which sources walk their class members; here that is decided by clazz
   * alone.
   */
  protected boolean needProcessTypeMembers(PsiElement source, PsiElement clazz) {
    return clazz instanceof JSClass;
  }

  @Override
  public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
    // Returning true keeps the walk going while skipping the element, here everything except
    // packages when packages are wanted.
    if (needPackages() && !(element instanceof JSPackageWrapper)) return true;
    // Functions are ignored for a named lookup under an unresolved prefix unless the reference is
    // being called.
    if (resolved == TypeResolveState.PrefixUnknown && myName != null && element instanceof JSFunction && !(place.getParent() instanceof JSCallExpression)) return true;
    final boolean result = super.execute(element, state);

    // In ECMA dialects any accumulated result marks the lookup as resolved.
    if (myEcma && getResult() != null) {
      resolved = TypeResolveState.Resolved;
    }
    return result;
  }

  @Override
  public void prefixResolved() {
    if (myEcma || myTypeScript) resolved = TypeResolveState.Resolved;
  }

  @Override
  protected void elementIsNotAccessible(PsiElement element) {
    super.elementIsNotAccessible(element);
    // An inaccessible match still proves the member exists in these dialects, so the state becomes
    // Resolved after the parent handles it.
    if (myEcma || myTypeScript) resolved = TypeResolveState.Resolved;
  }

  @Override
  public PsiElement getTarget() {
    // Returns null in every case.
    return null;
  }

  @Override
  public void setUnknownElement(@NotNull PsiElement element) {
    // XML tokens leave the state untouched; any other element flags PrefixUnknown when it is the
    // place's own qualifier, and Unknown otherwise.
    if (!(element instanceof XmlToken)) {
      boolean currentIsNotResolved = isDummyResolve(element, place);
      resolved = currentIsNotResolved ? TypeResolveState.PrefixUnknown : TypeResolveState.Unknown;
    }
  }

  private static boolean isDummyResolve(PsiElement element, final PsiElement place) {
    // Places other than JSReferenceExpressionImpl return false.
    if (place instanceof JSReferenceExpressionImpl) {

      JSExpression originalQualifier = BaseJSSymbolProcessor.getOriginalQualifier(((JSReferenceExpressionImpl)place).getResolveQualifier());
      // For a call qualifier such as foo(), the callee expression foo is what gets compared with
      // element.
      if (originalQualifier instanceof JSCallExpression) {
        originalQualifier = ((JSCallExpression)originalQualifier).getMethodExpression();
      }
      return originalQualifier == element;
    }
    return false;
  }
}
