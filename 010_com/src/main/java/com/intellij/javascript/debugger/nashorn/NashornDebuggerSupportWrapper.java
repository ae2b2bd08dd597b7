/*
 * Gives the debugger access to a helper library loaded into the debugged JVM, used to inspect and
 * evaluate Nashorn script objects. get() creates a URLClassLoader in the debuggee that points at
 * the helper jar, or at the compiled classes directory when the jar is absent. It then wraps the
 * helper class and caches the wrapper in the value manager's process-level cache, so each debug
 * process builds it once. Property listing, indexed access and evaluation call the helper's static
 * methods over JDI and return descriptor objects. getValues reads all of a descriptor's fields in
 * one request, and the per-field accessors pick entries from that map.
 */
package com.intellij.javascript.debugger.nashorn;

import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.debugger.engine.evaluation.EvaluationContext;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.SmartList;
import com.jetbrains.debugger.jdi.JdiValueManager;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class NashornDebuggerSupportWrapper {
  private static final Logger LOG = Logger.getInstance(NashornObject.class);
  private static final Key<NashornDebuggerSupportWrapper> DEBUGGER_SUPPORT = Key.create("nashornDebuggerSupport");

  /**
   * The helper class in the debuggee; every remote call below is a static invocation on it.
   */
  private final ClassType classType;
  private final Method getPropertiesMethod;
  private final Method getIndexedValuesMethod;

  /**
   * These are filled in by the constructor from the descriptor's field list, and each stays null
   * if no field has that exact name.
   */
  private Field nameField;
  private Field typeField;
  private Field vmValueField;
  private Field stringValueField;
  private Field lengthField;
  private Field indexField;

  /**
   * The full descriptor field list, handed to getValues so one JDI request fetches every field of
   * a descriptor.
   */
  private final List<Field> fields;

  private final Method evaluateMethod;

  NashornDebuggerSupportWrapper(@NotNull ClassType classType, @NotNull List<Field> fields) {
    this.classType = classType;
    // The full JNI signature selects one exact overload, and the return type is an array of
    // VariableDescriptor.
    getPropertiesMethod = classType.concreteMethodByName("getProperties", "(Ljava/lang/Object;)[Lorg/jetbrains/nashorn/NashornDebuggerSupport$VariableDescriptor;");
    getIndexedValuesMethod = classType.concreteMethodByName("getIndexedValues", "(Ljava/lang/Object;II)[Lorg/jetbrains/nashorn/NashornDebuggerSupport$VariableDescriptor;");
    this.fields = fields;

    // Each descriptor field is matched by exact name. Fields with other names are only reachable
    // through the fields list.
    for (Field field : fields) {
      String name = field.name();
      if (name.equals("name")) {
        nameField = field;
      }
      else if (name.equals("type")) {
        typeField = field;
      }
      else if (name.equals("value")) {
        vmValueField = field;
      }
      else if (name.equals("stringValue")) {
        stringValueField = field;
      }
      else if (name.equals("length")) {
        lengthField = field;
      }
      else if (name.equals("index")) {
        indexField = field;
      }
    }

    evaluateMethod = classType.concreteMethodByName("evaluate", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Lorg/jetbrains/nashorn/NashornDebuggerSupport$VariableDescriptor;");
    LOG.assertTrue(evaluateMethod != null);

    LOG.assertTrue(getPropertiesMethod != null);
    LOG.assertTrue(getIndexedValuesMethod != null);
  }

  /**
   * Builds a java.net.URL inside the debuggee by calling its String constructor with this URL's
   * text. classesByName only sees classes already loaded in the target, and get(0) throws if the
   * list is empty.
   */
  private static Value mirrorOf(@NotNull URL value, @NotNull ThreadReference threadReference) throws Exception {
    @SuppressWarnings("SpellCheckingInspection") String typeName = value.getClass().getCanonicalName();
    ClassType type = (ClassType)threadReference.virtualMachine().classesByName(typeName).get(0);
    List<StringReference> args = new ArrayList<StringReference>();
    args.add(threadReference.virtualMachine().mirrorOf(value.toString()));
    return type.newInstance(threadReference,
                            type.concreteMethodByName("<init>", "(Ljava/lang/String;)V"),
                            args,
                            ClassType.INVOKE_SINGLE_THREADED);
  }

  /**
   * Creates a debuggee array of the same type, found by its canonical name "java.net.URL[]". Each
   * element is then filled with a remote URL copy, so a one-element local array yields a
   * one-element remote array.
   */
  private static ObjectReference mirrorOf(@NotNull URL[] value, @NotNull ThreadReference threadReference) throws Exception {
    int count = value.length;
    String typeName = value.getClass().getCanonicalName();
    ArrayType arrayType = (ArrayType)threadReference.virtualMachine().classesByName(typeName).get(0);
    ArrayReference reference = arrayType.newInstance(count);
    int length = value.length;
    for (int i = 0; i < length; i++) {
      URL url = value[i];
      reference.setValue(i, mirrorOf(url, threadReference));
    }
    return reference;
  }

  // loads the class in the debuggee through Class.forName with the given class loader
  private static ReferenceType getClass(@NotNull ThreadReference threadReference, @NotNull String name, @NotNull ClassLoaderReference classLoader) throws Exception {
    // Class.forName is called with initialize set to true, so the class's static initializers run
    // in the debuggee. The result stays null when the call returns anything other than a class
    // object.
    ReferenceType refType = null;

    VirtualMachine virtualMachine = threadReference.virtualMachine();
    ClassType classClassType = (ClassType)virtualMachine.classesByName("java.lang.Class").get(0);
    Method forNameMethod = classClassType.concreteMethodByName("forName", "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;");
    List<Value> args = new ArrayList<Value>();
    args.add(virtualMachine.mirrorOf(name));
    args.add(virtualMachine.mirrorOf(true));
    args.add(classLoader);
    Value value = classClassType.invokeMethod(threadReference, forNameMethod, args, ClassType.INVOKE_SINGLE_THREADED);
    if (value instanceof ClassObjectReference) {
      refType = ((ClassObjectReference)value).reflectedType();
    }
    return refType;
  }

  static NashornDebuggerSupportWrapper get(@NotNull ThreadReference threadReference, @NotNull JdiValueManager valueManager) throws Exception {
    // The cache is per debug process, so the class loader and method lookups happen at most once
    // per process unless the cache entry is cleared.
    NashornDebuggerSupportWrapper wrapper = DEBUGGER_SUPPORT.get(valueManager.getProcessLevelCache());
    if (wrapper == null) {
      ClassType urlClassLoaderClass = (ClassType)threadReference.virtualMachine().classesByName("java.net.URLClassLoader").get(0);
      File file = new File(PathManager.getPreInstalledPluginsPath(), FileUtil.toSystemDependentName("JavaScriptDebugger/lib/nashorn-debugger-support.jar"));
      // A missing plugin jar makes the code fall back to the compiled output directory under the
      // home path.
      if (!file.exists()) {
        // dev mode
        file = new File(PathManager.getHomePath(), FileUtil.toSystemDependentName("out/classes/production/nashorn-debugger-support/"));
        LOG.assertTrue(file.exists());
      }

      SmartList<ObjectReference> args = new SmartList<ObjectReference>();
      // File.toURI gives a directory URI a trailing slash when the directory exists, which
      // URLClassLoader treats as a class directory rather than a jar.
      args.add(mirrorOf(new URL[]{file.toURI().toURL()}, threadReference));

      Method ctorMethod = urlClassLoaderClass.concreteMethodByName("<init>", "([Ljava/net/URL;)V");
      // The one-argument URLClassLoader constructor uses the system class loader as parent, so the
      // helper can see JDK classes.
      ClassLoaderReference classLoader = (ClassLoaderReference)urlClassLoaderClass.newInstance(threadReference, ctorMethod, args, ClassType.INVOKE_SINGLE_THREADED);
      // Both classes are resolved through the new loader. The descriptor class is only asked for
      // its fields, which the constructor then sorts by name.
      wrapper = new NashornDebuggerSupportWrapper((ClassType)getClass(threadReference, "org.jetbrains.nashorn.NashornDebuggerSupport", classLoader),
                                                  getClass(threadReference, "org.jetbrains.nashorn.NashornDebuggerSupport$VariableDescriptor", classLoader).fields());
      DEBUGGER_SUPPORT.set(valueManager.getProcessLevelCache(), wrapper);
    }
    return wrapper;
  }

  @NotNull
  public ArrayReference getProperties(@NotNull ObjectReference parent, @NotNull ThreadReference threadReference) throws InvocationException, InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException {
    List<Value> args = new SmartList<Value>();
    args.add(parent);
    // Options 0 resumes all debuggee threads during the call, unlike the single-threaded
    // invocations used while bootstrapping.
    ArrayReference reference = (ArrayReference)classType.invokeMethod(threadReference, getPropertiesMethod, args, 0);
    return reference;
  }

  @NotNull
  public ArrayReference getIndexedValues(@NotNull ObjectReference parent, @NotNull ThreadReference threadReference, int index, int length) throws InvocationException, InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException {
    List<Value> args = new ArrayList<Value>();
    args.add(parent);
    // Both ints are mirrored as JDI int values to match the (Object,int,int) signature; for
    // example, index 10 and length 5 pass 10 and 5 unchanged.
    args.add(threadReference.virtualMachine().mirrorOf(index));
    args.add(threadReference.virtualMachine().mirrorOf(length));
    ArrayReference reference = (ArrayReference)classType.invokeMethod(threadReference, getIndexedValuesMethod, args, 0);
    return reference;
  }

  @NotNull
  public String getName(@NotNull Map<Field, Value> fieldToValue) {
    // The map is expected to come from getValues, and each accessor casts to the JDI type its
    // field holds: a string, an int or an object reference.
    return ((StringReference)fieldToValue.get(nameField)).value();
  }

  public int getType(@NotNull Map<Field, Value> fieldToValue) {
    return ((IntegerValue)fieldToValue.get(typeField)).value();
  }

  @NotNull
  public ObjectReference getValue(@NotNull Map<Field, Value> fieldToValue) {
    return (ObjectReference)fieldToValue.get(vmValueField);
  }

  public String getStringValue(@NotNull Map<Field, Value> fieldToValue) {
    return ((StringReference)fieldToValue.get(stringValueField)).value();
  }

  public int getLength(@NotNull Map<Field, Value> fieldToValue) {
    return ((IntegerValue)fieldToValue.get(lengthField)).value();
  }

  public int getIndex(@NotNull Map<Field, Value> fieldToValue) {
    return ((IntegerValue)fieldToValue.get(indexField)).value();
  }

  @NotNull
  public ObjectReference evaluate(@NotNull String expression, @Nullable ObjectReference scope, @Nullable ObjectReference self, @NotNull EvaluationContext context) throws Exception {
    List<Value> args = new ArrayList<Value>();
    args.add(context.getSuspendContext().getThread().getThreadReference().virtualMachine().mirrorOf(expression));
    args.add(scope);
    args.add(self);
    return (ObjectReference)((DebugProcessImpl)context.getDebugProcess())
      .invokeMethod(context, classType, evaluateMethod, args, true);
  }

  @NotNull
  public Map<Field, Value> getValues(@NotNull ObjectReference objectDescriptor) {
    return objectDescriptor.getValues(fields);
  }
}
