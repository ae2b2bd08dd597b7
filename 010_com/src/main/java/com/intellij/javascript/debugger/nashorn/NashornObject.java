/*
 * Represents a script object as a debugger object value and turns its properties into debugger
 * variables through NashornDebuggerSupportWrapper calls on the debuggee thread. Each instance
 * keeps the remote ObjectReference, the thread used for remote calls, an optional display string
 * and a NashornObject$1 children manager built from the value manager. loadVariables lists the
 * parent's property descriptions, reads each one's fields, names it and converts its value with
 * createValue. createValue maps a type index to a primitive value, a null or undefined constant,
 * or a nested NashornObject, NashornArray or NashornFunction. Nested values go through the value
 * manager's cache keyed by ObjectReference.
 */
package com.intellij.javascript.debugger.nashorn;

import com.jetbrains.debugger.jdi.JdiValueManager;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.Field;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.Variable;
import org.jetbrains.debugger.VariableImpl;
import org.jetbrains.debugger.VariablesHost;
import org.jetbrains.debugger.values.ObjectValueBase;
import org.jetbrains.debugger.values.PrimitiveValue;
import org.jetbrains.debugger.values.ValueType;

class NashornObject extends ObjectValueBase<JdiValueManager> {
  /**
   * Remote object whose properties are listed; the children manager reads it to load variables.
   */
  protected final ObjectReference objectReference;
  private final String valueString;
  /**
   * Debuggee thread handed to NashornDebuggerSupportWrapper for remote calls on this object and on
   * nested values.
   */
  protected final ThreadReference threadReference;
  /**
   * Set once in the constructor to a NashornObject$1 bound to this object and the value manager,
   * so it is never null after construction.
   */
  private final VariablesHost<JdiValueManager> childrenManager;

  @NotNull
  protected VariablesHost<JdiValueManager> getChildrenManager() {
    VariablesHost<JdiValueManager> childrenManager = this.childrenManager;
    if (childrenManager == null) {
      $$$reportNull$$$0(0);
    }

    return childrenManager;
  }

  /**
   * Each null required argument throws IllegalArgumentException before any field is set.
   * valueString may be null and is then returned as is by getValueString.
   */
  public NashornObject(@NotNull ValueType type, @NotNull ObjectReference objectReference, @Nullable String valueString, @NotNull ThreadReference threadReference, @NotNull JdiValueManager valueManager) {
    super(type);

    if (type == null) {
      $$$reportNull$$$0(1);
    }

    if (objectReference == null) {
      $$$reportNull$$$0(2);
    }

    if (threadReference == null) {
      $$$reportNull$$$0(3);
    }

    if (valueManager == null) {
      $$$reportNull$$$0(4);
    }

    this.objectReference = objectReference;
    this.threadReference = threadReference;
    this.valueString = valueString;
    this.childrenManager = new NashornObject$1(this, valueManager);
  }

  @Nullable
  public String getClassName() {
    // No class name is reported for script objects.
    return null;
  }

  @Override
  @Nullable
  public String getValueString() {
    return this.valueString;
  }

  /**
   * Appends one VariableImpl per property to variables and returns that same list. A property
   * whose name is in existingVariables is skipped, and a null set skips none. Errors from the
   * remote calls propagate to the caller.
   */
  static List<Variable> loadVariables(@NotNull List<Variable> variables, @NotNull ObjectReference parent, @NotNull ThreadReference threadReference, @NotNull JdiValueManager valueManager, @Nullable Set<String> existingVariables) throws Exception {
    if (variables == null) {
      $$$reportNull$$$0(5);
    }

    if (parent == null) {
      $$$reportNull$$$0(6);
    }

    if (threadReference == null) {
      $$$reportNull$$$0(7);
    }

    if (valueManager == null) {
      $$$reportNull$$$0(8);
    }

    NashornDebuggerSupportWrapper debuggerSupport = NashornDebuggerSupportWrapper.get(threadReference, valueManager);
    ArrayReference properties = debuggerSupport.getProperties(parent, threadReference);
    // With no properties the shared empty list is returned instead of variables, so the caller's
    // list is left unchanged.
    if (properties.length() == 0) {
      return Collections.emptyList();
    }

    List<Value> propertyValues = properties.getValues();

    for (Value valueDescription : propertyValues) {
      // Each property description is cast to ObjectReference and read as a field-to-value map; the
      // name and the value are both taken from this map.
      Map<Field, Value> fieldToValue = debuggerSupport.getValues((ObjectReference)valueDescription);
      String name = debuggerSupport.getName(fieldToValue);
      if (existingVariables == null || !existingVariables.contains(name)) {
        org.jetbrains.debugger.values.Value value = createValue(threadReference, valueManager, debuggerSupport, fieldToValue);
        variables.add(new VariableImpl(name, value, null));
      }
    }

    return variables;
  }

