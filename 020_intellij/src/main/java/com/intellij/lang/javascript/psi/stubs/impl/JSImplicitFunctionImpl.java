/*
 * Models a function that exists without its own source syntax, as a kind of implicit element with
 * a list of parameters and a return type. A Builder collects name and type-decorator pairs, and
 * the constructor turns them into parameter items. The return type lives in the inherited type
 * string, and getTypeString lazily builds and caches the serialized function type from the
 * parameters and that return type. serialize writes the base element data, then a parameter count
 * and each parameter. deserializeParameters reads that tail back into a Builder, so it must run
 * right after the base data has been read. fillBuilder copies the parameters back into a builder,
 * so a rebuilt element keeps them.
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
  /**
   * Filled on the first getTypeString call and not reset by any code here.
   */
  @Nullable private String myCachedFunctionTypeString;

  public JSImplicitFunctionImpl(@NotNull Builder builder) {
    // Forces the builder's kind to Function before the base constructor consumes it, whatever kind
    // the caller set.
    super(builder.setType(JSImplicitElement.Type.Function));
    final List<Pair<String, JSParameterTypeDecorator>> parameters = builder.myParameters;
    // A null list gives the shared empty array, while an empty list gives a new zero-length array;
    // both yield no parameters.
    myParameters = parameters != null ? new JSParameterItem[parameters.size()] : JSParameterItem.EMPTY_ARRAY;
    if (parameters != null) {
      for (int i = 0; i < parameters.size(); i++) {
        Pair<String, JSParameterTypeDecorator> pair = parameters.get(i);
        myParameters[i] = new JSImplicitParameterImpl(pair.first, pair.second);
      }
    }

  }

  @Override
  @Nullable
  public JSType getReturnType() {
    // Parsed again from the inherited type string on every call, which Builder.setReturnType
    // fills; it is null when no return type was set.
    return myTypeString != null ? JSTypeUtils.createType(myTypeString, JSTypeSource.EXPLICITLY_DECLARED) : null;
  }

  @NotNull
  @Override
  public JSParameterItem[] getParameters() {
    return myParameters;
  }

  @Override
  public boolean isGetProperty() {
    return myProperties.contains(JSImplicitElement.Property.GetFunction);
  }

  @Override
  public boolean isSetProperty() {
    return myProperties.contains(JSImplicitElement.Property.SetFunction);
  }

  @Override
  public boolean isReferencesArguments() {
    return false;
  }

  @Override
  @NotNull
  public String getTypeString() {
    // Each parameter is rewrapped with its explicitly-declared flag set to true, whatever it was
    // before. For example, one optional parameter and a return type string give a one-entry
    // function type whose serialized text is then kept.
    if(myCachedFunctionTypeString == null) {
      List<JSParameterTypeDecorator> parameters = new SmartList<>();
      for (JSParameterItem parameter : myParameters) {
        parameters.add(new JSParameterTypeDecoratorImpl(parameter.getType(), parameter.isOptional(), parameter.isRest(), true));
      }
      myCachedFunctionTypeString = new JSFunctionTypeImpl(JSTypeSource.EXPLICITLY_DECLARED, parameters, getReturnType())
        .getTypeText(JSType.TypeTextFormat.SERIALIZED);
    }
    return myCachedFunctionTypeString;
  }

  @Override
  public void serialize(final DataOutput dataStream) throws IOException {
    super.serialize(dataStream);
    // The count comes before the entries so that deserializeParameters knows how many to read.
    DataInputOutputUtil.writeINT(dataStream, myParameters.length);
    for (JSParameterItem parameter : myParameters) {
      ((JSImplicitParameterImpl)parameter).serialize(dataStream);
    }
  }

  /**
   * When the count is 0 the builder's parameters stay null, and the constructor then uses the
   * empty array. A count of 2 reads two parameters and keeps them in stream order.
   */
  static void deserializeParameters(DataInput dataStream, JSImplicitFunctionImpl.Builder builder) throws IOException {
    int count = DataInputOutputUtil.readINT(dataStream);
    if (count > 0) {
      List<Pair<String, JSParameterTypeDecorator>> parameters = new ArrayList<>();

      while (count-- > 0) {
        JSImplicitParameterImpl p = JSImplicitParameterImpl.deserialize(dataStream);
        parameters.add(Pair.create(p.getName(), p.getTypeDecorator()));
      }

      builder.setParameters(parameters);
    }
  }

  @Override
  @Nullable
  public Icon getIcon(boolean open) {
    return JSFunctionImpl.getFunctionIcon(this, 0);
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) return true;
    // The exact class must match, so an instance of a subclass never equals one of this class.
    if (obj == null || obj.getClass() != getClass()) return false;
    final JSImplicitFunctionImpl other = (JSImplicitFunctionImpl)obj;
    // Parameters are compared with JSImplicitParameterImpl.equals, which checks names and flags
    // and only whether a type is present.
    return structureEquals(other) &&
           Arrays.equals(myParameters, other.myParameters);
  }

  @NotNull
  protected Builder toFunctionBuilder() {
    Builder builder = new Builder(myName, myProvider);
    fillBuilder(builder);
    return builder;
  }

  @Override
  protected void fillBuilder(@NotNull JSImplicitElementImpl.Builder builder) {
    super.fillBuilder(builder);
    // Only a function Builder receives the parameters; a plain element builder gets just the
    // inherited fields.
    if (builder instanceof Builder) {
      final List<Pair<String, JSParameterTypeDecorator>> parameters = new ArrayList<>();
      for (JSParameterItem parameter : myParameters) {
        parameters.add(Pair.create(parameter.getName(), parameter.getTypeDecorator()));
      }
      ((Builder)builder).setParameters(parameters);
    }
  }

  @Override
  public boolean isOverride() {
    return false;
  }

  @Override
  @NotNull
  protected JSImplicitElementImpl.Builder toBuilder() {
    // Returns a function builder so that rebuilding the element keeps its parameters.
    return toFunctionBuilder();
  }

  public static class Builder extends JSImplicitElementImpl.Builder {

    /**
     * Null means no parameters were set; the list is kept as passed, not copied.
     */
    List<Pair<String, JSParameterTypeDecorator>> myParameters;

    public Builder(@NotNull String name, @Nullable PsiElement provider) {
      super(name, provider);
    }

    /**
     * Goes through super.setTypeString because this class's override throws.
     */
    public Builder setReturnType(String returnType) {
      super.setTypeString(returnType);
      return this;
    }

    public Builder setParameters(List<Pair<String, JSParameterTypeDecorator>> parameters) {
      this.myParameters = parameters;
      return this;
    }

    @Override
    public JSImplicitElementImpl.Builder setTypeString(String typeString) {
      // Blocks the generic setter so callers must name the return type through setReturnType.
      throw new UnsupportedOperationException("Use setReturnType instead.");
    }

    @Override
    public JSImplicitElementImpl toImplicitElement() {
      return new JSImplicitFunctionImpl(this);
    }
  }

  /**
   * A parameter made of a name, which may be null, and a type decorator that holds the type and
   * the optional, rest and explicitly-declared flags.
   */
  private static class JSImplicitParameterImpl implements JSParameterItem {
    private final String myName;
    private final JSParameterTypeDecorator myDecorator;

    public JSImplicitParameterImpl(@Nullable String name, @NotNull JSParameterTypeDecorator decorator) {
      myName = name;
      myDecorator = decorator;
    }

    @Nullable
    @Override
    public JSType getType() {
      return myDecorator.getType();
    }

    @Nullable
    @Override
    public JSType getTypeIncludingOverridden() {
      return getType();
    }

    @Override
    public boolean isOptional() {
      return myDecorator.isOptional();
    }

    @Override
    public boolean isRest() {
      return myDecorator.isRest();
    }

    @NotNull
    @Override
    public JSParameterTypeDecorator getTypeDecorator() {
      return myDecorator;
    }

    @Nullable
    @Override
    public String getName() {
      return myName;
    }

    private static final BooleanStructureElement OPTIONAL_FLAG = new BooleanStructureElement();
    private static final BooleanStructureElement EXPLICITLY_DECLARED_FLAG = new BooleanStructureElement();
    private static final BooleanStructureElement REST_FLAG = new BooleanStructureElement();
    private static final BooleanStructureElement HAS_TYPE_FLAG = new BooleanStructureElement();
    /**
     * Lets these four flags be packed into the single byte that serialize writes.
     */
    private static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(
          OPTIONAL_FLAG, EXPLICITLY_DECLARED_FLAG, REST_FLAG, HAS_TYPE_FLAG);

    /**
     * Written in place of a null name and turned back into null when read.
     */
    private static final String NULL_SERIALIZED_NAME = "^null";

    /**
     * Layout: the name, then the flag byte, then the serialized type text only when a type is
     * present.
     */
    void serialize(@NotNull DataOutput dataStream) throws IOException {
      IOUtil.writeUTF(dataStream, myName != null ? myName : NULL_SERIALIZED_NAME);
      byte flags = 0;
      final JSType type = myDecorator.getType();
      flags = ByteFlagsSerializer.INSTANCE.writeValue(FLAGS_STRUCTURE, OPTIONAL_FLAG, myDecorator.isOptional(), flags);
      flags = ByteFlagsSerializer.INSTANCE.writeValue(FLAGS_STRUCTURE, EXPLICITLY_DECLARED_FLAG, myDecorator.isExplicitlyDeclared(), flags);
      flags = ByteFlagsSerializer.INSTANCE.writeValue(FLAGS_STRUCTURE, REST_FLAG, myDecorator.isRest(), flags);
      flags = ByteFlagsSerializer.INSTANCE.writeValue(FLAGS_STRUCTURE, HAS_TYPE_FLAG, type != null, flags);
      dataStream.writeByte(flags);
      if (type != null) {
        IOUtil.writeUTF(dataStream, type.getTypeText(JSType.TypeTextFormat.SERIALIZED));
      }
    }

    @NotNull
    static JSImplicitParameterImpl deserialize(@NotNull DataInput dataStream) throws IOException {
      String name = IOUtil.readUTF(dataStream);
      if (NULL_SERIALIZED_NAME.equals(name)) name = null;
      byte flags = dataStream.readByte();
      boolean notNullType = ByteFlagsSerializer.INSTANCE.readValue(FLAGS_STRUCTURE, HAS_TYPE_FLAG, flags);
      boolean isRest = ByteFlagsSerializer.INSTANCE.readValue(FLAGS_STRUCTURE, REST_FLAG, flags);
      boolean isExplicitlyDeclared = ByteFlagsSerializer.INSTANCE.readValue(FLAGS_STRUCTURE, EXPLICITLY_DECLARED_FLAG, flags);
      boolean isOptional = ByteFlagsSerializer.INSTANCE.readValue(FLAGS_STRUCTURE, OPTIONAL_FLAG, flags);
      // The type source follows the stored flag: EXPLICITLY_DECLARED when it is set, otherwise
      // EMPTY.
      JSTypeSource typeSource = isExplicitlyDeclared ? JSTypeSource.EXPLICITLY_DECLARED : JSTypeSource.EMPTY;
      // Type text is read only when HAS_TYPE_FLAG is set, matching the conditional write in
      // serialize.
      JSType type = notNullType ? JSTypeUtils.createType(IOUtil.readUTF(dataStream), typeSource) : null;
      final JSParameterTypeDecoratorImpl decorator =
        new JSParameterTypeDecoratorImpl(type, isOptional, isRest, isExplicitlyDeclared);
      return new JSImplicitParameterImpl(name, decorator);
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) return true;
      if (obj == null || obj.getClass() != getClass()) return false;
      final JSImplicitParameterImpl other = (JSImplicitParameterImpl)obj;
      // Types are compared only by whether they are present, not by their text.
      return StringUtil.equals(myName, other.myName) &&
             (myDecorator.getType() == null) == (other.myDecorator.getType() == null) &&
             (myDecorator.isOptional() == other.myDecorator.isOptional()) &&
             (myDecorator.isRest() == other.myDecorator.isRest()) &&
             (myDecorator.isExplicitlyDeclared() == other.myDecorator.isExplicitlyDeclared());
    }

    @Override
    public int hashCode() {
      // Hashes only the name, which agrees with equals because equal parameters have equal names.
      return myName != null ? myName.hashCode() : 0;
    }
  }
}
