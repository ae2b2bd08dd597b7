/*
 * Resolves a QML import statement into the components and JavaScript types it brings into scope,
 * for resolve and type evaluation. On first use, readQmlTypesWhenRequired finds the module's
 * files: for dotted module names it searches under the configured Qt QML root plus extra paths,
 * and for quoted imports under a folder relative to the current file. getImportFiles gathers
 * .qmltypes files, .qml files listed in qmldir, and qmldir default imports. readQmlTypesFromFile
 * turns each .qmltypes component into a QmlComponentTemplate plus member and prototype tables,
 * setUpComponents folds the prototype chains in, and getOrCreateType builds QmlRecordType record
 * types held in Refs, so types can point at each other before they are finished. The two maps
 * myComponents and myTypesCache are shared through a project-level cache in QmlSettings keyed by
 * the import name, are dropped from this element when settings are reset, and are filled by
 * readQmlTypesWhenRequired, which every public accessor calls first.
 */
package com.intellij.lang.qml.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.ecmascript6.types.JSTypeHashCodeUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSRecursiveTypeTransformer;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl;
import com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.primitives.JSIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.recordImpl.CallSignatureCommonImpl;
import com.intellij.lang.qml.QmlElementTypes;
import com.intellij.lang.qml.QmlFileType;
import com.intellij.lang.qml.settings.QmlSettings;
import com.intellij.lang.qml.settings.QmlSettingsListener;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.tree.SharedImplUtil;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;
import com.intellij.qt.common.settings.QtSettings;
import com.intellij.util.PathUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.UniqueNameGenerator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

/**
 * PSI element for one import statement holding lazily built state. The instance methods that read
 * or write myComponents or myTypesCache are synchronized on the instance, and the settings
 * listener takes the same lock.
 */
public class QmlImportDeclarationImpl extends JSElementImpl {
  /**
   * Prefix given to components that have no exports list. processDeclarations skips every
   * component whose element name starts with it, but such components stay in myComponents and
   * still contribute members through their qmltypes type name.
   */
  public static final String RESERVED_NAME = "jetbrainsReserved";
  /**
   * File names probed in each QML root. A module folder may hold plugins.qmltypes or
   * "<lastPart>.qmltypes", tried in that order by getQmltypesFile, plus a qmldir listing.
   */
  private static final String QMLTYPES_SUFFIX = ".qmltypes";
  private static final String PLUGINS_QMLTYPES = "plugins.qmltypes";
  private static final String QMLDIR = "qmldir";
  /**
   * Prefix of a qmldir line that names another module to pull in. getImportFiles takes the text
   * after it, up to the next space, as a dotted module name, so any trailing words are ignored.
   */
  private static final String DEFAULT_IMPORT = "default import ";
  /**
   * Import name that was last loaded: the dotted module text or the quoted path. Together with
   * myAlias it tells readQmlTypesWhenRequired whether the loaded maps still match the PSI text;
   * while myComponents is null the first call loads regardless.
   */
  private String myName = "";
  private String myAlias = "";
  /**
   * Guards the settings subscription so each instance connects to the message bus once, on its
   * first readQmlTypesWhenRequired call while it has a parent.
   */
  private boolean myNotSubscribed = true;
  /**
   * Components of this import, keyed by unique name for .qmltypes entries (export name plus
   * version, or reserved name plus file path), by "Component" for the built-in Component, and by
   * file base name for .qml files. Null means not loaded, cleared by a settings reset, or nothing
   * to resolve.
   */
  private HashMap<String, QmlComponentTemplate> myComponents = null;
  /**
   * Maps type names to type Refs. It is seeded with a copy of myBuiltinTypes and extended with
   * earlier imports' entries, enum types and component record types. A Ref is stored before its
   * type is built, so recursive and cyclic references share it and see the value once it is set.
   */
  private HashMap<String, Ref<JSType>> myTypesCache = null;
  private static final String QT_OBJECT_TYPE_NAME = "QtObject";
  private static final String QSTRING_TYPE_NAME = "QString";
  private static final String COMPONENT_TYPE_NAME = "Component";
  private static final String DOUBLE_TYPE_NAME = "double";
  private static final String REAL_TYPE_NAME = "real";
  private static final String INT_TYPE_NAME = "int";
  private static final String BOOL_TYPE_NAME = "bool";
  private static final String URL_TYPE_NAME = "url";
  private static final String COLOR_TYPE_NAME = "color";
  private static final String DATE_TYPE_NAME = "date";
  private static final String POINT_TYPE_NAME = "point";
  private static final String RECT_TYPE_NAME = "rect";
  private static final String SIZE_TYPE_NAME = "size";
  private static final String LOCALE_TYPE_NAME = "Locale";
  /**
   * Built once when the class loads and then shared. Each new types cache copies this map, so the
   * Ref objects, and the types inside them, are the same objects across all imports.
   */
  private static final HashMap<String, Ref<JSType>> myBuiltinTypes = createBuiltinTypes();

  public QmlImportDeclarationImpl(IElementType elementType) {
    super(elementType);
  }

  @Override
  public @Nullable PsiFile getContainingFile() {
    return SharedImplUtil.getContainingFile(this);
  }

  @Override
  public PsiReference @NotNull [] getReferences() {
    // Returns no references, so the import's own text is not a resolve target; the names it
    // contributes are offered through processDeclarations.
    return PsiReference.EMPTY_ARRAY;
  }

  /**
   * Returns the text of the import's string literal child with one leading and one trailing double
   * quote removed, so the literal "../shared" gives ../shared. Returns null when the import has no
   * string literal child, as with a dotted module name.
   */
  @Nullable
  public String getStringInQuotes() {
    Pair<String, PsiElement> pair  = JSPsiImplUtils.getChildStringLiteralWithText(this);
    if (pair == null) {
      return null;
    }
    return StringUtil.trimEnd(StringUtil.trimStart(pair.first, "\""), "\"");
  }

  /**
   * Treats a quoted import as a JavaScript file when its extension, with a leading dot added, is
   * in TypeScriptUtil.JAVASCRIPT_EXTENSIONS; "utils/math.js" gives ".js" and matches. An import
   * without a quoted string is never a JS import.
   */
  public boolean isJSImport() {
    @Nullable String fileName = getStringInQuotes();
    if (fileName == null) {
      return false;
    }
    @Nullable @NlsSafe String extension = "." + PathUtil.getFileExtension(fileName);
    return Arrays.stream(TypeScriptUtil.JAVASCRIPT_EXTENSIONS).toList().contains(extension);
  }
  /**
   * Splits a qmltypes name string. Without a space the whole string is the name: "Item" gives
   * (Item, ""). With a space and allowVersion, the first word is expected to contain a slash; the
   * part after the first slash is the name and the second word is the version, so "QtQuick/Item
   * 2.0" gives (Item, 2.0). A spaced string without allowVersion, or a literal with no string
   * value, gives two empty strings, which callers treat as no name.
   */
  @NotNull
  private static Pair<String, String> extractName(JSLiteralExpression expr, boolean allowVersion) {
    String name = expr.getStringValue();
    if (name == null) {
      return new Pair<>("", "");
    }
    if (!name.contains(" ")) {
      return new Pair<>(name, "");
    }
    if (!allowVersion) {
      return new Pair<>("", "");
    }
    String[] nameAndVersion = name.split(" ");
    return new Pair<>(nameAndVersion[0].split("/")[1], nameAndVersion[1]);
  }

  /**
   * Finds a template by its qmltypes type name, not by map key, scanning the values in HashMap
   * order and returning the first match or null. It locks on the class, unlike the instance locks
   * used elsewhere.
   */
  private static synchronized QmlComponentTemplate getComponentByType(String typeName, HashMap<String, QmlComponentTemplate> components) {
    for (QmlComponentTemplate component: components.values()) {
      if (component.getType().equals(typeName)) {
        return component;
      }
    }
    return null;
  }
  /**
   * Memoized builder of a component's record type. A cache hit, which includes builtins and types
   * merged from earlier imports, is returned as it is. A name with neither a cache entry nor a
   * component of that type gives null. Otherwise the record is built from the component's
   * properties and its last prototype and placed in a Ref that is cached under the type name.
   */
  private static Ref<JSType> getOrCreateType(String typeName, HashMap<String, QmlComponentTemplate> components,
                                                    HashMap<String, Ref<JSType>> typesCache) {
    Ref<JSType> type = typesCache.get(typeName);
    if (type != null) {
      return type;
    }
    QmlComponentTemplate component = getComponentByType(typeName, components);
    if (component == null) {
      return null;
    }
    ArrayList<JSRecordType.TypeMember> curTypeMembers = new ArrayList<>();
    // The empty Ref is cached before recursing into member types; without it a cycle such as
    // A.child of type B with B.owner of type A would recurse without end. With it, the inner
    // lookup of A returns this same Ref, which is filled at the end.
    type = new Ref<>();
    typesCache.put(typeName, type);
    // The record and any fallback types built for its properties use the qmltypes component PSI as
    // their source, or no element when the template has none.
    @NotNull JSTypeSource typeSrc = JSTypeSourceFactory.createTypeSource(component.myBaseComponent, true);

    // Properties stay null when setUpComponents found no member list for the type; the record then
    // gets only prototype members.
    if (component.getProperties() != null) {
      for (QmlMember property : component.getProperties()) {
        Ref<JSType> typeRef = null;
        @NotNull JSTypeSource propertySrc = JSTypeSourceFactory.createTypeSource(property.baseElement, true);

        // An empty type string leaves typeRef null. A property signature then has no type, and a
        // method gets an empty return Ref.
        if (!property.type.isEmpty()) {
          typeRef = getOrCreateType(property.type, components, typesCache);
          // A type name known to neither the cache nor the components becomes a record named after
          // that string, built over the member list under construction, so the member still shows
          // a type name. The 3-argument constructor makes it internal.
          if (typeRef == null) {
            typeRef = new Ref<>(new QmlRecordType(typeSrc, curTypeMembers, property.type));
          }
        }

        // Properties, signals and enum values become property signatures that keep their member
        // kind; only methods become function members.
        if (property.kind != QmlMember.Kind.Method) {
          curTypeMembers.add(new QmlPropertySignatureImpl(property.name, propertySrc, typeRef, property.kind));
        } else {
          // Parameter types are resolved the same way, but an unknown parameter type leaves the
          // parameter untyped instead of creating a named record.
          ArrayList<JSParameterTypeDecorator> parameters = new ArrayList<>();
          for (QmlMember param : property.parameters) {
            Ref<JSType> paramType = getOrCreateType(param.type, components, typesCache);
            parameters.add(new JSParameterTypeDecoratorImpl(param.name, paramType == null ? null : paramType.get(), false,
                                                            false, false));
          }
          curTypeMembers.add(new QmlMethodSignatureImpl(property.name, propertySrc, parameters,
                                                        typeRef != null ? typeRef : new Ref<>()));
        }
        if (property.kind == QmlMember.Kind.Property) { // generate "on<Property>Changed" signal too
          // For example, "width" gives "onWidthChanged", and the "id" pseudo-property gives
          // "onIdChanged". The handler is added with the property's kind and no type. The name is
          // never empty here because readQmlTypesFromFile skips nameless members.
          String eventName = "on" + StringUtil.capitalize(property.name.substring(0, 1)) + property.name.substring(1) + "Changed";
          curTypeMembers.add(new QmlPropertySignatureImpl(eventName, propertySrc, null, property.kind));
        }
      }
    }
    // setUpComponents sets myLastPrototype when the prototype chain ends at a type found only in
    // the cache, such as a builtin or a type from an earlier import. Its members are appended
    // after the component's own members.
    if (component.myLastPrototype instanceof QmlRecordType qmlRecord) {
      curTypeMembers.addAll(qmlRecord.getTypeMembers());
    }
    // Named after the related element, that is, the export name such as Item or a reserved name,
    // not the qmltypes type name. The 3-argument constructor marks it internal, so
    // processDeclarations does not list it a second time.
    JSRecordTypeImpl curJSType = new QmlRecordType(typeSrc, curTypeMembers, component.getRelatedElement().getName());
    type.set(curJSType);
    return type;
  }