  /**
   * Converts one property's field map into a debugger value.
   */
  static org.jetbrains.debugger.values.Value createValue(@NotNull ThreadReference threadReference, @NotNull JdiValueManager valueManager, @NotNull NashornDebuggerSupportWrapper debuggerSupport, @NotNull Map<Field, Value> fieldToValue) {
    if (threadReference == null) {
      $$$reportNull$$$0(9);
    }

    if (valueManager == null) {
      $$$reportNull$$$0(10);
    }

    if (debuggerSupport == null) {
      $$$reportNull$$$0(11);
    }

    if (fieldToValue == null) {
      $$$reportNull$$$0(12);
    }

    int type = debuggerSupport.getType(fieldToValue);
    // Index -1 means no script type is given, so the raw remote value is wrapped by the value
    // manager itself.
    if (type == -1) {
      return valueManager.createValue(debuggerSupport.getValue(fieldToValue));
    } else {
      ValueType valueType = ValueType.Companion.fromIndex(type);
      switch(valueType) {
        case BOOLEAN:
        case NUMBER:
        case STRING:
          // Booleans, numbers and strings all carry the text from getStringValue, tagged with
          // their ValueType.
          return new PrimitiveValue(valueType, debuggerSupport.getStringValue(fieldToValue));
        case NULL:
          return PrimitiveValue.NULL;
        case UNDEFINED:
          return PrimitiveValue.UNDEFINED;
        case OBJECT:
        case FUNCTION:
        case ARRAY:
          ObjectReference reference = debuggerSupport.getValue(fieldToValue);
          // A value already cached for this reference is reused, so one remote object yields one
          // debugger value.
          org.jetbrains.debugger.values.Value value = valueManager.getCachedValue(reference);
          if (value == null) {
            if (valueType == ValueType.OBJECT) {
              value = new NashornObject(valueType, reference, null, threadReference, valueManager);
            } else if (valueType == ValueType.ARRAY) {
              // Arrays get their length from the property's field map when created.
              value = new NashornArray(debuggerSupport.getLength(fieldToValue), reference, null, threadReference, valueManager);
            } else {
              // Functions keep getStringValue's text as their value string; objects and arrays get
              // null.
              value = new NashornFunction(reference, debuggerSupport.getStringValue(fieldToValue), threadReference, valueManager);
            }

            // The value returned by getOrCacheValue, not the newly built one, is what callers
            // receive.
            value = valueManager.getOrCacheValue(reference, value);
          }

          return value;
        default:
          // Any other type index throws IllegalArgumentException carrying the type's name.
          throw new IllegalArgumentException(valueType.name());
      }
    }
  }

  private static void $$$reportNull$$$0(int index) {
    String format;
    switch(index) {
      case 0:
      default:
        format = "@NotNull method %s.%s must not return null";
        break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
        format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
    }

    Object[] args;
    switch(index) {
      case 0:
      default:
        args = new Object[2];
        break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
        args = new Object[3];
    }

    switch(index) {
      case 0:
      default:
        args[0] = "com/intellij/javascript/debugger/nashorn/NashornObject";
        break;
      case 1:
        args[0] = "type";
        break;
      case 2:
        args[0] = "objectReference";
        break;
      case 3:
      case 7:
      case 9:
        args[0] = "threadReference";
        break;
      case 4:
      case 8:
      case 10:
        args[0] = "valueManager";
        break;
      case 5:
        args[0] = "variables";
        break;
      case 6:
        args[0] = "parent";
        break;
      case 11:
        args[0] = "debuggerSupport";
        break;
      case 12:
        args[0] = "fieldToValue";
    }

    switch(index) {
      case 0:
      default:
        args[1] = "getChildrenManager";
        break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
        args[1] = "com/intellij/javascript/debugger/nashorn/NashornObject";
    }

    switch(index) {
      case 1:
      case 2:
      case 3:
      case 4:
        args[2] = "<init>";
        break;
      case 5:
      case 6:
      case 7:
      case 8:
        args[2] = "loadVariables";
        break;
      case 9:
      case 10:
      case 11:
      case 12:
        args[2] = "createValue";
    }

    String message = String.format(format, args);
    RuntimeException exception;
    switch(index) {
      case 0:
      default:
        exception = new IllegalStateException(message);
        break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
        exception = new IllegalArgumentException(message);
    }

    throw exception;
  }
}
