/*
 * Describes a named JavaScript element that has no declaration of its own and can be written to
 * and rebuilt from a stub index. Instances are immutable and are made only through the nested
 * Builder, which leaves most fields null so the constructor can fill in defaults. serialize writes
 * the qualified name, one packed int of flags and two optional strings, in that order. deserialize
 * reads them back in the same order and returns a Builder rather than an element, so the caller
 * can still set the provider. When the type is Function, the Builder and the instance come from
 * JSImplicitFunctionImpl, which adds parameters to the stream.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSIconProvider;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.FakePsiElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PlatformIcons;
import com.intellij.util.io.IOUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class implements JSImplicitElement interface. Note, that when adding more functionality a) it should be synchronized with JSImplicitFunctionImpl
 * b) it should be reflected in serialization properly.
 */
public class JSImplicitElementImpl extends FakePsiElement implements JSImplicitElement {
  //make sure there are enough bits to store information
  static {
    // Each enum must fit the bit field serialize gives it: 3 bits hold up to 8 Type values, and 2
    // bits hold up to 4 contexts or access types. These checks run only when assertions are
    // enabled.
    assert Type.values().length <= 0x8;
    assert JSContext.values().length <= 0x4;
    assert JSAttributeList.AccessType.values().length <= 0x4;

    // The packed flags go into a single int, so the property bits plus the fixed fields (3 type
    // bits, 2 context bits, 2 access bits and 2 single-bit booleans) must total at most 32.
    assert Property.values().length + 3 + 2 + 2 + 1 + 1 <= 32;
  }

  @NotNull protected final String myName;
  @Nullable private final JSQualifiedName myNamespace;
  private final boolean myNamespaceExplicitlyDeclared;
  /**
   * Never null after construction: a null set from the builder becomes an empty EnumSet.
   */
  @NotNull protected final EnumSet<Property> myProperties;
  @NotNull private final Type myType;
  @NotNull private final JSContext myContext;
  @NotNull private final JSAttributeList.AccessType myAccessType;
  @Nullable protected final String myTypeString;
  /**
   * The element this one is derived from. It serves as the parent, the navigation target and the
   * source of the language dialect, and it is not serialized.
   */
  @Nullable protected final PsiElement myProvider;
  private final boolean myDeprecated;
  @Nullable private final String myUserString;
  private final boolean myOptional;

  public JSImplicitElementImpl(@NotNull String name, @Nullable PsiElement provider) {
    this(new Builder(name, provider));
  }

  public JSImplicitElementImpl(@NotNull String name, @Nullable JSQualifiedName namespace, @Nullable PsiElement provider) {
    this(new Builder(name, provider).setNamespace(namespace));
  }

