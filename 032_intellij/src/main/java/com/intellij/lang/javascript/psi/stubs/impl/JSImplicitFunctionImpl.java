/*
 * Models an implicit element that behaves as a function, with a list of parameters and a return
 * type. The builder's name/type-decorator pairs become parameter items, and each item packs its
 * optional, explicitly-declared, rest and has-type bits into one flag byte and keeps its type as
 * serialized text. The function's own type text is built from those parameters and the return type
 * on first request and then cached. serialize writes the base element data, a parameter count and
 * each parameter; deserializeParameters reads them back in that order into a Builder. fillBuilder
 * and toBuilder turn an instance back into pairs so it can be rebuilt.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.ByteFlagsSerializer;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.SmartList;
import com.intellij.util.io.DataInputOutputUtil;
import com.intellij.util.io.IOUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSImplicitFunctionImpl extends JSImplicitElementImpl implements JSFunctionItem {

  @NotNull
  private final JSParameterItem[] myParameters;
  @Nullable
  private String myCachedFunctionTypeString;

  public JSImplicitFunctionImpl(@NotNull Builder builder) {
    // The Function type is set on the builder before the base constructor consumes it, so every
    // instance of this class reports itself as a function.
    super(builder.setType(JSImplicitElement.Type.Function));

    List<Pair<String, JSParameterTypeDecorator>> parameters = builder.myParameters;
    // A null list gets the shared empty array, while an empty list gets a new zero-length array;
    // both serialize as a count of 0.
    myParameters = parameters != null ? new JSParameterItem[parameters.size()] : JSParameterItem.EMPTY_ARRAY;
    if (parameters != null) {
      for (int i = 0; i < parameters.size(); i++) {
        Pair<String, JSParameterTypeDecorator> pair = parameters.get(i);
        // Every parameter keeps the builder's provider, which getType later uses to build the
        // parameter's type source.
        myParameters[i] = new JSImplicitParameterImpl(pair.first, pair.second, builder.myProvider);
      }
    }
  }

  @Override
  public boolean isOverride() {
    return false;
  }

  @Nullable
  @Override
  public JSType getReturnType() {
    // The inherited type string holds the return type, because Builder routes it through
    // setReturnType; it is parsed again on each call and yields null when unset.
    return myTypeString != null ? JSTypeUtils.createType(myTypeString, JSTypeSource.EXPLICITLY_DECLARED) : null;
  }

  @NotNull
  @Override
  public JSParameterItem[] getParameters() {
    return myParameters;
  }

  @Override
  public boolean isGetProperty() {
    return readFlag(PROPERTIES_FLAG).contains(JSImplicitElement.Property.GetFunction);
  }

  @Override
  public boolean isSetProperty() {
    return readFlag(PROPERTIES_FLAG).contains(JSImplicitElement.Property.SetFunction);
  }

  @Override
  public boolean isReferencesArguments() {
    return false;
  }

  @NotNull
  @Override
  public String getTypeString() {
    // Computed on the first call and reused afterwards. Each parameter is rewrapped with
    // explicitly-declared forced to true, whatever its own flag says.
    if (myCachedFunctionTypeString == null) {
      List<JSParameterTypeDecorator> parameters = new SmartList<>();
      for (JSParameterItem parameter : myParameters) {
        parameters.add(new JSParameterTypeDecoratorImpl(parameter.getType(), parameter.isOptional(), parameter.isRest(), true));
      }
      myCachedFunctionTypeString = new JSFunctionTypeImpl(JSTypeSource.EXPLICITLY_DECLARED, parameters, getReturnType()).getTypeText(JSType.TypeTextFormat.SERIALIZED);
    }
    return myCachedFunctionTypeString;
  }

  @Override
  public void serialize(DataOutput dataStream) throws IOException {
    super.serialize(dataStream);
    // The count must come before the parameters, because deserializeParameters reads it first to
    // know how many parameter records follow.
    DataInputOutputUtil.writeINT(dataStream, myParameters.length);
    // The cast holds because the constructor fills myParameters only with JSImplicitParameterImpl
    // instances.
    for (JSParameterItem parameter : myParameters) {
      ((JSImplicitParameterImpl)parameter).serialize(dataStream);
    }
  }

  /**
   * Reads what serialize wrote after the base data. A count of 0 leaves the builder's parameter
   * list null, so the rebuilt function gets the empty array.
   */
  static void deserializeParameters(DataInput dataStream, Builder builder) throws IOException {
    int count = DataInputOutputUtil.readINT(dataStream);
    if (count > 0) {
      List<Pair<String, JSParameterTypeDecorator>> parameters = new ArrayList<>();
      while (count-- > 0) {
        JSImplicitParameterImpl parameter = JSImplicitParameterImpl.deserialize(dataStream, builder.myProvider);
        // Each parameter is turned back into a name/decorator pair, so the JSImplicitFunctionImpl
        // constructor recreates it; getTypeDecorator reparses the stored type string.
        parameters.add(Pair.create(parameter.getName(), parameter.getTypeDecorator()));
      }
      builder.setParameters(parameters);
    }
  }

  /**
   * Parameter item that stores its type as serialized text and its boolean traits in a single
   * byte, so it can be written to and read from a stream compactly.
   */
  private static class JSImplicitParameterImpl implements JSParameterItem {
    @Nullable
    private final String myName;

    @Nullable
    private final String myTypeString;
    private final byte myFlags;
    @Nullable private final PsiElement myProvider;

    private static final BooleanStructureElement OPTIONAL_FLAG = new BooleanStructureElement();
    private static final BooleanStructureElement EXPLICITLY_DECLARED_FLAG = new BooleanStructureElement();
    private static final BooleanStructureElement REST_FLAG = new BooleanStructureElement();
    private static final BooleanStructureElement HAS_TYPE_FLAG = new BooleanStructureElement();
    /**
     * All four flags share one byte through this structure. The byte written by serialize and read
     * by deserialize is interpreted with this same layout.
     */
    private static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(OPTIONAL_FLAG, EXPLICITLY_DECLARED_FLAG, REST_FLAG, HAS_TYPE_FLAG);

    public JSImplicitParameterImpl(@Nullable String name,
                                   @NotNull JSParameterTypeDecorator decorator,
                                   @Nullable PsiElement provider) {
      myName = name;
      JSType type = decorator.getType();
      myTypeString = type != null ? type.getTypeText(JSType.TypeTextFormat.SERIALIZED) : null;
      byte flags = 0;
      flags = ByteFlagsSerializer.INSTANCE.writeValue(FLAGS_STRUCTURE, OPTIONAL_FLAG, decorator.isOptional(), flags);
      flags = ByteFlagsSerializer.INSTANCE.writeValue(FLAGS_STRUCTURE, EXPLICITLY_DECLARED_FLAG, decorator.isExplicitlyDeclared(), flags);
      flags = ByteFlagsSerializer.INSTANCE.writeValue(FLAGS_STRUCTURE, REST_FLAG, decorator.isRest(), flags);
      // HAS_TYPE records whether a type string follows the flag byte in the stream; it is false
      // exactly when myTypeString is null.
      flags = ByteFlagsSerializer.INSTANCE.writeValue(FLAGS_STRUCTURE, HAS_TYPE_FLAG, type != null, flags);
      myFlags = flags;
      myProvider = provider;
    }

    /**
     * Used only by deserialize, which passes the flag byte exactly as it was read.
     */
    private JSImplicitParameterImpl(@Nullable String name, @Nullable String typeString, byte flags, @Nullable PsiElement provider) {
      myName = name;
      myTypeString = typeString;
      myFlags = flags;
      myProvider = provider;
    }

    @Nullable
    @Override
    public JSType getType() {
      boolean isExplicitlyDeclared = ByteFlagsSerializer.INSTANCE.readValue(FLAGS_STRUCTURE, EXPLICITLY_DECLARED_FLAG, myFlags);
      // The provider and the explicitly-declared bit decide the type source; the type text is
      // parsed anew on every call.
      return JSTypeUtils.createType(myTypeString, JSTypeSourceFactory.createTypeSource(myProvider, isExplicitlyDeclared));
    }

    @Nullable
    @Override
    public JSType getTypeIncludingOverridden() {
      return getType();
    }

    @Override
    public boolean isOptional() {
      return ByteFlagsSerializer.INSTANCE.readValue(FLAGS_STRUCTURE, OPTIONAL_FLAG, myFlags);
    }

    @Override
    public boolean isRest() {
      return ByteFlagsSerializer.INSTANCE.readValue(FLAGS_STRUCTURE, REST_FLAG, myFlags);
    }

    @NotNull
    @Override
    public JSParameterTypeDecorator getTypeDecorator() {
      boolean isExplicitlyDeclared = ByteFlagsSerializer.INSTANCE.readValue(FLAGS_STRUCTURE, EXPLICITLY_DECLARED_FLAG, myFlags);
      // The decorator carries all stored flags except has-type, which is implied by whether
      // getType returns null.
      return new JSParameterTypeDecoratorImpl(getType(), isOptional(), isRest(), isExplicitlyDeclared);
    }

    @Nullable
    @Override
    public String getName() {
      return myName;
    }

    /**
     * A marker written in place of a null name, because writeUTF needs a string. A parameter
     * actually named "^null" reads back with a null name.
     */
    private static final String NULL_SERIALIZED_NAME = "^null";

    void serialize(@NotNull DataOutput dataStream) throws IOException {
      IOUtil.writeUTF(dataStream, myName != null ? myName : NULL_SERIALIZED_NAME);
      dataStream.writeByte(myFlags);
      // The type string is written only when present; deserialize relies on HAS_TYPE_FLAG to know
      // whether to read it.
      if (myTypeString != null) {
        IOUtil.writeUTF(dataStream, myTypeString);
      }
    }

    @NotNull
    static JSImplicitParameterImpl deserialize(@NotNull DataInput dataStream, @Nullable PsiElement provider) throws IOException {
      String name = IOUtil.readUTF(dataStream);
      if (NULL_SERIALIZED_NAME.equals(name)) {
        name = null;
      }
      byte flags = dataStream.readByte();
      String typeString = null;
      boolean notNullType = ByteFlagsSerializer.INSTANCE.readValue(FLAGS_STRUCTURE, HAS_TYPE_FLAG, flags);
      if (notNullType) {
        // Without this read, the next parameter would start at the wrong position in the stream.
        typeString = IOUtil.readUTF(dataStream);
      }
      return new JSImplicitParameterImpl(name, typeString, flags, provider);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this) return true;
      if (obj == null || obj.getClass() != this.getClass()) return false;
      JSImplicitParameterImpl that = (JSImplicitParameterImpl)obj;
      // The provider is ignored; two parameters are equal when name, flags and type string
      // match, and hashCode uses the name only to stay consistent.
      return StringUtil.equals(myName, that.myName) && myFlags == that.myFlags &&
             StringUtil.equals(myTypeString, that.myTypeString);
    }

    @Override
    public int hashCode() {
      return myName != null ? myName.hashCode() : 0;
    }
  }

  /**
   * Collects parameters and the return type for an implicit function, reusing the base builder's
   * name, provider and other fields.
   */
  public static class Builder extends JSImplicitElementImpl.Builder {

    List<Pair<String, JSParameterTypeDecorator>> myParameters;

    public Builder(@NotNull String name, @Nullable PsiElement provider) {
      super(name, provider);
    }

    public Builder setReturnType(String returnType) {
      super.setTypeString(returnType);
      return this;
    }

    @Override
    public JSImplicitElementImpl.Builder setTypeString(String typeString) {
      // Blocking this keeps the inherited type string meaning the return type only; setReturnType
      // calls the super version directly.
      throw new UnsupportedOperationException("Use setReturnType instead.");
    }

    public Builder setParameters(List<Pair<String, JSParameterTypeDecorator>> parameters) {
      myParameters = parameters;
      return this;
    }

    @Override
    public JSImplicitElementImpl toImplicitElement() {
      // The base builder's toImplicitElement is overridden so this builder produces a function
      // rather than a plain implicit element.
      return new JSImplicitFunctionImpl(this);
    }
  }

  @Nullable
  @Override
  public Icon getIcon(final boolean open) {
    // Uses the regular function icon lookup with this item, so implicit functions look like
    // declared ones.
    return JSFunctionImpl.getFunctionIcon(this, 0);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (o == null || o.getClass() != this.getClass()) return false;
    JSImplicitFunctionImpl that = (JSImplicitFunctionImpl)o;
    // Parameters are compared element by element through JSImplicitParameterImpl.equals, which
    // ignores the provider.
    return structureEquals(that) && Arrays.equals(myParameters, that.myParameters);
  }

  @NotNull
  @Override
  protected Builder toBuilder() {
    // The new builder copies the name and provider first; fillBuilder then adds the base fields
    // and the parameters.
    Builder builder = new Builder(myName, myProvider);
    fillBuilder(builder);
    return builder;
  }

  @Override
  protected void fillBuilder(@NotNull JSImplicitElementImpl.Builder builder) {
    super.fillBuilder(builder);
    // A plain base builder receives only the base fields; parameters are copied only into this
    // class's Builder.
    if (builder instanceof Builder) {
      List<Pair<String, JSParameterTypeDecorator>> parameters = new ArrayList<>();
      for (JSParameterItem parameter : myParameters) {
        parameters.add(Pair.create(parameter.getName(), parameter.getTypeDecorator()));
      }
      ((Builder)builder).setParameters(parameters);
    }
  }
}
