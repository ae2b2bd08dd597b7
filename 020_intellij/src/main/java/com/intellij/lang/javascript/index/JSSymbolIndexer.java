/*
 * Builds the per-file JavaScript symbol index. A host walks the file and calls the process and set
 * methods here. Each call either turns one symbol into an item in the shared index entry, or
 * records names, inheritance links, class names and file flags in the CompositeIndexContent. Every
 * symbol-creating path goes through addSymbol, which creates the item at the element's text
 * offset, copies the host's per-item state onto it for final references, adds type details by
 * kind, and hands it to the entry. setProcessingHost must be called before any symbol is added,
 * because addSymbol and processFunction read from the host.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import gnu.trove.THashSet;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

class JSSymbolIndexer implements JSSymbolUtil.JavaScriptSymbolProcessorEx {
  /**
   * Supplies the current item's flags, access type, browser and attribute name. It is set through
   * setProcessingHost, and addSymbol calls resetState on it after copying a final reference's
   * state.
   */
  private JSSymbolUtil.JavaScriptSymbolProcessingHost myProcessingHost;
  /**
   * Same object as myIndexContent.indexEntry, captured once at construction; items are both
   * created in and added to it.
   */
  private final JSIndexEntry ourIndexEntry;
  private final CompositeIndexContent myIndexContent;
  private final PsiFile myPsiFile;

  public JSSymbolIndexer(CompositeIndexContent indexContent, PsiFile psiFile) {
    myIndexContent = indexContent;
    myPsiFile = psiFile;
    ourIndexEntry = myIndexContent.indexEntry;
  }

  /**
   * Copies the override and static modifiers onto the item. It only ever sets them to true, and a
   * null attribute list leaves the item unchanged.
   */
  static void saveModifiersFromAttrList(MyJSNamedElementIndexItem proxy, JSAttributeListOwner function) {
    final JSAttributeList attributeList = function.getAttributeList();
    if (attributeList != null) {
      if (attributeList.hasModifier(JSAttributeList.ModifierType.OVERRIDE)) {
        proxy.setProperty(JSNamedElementIndexItem.Property.Override, true);
      }

      if (attributeList.hasModifier(JSAttributeList.ModifierType.STATIC)) {
        proxy.setProperty(JSNamedElementIndexItem.Property.Static, true);
      }
    }
  }

  @Override
  public void setBaseType(String className, String superName) {
    // A null class name records nothing at all.
    if (className == null) return;

    // The class gets an inheritanceMap entry even when superName is null, so a class with no base
    // still appears with an empty set.
    Set<String> baseTypes = myIndexContent.inheritanceMap.get(className);
    if (baseTypes == null) {
      myIndexContent.inheritanceMap.put(className, baseTypes = new THashSet<String>());
    }
    if (superName != null) {
      baseTypes.add(superName);
    }

    // Reverse link: setBaseType("B", "A") leaves inheritanceMap B -> {A} and subclassesMap A ->
    // {B}. The sets absorb repeated calls with the same pair.
    if (superName == null) return;
    Set<String> stringSet = myIndexContent.subclassesMap.get(superName);
    if (stringSet == null) {
      myIndexContent.subclassesMap.put(superName, stringSet = new THashSet<String>());
    }
    stringSet.add(className);
  }

  @Override
  public void setIsCommonJSModule() {
    myIndexContent.indexEntry.setIsCommonJSModule();
  }


  @Override
  public void setIsTestFile() {
    myIndexContent.indexEntry.setIsTestFile();
  }

  @Override
  public void setMinified() {
    myIndexContent.indexEntry.setMinified();
  }

  @Override
  public void addTypedefName(String typedefName, String typedefType, int typedefElementOffset) {
    // The value is the offset followed directly by the type, with no separator; for example,
    // offset 42 and type Object store "42Object".
    myIndexContent.typedefNames.put(typedefName, String.valueOf(typedefElementOffset) + typedefType);
  }

  @Override
  public void addJSClass(String jsClassName) {
    // jsClasses and symbolNames are used as sets: only the keys matter and the values are null.
    myIndexContent.jsClasses.put(jsClassName, null);
  }

  @Override
  public void addJSInterface(String interfaceName) {
    // Interfaces share the jsClasses map with classes but are keyed with a leading '^'. Interface
    // Foo is stored as ^Foo, so it does not clash with a class Foo.
    myIndexContent.jsClasses.put('^' + interfaceName, null);
  }

  @Override
  public void addImportReference(String filePath) {
    myIndexContent.indexEntry.addImportReference(filePath);
  }

  @Override
  public void addExportedNamespace(JSNamespace outerNamespace, JSNamespace innerNamespace) {
    myIndexContent.indexEntry.addExportedNamespace(outerNamespace, innerNamespace);
  }

  @Override
  public boolean processImplicitNamespace(JSNamespace namespace, String name, PsiElement refExpr, boolean finalReference) {
    // finalReference is passed through. When it is false, addSymbol neither copies nor resets the
    // host's per-item state for this symbol.
    addSymbol(name, refExpr, JSNamedElementIndexItemBase.NamedItemType.ImplicitNamespace, namespace, finalReference);
    return processImplicit(name, namespace);
  }

  protected boolean process(PsiElement namedElement, JSNamespace namespace) {
    return process(namedElement, namespace, null);
  }

  /**
   * Records the symbol's name in symbolNames, falling back to the element's own name when none is
   * given, together with the namespace's qualified name. A namespace whose getName is null is
   * skipped, and an empty qualified name is not stored. Callers pass a PsiNamedElement; any other
   * element fails the assertion when assertions are enabled. The result is always true.
   */
  private boolean process(PsiElement namedElement, JSNamespace namespace, String name) {
    if (namedElement instanceof PsiNamedElement) {
      if (name == null) {
        name = ((PsiNamedElement)namedElement).getName();
      }
      if (name != null) {
        myIndexContent.symbolNames.put(name, null);
      }
      String nsName = namespace != null ? namespace.getName() : null;

      if (nsName != null) {
        nsName = namespace.getQualifiedName();
        if (nsName.length() > 0) {
          myIndexContent.symbolNames.put(nsName, null);
        }
      }
    }
    else {
      assert false;
    }
    return true;
  }

  @Override
  public boolean processFunction(JSNamespace namespace, String name, JSNamedElement function) {
    final PsiElement parent = function.getParent();
    // For var f = function(){} the item is attached to the variable rather than the function, so
    // its offset is the variable's.
    final PsiElement symbol = parent instanceof JSVariable ? parent : function;
    // The kind depends on context. A function inside a class is a MemberFunction. A function
    // expression not held by a variable is a FunctionProperty when its parent is a property, as in
    // { f: function(){} }, and otherwise a FunctionExpression. Everything else is a Function,
    // including expressions assigned to variables.
    final JSNamedElementIndexItemBase.NamedItemType type = parent instanceof JSClass
                               ? JSNamedElementIndexItemBase.NamedItemType.MemberFunction
                               : !(parent instanceof JSVariable) && function instanceof JSFunctionExpression
                                 ? (parent instanceof JSProperty ? JSNamedElementIndexItemBase.NamedItemType.FunctionProperty : JSNamedElementIndexItemBase.NamedItemType.FunctionExpression)
                                 : JSNamedElementIndexItemBase.NamedItemType.Function;

    // The function item is added before its parameters, so it takes the host's per-item state,
    // which addSymbol resets before any parameter is added.
    final MyJSNamedElementIndexItem functionItem = addSymbol(name, symbol, type, namespace);

    // The cast expects every function passed in to be a JSFunction.
    JSParameter[] params = ((JSFunction)function).getParameters();

    // Parameters go into a child namespace named after the function. With no parameters or no
    // name, none are indexed; a non-null namespace is needed here.
    if (params.length > 0 && name != null) {
      JSNamespace functionNs = namespace.getChildNamespace(name);

      for (int i = 0, paramsLength = params.length; i < paramsLength; i++) {
        JSParameter parameter = params[i];
        String paramName = parameter.getName();
        final MyJSNamedElementIndexItem item = addSymbol(paramName, parameter, JSNamedElementIndexItemBase.NamedItemType.Parameter, functionNs);

        // addSymbol returns null for a parameter with no name, so index and parent are set only on
        // named ones, while i still counts every position.
        if (item != null) {
          item.setParameterIndex(i);
          item.setParentFunction(functionItem);
        }

        final JSAttributeList list = parameter.getAttributeList();
        if (list != null) {
          final JSAttributeList.AccessType accessType = list.getExplicitAccessType();

          // A parameter with explicit public or private access is also indexed as a member
          // variable in the enclosing namespace. The host's access type is swapped in for that one
          // call and restored afterwards.
          if (accessType == JSAttributeList.AccessType.PUBLIC || accessType == JSAttributeList.AccessType.PRIVATE) {
            final JSAttributeList.AccessType oldAccessType = myProcessingHost.getAccessType();
            myProcessingHost.setAccessType(accessType);
            addSymbol(paramName, parameter, JSNamedElementIndexItemBase.NamedItemType.MemberVariable, namespace);
            myProcessingHost.setAccessType(oldAccessType);
            process(parameter, namespace);
          }
        }
      }
    }
    // The function's name and namespace are recorded last, using the name the caller passed rather
    // than the element's own name.
    return process(function, namespace, name);
  }

  @Override
  public boolean processClass(JSNamespace namespace, String name, JSNamedElement clazz) {
    addSymbol(name, clazz, JSNamedElementIndexItemBase.NamedItemType.Clazz, namespace);
    return process(clazz, namespace);
  }

  @Override
  public boolean processNamespace(JSNamespace namespace, String name, JSNamedElement ns) {
    addSymbol(name, ns, JSNamedElementIndexItemBase.NamedItemType.Namespace, namespace);
    return process(ns, namespace);
  }

  @Override
  public boolean processImplicitProperty(JSNamespace namespace, String name, PsiElement refExpr) {
    addSymbol(name, refExpr, JSNamedElementIndexItemBase.NamedItemType.Property, namespace);
    return processImplicit(name, namespace);
  }

  @Override
  public boolean processImplicitFunction(JSNamespace namespace, String name, PsiElement refExpr, @NotNull List<Pair<String, String>> parameters) {
    MyJSNamedElementIndexItem item =
      addSymbol(name, refExpr, JSNamedElementIndexItemBase.NamedItemType.ImplicitFunction, namespace);

    // Expects a non-null name, since item is dereferenced here without a null check.
    if (myProcessingHost.isCurrentItemGetter()) {
      item.setProperty(JSNamedElementIndexItem.Property.GetFunction, true);
    }

    if (myProcessingHost.isCurrentItemSetter()) {
      item.setProperty(JSNamedElementIndexItem.Property.SetFunction, true);
    }

    // Each pair holds a parameter name and an optional type string. The parameters go into a child
    // namespace named after the function.
    if (parameters.size() > 0) {
      JSNamespace parametersNs = namespace.getChildNamespace(name);

      for (int i = 0; i < parameters.size(); i++) {
        Pair<String,String> pair = parameters.get(i);
        // Null pairs or names are skipped, but i keeps counting, so later parameters keep their
        // positions: for (a, null, c), c gets index 2.
        if (pair != null && pair.first != null) {
          MyJSNamedElementIndexItem parameterItem =
            addSymbol(pair.first, refExpr, JSNamedElementIndexItemBase.NamedItemType.Parameter, parametersNs);

          if (parameterItem != null) {
            parameterItem.setParameterIndex(i);
            if (pair.second != null) {
              parameterItem.setElementType(pair.second);
              // A type ending in = marks an optional parameter, as in number=. The type was
              // supplied rather than inferred, so it is not flagged as guessed.
              parameterItem.setOptionalParameter(pair.second.endsWith("="));
              parameterItem.setTypeWasGuessed(false);
            }
            parameterItem.setParentFunction(item);
            // Each parameter name and the function's child namespace are also recorded in
            // symbolNames.
            processImplicit(pair.first, parametersNs);
          }
        }
      }
    }

    return processImplicit(name, namespace);
  }

  @Override
  public boolean processImplicitVariable(JSNamespace namespace, String name, PsiElement refExpr) {
    addSymbol(name, refExpr, JSNamedElementIndexItemBase.NamedItemType.ImplicitVariable, namespace);
    return processImplicit(name, namespace);
  }

  @Override
  public boolean processParameter(JSNamespace namespace, String name, JSNamedElement parameter) {
    addSymbol(name, parameter, JSNamedElementIndexItemBase.NamedItemType.Parameter, namespace);
    return true;
  }

  @Override
  public boolean processVariable(JSNamespace namespace, String name, JSNamedElement variable) {
    PsiElement parent = variable.getParent();

    // A variable declared with var sits inside a JSVarStatement, so the statement's parent decides
    // between member and plain variable.
    if (parent instanceof JSVarStatement) {
      parent = parent.getParent();
    }
    // Directly inside a class or TypeScript module it is a MemberVariable; anywhere else it is a
    // Variable.
    final JSNamedElementIndexItemBase.NamedItemType itemType = !(parent instanceof JSClass) && !(parent instanceof TypeScriptModule)
                                   ? JSNamedElementIndexItemBase.NamedItemType.Variable
                                   : JSNamedElementIndexItemBase.NamedItemType.MemberVariable;
    addSymbol(name, variable, itemType, namespace);
    return process(variable, namespace);
  }

  @Override
  public boolean processProperty(JSNamespace namespace, String name, JSNamedElement property) {
    addSymbol(name, property, JSNamedElementIndexItemBase.NamedItemType.Property, namespace);
    // The name is passed explicitly, so the recorded name is the one the caller computed, not the
    // element's.
    return process(property, namespace, name);
  }

  @Override
  public boolean processDefinition(JSNamespace namespace, String name, JSNamedElement expression) {
    // The cast expects every definition element to be a JSDefinitionExpression.
    JSDefinitionExpression element = (JSDefinitionExpression)expression;
    addSymbol(name, element, JSNamedElementIndexItemBase.NamedItemType.Definition, namespace);
    return process(expression, namespace);
  }

  @Override
  public boolean processTag(JSNamespace namespace, String name, PsiNamedElement namedElement, @NonNls String attrName) {
    // Only XML files produce an AttributeValue item, but in every file the name and namespace are
    // still recorded.
    if (myPsiFile instanceof XmlFile) {
      final XmlAttribute attribute = ((XmlTag)namedElement).getAttribute(attrName, null);
      final XmlAttributeValue xmlAttributeValue = attribute != null ? attribute.getValueElement() : null;
      final PsiElement[] chidren = xmlAttributeValue != null ? xmlAttributeValue.getChildren() : PsiElement.EMPTY_ARRAY;

      // When the value element has exactly three children, the middle one becomes the item's
      // element, so the item's offset points inside the attribute value.
      if (chidren.length == 3) {
        addSymbol(
          name,
          chidren[1],
          JSNamedElementIndexItemBase.NamedItemType.AttributeValue,
          namespace
        );
      }
    }
    return processImplicit(name, namespace);
  }

  @Override
  public boolean acceptsFile(VirtualFile file) {
    return true;
  }

  @Override
  public PsiFile getBaseFile() {
    return null;
  }

  @Override
  public String getRequiredName() {
    return null;
  }

  @Override
  public void setProcessingHost(JSSymbolUtil.JavaScriptSymbolProcessingHost processingHost) {
    myProcessingHost = processingHost;
  }

  private final MyJSNamedElementIndexItem addSymbol(
    String name,
    PsiElement element,
    JSNamedElementIndexItemBase.NamedItemType type,
    JSNamespace namespace
  ) {
    return addSymbol(name, element, type, namespace, true);
  }

  private final MyJSNamedElementIndexItem addSymbol(
    String name,
    PsiElement element,
    JSNamedElementIndexItemBase.NamedItemType type,
    JSNamespace namespace,
    boolean finalReference
  ) {
    // A null name adds nothing and returns null.
    if (name == null) return null;
    name = JavaScriptIndex.intern(name);
    // The item is positioned at the element's text offset. The cast expects the entry to create
    // MyJSNamedElementIndexItem instances.
    final JSNamedElementIndexItem myElement = ourIndexEntry.createItem(element.getTextOffset(), name, type, namespace);
    final MyJSNamedElementIndexItem proxy = (MyJSNamedElementIndexItem)myElement;

    // Only a final reference consumes the host's per-item state. For a non-final one, the flags
    // below stay unset and resetState is not called.
    if (finalReference) {
      proxy.setDeprecated(myProcessingHost.isCurrentItemDeprecated());
      if (myProcessingHost.isCurrentItemConstructor()) {
        // A constructor also registers a class name. At a namespace whose parent is null it is
        // just the name; otherwise it is qualified, so namespace a.b and name C give a.b.C.
        addJSClass(namespace.getParent() == null ? name : namespace.getQualifiedName() + "." + name);
      }
      proxy.setProperty(JSNamedElementIndexItem.Property.Constant, myProcessingHost.isCurrentItemConstant());

      PsiElement target = element;

      // For Foo.prototype.bar = function(){} the element is the function expression. Moving to the
      // assignment's left operand lets the check below see the prototype qualifier.
      if (target instanceof JSFunctionExpression && target.getParent() instanceof JSAssignmentExpression) {
        target = ((JSAssignmentExpression)target.getParent()).getLOperand();
      }

      // When the definition's qualifier is a reference named prototype, as in Foo.prototype.bar,
      // the item is marked as an instance member.
      if (target instanceof JSDefinitionExpression) {
        JSExpression expression = ((JSDefinitionExpression)target).getExpression();

        if (expression instanceof JSReferenceExpression) {
          expression = ((JSReferenceExpression)expression).getQualifier();

          if (expression instanceof JSReferenceExpression && "prototype".equals(((JSReferenceExpression)expression).getReferencedName())) {
            proxy.setProperty(JSNamedElementIndexItem.Property.Instance, true);
          }
        }
      }

      proxy.setAccessType(myProcessingHost.getAccessType());
      if (myProcessingHost.isCurrentItemStatic()) proxy.setProperty(JSNamedElementIndexItem.Property.Static, true);
      if (myProcessingHost.isCurrentItemInstance()) proxy.setProperty(JSNamedElementIndexItem.Property.Instance, true);
      proxy.setProperty(JSNamedElementIndexItem.Property.MinorImportance, myProcessingHost.isCurrentItemHasMinorImportance());
      // Browser names compare case-insensitively, so IE and ie both mark an IE-specific symbol;
      // any other value marks nothing.
      String browserType = myProcessingHost.getBrowser();

      if(browserType != null) {
        browserType = browserType.toLowerCase();
        if (browserType.equals("ie")) proxy.markIESpecificSymbol();
        else if (browserType.equals("gecko")) proxy.markGeckoSpecificSymbol();
        else if (browserType.equals("opera")) proxy.markOperaSpecificSymbol();
      }
      // Clears the host's per-item state once it has been copied onto this item.
      myProcessingHost.resetState();
    }

    // The type details below apply to both final and non-final references. A real function takes
    // its return type string, and the type counts as guessed when its source exists but was not
    // explicitly declared.
    if (BaseJSSymbolProcessor.isRealFunctionSymbol(type) && element instanceof JSFunction) {
      JSFunction function = (JSFunction)element;
      String elementType = function.getReturnTypeString();
      final JSTypeSource returnTypeSource = function.getReturnType().getSource();
      if (returnTypeSource != null && !returnTypeSource.isExplicitlyDeclared()) proxy.setTypeWasGuessed(true);

      if (function.isGetProperty()) {
        proxy.setProperty(JSNamedElementIndexItem.Property.GetFunction, true);
      }
      if (function.isSetProperty()) {
        proxy.setProperty(JSNamedElementIndexItem.Property.SetFunction, true);
      }
      if (function.isConstructor()) {
        proxy.setProperty(JSNamedElementIndexItem.Property.Constructor, true);
      }
      if (function.isOverride()) {
        proxy.setProperty(JSNamedElementIndexItem.Property.Override, true);
      }
      if (function.isReferencesArguments()) {
        proxy.setProperty(JSNamedElementIndexItem.Property.ReferencesArguments, true);
      }

      // An empty return type string is not stored.
      if (elementType != null && elementType.length() > 0) proxy.setElementType(elementType);

      saveModifiersFromAttrList(proxy, function);
    }
    else if ((type == JSNamedElementIndexItemBase.NamedItemType.Variable ||
              (type == JSNamedElementIndexItemBase.NamedItemType.Parameter && element instanceof JSParameter) ||
              type == JSNamedElementIndexItemBase.NamedItemType.MemberVariable) && element instanceof JSVariable) {
      // Declared variables, member variables and parameters backed by JSParameter take their
      // declared type string.
      JSVariable variable = (JSVariable)element;
      String variableType = variable.getTypeString();

      if (variableType != null && variableType.length() > 0) proxy.setElementType(variableType);

      // Parameters also keep a non-empty initializer text in the entry, plus their optional and
      // rest flags.
      if (type == JSNamedElementIndexItemBase.NamedItemType.Parameter) {
        String initializerText = variable.getInitializerText();
        if (initializerText != null && initializerText.length() > 0) {
          ourIndexEntry.setInitializerText(proxy, initializerText);
        }
        proxy.setOptionalParameter(((JSParameter)element).isOptional());
        proxy.setRestParameter(((JSParameter)element).isRest());
      }
      
      saveModifiersFromAttrList(proxy, variable);
    }
    else if (type == JSNamedElementIndexItemBase.NamedItemType.Definition && element instanceof JSDefinitionExpression ||
             type == JSNamedElementIndexItemBase.NamedItemType.ImplicitVariable ||
             type == JSNamedElementIndexItemBase.NamedItemType.ImplicitFunction ||
             type == JSNamedElementIndexItemBase.NamedItemType.Parameter ||
             type == JSNamedElementIndexItemBase.NamedItemType.Property
      ) {
      // Reached for definitions, implicit variables and functions, properties, and parameters not
      // backed by a JSParameter, such as those from processImplicitFunction. The type comes from
      // the host first. Failing that, it comes from documentation: the return type for implicit
      // functions, then any documented type.
      String elementType = myProcessingHost.getCurrentItemType();


      if (elementType == null && type == JSNamedElementIndexItemBase.NamedItemType.ImplicitFunction) {
        // search for function return type
        elementType = JSDocumentationUtils.findReturnType(element);
      }
      if (elementType == null) {
        elementType = JSDocumentationUtils.findType(element);
      }
      // As a last resort, a definition's type is inferred from a literal on the right of an
      // assignment. For example, x.y = [1] gives Array, 's' gives string, 42 gives number and /a/
      // gives RegExp; other literals leave no type.
      if (elementType == null && type == JSNamedElementIndexItemBase.NamedItemType.Definition) {
        final PsiElement parent = element.getParent();

        if (parent instanceof JSAssignmentExpression) {
          final JSExpression operand = ((JSAssignmentExpression)parent).getROperand();

          if (operand instanceof JSArrayLiteralExpression) elementType = "Array";
          else if (operand instanceof JSLiteralExpression) {
            final JSLiteralExpression literalExpression = (JSLiteralExpression)operand;

            if (literalExpression.isQuotedLiteral()) elementType = "string";
            else if (literalExpression.isNumericLiteral()) elementType = "number";
            else if (literalExpression.isRegExpLiteral()) elementType = "RegExp";
          }
        }

        // Only this literal-based inference marks the type as guessed.
        if (elementType != null) {
          proxy.setTypeWasGuessed(true);
        }
      }

      if (elementType != null && elementType.length() > 0) proxy.setElementType(elementType);
    }
    else if (type == JSNamedElementIndexItemBase.NamedItemType.Clazz) {
      // The cast expects a Clazz item to be built from a JSClass.
      JSClass clazz = (JSClass)element;

      final JSAttributeList attributeList = clazz.getAttributeList();
      if (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.DYNAMIC)) {
        proxy.setProperty(JSNamedElementIndexItem.Property.Dynamic, true);
      }
      if (clazz.isInterface()) proxy.setProperty(JSNamedElementIndexItem.Property.Interface, true);
    }
    else if (type == JSNamedElementIndexItemBase.NamedItemType.AttributeValue) {
      // The attribute name comes from the host, not from the element.
      proxy.setAttributeName(myProcessingHost.getAttributeName());
    }

    // Definitions, properties and implicit namespaces are added with the entry's uniqueness check;
    // every other kind is added without it.
    final boolean toCheckUniqueness = element instanceof JSDefinitionExpression || element instanceof JSProperty ||
                                      type == JSNamedElementIndexItemBase.NamedItemType.ImplicitNamespace;
    JSIndexEntry.doAddNamedItemProxy(myElement, toCheckUniqueness, ourIndexEntry);
    // The returned item is the one just added, so callers can still set parameter index, parent
    // and flags on it.
    return proxy;
  }

  /**
   * Works like process but needs no element. It records a non-empty name and the namespace's
   * non-empty qualified name in symbolNames, and always returns true.
   */
  private boolean processImplicit(String name, JSNamespace namespace) {
    if (name != null && name.length() > 0) myIndexContent.symbolNames.put(name, null);
    String nsName = namespace != null ? namespace.getName() : null;

    if (nsName != null) {
      nsName = namespace.getQualifiedName();
      if (nsName.length() > 0) {
        myIndexContent.symbolNames.put(nsName, null);
      }
    }
    return true;
  }
}