  public JSImplicitElementImpl(@NotNull Builder builder) {
    myName = builder.myName;
    myNamespace = builder.myNamespace;
    myNamespaceExplicitlyDeclared = builder.myNamespaceExplicitlyDeclared;
    // Defaults for fields the builder left null: no properties, type Property, context UNKNOWN and
    // access PACKAGE_LOCAL.
    myProperties = builder.myProperties != null ? builder.myProperties : EnumSet.<Property>noneOf(Property.class);
    myType = builder.myType != null ? builder.myType : Type.Property;

    // Ties the Function type to the JSImplicitFunctionImpl subclass, so a plain Builder must not
    // be given Type.Function.
    assert (myType == Type.Function) == (this instanceof JSImplicitFunctionImpl);

    myContext = builder.myContext != null ? builder.myContext : JSContext.UNKNOWN;
    myAccessType = builder.myAccessType != null ? builder.myAccessType : JSAttributeList.AccessType.PACKAGE_LOCAL;
    myTypeString = builder.myTypeString;
    myProvider = builder.myProvider;
    myDeprecated = builder.myDeprecated;
    myUserString = builder.myUserString;
    myOptional = builder.myOptional;
  }

  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent, @NotNull PsiElement place) {
    // The element offers only itself to the processor and returns the processor's answer, so false
    // stops the resolve walk.
    return processor.execute(this, state);
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Nullable
  public JSQualifiedName getNamespace() {
    return myNamespace;
  }

  @NotNull
  public String getQualifiedName() {
    // For example, namespace "a.b" and name "c" give "a.b.c". With no namespace the result is just
    // "c".
    final String prefix = myNamespace != null ? myNamespace.getQualifiedName() + "." : "";
    return prefix + myName;
  }

  /** The namespace built from the element's namespace name, context and whether the namespace is declared. */
  @NotNull
  public com.intellij.lang.javascript.psi.JSNamespace getJSNamespace() {
    return com.intellij.lang.javascript.psi.types.JSNamedTypeFactory.createNamespace(getNamespace(), getJSContext(), this,
                                                                                    isNamespaceExplicitlyDeclared());
  }

  public boolean isNamespaceExplicitlyDeclared() {
    return myNamespaceExplicitlyDeclared;
  }

  public void serialize(DataOutput dataStream) throws IOException {
    // Writes the same dotted form as getQualifiedName. deserialize splits it again at the last
    // segment into a name and a namespace.
    final String qName = myNamespace == null ? myName : myNamespace.getQualifiedName() + "." + myName;
    IOUtil.writeUTF(dataStream, qName);

    int flags = 0;
    for (Property property : myProperties) {
      // Property n sets bit n. The 1L shift is narrowed back to int by the compound assignment.
      flags |= 1L << property.ordinal();
    }
    // Later fields sit above the property bits. For example, with 5 Property values, type uses
    // bits 5–7, context 8–9, access 10–11, explicit-namespace bit 12 and deprecated bit 13.
    int currentOffset = Property.values().length;
    flags |= myType.ordinal() << currentOffset;
    currentOffset += 3;
    flags |= myContext.ordinal() << currentOffset;
    currentOffset += 2;
    flags |= myAccessType.ordinal() << currentOffset;
    currentOffset += 2;

    if (myNamespaceExplicitlyDeclared) {
      flags |= 1L << currentOffset;
    }
    currentOffset += 1;
    if (myDeprecated) {
      flags |= 1L << currentOffset;
    }
    currentOffset += 1;
    // The three bits from here on record whether a type string is present, whether a user string
    // is present, and whether the element is optional. These are bits 14, 15 and 16 in the example
    // above.
    if (myTypeString != null) {
      flags |= 1L << currentOffset;
    }
    if (myUserString != null) {
      flags |= 1L << (currentOffset + 1);
    }
    if (myOptional) {
      flags |= 1L << (currentOffset + 2);
    }

    // The strings follow the flags, type string first, and only when their presence bits are set.
    // deserialize relies on that order.
    dataStream.writeInt(flags);
    if (myTypeString != null) {
      dataStream.writeUTF(myTypeString);
    }
    if (myUserString != null) {
      dataStream.writeUTF(myUserString);
    }
  }

  @NotNull
  public static JSImplicitElementImpl.Builder deserialize(final DataInput dataStream) throws IOException {
    final String qName = IOUtil.readUTF(dataStream);
    final JSQualifiedNameImpl name = JSQualifiedNameImpl.fromQualifiedName(qName);

    int flags = dataStream.readInt();

    final Collection<Property> properties = new ArrayList<Property>();
    for (Property property : EnumSet.allOf(Property.class)) {
      // Reads the property bits back by ordinal. This works only while the enum's order matches
      // the order at write time.
      if ((flags & (1L << property.ordinal())) != 0) {
        properties.add(property);
      }
    }
    // EnumSet.copyOf throws on an empty collection, so the empty case is handled on its own.
    final EnumSet<Property> enumSetProperties = properties.isEmpty() ? EnumSet.<Property>noneOf(Property.class) : EnumSet.copyOf(properties);

    flags >>= Property.values().length;

    // Each field is masked and then shifted away, so the next field always starts at bit 0. The
    // masks are 0x7 for 3 bits and 0x3 for 2 bits.
    final Type type = Type.values()[flags & (0x8 - 1)];
    flags >>= 3;

    final JSContext context = JSContext.values()[flags & (0x4 - 1)];
    flags >>= 2;

    final JSAttributeList.AccessType accessType = JSAttributeList.AccessType.values()[flags & (0x4 - 1)];
    flags >>= 2;

    final boolean namespaceExplicitlyDeclared = (flags & (0x1L)) != 0;
    flags >>= 1;
    final boolean isDeprecated = (flags & (0x1L)) != 0;
    flags >>= 1;

    // After all the shifts, bit 0 means a type string follows, bit 1 a user string, and bit 2
    // optional.
    final boolean hasType = (flags & (0x1L)) != 0;

    // The type string is read before the user string, matching the write order.
    final String typeString = hasType ? dataStream.readUTF() : null;
    final String userString = (flags & 0x2L) != 0 ? dataStream.readUTF() : null;

    final Builder builder;
    // For functions, the stored type string is their return type, so it goes to setReturnType
    // instead of setTypeString.
    if (type == Type.Function) {
      builder = new JSImplicitFunctionImpl.Builder(name.getName(), null);
      ((JSImplicitFunctionImpl.Builder)builder).setReturnType(typeString);
    } else {
      builder = new Builder(name.getName(), null);
      builder.setTypeString(typeString);
    }
    // The provider stays null here because it is never written. The caller sets it before
    // building.
    builder
      .setNamespace(name.getParent())
      .setNamespaceExplicitlyDeclared(namespaceExplicitlyDeclared)
      .setProperties(enumSetProperties)
      .setType(type)
      .setContext(context)
      .setAccessType(accessType)
      .setDeprecated(isDeprecated);
    // read back from the index as written, whether or not its framework has registered it yet
    builder.myUserString = userString;
    // Bit 2 of the remaining flags is the optional bit from serialize.
    builder.myOptional = (flags & 0x4L) != 0;

    if (builder instanceof JSImplicitFunctionImpl.Builder) {
      // Whatever follows the user string on the stream is read as function parameters by the
      // subclass.
      JSImplicitFunctionImpl.deserializeParameters(dataStream, (JSImplicitFunctionImpl.Builder)builder);
    }

    return builder;
  }

  @NotNull
  public static JSImplicitElement fromQualifiedName(final String qName, @Nullable final PsiElement provider) {
    final JSQualifiedName qualifiedName = JSQualifiedNameImpl.fromQualifiedName(qName);
    return new JSImplicitElementImpl(qualifiedName.getName(), qualifiedName.getParent(), provider);
  }

  @NotNull
  public Type getType() {
    return myType;
  }

  @NotNull
  public JSContext getJSContext() {
    return myContext;
  }

  @NotNull
  public JSAttributeList.AccessType getAccessType() {
    return myAccessType;
  }

  public boolean hasMinorImportance() {
    return myProperties.contains(Property.MinorImportance);
  }

  /** Whether the element may be left out, as a React prop that is not marked required. */
  public boolean isOptional() {
    return myOptional;
  }

  public boolean isDeprecated() {
    return myDeprecated;
  }

  @Nullable
  public String getUserString() {
    return myUserString;
  }

  @Nullable
  public String getTypeString() {
    return myTypeString;
  }

  public PsiElement getParent() {
    return myProvider;
  }

  @NotNull
  public Language getLanguage() {
    // The provider's dialect is used when one is detected; otherwise the language is plain
    // JavaScript.
    if (myProvider != null) {
      final JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(myProvider);
      if (dialect != null) return dialect;
    }
    return JavascriptLanguage.INSTANCE;
  }

  @NotNull
  public PsiElement getNavigationElement() {
    // Navigation goes to the provider when there is one, so the user lands on the source that
    // produced the element.
    PsiElement navigationElement = myProvider != null ? myProvider : this;
    return navigationElement;
  }

  public boolean isConst() {
    return myProperties.contains(Property.Constant);
  }

  /**
   * If the provider is a literal, its text is rewritten to the new name. Either way a new element
   * is returned and this one stays unchanged, because its fields are final.
   */
  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    if (myProvider instanceof JSLiteralExpression) {
      ElementManipulators.getManipulator(myProvider).handleContentChange(myProvider, name);
    }

    // The copy keeps every other field, including the provider.
    return toBuilder().setName(name).toImplicitElement();
  }

  @NotNull
  protected Builder toBuilder() {
    // Always a plain Builder. Subclasses override toBuilder and fillBuilder to carry their own
    // fields.
    final Builder builder = new Builder(myName, myProvider);
    fillBuilder(builder);
    return builder;
  }

  protected void fillBuilder(@NotNull Builder builder) {
    builder.setName(myName)
           .setProvider(myProvider)
           .setAccessType(myAccessType)
           .setContext(myContext)
           .setDeprecated(myDeprecated)
           .setNamespace(myNamespace)
           .setNamespaceExplicitlyDeclared(myNamespaceExplicitlyDeclared)
           .setProperties(myProperties)
           .setType(myType);
    // Direct field writes bypass setUserString's registration assert and copy the value as it is.
    builder.myUserString = myUserString;
    builder.myOptional = myOptional;
    // A function builder keeps its type string as a return type, so this base copy leaves it
    // alone.
    if(!(builder instanceof JSImplicitFunctionImpl.Builder)) {
      builder.setTypeString(myTypeString);
    }
  }

  /**
   * Mutable and not thread-confined in any way. Its fields are left null unless set, and the
   * element constructor supplies defaults for them.
   */
  public static class Builder {
    @NotNull private String myName;
    @Nullable private JSQualifiedName myNamespace;
    private boolean myNamespaceExplicitlyDeclared;
    @Nullable private EnumSet<Property> myProperties;
    @Nullable private Type myType;
    @Nullable private JSContext myContext;
    @Nullable private JSAttributeList.AccessType myAccessType;
    @Nullable protected String myTypeString;
    @Nullable private PsiElement myProvider;
    private boolean myDeprecated;
    @Nullable private String myUserString;
    private boolean myOptional;
    private boolean myAstAccessForbidden;

    public Builder(@NotNull JSQualifiedName qualifiedName, @Nullable PsiElement provider) {
      this(qualifiedName.getName(), provider);
      setNamespace(qualifiedName.getParent());
    }

    public Builder(@NotNull String name, @Nullable PsiElement provider) {
      // Defaults to an explicitly declared namespace. deserialize and fillBuilder override this
      // with the stored value.
      myNamespaceExplicitlyDeclared = true;
      myName = name;
      myProvider = provider;
    }

    public Builder setName(@NotNull String name) {
      myName = name;
      return this;
    }

    public Builder setNamespace(JSQualifiedName namespace) {
      myNamespace = namespace;
      return this;
    }

    public Builder setNamespaceExplicitlyDeclared(boolean namespaceExplicitlyDeclared) {
      myNamespaceExplicitlyDeclared = namespaceExplicitlyDeclared;
      return this;
    }

    public Builder setProperties(Property... properties) {
      // Needs at least one argument, since properties[0] is read. Repeating the first value is
      // harmless because an EnumSet holds each value once.
      myProperties = EnumSet.of(properties[0], properties);
      return this;
    }

    public Builder setProperties(@Nullable EnumSet<Property> properties) {
      myProperties = properties;
      return this;
    }

    public Builder setType(Type type) {
      myType = type;
      return this;
    }

    public Builder setContext(JSContext context) {
      myContext = context;
      return this;
    }

    public Builder setAccessType(JSAttributeList.AccessType accessType) {
      myAccessType = accessType;
      return this;
    }

    public Builder setTypeString(String typeString) {
      myTypeString = typeString;
      return this;
    }

    public Builder setDeprecated(boolean deprecated) {
      myDeprecated = deprecated;
      return this;
    }

    public Builder setOptional(boolean optional) {
      myOptional = optional;
      return this;
    }

    public Builder setProvider(PsiElement provider) {
      myProvider = provider;
      return this;
    }

    /** Marks the element with a user string its framework has registered. */
    public Builder setUserString(@Nullable String userString) {
      // Unregistered strings are rejected only when assertions are enabled.
      assert userString == null || JSImplicitElement.ourUserStringsRegistry.isRegistered(userString) : "unregistered user string " + userString;
      myUserString = userString;
      return this;
    }

    /** Marks the element as one with no syntax tree behind its provider, so none may be loaded for it. */
    public Builder forbidAstAccess() {
      myAstAccessForbidden = true;
      return this;
    }

    public JSImplicitElementImpl toImplicitElement() {
      return new JSImplicitElementImpl(this);
    }
  }

  @Nullable
  public Icon getIcon(boolean open) {
    switch (myType) {
      case Property:
        return PlatformIcons.PROPERTY_ICON;
      case Function:
        return JSStubElementImpl.blendFlags(PlatformIcons.METHOD_ICON, true, false);
      case Variable:
        return PlatformIcons.VARIABLE_ICON;
      case Interface:
      case Class:
      case Namespace:
        final JSIconProvider iconProvider = JSIconProvider.getForLanguage(getContainingFile());
        // Namespace shares the class icon, and both icons come from the provider for the
        // containing file's language.
        return  myType == Type.Interface ? iconProvider.getInterfaceIcon() : iconProvider.getClassIcon();
      case Tag:
        return JSIconProvider.HTML_TAG_ICON;
      default:
        throw new IllegalArgumentException("Unexpected type " + myType);
    }
  }

  public boolean equals(Object obj) {
    if (obj == this) return true;
    // Requires the exact same class, so a plain element never equals a function element with the
    // same fields.
    if ((obj != null) && (obj.getClass() == this.getClass())) {
      return structureEquals((JSImplicitElementImpl)obj);
    }
    return false;
  }

  protected boolean structureEquals(JSImplicitElementImpl o) {
    return myName.equals(o.myName) &&
           (myNamespace == null ? o.myNamespace == null : myNamespace.equals(o.myNamespace)) &&
           (myNamespaceExplicitlyDeclared == o.myNamespaceExplicitlyDeclared) &&
           myProperties.equals(o.myProperties) &&
           myType == o.myType &&
           myContext == o.myContext &&
           myAccessType == o.myAccessType &&
           (myTypeString == null ? o.myTypeString == null : myTypeString.equals(o.myTypeString)) &&
           (myProvider == o.myProvider) &&
           (myDeprecated == o.myDeprecated) &&
           (myOptional == o.myOptional) &&
           (myUserString == null ? o.myUserString == null : myUserString.equals(o.myUserString));
  }

  public int hashCode() {
    //keep equality contract
    return myName.hashCode();
  }
}