  /**
   * Expects the third child node of the import to be the module name. A dotted reference is split
   * on dots, so "QtQuick.Controls" gives [QtQuick, Controls]. Missing nodes, a string literal or
   * any other node kind give an empty list. The result is a new mutable list.
   */
  private List<String> getImportParts() {
    ASTNode node = getNode();
    node = node.getFirstChildNode();
    if (node == null) {
      return Collections.emptyList();
    }
    node = node.getTreeNext();
    if (node == null) {
      return Collections.emptyList();
    }
    node = node.getTreeNext();
    if (node == null) {
      return Collections.emptyList();
    }
    if (node instanceof JSLiteralExpression) {
      return Collections.emptyList();
    }
    if (!(node instanceof JSReferenceExpression)) {
      return Collections.emptyList();
    }
    String importText = ((JSReferenceExpression)node).getText();
    return new ArrayList<>(Arrays.asList(importText.split("\\.")));
  }

  /**
   * Builds the record type of the global Qt object. otherBuiltinTypes must already hold QString,
   * color, real, url, QtObject, Component, date, int, bool, Locale, point and rect, since their
   * Refs are dereferenced with get(); createBuiltinTypes calls it after all of those are in the
   * map. One parameters list is cleared and refilled between signatures, which works because
   * QmlMethodSignatureImpl copies the list it is given.
   */
  private static Ref<JSType> createQtType(@NotNull JSTypeSource typeSrc, HashMap<String, Ref<JSType>> otherBuiltinTypes) {
    ArrayList<JSRecordType.TypeMember> curTypeMembers = new ArrayList<>();
    Ref<JSType> qtType = new Ref<>();
    ArrayList<JSParameterTypeDecorator> parameters = new ArrayList<>();

    Stream.of("application", "inputMethod", "platform", "styleHints").forEach(
      name -> curTypeMembers.add(new QmlPropertySignatureImpl(name, typeSrc, null, QmlMember.Kind.Property)));
    curTypeMembers.add(new QmlPropertySignatureImpl("uiLanguage", typeSrc, otherBuiltinTypes.get(QSTRING_TYPE_NAME), QmlMember.Kind.Property));

    parameters.add(new JSParameterTypeDecoratorImpl("baseColor", otherBuiltinTypes.get(COLOR_TYPE_NAME).get(), false, false, false));
    parameters.add(new JSParameterTypeDecoratorImpl("value", otherBuiltinTypes.get(REAL_TYPE_NAME).get(), false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("alpha", typeSrc, parameters, otherBuiltinTypes.get(COLOR_TYPE_NAME)));

    parameters.clear();
    parameters.add(new JSParameterTypeDecoratorImpl("data", null, false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("atob", typeSrc, parameters, otherBuiltinTypes.get(QSTRING_TYPE_NAME)));

    parameters.clear();
    parameters.add(new JSParameterTypeDecoratorImpl("function", null, false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("binding", typeSrc, parameters, new Ref<>()));

    parameters.clear();
    parameters.add(new JSParameterTypeDecoratorImpl("data", null, false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("btoa", typeSrc, parameters, otherBuiltinTypes.get(QSTRING_TYPE_NAME)));

    parameters.clear();
    parameters.add(new JSParameterTypeDecoratorImpl("function", null, false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("callLater", typeSrc, parameters, new Ref<>()));

    parameters.clear();
    parameters.add(new JSParameterTypeDecoratorImpl("name", otherBuiltinTypes.get(QSTRING_TYPE_NAME).get(), false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("color", typeSrc, parameters, otherBuiltinTypes.get(COLOR_TYPE_NAME)));

    parameters.clear();
    parameters.add(new JSParameterTypeDecoratorImpl("baseColor", otherBuiltinTypes.get(COLOR_TYPE_NAME).get(), false, false, false));
    parameters.add(new JSParameterTypeDecoratorImpl("name", otherBuiltinTypes.get(QSTRING_TYPE_NAME).get(), false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("colorEqual", typeSrc, parameters, otherBuiltinTypes.get(COLOR_TYPE_NAME)));

    parameters.clear();
    parameters.add(new JSParameterTypeDecoratorImpl("url", otherBuiltinTypes.get(URL_TYPE_NAME).get(), false, false, false));
    parameters.add(new JSParameterTypeDecoratorImpl("mode", null, false, false, false));
    parameters.add(new JSParameterTypeDecoratorImpl("parent", otherBuiltinTypes.get(QT_OBJECT_TYPE_NAME).get(), false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("createComponent", typeSrc, parameters, otherBuiltinTypes.get(COMPONENT_TYPE_NAME)));

    parameters.clear();
    parameters.add(new JSParameterTypeDecoratorImpl("qml", otherBuiltinTypes.get(QSTRING_TYPE_NAME).get(), false, false, false));
    parameters.add(new JSParameterTypeDecoratorImpl("parent", null, false, false, false));
    parameters.add(new JSParameterTypeDecoratorImpl("filepath", otherBuiltinTypes.get(QSTRING_TYPE_NAME).get(), false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("createQmlObject", typeSrc, parameters, new Ref<>()));

    parameters.clear();
    parameters.add(new JSParameterTypeDecoratorImpl("baseColor", otherBuiltinTypes.get(COLOR_TYPE_NAME).get(), false, false, false));
    parameters.add(new JSParameterTypeDecoratorImpl("factor", otherBuiltinTypes.get(REAL_TYPE_NAME).get(), false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("darker", typeSrc, parameters, otherBuiltinTypes.get(COLOR_TYPE_NAME)));

    parameters.clear();
    parameters.add(new JSParameterTypeDecoratorImpl("retCode", otherBuiltinTypes.get(INT_TYPE_NAME).get(), false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("exit", typeSrc, parameters, new Ref<>()));

    parameters.clear();
    parameters.add(new JSParameterTypeDecoratorImpl("fontSpecifier", null, false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("font", typeSrc, parameters, new Ref<>()));

    // fontFamilies, like quit further down, takes no arguments: the cleared list gives an empty
    // signature.
    parameters.clear();
    curTypeMembers.add(new QmlMethodSignatureImpl("fontFamilies", typeSrc, parameters, new Ref<>()));

    parameters.clear();
    parameters.add(new JSParameterTypeDecoratorImpl("date", otherBuiltinTypes.get(DATE_TYPE_NAME).get(), false, false, false));
    parameters.add(new JSParameterTypeDecoratorImpl("format", otherBuiltinTypes.get(QSTRING_TYPE_NAME).get(), false, false, false));
    parameters.add(new JSParameterTypeDecoratorImpl("localeFormatOption", otherBuiltinTypes.get(QSTRING_TYPE_NAME).get(), false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("formatDate", typeSrc, parameters, otherBuiltinTypes.get(QSTRING_TYPE_NAME)));

    parameters.clear();
    parameters.add(new JSParameterTypeDecoratorImpl("dateTime", otherBuiltinTypes.get(DATE_TYPE_NAME).get(), false, false, false));
    parameters.add(new JSParameterTypeDecoratorImpl("format", otherBuiltinTypes.get(QSTRING_TYPE_NAME).get(), false, false, false));
    parameters.add(new JSParameterTypeDecoratorImpl("localeFormatOption", otherBuiltinTypes.get(QSTRING_TYPE_NAME).get(), false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("formatDateTime", typeSrc, parameters, otherBuiltinTypes.get(QSTRING_TYPE_NAME)));

    parameters.clear();
    parameters.add(new JSParameterTypeDecoratorImpl("time", otherBuiltinTypes.get(DATE_TYPE_NAME).get(), false, false, false));
    parameters.add(new JSParameterTypeDecoratorImpl("format", otherBuiltinTypes.get(QSTRING_TYPE_NAME).get(), false, false, false));
    parameters.add(new JSParameterTypeDecoratorImpl("localeFormatOption", otherBuiltinTypes.get(QSTRING_TYPE_NAME).get(), false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("formatTime", typeSrc, parameters, otherBuiltinTypes.get(QSTRING_TYPE_NAME)));

    parameters.clear();
    Stream.of("hue", "saturation", "lightness", "alpha").forEach(
      name -> parameters.add(new JSParameterTypeDecoratorImpl(name, otherBuiltinTypes.get(REAL_TYPE_NAME).get(), false, false, false)));
    curTypeMembers.add(new QmlMethodSignatureImpl("hsla", typeSrc, parameters, otherBuiltinTypes.get(COLOR_TYPE_NAME)));

    parameters.clear();
    Stream.of("hue", "saturation", "value", "alpha").forEach(
      name -> parameters.add(new JSParameterTypeDecoratorImpl(name, otherBuiltinTypes.get(REAL_TYPE_NAME).get(), false, false, false)));
    curTypeMembers.add(new QmlMethodSignatureImpl("hsva", typeSrc, parameters, otherBuiltinTypes.get(COLOR_TYPE_NAME)));

    parameters.clear();
    parameters.add(new JSParameterTypeDecoratorImpl("object", null, false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("isQtObject", typeSrc, parameters, otherBuiltinTypes.get(BOOL_TYPE_NAME)));

    parameters.clear();
    parameters.add(new JSParameterTypeDecoratorImpl("baseColor", otherBuiltinTypes.get(COLOR_TYPE_NAME).get(), false, false, false));
    parameters.add(new JSParameterTypeDecoratorImpl("factor", otherBuiltinTypes.get(REAL_TYPE_NAME).get(), false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("lighter", typeSrc, parameters, otherBuiltinTypes.get(COLOR_TYPE_NAME)));

    parameters.clear();
    parameters.add(new JSParameterTypeDecoratorImpl("name", otherBuiltinTypes.get(QSTRING_TYPE_NAME).get(), false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("locale", typeSrc, parameters, otherBuiltinTypes.get(LOCALE_TYPE_NAME)));

    parameters.clear();
    parameters.add(new JSParameterTypeDecoratorImpl("data", null, false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("md5", typeSrc, parameters, otherBuiltinTypes.get(QSTRING_TYPE_NAME)));

    parameters.clear();
    Stream.of("m11", "m12", "m13", "m14", "m21", "m22", "m23", "m24", "m31", "m32", "m33", "m34", "m41", "m42", "m43", "m44").forEach(
      name -> parameters.add(new JSParameterTypeDecoratorImpl(name, otherBuiltinTypes.get(REAL_TYPE_NAME).get(), false, false, false)));
    curTypeMembers.add(new QmlMethodSignatureImpl("matrix4x4", typeSrc, parameters, new Ref<>()));

    parameters.clear();
    parameters.add(new JSParameterTypeDecoratorImpl("target", otherBuiltinTypes.get(URL_TYPE_NAME).get(), false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("openUrlExternally", typeSrc, parameters, otherBuiltinTypes.get(BOOL_TYPE_NAME)));

    parameters.clear();
    Stream.of("x", "y").forEach(
      name -> parameters.add(new JSParameterTypeDecoratorImpl(name, otherBuiltinTypes.get(REAL_TYPE_NAME).get(), false, false, false)));
    curTypeMembers.add(new QmlMethodSignatureImpl("point", typeSrc, parameters, otherBuiltinTypes.get(POINT_TYPE_NAME)));

    parameters.clear();
    Stream.of("sourceText", "disambiguation").forEach(
      name -> parameters.add(new JSParameterTypeDecoratorImpl(name, otherBuiltinTypes.get(QSTRING_TYPE_NAME).get(), false, false, false)));
    parameters.add(new JSParameterTypeDecoratorImpl("n", otherBuiltinTypes.get(INT_TYPE_NAME).get(), false, false, false));
    // qsTr and qsTrNoOp get identical signatures from the same list: sourceText, disambiguation
    // and n.
    curTypeMembers.add(new QmlMethodSignatureImpl("qsTr", typeSrc, parameters, otherBuiltinTypes.get(QSTRING_TYPE_NAME)));
    curTypeMembers.add(new QmlMethodSignatureImpl("qsTrNoOp", typeSrc, parameters, otherBuiltinTypes.get(QSTRING_TYPE_NAME)));

    parameters.clear();
    parameters.add(new JSParameterTypeDecoratorImpl("id", otherBuiltinTypes.get(QSTRING_TYPE_NAME).get(), false, false, false));
    parameters.add(new JSParameterTypeDecoratorImpl("n", otherBuiltinTypes.get(INT_TYPE_NAME).get(), false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("qsTrId", typeSrc, parameters, otherBuiltinTypes.get(QSTRING_TYPE_NAME)));

    parameters.clear();
    parameters.add(new JSParameterTypeDecoratorImpl("id", otherBuiltinTypes.get(QSTRING_TYPE_NAME).get(), false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("qsTrIdNoOp", typeSrc, parameters, otherBuiltinTypes.get(QSTRING_TYPE_NAME)));

    parameters.clear();
    Stream.of("context", "sourceText", "disambiguation").forEach(
      name -> parameters.add(new JSParameterTypeDecoratorImpl(name, otherBuiltinTypes.get(QSTRING_TYPE_NAME).get(), false, false, false)));
    // The list grows in place. qsTranslateNoOp is copied with (context, sourceText,
    // disambiguation); then n is appended and qsTranslate gets all four.
    curTypeMembers.add(new QmlMethodSignatureImpl("qsTranslateNoOp", typeSrc, parameters, otherBuiltinTypes.get(QSTRING_TYPE_NAME)));
    parameters.add(new JSParameterTypeDecoratorImpl("n", otherBuiltinTypes.get(INT_TYPE_NAME).get(), false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("qsTranslate", typeSrc, parameters, otherBuiltinTypes.get(QSTRING_TYPE_NAME)));

    parameters.clear();
    Stream.of("scalar", "x", "y", "z").forEach(
      name -> parameters.add(new JSParameterTypeDecoratorImpl(name, otherBuiltinTypes.get(REAL_TYPE_NAME).get(), false, false, false)));
    curTypeMembers.add(new QmlMethodSignatureImpl("quaternion", typeSrc, parameters, new Ref<>()));

    parameters.clear();
    curTypeMembers.add(new QmlMethodSignatureImpl("quit", typeSrc, parameters, new Ref<>()));

    parameters.clear();
    Stream.of("x", "y", "width", "height").forEach(
      name -> parameters.add(new JSParameterTypeDecoratorImpl(name, otherBuiltinTypes.get(REAL_TYPE_NAME).get(), false, false, false)));
    curTypeMembers.add(new QmlMethodSignatureImpl("rect", typeSrc, parameters, otherBuiltinTypes.get(RECT_TYPE_NAME)));

    // resolvedUrl is added twice, with and without context, which gives two members under one
    // name. url shares the one-argument list.
    parameters.clear();
    parameters.add(new JSParameterTypeDecoratorImpl("url", otherBuiltinTypes.get(URL_TYPE_NAME).get(), false, false, false));
    parameters.add(new JSParameterTypeDecoratorImpl("context", null, false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("resolvedUrl", typeSrc, parameters, otherBuiltinTypes.get(URL_TYPE_NAME)));
    parameters.clear();
    parameters.add(new JSParameterTypeDecoratorImpl("url", otherBuiltinTypes.get(URL_TYPE_NAME).get(), false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("resolvedUrl", typeSrc, parameters, otherBuiltinTypes.get(URL_TYPE_NAME)));
    curTypeMembers.add(new QmlMethodSignatureImpl("url", typeSrc, parameters, otherBuiltinTypes.get(URL_TYPE_NAME)));

    parameters.clear();
    Stream.of("red", "green", "blue", "alpha").forEach(
      name -> parameters.add(new JSParameterTypeDecoratorImpl(name, otherBuiltinTypes.get(REAL_TYPE_NAME).get(), false, false, false)));
    curTypeMembers.add(new QmlMethodSignatureImpl("rgba", typeSrc, parameters, otherBuiltinTypes.get(COLOR_TYPE_NAME)));

    parameters.clear();
    Stream.of("width", "height").forEach(
      name -> parameters.add(new JSParameterTypeDecoratorImpl(name, otherBuiltinTypes.get(REAL_TYPE_NAME).get(), false, false, false)));
    curTypeMembers.add(new QmlMethodSignatureImpl("size", typeSrc, parameters, otherBuiltinTypes.get(RECT_TYPE_NAME)));

    parameters.clear();
    Stream.of("baseColor", "tintColor").forEach(
      name -> parameters.add(new JSParameterTypeDecoratorImpl(name, otherBuiltinTypes.get(COLOR_TYPE_NAME).get(), false, false, false)));
    curTypeMembers.add(new QmlMethodSignatureImpl("tint", typeSrc, parameters, otherBuiltinTypes.get(COLOR_TYPE_NAME)));

    parameters.clear();
    Stream.of("x", "y").forEach(
      name -> parameters.add(new JSParameterTypeDecoratorImpl(name, otherBuiltinTypes.get(REAL_TYPE_NAME).get(), false, false, false)));
    // The same growing pattern: vector2d takes (x, y), vector3d adds z and vector4d adds w, each
    // copied when its signature is built.
    curTypeMembers.add(new QmlMethodSignatureImpl("vector2d", typeSrc, parameters, otherBuiltinTypes.get(RECT_TYPE_NAME)));
    parameters.add(new JSParameterTypeDecoratorImpl("z", otherBuiltinTypes.get(REAL_TYPE_NAME).get(), false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("vector3d", typeSrc, parameters, otherBuiltinTypes.get(RECT_TYPE_NAME)));
    parameters.add(new JSParameterTypeDecoratorImpl("w", otherBuiltinTypes.get(REAL_TYPE_NAME).get(), false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("vector4d", typeSrc, parameters, otherBuiltinTypes.get(RECT_TYPE_NAME)));

    // The false argument makes Qt non-internal, so processDeclarations offers it as a class named
    // Qt.
    qtType.set(new QmlRecordType(typeSrc, curTypeMembers, "Qt", false));
    return qtType;
  }
  /**
   * Builds the fixed types every import starts with, all using one type source with no PSI
   * element. Order matters: QtObject must exist before Component (for createObject's parent),
   * Locale before Number and Date, and all of them before createQtType.
   */
  private static HashMap<String, Ref<JSType>> createBuiltinTypes() {
    HashMap<String, Ref<JSType>> builtinTypes = new HashMap<>();

    @NotNull JSTypeSource typeSrc = JSTypeSourceFactory.createTypeSource(null, true);

    builtinTypes.put(BOOL_TYPE_NAME, new Ref<>(new JSBooleanLiteralTypeImpl(true, true, typeSrc)));
    builtinTypes.put(INT_TYPE_NAME, new Ref<>(new JSIntType(true, typeSrc, JSTypeContext.INSTANCE)));
    // double and real share one Ref, so both names resolve to the same JSNumberType object.
    Ref<JSType> doubleType = new Ref<>(new JSNumberType(true, typeSrc, JSTypeContext.INSTANCE));
    builtinTypes.put(DOUBLE_TYPE_NAME, doubleType);
    builtinTypes.put(REAL_TYPE_NAME, doubleType);
    Ref<JSType> stringType = new Ref<>(new JSStringType(true, typeSrc, JSTypeContext.INSTANCE));
    builtinTypes.put(QSTRING_TYPE_NAME, stringType);

    ArrayList<JSParameterTypeDecorator> emptyParameters = new ArrayList<>();
    ArrayList<JSRecordType.TypeMember> curTypeMembers = new ArrayList<>();

    // url, date, point, rect, size and color are non-internal records whose convertible-from type
    // is the string type. QmlRecordType.checkAlwaysAssignableType therefore accepts, for example,
    // a string value assigned to a color.
    Stream.of(URL_TYPE_NAME, DATE_TYPE_NAME, POINT_TYPE_NAME, RECT_TYPE_NAME, SIZE_TYPE_NAME, COLOR_TYPE_NAME)
      .forEach(name -> builtinTypes.put(name, new Ref<>(new QmlRecordType(typeSrc, curTypeMembers, name, false, stringType.get()))));

    curTypeMembers.add(new QmlPropertySignatureImpl("id", typeSrc, null, QmlMember.Kind.Property));
    curTypeMembers.add(new QmlPropertySignatureImpl("objectName", typeSrc, stringType, QmlMember.Kind.Property));
    builtinTypes.put(QT_OBJECT_TYPE_NAME, new Ref<>(new QmlRecordType(typeSrc, curTypeMembers, QT_OBJECT_TYPE_NAME)));
    curTypeMembers.clear();

    curTypeMembers.add(new QmlPropertySignatureImpl("id", typeSrc, null, QmlMember.Kind.Property));
    curTypeMembers.add(new QmlPropertySignatureImpl("progress", typeSrc, builtinTypes.get(REAL_TYPE_NAME), QmlMember.Kind.Property));
    curTypeMembers.add(new QmlPropertySignatureImpl("status", typeSrc, null, QmlMember.Kind.Property));
    curTypeMembers.add(new QmlPropertySignatureImpl("url", typeSrc, builtinTypes.get(URL_TYPE_NAME), QmlMember.Kind.Property));
    // onCompleted and onDestruction are added with kind Signal, so the test helper getAllSignals
    // sees them and getAllProperties does not.
    curTypeMembers.add(new QmlPropertySignatureImpl("onCompleted", typeSrc, null, QmlMember.Kind.Signal));
    curTypeMembers.add(new QmlPropertySignatureImpl("onDestruction", typeSrc, null, QmlMember.Kind.Signal));
    ArrayList<JSParameterTypeDecorator> createObjParameters = new ArrayList<>();
    createObjParameters.add(new JSParameterTypeDecoratorImpl("parent", builtinTypes.get(QT_OBJECT_TYPE_NAME).get(), false, false, false));
    createObjParameters.add(new JSParameterTypeDecoratorImpl("properties", null, true, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("createObject", typeSrc, createObjParameters,
                                                  builtinTypes.get(QT_OBJECT_TYPE_NAME)));
    curTypeMembers.add(new QmlMethodSignatureImpl("errorString", typeSrc, emptyParameters, builtinTypes.get(QSTRING_TYPE_NAME)));
    ArrayList<JSParameterTypeDecorator> incubateObjectParameters = new ArrayList<>();
    incubateObjectParameters.add(new JSParameterTypeDecoratorImpl("parent", builtinTypes.get(QT_OBJECT_TYPE_NAME).get(), false, false, false));
    incubateObjectParameters.add(new JSParameterTypeDecoratorImpl("properties", null, false, false, false));
    incubateObjectParameters.add(new JSParameterTypeDecoratorImpl("mode", null, false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("incubateObject", typeSrc, incubateObjectParameters, new Ref<>()));
    builtinTypes.put(COMPONENT_TYPE_NAME, new Ref<>(new QmlRecordType(typeSrc, curTypeMembers, COMPONENT_TYPE_NAME)));
    curTypeMembers.clear();

    curTypeMembers.add(new QmlPropertySignatureImpl("delayed", typeSrc, builtinTypes.get(BOOL_TYPE_NAME), QmlMember.Kind.Property));
    curTypeMembers.add(new QmlPropertySignatureImpl("property", typeSrc, stringType, QmlMember.Kind.Property));
    curTypeMembers.add(new QmlPropertySignatureImpl("restoreMode", typeSrc, null, QmlMember.Kind.Property));
    curTypeMembers.add(new QmlPropertySignatureImpl("target", typeSrc, builtinTypes.get(QT_OBJECT_TYPE_NAME), QmlMember.Kind.Property));
    curTypeMembers.add(new QmlPropertySignatureImpl("value", typeSrc, null, QmlMember.Kind.Property));
    curTypeMembers.add(new QmlPropertySignatureImpl("when", typeSrc, builtinTypes.get(BOOL_TYPE_NAME), QmlMember.Kind.Property));
    builtinTypes.put("Binding", new Ref<>(new QmlRecordType(typeSrc, curTypeMembers, "Binding")));
    curTypeMembers.clear();

    Stream.of("amText", "decimalPoint", "exponential", "groupSeparator", "name", "nativeCountryName", "nativeLanguageName",
              "negativeSign", "percent", "pmText", "positiveSign", "zeroDigit").forEach(
      name -> curTypeMembers.add(new QmlPropertySignatureImpl(name, typeSrc, stringType, QmlMember.Kind.Property)));
    curTypeMembers.add(new QmlPropertySignatureImpl("firstDayOfWeek", typeSrc, null, QmlMember.Kind.Property));
    curTypeMembers.add(new QmlPropertySignatureImpl("measurementSystem", typeSrc, null, QmlMember.Kind.Property));
    curTypeMembers.add(new QmlPropertySignatureImpl("numberOptions", typeSrc, null, QmlMember.Kind.Property));
    curTypeMembers.add(new QmlPropertySignatureImpl("textDirection", typeSrc, null, QmlMember.Kind.Property));
    curTypeMembers.add(new QmlPropertySignatureImpl("uiLanguages", typeSrc, null, QmlMember.Kind.Property));
    curTypeMembers.add(new QmlPropertySignatureImpl("weekDays", typeSrc, null, QmlMember.Kind.Property));
    ArrayList<JSParameterTypeDecorator> currencySymbolParameters = new ArrayList<>();
    currencySymbolParameters.add(new JSParameterTypeDecoratorImpl("format", null, false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("currencySymbol", typeSrc, currencySymbolParameters, stringType));
    ArrayList<JSParameterTypeDecorator> dateTimeParameters = new ArrayList<>();
    dateTimeParameters.add(new JSParameterTypeDecoratorImpl("type", null, false, false, false));
    Stream.of("dateFormat", "dateTimeFormat", "timeFormat").forEach(
      name -> curTypeMembers.add(new QmlMethodSignatureImpl(name, typeSrc, dateTimeParameters, stringType)));
    ArrayList<JSParameterTypeDecorator> dayTypeParameters = new ArrayList<>();
    dayTypeParameters.add(new JSParameterTypeDecoratorImpl("day", null, false, false, false));
    dayTypeParameters.add(new JSParameterTypeDecoratorImpl("type", null, false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("dayName", typeSrc, dayTypeParameters, stringType));
    curTypeMembers.add(new QmlMethodSignatureImpl("standaloneDayName", typeSrc, dayTypeParameters, stringType));
    ArrayList<JSParameterTypeDecorator> formattedDataSizeParameters = new ArrayList<>();
    formattedDataSizeParameters.add(new JSParameterTypeDecoratorImpl("bytes", builtinTypes.get(INT_TYPE_NAME).get(), false, false, false));
    formattedDataSizeParameters.add(new JSParameterTypeDecoratorImpl("precision", builtinTypes.get(INT_TYPE_NAME).get(), false, false, false));
    formattedDataSizeParameters.add(new JSParameterTypeDecoratorImpl("format", null, false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("formattedDataSize", typeSrc, formattedDataSizeParameters, stringType));
    ArrayList<JSParameterTypeDecorator> monthTypeParameters = new ArrayList<>();
    monthTypeParameters.add(new JSParameterTypeDecoratorImpl("month", null, false, false, false));
    monthTypeParameters.add(new JSParameterTypeDecoratorImpl("type", null, false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("monthName", typeSrc, monthTypeParameters, stringType));
    curTypeMembers.add(new QmlMethodSignatureImpl("standaloneMonthName", typeSrc, monthTypeParameters, stringType));
    builtinTypes.put(LOCALE_TYPE_NAME, new Ref<>(new QmlRecordType(typeSrc, curTypeMembers, LOCALE_TYPE_NAME)));
    curTypeMembers.clear();

    // A call signature on Number types a call to Number(value) itself as returning a string.
    ArrayList<JSParameterTypeDecorator> numberParameters = new ArrayList<>();
    numberParameters.add(new JSParameterTypeDecoratorImpl("value", doubleType.get(), true, false, false));
    curTypeMembers.add(new QmlCallSignatureImpl(typeSrc, numberParameters, stringType));
    ArrayList<JSParameterTypeDecorator> fromLocaleStringParameters = new ArrayList<>();
    fromLocaleStringParameters.add(new JSParameterTypeDecoratorImpl("locale", builtinTypes.get(LOCALE_TYPE_NAME).get(), true, false, false));
    fromLocaleStringParameters.add(new JSParameterTypeDecoratorImpl("number", builtinTypes.get(QSTRING_TYPE_NAME).get(), true, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("fromLocaleString", typeSrc, fromLocaleStringParameters, stringType));
    ArrayList<JSParameterTypeDecorator> toLocaleCurrencyStringParameters = new ArrayList<>();
    toLocaleCurrencyStringParameters.add(new JSParameterTypeDecoratorImpl("locale", builtinTypes.get(LOCALE_TYPE_NAME).get(), true, false, false));
    toLocaleCurrencyStringParameters.add(new JSParameterTypeDecoratorImpl("symbol", null, true, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("toLocaleCurrencyString", typeSrc, toLocaleCurrencyStringParameters, stringType));
    ArrayList<JSParameterTypeDecorator> toLocaleStringParameters = new ArrayList<>();
    toLocaleStringParameters.add(new JSParameterTypeDecoratorImpl("locale", builtinTypes.get(LOCALE_TYPE_NAME).get(), true, false, false));
    toLocaleStringParameters.add(new JSParameterTypeDecoratorImpl("format", null, true, false, false));
    toLocaleStringParameters.add(new JSParameterTypeDecoratorImpl("precision", builtinTypes.get(INT_TYPE_NAME).get(), false, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("toLocaleString", typeSrc, toLocaleStringParameters, stringType));
    builtinTypes.put("Number", new Ref<>(new QmlRecordType(typeSrc, curTypeMembers, "Number")));
    curTypeMembers.clear();

    ArrayList<JSParameterTypeDecorator> fromLocaleDateStringParameters = new ArrayList<>();
    fromLocaleDateStringParameters.add(new JSParameterTypeDecoratorImpl("locale", builtinTypes.get(LOCALE_TYPE_NAME).get(), true, false, false));
    fromLocaleDateStringParameters.add(new JSParameterTypeDecoratorImpl("dateString", stringType.get(), false, false, false));
    fromLocaleDateStringParameters.add(new JSParameterTypeDecoratorImpl("format", null, true, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("fromLocaleDateString", typeSrc, fromLocaleDateStringParameters, stringType));
    ArrayList<JSParameterTypeDecorator> fromLocaleString2Parameters = new ArrayList<>();
    fromLocaleString2Parameters.add(new JSParameterTypeDecoratorImpl("locale", builtinTypes.get(LOCALE_TYPE_NAME).get(), true, false, false));
    fromLocaleString2Parameters.add(new JSParameterTypeDecoratorImpl("dateTimeString", stringType.get(), false, false, false));
    fromLocaleString2Parameters.add(new JSParameterTypeDecoratorImpl("format", null, true, false, false));
    // This fromLocaleString belongs to the Date record and is separate from Number's, since each
    // record gets its own member list.
    curTypeMembers.add(new QmlMethodSignatureImpl("fromLocaleString", typeSrc, fromLocaleString2Parameters, stringType));
    ArrayList<JSParameterTypeDecorator> fromLocaleTimeStringParameters = new ArrayList<>();
    fromLocaleTimeStringParameters.add(new JSParameterTypeDecoratorImpl("locale", builtinTypes.get(LOCALE_TYPE_NAME).get(), true, false, false));
    fromLocaleTimeStringParameters.add(new JSParameterTypeDecoratorImpl("timeString", stringType.get(), false, false, false));
    fromLocaleTimeStringParameters.add(new JSParameterTypeDecoratorImpl("format", null, true, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("fromLocaleTimeString", typeSrc, fromLocaleTimeStringParameters, stringType));
    curTypeMembers.add(new QmlMethodSignatureImpl("timeZoneUpdated", typeSrc, emptyParameters, stringType));
    ArrayList<JSParameterTypeDecorator> toLocaleDateStringParameters = new ArrayList<>();
    toLocaleDateStringParameters.add(new JSParameterTypeDecoratorImpl("locale", builtinTypes.get(LOCALE_TYPE_NAME).get(), true, false, false));
    toLocaleDateStringParameters.add(new JSParameterTypeDecoratorImpl("format", null, true, false, false));
    curTypeMembers.add(new QmlMethodSignatureImpl("toLocaleDateString", typeSrc, toLocaleDateStringParameters, stringType));
    // toLocaleDateString, toLocaleString and toLocaleTimeString share one parameter list, and each
    // QmlMethodSignatureImpl takes its own copy.
    curTypeMembers.add(new QmlMethodSignatureImpl("toLocaleString", typeSrc, toLocaleDateStringParameters, stringType));
    curTypeMembers.add(new QmlMethodSignatureImpl("toLocaleTimeString", typeSrc, toLocaleDateStringParameters, stringType));
    builtinTypes.put("Date", new Ref<>(new QmlRecordType(typeSrc, curTypeMembers, "Date")));

    // Qt is added last because createQtType dereferences many of the types above.
    builtinTypes.put("Qt", createQtType(typeSrc, builtinTypes));
    return builtinTypes;
  }
  /**
   * Returns the version text of a module import. Starting at the module name node, it skips the
   * next node and returns the text of the node after that, or "" when either is missing. The first
   * three hops expect the import to have at least a module name node.
   */
  private String getVersionStr() {
    ASTNode node = getNode().getFirstChildNode().getTreeNext().getTreeNext();
    node = node.getTreeNext();
    if (node == null) {
      return "";
    }
    node = node.getTreeNext();
    return node == null ? "" : node.getText();
  }
  /**
   * Tries "<path>/plugins.qmltypes" first, then "<path>/<lastFolder>.qmltypes"; an empty path
   * probes the root itself. For path QtQuick/Controls and lastFolder Controls, that is
   * QtQuick/Controls/plugins.qmltypes, then QtQuick/Controls/Controls.qmltypes. Returns null when
   * neither exists.
   */
  @Nullable
  private static VirtualFile getQmltypesFile(@NotNull VirtualFile rootDir, @NotNull String relativePath, @NotNull String lastFolder) {
    String relativePathPrefix = relativePath.isEmpty() ? "" : relativePath + "/";

    @Nullable VirtualFile file = rootDir.findFileByRelativePath(relativePathPrefix + PLUGINS_QMLTYPES);
    if (file != null && file.exists()) {
      return file;
    }
    file = rootDir.findFileByRelativePath(relativePathPrefix + lastFolder + QMLTYPES_SUFFIX);
    if (file != null && file.exists()) {
      return file;
    }
    return null;
  }
  /**
   * Returns the qmldir directly inside the given folder, or null.
   */
  @Nullable
  private static VirtualFile getQmldirFile(@NotNull VirtualFile rootDir, @NotNull String relativePath) {
    String relativePathPrefix = relativePath.isEmpty() ? "" : relativePath + "/";

    @Nullable VirtualFile file = rootDir.findFileByRelativePath(relativePathPrefix + QMLDIR);
    if (file != null && file.exists()) {
      return file;
    }
    return null;
  }
  /**
   * Collects the files that define an import from the first root in qmlDirs that has a qmltypes or
   * qmldir file for it; once one root matches, the remaining roots are not searched. A major
   * version above 1 is appended to the last part: parts [QtQuick, Controls] with "2.15" give the
   * folder QtQuick/Controls.2, while "1.0" or no version give QtQuick/Controls.
   */
  protected List<VirtualFile> getImportFiles(@NotNull List<VirtualFile> qmlDirs, @NotNull List<String> parts, @NotNull String versionStr) {
    Version version = versionStr.isEmpty() ? null : Version.parseVersion(versionStr);
    ArrayList<String> partsWithVersion = new ArrayList<>(parts);

    if (version != null && version.major > 1) {
      partsWithVersion.set(parts.size() - 1, parts.get(parts.size() - 1) + "." + version.major);
    }
    ArrayList<VirtualFile> files = new ArrayList<>();
    String mainPath = parts.isEmpty() ? "" : StringUtil.join(partsWithVersion, "/");

    for (VirtualFile qmlDir : qmlDirs) {
      // The qmltypes file name uses the last part without the version suffix, for example
      // Controls.qmltypes inside Controls.2.
      @Nullable VirtualFile file = getQmltypesFile(qmlDir, mainPath, parts.isEmpty() ? "" : parts.get(parts.size() - 1));
      @Nullable VirtualFile qmldirFile = getQmldirFile(qmlDir, mainPath);
      // When mainPath has no qmltypes file, the unversioned folder is tried as well. The qmldir is
      // only looked up in mainPath.
      if (file == null && !parts.isEmpty()) {
        file = getQmltypesFile(qmlDir, StringUtil.join(parts, "/"), parts.get(parts.size() - 1));
      }
      // A root with neither file is skipped and the next root is tried.
      if (file == null && qmldirFile == null) {
        continue;
      }

      if (file != null && file.exists()) {
        files.add(file);
      }
      if (qmldirFile != null && qmldirFile.exists()) {
        ArrayList<VirtualFile> additionalFiles = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(qmldirFile.getInputStream(), StandardCharsets.UTF_8))) {
          String line;
          Set<String> uniqueNames = new HashSet<>();
          while ((line = reader.readLine()) != null) {
            // A line "default import A.B.C x" gives parts [A, B, C]. It is followed only when it
            // has more parts than the current import, so each recursive step works on strictly
            // more parts and a module naming itself or a parent is not re-entered.
            if (line.startsWith(DEFAULT_IMPORT)) {
              line = line.substring(DEFAULT_IMPORT.length());
              int endIndex = line.indexOf(" ");
              if (endIndex != -1) {
                line = line.substring(0, endIndex);
              }
              ArrayList<String> innerParts = new ArrayList<>(Arrays.asList(line.split("\\.")));
              if (innerParts.size() > parts.size()) {
                // The recursion reuses this import's version string and full root list.
                additionalFiles.addAll(getImportFiles(qmlDirs, innerParts, versionStr));
              }
            } else if (line.endsWith(".qml")) {
              int qmlFileNameIndex = line.lastIndexOf(' ') + 1;
              String qmlFileName = line.substring(qmlFileNameIndex);
              if (uniqueNames.contains(qmlFileName)) {
                continue;
              }
              uniqueNames.add(qmlFileName);
              @Nullable VirtualFile qmlFile = qmldirFile.getParent().findFileByRelativePath(qmlFileName);
              if (qmlFile != null) {
                additionalFiles.add(qmlFile);
              }
            }
          }
        } catch (IOException e) {
        }
        // Added even after a read error, so the entries read before the error are kept.
        files.addAll(additionalFiles);
      }
      // Returns inside the loop, so only the first matching root contributes files.
      return files;
    }
    // No root had either file.
    return Collections.emptyList();
  }
  /**
   * Loads this import if needed and returns its types cache. Later imports in the same file use it
   * to merge in the types of earlier ones.
   */
  private synchronized HashMap<String, Ref<JSType>> getTypesCache() {
    readQmlTypesWhenRequired();
    return myTypesCache;
  }
  /**
   * True when the current alias text equals the remembered myAlias. With no alias, it is true only
   * if no alias was remembered.
   */
  private boolean aliasNameIsTheSame() {
    QmlImportAliasExpressionImpl alias = getAlias();
    if (alias == null) return myAlias.isEmpty();
    return alias.getText().equals(myAlias);
  }
  /**
   * Overridable existence check for the Qt QML root; only module imports depend on it.
   */
  protected boolean qmlDirExists(@Nullable VirtualFile qmlDir) {
    return qmlDir != null && qmlDir.exists();
  }
  /**
   * Only the first import of a file reads builtins.qmltypes. Later imports obtain those types by
   * merging the caches of earlier imports.
   */
  protected boolean shouldAddBuiltinTypes(List<PsiElement> importsBeforeCurrent) {
    return importsBeforeCurrent.isEmpty();
  }

  /**
   * Loads or reuses this import's maps. It returns early when the element is detached, when there
   * is nothing to import, or when the name and alias match what is already loaded; otherwise it
   * takes the maps from QmlSettings or builds them. Only a completed build is published to
   * QmlSettings. The early returns inside the build leave empty maps on this element alone, and
   * because myComponents is then non-null and the name unchanged, later calls keep them until a
   * settings reset or a change of the import text.
   */
  public synchronized void readQmlTypesWhenRequired() {
    if (getParent() == null) {
      return;
    }
    Project project = getProject();

    if (myNotSubscribed) {
      myNotSubscribed = false;
      // The listener only clears this element's two fields under its lock. The next call then sees
      // myComponents as null and reloads.
      project.getMessageBus().connect().subscribe(QmlSettingsListener.TOPIC, new QmlSettingsListener() {
        @Override
        public void onResetImports() {
          synchronized (QmlImportDeclarationImpl.this) {
            myComponents = null;
            myTypesCache = null;
          }
        }
      });
    }

    // The module name node, present only for dotted imports.
    PsiElement[] children = getNode().getPsi().getChildren();
    List<PsiElement> importName =
    Arrays.stream(children).filter(elem -> elem instanceof QmlImportReferenceExpressionImpl).toList();
    @Nullable String quotedString = getStringInQuotes();

    // With neither a module name nor a non-JS quoted path there is nothing to load; myComponents
    // becomes null, so the accessors return empty or null results.
    if (importName.isEmpty() && (quotedString == null || isJSImport())) {
      myComponents = null;
      return;
    }
    // For a module import the name is the first reference's text; for a quoted import it is the
    // path string.
    if (quotedString == null) {
      if (myName.equals(importName.get(0).getText()) && aliasNameIsTheSame() && myComponents != null) {
        return;
      }
      myName = importName.get(0).getText();
    } else {
      if (myName.equals(quotedString) && aliasNameIsTheSame()&& myComponents != null) {
        return;
      }
      myName = quotedString;
    }
    QmlImportAliasExpressionImpl alias = getAlias();
    if (alias != null) {
      myAlias = alias.getText();
    }
    // QmlSettings holds a project-wide cache keyed by myName alone, so every import with the same
    // text shares one components map and one types cache, whatever its alias, version or file.
    @NotNull QmlSettings qmlSettings = QmlSettings.getInstance(project);

    @Nullable HashMap<String, QmlComponentTemplate> components = qmlSettings.getComponents(myName);

    // Reusing the shared maps skips file lookup and parsing, and also skips merging this file's
    // earlier imports.
    if (components != null) {
      myComponents = components;
      myTypesCache = qmlSettings.getTypesCache(myName);
      return;
    } else {
      synchronized (this) {
        myComponents = new HashMap<>();
        // A fresh cache starts from the builtin types; later steps add earlier imports' entries,
        // enums and component records.
        myTypesCache = new HashMap<>(myBuiltinTypes);

        QtSettings settings = QtSettings.getInstance(project);
        @Nullable VirtualFile qmlMainDir = LocalFileSystem.getInstance().findFileByPath(settings.getResultingQmlDir());
        // A module import with no usable Qt QML root stops here with only builtins, and the result
        // is not published.
        if (quotedString == null && !qmlDirExists(qmlMainDir)) {
          return;
        }
        @Nullable PsiFile currentFile = getContainingFile();
        if (currentFile != null) {
          // getOriginalFile maps a non-physical copy back to the real file, so that its folder can
          // be found.
          currentFile = currentFile.getOriginalFile();
        }
        @Nullable VirtualFile importedFolder = null;
        // For a quoted, non-JS import, the path resolves against the current file's folder:
        // "../shared" from a file in app/qml gives app/shared.
        if (quotedString != null && !isJSImport() && currentFile != null  && currentFile.getVirtualFile() != null) {
          VirtualFile parentFolder = currentFile.getVirtualFile().getParent();
          importedFolder = parentFolder.findFileByRelativePath(quotedString);

          // A missing folder stops the build without publishing.
          if (importedFolder == null) {
            return;
          }
          qmlMainDir = importedFolder;
        }
        List<String> parts = getImportParts();

        // Module imports need their dotted parts. A quoted import has no parts and uses its folder
        // directly.
        if (parts.isEmpty() && importedFolder == null) {
          return;
        }

        ArrayList<VirtualFile> qmlDirs = new ArrayList<>();
        qmlDirs.add(qmlMainDir);

        // Extra QML paths from the current Qt profile are searched only for module imports, so a
        // quoted import looks only in its own folder. Paths that do not exist are dropped.
        if (importedFolder == null) {
          for (String path : qmlSettings.getExtraQmlPaths(settings.getCurrentProfile())) {
            ContainerUtil.addIfNotNull(qmlDirs, LocalFileSystem.getInstance().findFileByPath(path));
          }
        }
        // For a quoted import the parts are empty, so getImportFiles probes plugins.qmltypes and
        // qmldir directly inside the folder.
        List<VirtualFile> importFiles = getImportFiles(qmlDirs, parts, getVersionStr());
        // Earlier imports are the file's direct children of this class that start before this one.
        List<PsiElement> importsBeforeCurrent =
        ContainerUtil.filter(getNode().getPsi().getContainingFile().getChildren(), element -> element instanceof QmlImportDeclarationImpl &&
                                                                                              element.getNode().getStartOffset() <
                                                                                              getNode().getStartOffset());
        // Each earlier import is loaded first and its types merged in file order, so a later
        // import overrides an earlier one for the same name. Since each earlier import did the
        // same with its own predecessors, types accumulate along the file.
        for (PsiElement importBefore : importsBeforeCurrent) {
          if (importBefore instanceof QmlImportDeclarationImpl importImpl) {
            myTypesCache.putAll(importImpl.getTypesCache());
          }
        }
        // Registers the Component template under "Component". getOrCreateType finds that name in
        // the cache copied from myBuiltinTypes, so the assertion holds and the template shares the
        // builtin record. Its element's source is the module name node, or this import for a
        // quoted one.
        JSLocalImplicitElementImpl componentElement = new JSLocalImplicitElementImpl(COMPONENT_TYPE_NAME, null, importName.isEmpty() ? this : importName.get(0), JSImplicitElement.Type.Class);
        QmlComponentTemplate componentTemplate = new QmlComponentTemplate(componentElement, COMPONENT_TYPE_NAME, null);
        Ref<JSType> componentType = getOrCreateType(COMPONENT_TYPE_NAME, myComponents, myTypesCache);
        assert componentType != null;
        componentTemplate.setJSType(componentType.get());
        myComponents.put(COMPONENT_TYPE_NAME, componentTemplate);

        HashMap<String, ArrayList<QmlMember>> members = new HashMap<>();
        HashMap<String, String> prototypes = new HashMap<>();
        ArrayList<@NotNull PsiFile> qmlPsiFiles = new ArrayList<>();

        // Here qmlMainDir is the Qt root for a module import and the imported folder for a quoted
        // one.
        if (shouldAddBuiltinTypes(importsBeforeCurrent) && qmlMainDir != null) {
          @Nullable PsiFile builtinsFile = readFile(qmlMainDir.findFileByRelativePath("builtins.qmltypes"));
          if (builtinsFile != null) {
            qmlPsiFiles.add(builtinsFile);
          }
        }
        // Files for which readFile returns no PSI are skipped.
        for (VirtualFile importFile : importFiles) {
          @Nullable PsiFile qmlPsiFile = readFile(importFile);
          if (qmlPsiFile != null) {
            qmlPsiFiles.add(qmlPsiFile);
          }
        }

        // Runs the parsing and type building as a non-cancelable section, so a progress
        // cancellation does not stop it with the maps half filled. The .qmltypes files are parsed
        // first, so setUpComponents sees every member and prototype before types are built. The
        // .qml files are added afterwards and keep the type their root element gives.
        ProgressManager.getInstance().executeNonCancelableSection(() -> {
          for (PsiFile file : qmlPsiFiles) {
            if (file.getName().endsWith(QMLTYPES_SUFFIX)) {
              readQmlTypes(file, members, prototypes);
            }
          }
          setUpComponents(myComponents, myTypesCache, members, prototypes);
          for (PsiFile file : qmlPsiFiles) {
            if (file.getName().endsWith(".qml")) {
              // The component name comes from the file name ("Button.qml" gives Button) and
              // replaces any existing entry with that key.
              @Nullable JSLocalImplicitElementImpl item = createImplicitElementFromFile(file, true);
              if (item == null) {
                continue;
              }
              QmlComponentTemplate qmlFileTemplate = new QmlComponentTemplate(item, item.getName(), null);
              qmlFileTemplate.setJSType(item.getJSType());
              myComponents.put(item.getName(), qmlFileTemplate);
            }
          }});
        }
    }
    // Publishes the result; only a completed build reaches this point.
    qmlSettings.putComponents(myName, myComponents);
    qmlSettings.putTypesCache(myName, myTypesCache);
  }

  /**
   * Works in two passes over all components. First, each component's own member list is extended
   * with the members of every ancestor named in prototypes, minus each ancestor's id. The walk
   * stops at an ancestor with no members and no prototype, and if that ancestor is in the types
   * cache it becomes myLastPrototype. Example: with members {A: [id, a], B: [id, b]}, prototypes
   * {A: B, B: C} and C only in the cache, A ends with [id, a, b] and myLastPrototype C. Second,
   * record types are built once all member lists are set, since getOrCreateType may recurse into
   * any of them.
   */
  private static void setUpComponents(HashMap<String, QmlComponentTemplate> allComponents, HashMap<String, Ref<JSType>> typesCache,
                             HashMap<String, ArrayList<QmlMember>> members, HashMap<String, String> prototypes) {
    for (QmlComponentTemplate component : allComponents.values()) {
      // This is the list held in members, appended in place, so later walks that pass through this
      // type see the extended list.
      ArrayList<QmlMember> itemProperties = members.get(component.getType());
      String qtPrototypeName = prototypes.get(component.getType());
      while (qtPrototypeName != null) {
        ArrayList<QmlMember> curMembers = members.get(qtPrototypeName);
        if (curMembers != null) {
          List<QmlMember> currentProperties = curMembers.stream().filter(prop -> !(prop.name.equals("id"))).toList();
          itemProperties.addAll(currentProperties);
        } else if (prototypes.get(qtPrototypeName) == null) {
          Ref<JSType> prototype = typesCache.get(qtPrototypeName);
          if (prototype != null) {
            component.myLastPrototype = prototype.get();
          }
          break;
        }
        qtPrototypeName = prototypes.get(qtPrototypeName);
      }
      component.setProperties(itemProperties);
    }
    for (QmlComponentTemplate component : allComponents.values()) {
      Ref<JSType> jsType = getOrCreateType(component.getType(), allComponents, typesCache);
      if (jsType != null) {
        component.setJSType(jsType.get());
      }
    }
  }

  /**
   * Test entry point that runs the same parse and set-up over text parsed as a QML file named
   * "dummy", with no file lookup, earlier imports or caching. provider becomes the source element
   * of the Component template.
   */
  @TestOnly
  public static HashMap<String, QmlComponentTemplate> readQmlTypesTest(Project project, String fileText, PsiElement provider) {
    HashMap<String, QmlComponentTemplate> allComponents = new HashMap<>();
    HashMap<String, Ref<JSType>> typesCache = new HashMap<>(myBuiltinTypes);
    HashMap<String, ArrayList<QmlMember>> members = new HashMap<>();
    HashMap<String, String> prototypes = new HashMap<>();

    JSLocalImplicitElementImpl componentElement = new JSLocalImplicitElementImpl(COMPONENT_TYPE_NAME, null, provider, JSImplicitElement.Type.Class);
    QmlComponentTemplate componentTemplate = new QmlComponentTemplate(componentElement, COMPONENT_TYPE_NAME, null);
    Ref<JSType> componentType = getOrCreateType(COMPONENT_TYPE_NAME, allComponents, typesCache);
    assert componentType != null;
    componentTemplate.setJSType(componentType.get());
    allComponents.put(COMPONENT_TYPE_NAME, componentTemplate);
    PsiFile file = PsiFileFactory.getInstance(project).createFileFromText("dummy", QmlFileType.INSTANCE, fileText);
    readQmlTypesFromFile(file, allComponents, typesCache, members, prototypes);
    setUpComponents(allComponents, typesCache, members, prototypes);
    return allComponents;
  }
  /**
   * Reads the first "name" and "type" assignments of a qmltypes block and returns their string
   * values, with "" when one is missing or has no string value. Names starting with "_q_" are
   * dropped to "", so callers skip those members. Example: { name: "width"; type: "double" } gives
   * (width, double).
   */
  private static Pair<@NotNull String, @NotNull String> extractNameAndType(@NotNull PsiElement scope) {
    String name = "";
    String type = "";
    List<PsiElement> nameElem =
    ContainerUtil.filter(scope.getChildren(),
                         element -> element instanceof JSAssignmentExpression && element.getChildren().length > 1 &&
                                    element.getChildren()[0].getText().equals("name"));
    List<PsiElement> typeElem =
    ContainerUtil.filter(scope.getChildren(),
                         element -> element instanceof JSAssignmentExpression && element.getChildren().length > 1 &&
                                    element.getChildren()[0].getText().equals("type"));
    if (!nameElem.isEmpty()) {
      List<PsiElement> nameLiteral =
      ContainerUtil.filter(nameElem.get(0).getChildren(), element -> element instanceof JSLiteralExpression);
      if (!nameLiteral.isEmpty()) {
        String nameStr = ((JSLiteralExpression) nameLiteral.get(0)).getStringValue();
        if (nameStr != null) {
          if (!nameStr.startsWith("_q_")) {
            name = nameStr;
          }
        }
      }
    }
    if (!typeElem.isEmpty()) {
      List<PsiElement> typeLiteral =
      ContainerUtil.filter(typeElem.get(0).getChildren(), element -> element instanceof JSLiteralExpression);
      if (!typeLiteral.isEmpty()) {
        String typeStr = ((JSLiteralExpression) typeLiteral.get(0)).getStringValue();
        if (typeStr != null) {
          type = typeStr;
        }
      }
    }
    return new Pair<>(name, type);
  }
  /**
   * Walks a parsed .qmltypes file. The file's first element declaration must have a block, and
   * that block's child declarations headed "Component" are read. For each one it adds a
   * QmlComponentTemplate to allComponents, its own members to members under the qmltypes type
   * name, its prototype name to prototypes, and a record type for each enum to typesCache. Nothing
   * is resolved across components here; setUpComponents does that after all files are read.
   */
  private static void readQmlTypesFromFile(@NotNull PsiFile file, HashMap<String, QmlComponentTemplate> allComponents,
                                    HashMap<String, Ref<JSType>> typesCache,
                                    HashMap<String, ArrayList<QmlMember>> members,
                                    HashMap<String, String> prototypes) {
    Optional<PsiElement> optModuleElem = Arrays.stream(file.getChildren()).filter(element -> element instanceof QmlElementDeclarationImpl).findFirst();
    if (optModuleElem.isEmpty()) {
      return;
    }
    List<PsiElement> moduleScope = Arrays.stream(optModuleElem.get().getChildren()).filter(elem -> elem instanceof JSBlockStatement).toList();
    if (moduleScope.isEmpty()) {
      return;
    }
    // One generator per file keeps reserved names unique within the file, and the file path suffix
    // keeps them apart across files.
    UniqueNameGenerator nameGenerator = new UniqueNameGenerator();
    @NotNull List<PsiElement> components =
    ContainerUtil.filter(moduleScope.get(0).getChildren(),
                         element -> element instanceof QmlElementDeclarationImpl && element.getChildren().length > 0 &&
                                    element.getChildren()[0].getText().equals(COMPONENT_TYPE_NAME));
    for (PsiElement component : components) {
      List<PsiElement> componentScope =
      Arrays.stream(component.getChildren()).filter(elem -> elem instanceof JSBlockStatement).toList();
      if (componentScope.isEmpty()) {
        continue;
      }
      List<PsiElement> exports =
      ContainerUtil.filter(componentScope.get(0).getChildren(),
                           element -> element instanceof JSAssignmentExpression && element.getChildren().length > 1 &&
                                      element.getChildren()[0].getText().equals("exports"));
      List<PsiElement> componentName =
      ContainerUtil.filter(componentScope.get(0).getChildren(),
                           element -> element instanceof JSAssignmentExpression && element.getChildren().length > 1 &&
                                      element.getChildren()[0].getText().equals("name"));
      if (componentName.isEmpty()) {
        continue;
      }
      List<PsiElement> componentNameLiteral = ContainerUtil.filter(componentName.get(0).getChildren(),
                                                                   element -> element instanceof JSLiteralExpression);
      if (componentNameLiteral.isEmpty()) {
        continue;
      }

      // The qmltypes name must be a single word; a spaced name gives an empty type and the
      // component is skipped.
      String type = extractName((JSLiteralExpression) componentNameLiteral.get(0), false).first;
      if (type.isEmpty()) {
        continue;
      }

      JSLocalImplicitElementImpl item = null;
      String uniqueName = "";

      if (exports.isEmpty()) { // no exports: register under a reserved unique name
        // The suffix is empty when the file has no virtual file.
        String suffix = file.getVirtualFile() != null ? file.getVirtualFile().getPath() : "";
        uniqueName = nameGenerator.generateUniqueName(RESERVED_NAME) + suffix;
        item = new JSLocalImplicitElementImpl(uniqueName, null, component, JSImplicitElement.Type.Class);
      } else {
        List<PsiElement> exportsArray =
        ContainerUtil.filter(exports.get(0).getChildren(), element -> element instanceof JSArrayLiteralExpression);
        if (!exportsArray.isEmpty()) {
          for (JSExpression expr : ((JSArrayLiteralExpression)exportsArray.get(0)).getExpressions()) { // takes ONLY the FIRST item!
            // Example: exports ["QtQuick/Item 2.0", "QtQuick/Item 2.4"] names the element Item and
            // keys it "Item2.0". Each expression is cast to a literal, so exports entries are
            // expected to be string literals.
            @NotNull Pair<String, String> nameAndVersion = extractName((JSLiteralExpression) expr, true);
            item = new JSLocalImplicitElementImpl(nameAndVersion.first, null, component, JSImplicitElement.Type.Class);
            uniqueName = nameAndVersion.first + nameAndVersion.second;
            break;
          }
        }
      }
      // The template is stored under uniqueName, while members and prototypes are keyed by the
      // qmltypes type name, which is what setUpComponents and getOrCreateType look up.
      if (item != null && !allComponents.containsKey(item.getName())) {
        QmlComponentTemplate elementDeclaration = new QmlComponentTemplate(item, type, component);
        allComponents.put(uniqueName, elementDeclaration);
        ArrayList<QmlMember> currentMembers = new ArrayList<>();
        // Every component starts with an untyped id property; setUpComponents filters out the
        // ancestors' copies, so only this one remains.
        currentMembers.add(new QmlMember(QmlMember.Kind.Property, "id"));

        for (PsiElement prop: ContainerUtil.filter(componentScope.get(0).getChildren(),
                                                                              element -> element instanceof QmlElementDeclarationImpl &&
                                                                                         element.getChildren().length > 1 &&
                                                                                         (element.getChildren()[0].getText().equals("Property") ||
                                                                                          element.getChildren()[0].getText().equals("Method") ||
                                                                                          element.getChildren()[0].getText().equals("Signal")))) {
          List<PsiElement> propScope = Arrays.stream(prop.getChildren()).filter(elem -> elem instanceof JSBlockStatement).toList();
          if (propScope.isEmpty()) {
            continue;
          }
          Pair<String, String> propNameAndType = extractNameAndType(propScope.get(0));
          if (propNameAndType.first.isEmpty()) {
            continue;
          }
          QmlMember.Kind kind = QmlMember.Kind.Property;

          // The kind comes from the declaration keyword; anything other than Method or Signal
          // stays Property.
          PsiElement propKind = prop.getChildren()[0];
          switch (propKind.getText()) {
            case "Method" -> kind = QmlMember.Kind.Method;
            case "Signal" -> kind =  QmlMember.Kind.Signal;
            default -> {}
          }
          if (kind == QmlMember.Kind.Method) {
            ArrayList<QmlMember> parameters = new ArrayList<>();

            // Method { name: "f"; Parameter { name: "x"; type: "int" } } gives method f with one
            // parameter x of type int. A parameter without a type is left out of the signature.
            @NotNull List<PsiElement> paramNodes = ContainerUtil.filter(propScope.get(0).getChildren(),
                                                                              element -> element instanceof QmlElementDeclarationImpl &&
                                                                                         element.getChildren()[0].getText().equals("Parameter"));
            for (PsiElement paramNode : paramNodes) {
              List<PsiElement> paramNodeScope = Arrays.stream(paramNode.getChildren()).filter(elem -> elem instanceof JSBlockStatement).toList();
              if (paramNodeScope.isEmpty()) {
                continue;
              }
              Pair<String, String> paramNameAndType = extractNameAndType(paramNodeScope.get(0));
              if (paramNameAndType.second.isEmpty()) {
                continue;
              }
              parameters.add(new QmlMember(QmlMember.Kind.Property, paramNameAndType.first, paramNameAndType.second, paramNode));
            }
            currentMembers.add(new QmlMember(propNameAndType.first, propNameAndType.second, parameters, prop));
          } else {
            currentMembers.add(new QmlMember(kind, propNameAndType.first, propNameAndType.second, prop));
          }
        }
        // Each enum value becomes both a member of the component, with kind EnumValue and the
        // enum's name as its type, and a member of a separate record named after the enum.
        // Example: Enum { name: "Align"; values: ["Left", "Right"] } adds Left and Right to the
        // component and caches a non-internal record Align whose two members are typed Align
        // themselves.
        for (PsiElement currentEnum : ContainerUtil.filter(componentScope.get(0).getChildren(),
                                                                              element -> element instanceof QmlElementDeclarationImpl &&
                                                                                         element.getChildren().length > 1 &&
                                                                                         element.getChildren()[0].getText().equals("Enum"))) {
          List<PsiElement> enumScope = Arrays.stream(currentEnum.getChildren()).filter(elem -> elem instanceof JSBlockStatement).toList();
          if (enumScope.isEmpty()) {
            continue;
          }
          List<PsiElement> enumName = ContainerUtil.filter(enumScope.get(0).getChildren(),
                                                                              element -> element instanceof JSAssignmentExpression &&
                                                                                         element.getChildren().length > 1 &&
                                                                                         element.getChildren()[0].getText().equals("name"));
          if (enumName.isEmpty()) {
            continue;
          }
          List<PsiElement> nameLiteral =
          ContainerUtil.filter(enumName.get(0).getChildren(), element -> element instanceof JSLiteralExpression);
          if (!nameLiteral.isEmpty()) {
            @Nullable String enumTypeName = ((JSLiteralExpression) nameLiteral.get(0)).getStringValue();
            @NotNull JSTypeSource typeSrc = JSTypeSourceFactory.createTypeSource(currentEnum, true);
            ArrayList<JSRecordType.TypeMember> enumTypeMembers = new ArrayList<>();
            // The enum's members share this Ref before the record exists; it is set once the
            // record is built, so each value's type becomes the enum record.
            Ref<JSType> enumTypeRef = new Ref<>();
            List<PsiElement> values = ContainerUtil.filter(enumScope.get(0).getChildren(),
                                                                         element -> element instanceof JSAssignmentExpression &&
                                                                                    element.getChildren().length > 1 &&
                                                                                    element.getChildren()[0].getText().equals("values"));
            if (!values.isEmpty()) {
              List<PsiElement> valuesArray =
              ContainerUtil.filter(values.get(0).getChildren(), element -> element instanceof JSArrayLiteralExpression);
              if (!valuesArray.isEmpty()) {
                JSExpression[] valueExprs = ((JSArrayLiteralExpression)valuesArray.get(0)).getExpressions();
                for (JSExpression expr: valueExprs) {
                  if (expr instanceof JSLiteralExpression) {
                    String name = ((JSLiteralExpression) expr).getStringValue();
                    if (name != null) {
                      currentMembers.add(new QmlMember(QmlMember.Kind.EnumValue, name, enumTypeName, expr));
                      enumTypeMembers.add(new QmlPropertySignatureImpl(name, JSTypeSourceFactory.createTypeSource(expr, true), enumTypeRef,
                                                                       QmlMember.Kind.EnumValue));
                    }
                  }
                }
              }
            }
            JSRecordTypeImpl enumJSType = new QmlRecordType(typeSrc, enumTypeMembers, enumTypeName, false);
            enumTypeRef.set(enumJSType);
            // Cached by enum name, so getOrCreateType gives component members of that type the
            // enum record, and processDeclarations offers it as a class because it is
            // non-internal.
            typesCache.put(enumTypeName, enumTypeRef);
          }

        }

        // Keyed by type name, so a later component with the same type name replaces the list.
        members.put(type, currentMembers);
        List<PsiElement> prototypeName = ContainerUtil.filter(componentScope.get(0).getChildren(),
                                                                              element -> element instanceof JSAssignmentExpression &&
                                                                                         element.getChildren().length > 1 &&
                                                                                         element.getChildren()[0].getText().equals("prototype"));
        if (!prototypeName.isEmpty()) {
          List<PsiElement> prototypeNameLiteral =
          ContainerUtil.filter(prototypeName.get(0).getChildren(), element -> element instanceof JSLiteralExpression);
          if (!prototypeNameLiteral.isEmpty()) {
            // Maps this type to its prototype's qmltypes type name, which setUpComponents follows.
            prototypes.put(type, ((JSLiteralExpression) prototypeNameLiteral.get(0)).getStringValue());
          }
        }

      }
    }
  }

  /**
   * Returns the PSI for a file through its editor document, or null when FileDocumentManager gives
   * no document for the file.
   */
  @Nullable
  public static PsiFile readQmlFile(@NotNull VirtualFile vFile, @NotNull Project project) {
    @Nullable Document document = FileDocumentManager.getInstance().getDocument(vFile);
    if (document == null) {
      return null;
    }
    return PsiDocumentManager.getInstance(project).getPsiFile(document);
  }

  /**
   * Starts with a fresh visited set.
   */
  @Nullable
  public static JSLocalImplicitElementImpl createImplicitElementFromFile(@Nullable PsiFile qmlPsiFile, boolean needType) {
    return createImplicitElementFromFile(qmlPsiFile, needType, new HashSet<>());
  }

  /**
   * Builds an implicit class element for a .qml file, named after the file without its last four
   * characters ("Button.qml" gives Button), with the file itself as source. When a type is
   * requested, it comes from the file's root element declaration, and visitedFiles is passed
   * through to getLastJsType. Returns null for a null file or for one without a root element
   * declaration.
   */
  @Nullable
  public static JSLocalImplicitElementImpl createImplicitElementFromFile(@Nullable PsiFile qmlPsiFile, boolean needType, @NotNull HashSet<VirtualFile> visitedFiles) {
    if (qmlPsiFile == null) {
      return null;
    }
    @Nullable ASTNode parentElementDecl = qmlPsiFile.getNode().findChildByType(QmlElementTypes.QML_ELEMENT_DECLARATION);
    if (parentElementDecl == null) {
      return null;
    }
    PsiElement parentElementDeclPsi = parentElementDecl.getPsi();
    if (!(parentElementDeclPsi instanceof QmlElementDeclarationImpl)) {
      return null;
    }
    QmlElementDeclarationImpl elemDecl = (QmlElementDeclarationImpl)parentElementDecl.getPsi();
    String name = qmlPsiFile.getName().substring(0, qmlPsiFile.getName().length() - "qml".length() - 1);
    @Nullable JSType jsType = needType ? elemDecl.getLastJsType(visitedFiles) : null;
    return new JSLocalImplicitElementImpl(name, jsType, qmlPsiFile, JSImplicitElement.Type.Class);
  }

  /**
   * Protected hook for reading import files; a null file gives null.
   */
  @Nullable
  protected PsiFile readFile(@Nullable VirtualFile file) {
    if (file == null) {
      return null;
    }
    return readQmlFile(file, getProject());
  }

  /**
   * Parses into this element's own maps under its lock.
   */
  private synchronized void readQmlTypes(PsiFile file, HashMap<String, ArrayList<QmlMember>> members, HashMap<String, String> prototypes) {
    readQmlTypesFromFile(file, myComponents, myTypesCache, members, prototypes);
  }
  /**
   * An alias is recognised only when it is the import's last child.
   */
  public QmlImportAliasExpressionImpl getAlias() {
    return getLastChild() instanceof QmlImportAliasExpressionImpl ? (QmlImportAliasExpressionImpl)getLastChild() : null;
  }

  /**
   * Offers this import's names to a resolve processor. It ignores the processor's return values,
   * and every path ends with the base class's declarations.
   */
  @Override
  public synchronized boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                     @NotNull ResolveState state,
                                     PsiElement lastParent,
                                     @NotNull PsiElement place) {
    readQmlTypesWhenRequired();
    QmlImportAliasExpressionImpl alias = getAlias();
    // With an alias, only the alias is offered, as a namespace. Components then have to be written
    // with the alias prefix, which getComponent strips.
    if (alias != null) {
      JSLocalImplicitElementImpl aliasElement = new JSLocalImplicitElementImpl(alias.getText(), null, this, JSImplicitElement.Type.Namespace);
      processor.execute(aliasElement, state);
      return super.processDeclarations(processor, state, lastParent, place);
    }
    // Nothing is loaded, so no extra names are offered.
    if (myComponents == null || getContainingFile() == null) {
      return super.processDeclarations(processor, state, lastParent, place);
    }

    synchronized (this) {
      for (QmlComponentTemplate component : myComponents.values()) {
        JSLocalImplicitElementImpl element = component.getRelatedElement();

        // Components without exports remain available for prototypes and members but are not
        // offered by name.
        if (element.getName().startsWith(RESERVED_NAME)) {
          continue;
        }
        processor.execute(element, state);
      }

      // Only non-internal record types are offered here: builtins such as url or Qt, and enum
      // types. Component records are internal, since their templates were offered above. Each type
      // is offered as a class named by its type text, with its PSI source, or this import, as the
      // element's source.
      for (Ref<JSType> typeRef : myTypesCache.values()) {
        if (typeRef.get() instanceof QmlRecordType qmlRecord && !qmlRecord.isInternal()) {
          @Nullable PsiElement srcElement = typeRef.get().getSource().getSourceElement();
          JSLocalImplicitElementImpl typeElement = new JSLocalImplicitElementImpl(typeRef.get().getTypeText(), typeRef.get(),
                                                                                  srcElement == null? this : srcElement,
                                                                                  JSImplicitElement.Type.Class);
          processor.execute(typeElement, state);
        }
      }
    }
    // Each segment of a dotted module name is offered as a class element pointing at this import;
    // "QtQuick.Controls" offers QtQuick and Controls.
    List<String> parts = getImportParts();
    for (String part : parts) {
      JSLocalImplicitElementImpl importElement = new JSLocalImplicitElementImpl(part, null, this, JSImplicitElement.Type.Class);
      processor.execute(importElement, state);
    }
    return super.processDeclarations(processor, state, lastParent, place);
  }
  /**
   * Returns a snapshot of the components, or an empty list when nothing is loaded.
   */
  public synchronized List<QmlComponentTemplate> getAllComponents() {
    readQmlTypesWhenRequired();
    if (myComponents == null) {
      return Collections.emptyList();
    }
    return myComponents.values().stream().toList();
  }

  /**
   * Finds a component by its element name, so Item matches an export keyed "Item2.0". With alias
   * C, only names starting with "C." are accepted and the prefix is removed: "C.Button" looks up
   * Button, while plain Button gives null.
   */
  public synchronized QmlComponentTemplate getComponent(String name) {
    readQmlTypesWhenRequired();
    if (myComponents == null) {
      return null;
    }
    QmlImportAliasExpressionImpl alias = getAlias();

    if (alias != null) {
      if (!name.startsWith(getLastChild().getText() + ".")) {
        return null;
      }
      name = name.substring(getLastChild().getText().length() + 1);
    }
    String finalName = name;
    Optional<QmlComponentTemplate> found =
    myComponents.values().stream().filter(component -> component.getRelatedElement().getName().equals(finalName)).findFirst();
    return found.orElse(null);
  }

  /**
   * Returns a type from this import's cache after loading, or null when the name is unknown or
   * nothing is loaded.
   */
  public synchronized JSType getType(String name) {
    readQmlTypesWhenRequired();
    if (myTypesCache == null) {
      return null;
    }
    Ref<JSType> typeRef = myTypesCache.get(name);
    return typeRef == null ? null : typeRef.get();
  }

  /**
   * A parsed component. It holds the implicit element it is offered under, its qmltypes type name,
   * its members including inherited ones, the last prototype type outside the parsed files, and
   * its built record type.
   */
  public static class QmlComponentTemplate {
    @NotNull
    private final JSLocalImplicitElementImpl myRelatedElement;
    @NotNull
    private final String myType;
    /**
     * Null until setUpComponents sets it, and also when the type had no member list.
     */
    private ArrayList<QmlMember> myProperties = null;
    /**
     * Read and written directly by the outer class.
     */
    private JSType myLastPrototype = null;
    private JSType myJSType = null;
    /**
     * The qmltypes declaration. It is null for the Component template and for .qml-file templates,
     * neither of which getOrCreateType builds from members.
     */
    @Nullable
    private final PsiElement myBaseComponent;
    /**
     * The constructor is private, so only the outer class creates templates.
     */
    private QmlComponentTemplate(@NotNull JSLocalImplicitElementImpl relatedElement, @NotNull String type, @Nullable PsiElement baseComponent) {
      myRelatedElement = relatedElement;
      myType = type;
      myBaseComponent = baseComponent;
    }

    public @NotNull JSLocalImplicitElementImpl getRelatedElement() {
      return myRelatedElement;
    }

    public void setJSType(JSType jsType) {
      myJSType = jsType;
    }
    public JSType getJSType() {
      return myJSType;
    }

    public void setProperties(ArrayList<QmlMember> properties) {
      myProperties = properties;
    }

    public ArrayList<QmlMember> getProperties() {
      return myProperties;
    }

    public @NotNull String getType() {
      return myType;
    }
  }

  /**
   * Record type with a fixed display name. Internal records, the components' own types, are not
   * offered by processDeclarations; non-internal ones (builtins, Qt, enums) are offered as
   * classes. An optional convertible-from type lets values of that type be assigned to the record.
   */
  public static class QmlRecordType extends JSRecordTypeImpl {

    private final String myTypeName;
    private final boolean myIsInternal;
    @Nullable private final JSType myConvertableFromType;

    public QmlRecordType(@NotNull JSTypeSource source,
                         @NotNull List<? extends JSRecordType.TypeMember> typeMembers,
                         String typeName,
                         boolean isInternal,
                         @Nullable JSType convertableFromType) {
      super(source, typeMembers);

      myTypeName = typeName;
      myIsInternal = isInternal;
      myConvertableFromType = convertableFromType;
    }

    public QmlRecordType(@NotNull JSTypeSource source,
                         @NotNull List<? extends JSRecordType.TypeMember> typeMembers,
                         String typeName,
                         boolean isInternal) {
      this(source, typeMembers, typeName, isInternal, null);
    }

    /**
     * The three-argument form marks the type internal.
     */
    public QmlRecordType(@NotNull JSTypeSource source,
                         @NotNull List<? extends JSRecordType.TypeMember> typeMembers,
                         String typeName) {
      this(source, typeMembers, typeName, true);
    }

    /**
     * The type text is only the name, so an Item record prints as Item rather than as a list of
     * members.
     */
    @Override
    protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
      builder.append(myTypeName);
    }

    public boolean isInternal() {
      return myIsInternal;
    }

    /**
     * Transformations return this record unchanged and never descend into its members.
     */
    @NotNull
    @Override
    public JSType transformTypeHierarchy(@NotNull JSRecursiveTypeTransformer transformation) {
      return this;
    }

    /**
     * Reports equivalence for any type passed in, ignoring names and members.
     */
    @Override
    public boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext processingContext, boolean allowResolve) {
      return true;
    }

    /**
     * Test helper returning the members with kind Property. That includes the generated
     * on...Changed handlers but not signals, methods or enum values.
     */
    @TestOnly
    public List<JSRecordType.TypeMember> getAllProperties() {
      return myAllTypeMembers.stream().filter(member -> member instanceof QmlPropertySignatureImpl &&
                                                        ((QmlPropertySignatureImpl)member).myKind == QmlMember.Kind.Property).toList();
    }

    /**
     * Test helper returning every function member.
     */
    @TestOnly
    public List<JSRecordType.TypeMember> getAllMethods() {
      return myAllTypeMembers.stream().filter(member -> member instanceof QmlMethodSignatureImpl).toList();
    }

    @TestOnly
    public List<JSRecordType.TypeMember> getAllEnumValues() {
      return myAllTypeMembers.stream().filter(member -> member instanceof QmlPropertySignatureImpl &&
                                                        ((QmlPropertySignatureImpl)member).myKind == QmlMember.Kind.EnumValue).toList();
    }

    @TestOnly
    public List<JSRecordType.TypeMember> getAllSignals() {
      return myAllTypeMembers.stream().filter(member -> member instanceof QmlPropertySignatureImpl &&
                                                        ((QmlPropertySignatureImpl)member).myKind == QmlMember.Kind.Signal).toList();
    }

    /**
     * Example: color is built with the string type as its convertible-from type, so a string value
     * is assignable to a color. Otherwise the base class rules apply.
     */
    @Override
    protected boolean checkAlwaysAssignableType(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
      if (myConvertableFromType != null && JSResolveUtil.isAssignableJSType(myConvertableFromType, elementType, processingContext)) {
        return true;
      }
      return super.checkAlwaysAssignableType(elementType, processingContext);
    }
  }

  /**
   * Plain description of one parsed member before it becomes a signature; its fields are public
   * and read directly.
   */
  public static class QmlMember {
    public enum Kind {
      Property,
      EnumValue,
      Signal,
      Method
    }

    public Kind kind;
    public String name;
    /**
     * The qmltypes type name string, or "" when there is none; for enum values it is the enum's
     * name.
     */
    public String type;
    /**
     * Set only by the method constructor and null for other kinds.
     */
    public List<QmlMember> parameters;
    @Nullable public PsiElement baseElement;

    /**
     * Used for the id pseudo-property: no type and no source element.
     */
    public QmlMember(Kind kind, String name) {
      this(kind, name, "", null);
    }
    public QmlMember(Kind kind, String name, String type, @Nullable PsiElement baseElement) {
      this.kind = kind;
      this.name = name;
      this.type = type;
      this.baseElement = baseElement;
    }
    /**
     * Method form, with the kind fixed to Method.
     */
    public QmlMember(String name, String type, List<QmlMember> parameters, @Nullable PsiElement baseElement) {
      this.kind = Kind.Method;
      this.name = name;
      this.type = type;
      this.parameters = parameters;
      this.baseElement = baseElement;
    }
  }

  /**
   * Property signature whose type is read through a Ref when requested, so it can point at a
   * record that is built after the signature. With a null Ref it falls back to the base class
   * type, which is the null given to super.
   */
  public static class QmlPropertySignatureImpl extends JSRecordTypeImpl.PropertySignatureImpl {

    @NotNull
    private final JSTypeSource mySource;
    private final Ref<JSType> myTypeRef;
    private final QmlMember.Kind myKind;

    public QmlPropertySignatureImpl(@NotNull String name, @NotNull JSTypeSource source, @Nullable Ref<JSType> typeRef, QmlMember.Kind kind) {
      // No type is given to super; the type lives in myTypeRef.
      super(name, null, false, false);
      mySource = source;
      myTypeRef = typeRef;
      myKind = kind;
    }
    @Override
    public @Nullable JSType getJSType() {
      return myTypeRef == null ? super.getJSType() : myTypeRef.get();
    }

    @Override
    public int getMemberHashCode() {
      // The hash uses the base class type, which is the null passed to super, not the Ref's
      // target, so it does not depend on a type that may still be unset or recursive.
      return Objects.hash(getClass(), getMemberName(), JSTypeHashCodeUtil.getHashCodeSafe(super.getJSType()), isOptional());
    }

    public QmlMember.Kind getKind() {
      return myKind;
    }

    /**
     * The source is the member's own PSI or the shared builtin source.
     */
    @NotNull
    @Override
    public JSTypeSource getSource() {
      return mySource;
    }
  }

  /**
   * Method signature presented as a property whose type is a QmlFunctionType.
   */
  public static class QmlMethodSignatureImpl extends JSRecordTypeImpl.PropertySignatureImpl implements JSRecordType.FunctionMember {

    @NotNull
    private final JSTypeSource mySource;
    @NotNull
    private final List<? extends JSParameterTypeDecorator> myParameters;
    @NotNull
    private final Ref<JSType> myReturnTypeRef;

    public QmlMethodSignatureImpl(@NotNull String name,
                                  @NotNull JSTypeSource source,
                                  @NotNull List<? extends JSParameterTypeDecorator> parameters,
                                  @NotNull Ref<JSType> returnTypeRef) {
      super(name, null, false, false);
      mySource = source;
      // Copied, so callers such as createQtType can clear and refill one list between signatures.
      myParameters = new ArrayList<>(parameters);
      myReturnTypeRef = returnTypeRef;
    }
    @Override
    public @Nullable JSType getJSType() {
      // Builds a new function type on each call; the return type stays behind the Ref.
      return new QmlFunctionType(mySource, myParameters, myReturnTypeRef);
    }

    @Override
    public int getMemberHashCode() {
      // The hash comes from the name and parameter names only; parameter types and the return type
      // do not take part.
      int hash = Objects.hash(getClass(), getMemberName(), isOptional());
      for (JSParameterTypeDecorator param : myParameters) {
        hash = Objects.hash(hash, param.getName());
      }
      return hash;
    }

    @Override
    public JSTypeSource getSource() {
      return mySource;
    }
  }
  /**
   * Function type whose return type is read from a Ref on each call, so it can refer to a type
   * built later.
   */
  public static class QmlFunctionType extends JSFunctionTypeImpl {

    @NotNull
    private final Ref<JSType> myReturnTypeRef;

    public QmlFunctionType(@NotNull JSTypeSource source,
                            @NotNull List<? extends JSParameterTypeDecorator> parameters,
                            @NotNull Ref<JSType> returnTypeRef) {
      // A null return type is passed to super; getReturnType supplies the real one.
      super(source, parameters, null);
      myReturnTypeRef = returnTypeRef;
    }

    @Override
    protected int hashCodeImpl() {
      // The hash comes from the class and parameter names only.
      int hash = Objects.hash(getClass());
      for (JSParameterTypeDecorator param : getParameters()) {
        hash = Objects.hash(hash, param.getName());
      }
      return hash;
    }
    @Override
    public @Nullable JSType getReturnType() {
      return myReturnTypeRef.get();
    }
  }
  /**
   * Call signature for a record that can itself be called, as Number is in createBuiltinTypes. The
   * parameter list is kept as given, not copied.
   */
  public static class QmlCallSignatureImpl implements CallSignatureCommonImpl {
    @NotNull
    private final JSTypeSource mySource;
    @NotNull
    private final List<? extends JSParameterTypeDecorator> myParameters;
    @NotNull
    private final Ref<JSType> myReturnTypeRef;

    public QmlCallSignatureImpl(@NotNull JSTypeSource source, @NotNull List<? extends JSParameterTypeDecorator> parameters, @NotNull Ref<JSType> returnTypeRef) {
      mySource = source;
      myParameters = parameters;
      myReturnTypeRef = returnTypeRef;
    }
    @Override
    public boolean hasNew() {
      // A plain call, not a construct signature.
      return false;
    }

    @Override
    public @NotNull JSFunctionType getFunctionType() {
      return new QmlFunctionType(mySource, myParameters, myReturnTypeRef);
    }

    @Override
    public @NotNull JSRecordType.MemberSource getMemberSource() {
      // The member source is built from the PSI element of the type source.
      return JSRecordMemberSourceFactory.createSource(mySource.getSourceElement());
    }

    @Override
    public int getMemberHashCode() {
      // Every call signature of this class hashes the same.
      return Objects.hash(getClass());
    }
  }
}
