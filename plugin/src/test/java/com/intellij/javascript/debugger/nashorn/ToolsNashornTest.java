package com.intellij.javascript.debugger.nashorn;

import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.debugger.engine.JavaDebugAware;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.psi.PsiFile;
import com.intellij.openapi.util.Key;
import com.intellij.util.ThreeState;
import com.jetbrains.debugger.jdi.JdiValueManager;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import org.jetbrains.debugger.Variable;
import org.jetbrains.debugger.VariableImpl;
import org.jetbrains.debugger.values.PrimitiveValue;
import org.jetbrains.debugger.values.ValueType;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Nashorn values as the Java debugger shows them: the descriptors the helper class in the debuggee
 * returns (name, type, value, string value, length) become script values and variables; script files
 * keep the Java debugger's actions.
 */
class ToolsNashornTest {
  /**
   * A thread with no answers; it is only passed along.
   */
  private final ThreadReference thread = proxy(ThreadReference.class, Map.of());
  /**
   * The debug process answers null for project, scope, VM proxy, request manager and position
   * manager; the value manager is used here only for its process-level cache.
   */
  private final JdiValueManager valueManager = new JdiValueManager(new DebugProcessImpl() {
    @Override public com.intellij.openapi.project.Project getProject() { return null; }
    @Override public com.intellij.psi.search.GlobalSearchScope getSearchScope() { return null; }
    @Override public com.intellij.debugger.engine.jdi.VirtualMachineProxy getVirtualMachineProxy() { return null; }
    @Override public com.intellij.debugger.requests.RequestManager getRequestsManager() { return null; }
    @Override public com.intellij.debugger.PositionManager getPositionManager() { return null; }
  });

  /**
   * Field proxies keyed by name. They compare by identity, so a descriptor must use these exact
   * instances as map keys.
   */
  private final Map<String, Field> fields = new HashMap<>();
  /**
   * The array returned below reads this list on each call, so properties added later in a test are
   * visible to it.
   */
  private final List<ObjectReference> properties = new ArrayList<>();
  private final NashornDebuggerSupportWrapper support;

  ToolsNashornTest() {
    for (String name : List.of("name", "type", "value", "stringValue", "length", "index")) {
      fields.put(name, proxy(Field.class, Map.of("name", name)));
    }
    Method method = proxy(Method.class, Map.of());
    // length and getValues are computed from the current list each time they are called.
    ArrayReference propertyArray = (ArrayReference)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ArrayReference.class}, (p, m, a) -> switch (m.getName()) {
      case "length" -> properties.size();
      case "getValues" -> new ArrayList<Value>(properties);
      default -> identity(p, m, a);
    });
    // Any method name resolves to the same method, and any invocation returns the property array,
    // whatever the arguments.
    ClassType classType = (ClassType)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ClassType.class}, (p, m, a) -> switch (m.getName()) {
      case "concreteMethodByName" -> method;
      case "invokeMethod" -> propertyArray;
      default -> identity(p, m, a);
    });
    // The field list comes from HashMap values, so its order is not fixed.
    support = new NashornDebuggerSupportWrapper(classType, new ArrayList<>(fields.values()));
  }

  @Test
  void descriptorsBecomeScriptValuesByTheirType() {
    // Length 0 and no object reference; a STRING descriptor yields a primitive value carrying the
    // string value.
    org.jetbrains.debugger.values.Value string = NashornObject.createValue(thread, valueManager, support, descriptor("s", ValueType.STRING, "abc", 0, null));
    assertEquals(ValueType.STRING, string.getType());
    assertEquals("abc", string.getValueString());
    assertInstanceOf(PrimitiveValue.class, string);
    // UNDEFINED yields the shared constant, not a new value.
    assertSame(PrimitiveValue.UNDEFINED, NashornObject.createValue(thread, valueManager, support, descriptor("u", ValueType.UNDEFINED, null, 0, null)));

    ObjectReference remote = proxy(ObjectReference.class, Map.of());
    NashornFunction function = assertInstanceOf(NashornFunction.class,
      NashornObject.createValue(thread, valueManager, support, descriptor("f", ValueType.FUNCTION, "function f() {}", 0, remote)));
    assertEquals(ValueType.FUNCTION, function.getType());
    assertEquals("function f() {}", function.getValueString());
    assertEquals(ThreeState.NO, function.hasScopes());
    assertSame(remote, function.objectReference);

    // The array length, 3, comes from the descriptor's length field, not from the empty string
    // value.
    NashornArray array = assertInstanceOf(NashornArray.class, NashornObject.createValue(thread, valueManager, support, descriptor("a", ValueType.ARRAY, "", 3, remote)));
    assertEquals(3, array.getLength());
    assertEquals(ValueType.ARRAY, array.getType());

    NashornObject object = assertInstanceOf(NashornObject.class, NashornObject.createValue(thread, valueManager, support, descriptor("o", ValueType.OBJECT, "ignored", 0, remote)));
    assertEquals(ValueType.OBJECT, object.getType());
    // An object does not expose its descriptor's string value, "ignored", so getValueString is
    // null.
    assertNull(object.getValueString());
  }

  @Test
  void propertiesAreLoadedSkippingNamesAlreadyShown() throws Exception {
    // the wrapper is made once a debug process; here the process already holds it
    java.lang.reflect.Field key = NashornDebuggerSupportWrapper.class.getDeclaredField("DEBUGGER_SUPPORT");
    key.setAccessible(true);
    @SuppressWarnings("unchecked") Key<NashornDebuggerSupportWrapper> supportKey = (Key<NashornDebuggerSupportWrapper>)key.get(null);
    supportKey.set(valueManager.getProcessLevelCache(), support);
    ObjectReference parent = proxy(ObjectReference.class, Map.of());

    // With no properties, the passed list comes back empty. A null set of names means nothing is
    // skipped.
    assertTrue(NashornObject.loadVariables(new ArrayList<>(), parent, thread, valueManager, null).isEmpty());

    properties.add(descriptorObject(descriptor("x", ValueType.NUMBER, "1", 0, null)));
    properties.add(descriptorObject(descriptor("y", ValueType.BOOLEAN, "true", 0, null)));
    List<Variable> variables = new ArrayList<>();
    // y is already shown and is also named in the skip set, so its descriptor must not add a
    // second y.
    variables.add(new VariableImpl("y", null, null));
    List<Variable> loaded = NashornObject.loadVariables(variables, parent, thread, valueManager, Set.of("y"));
    // Loaded variables are appended to the given list, and the same list is returned: the existing
    // y plus the new x, 2 in total.
    assertSame(variables, loaded);
    assertEquals(2, loaded.size());
    VariableImpl x = (VariableImpl)loaded.get(1);
    assertEquals("x", x.getName());
    assertEquals("1", x.getValue().getValueString());
    assertEquals(ValueType.NUMBER, x.getValue().getType());
  }

  @Test
  void javaDebuggerClaimsNoBreakpointsButKeepsActionsForScriptFiles() {
    // the debug-aware the descriptor registers, as the Java debugger asks for it
    JavaDebugAware aware = ExtensionPointName.<JavaDebugAware>create("com.intellij.debugger.javaDebugAware").getExtensionList().stream()
      .filter(NashornJavaDebugAware.class::isInstance).findFirst().orElseThrow();
    PsiFile script = proxy(PsiFile.class, Map.of("getFileType", StdFileTypes.JS));
    PsiFile java = proxy(PsiFile.class, Map.of("getFileType", StdFileTypes.JAVA));
    // Breakpoints are not claimed even for script files; only actions are kept, and only for the
    // JS type.
    assertFalse(aware.isBreakpointAware(script));
    assertTrue(aware.isActionAware(script));
    assertFalse(aware.isActionAware(java));
  }

  private Map<Field, Value> descriptor(String name, ValueType type, String stringValue, int length, ObjectReference value) {
    Map<Field, Value> map = new HashMap<>();
    map.put(fields.get("name"), proxy(StringReference.class, Map.of("value", name)));
    // The type is stored as its ordinal, so decoding depends on the order of the ValueType
    // constants.
    map.put(fields.get("type"), proxy(IntegerValue.class, Map.of("value", type.ordinal())));
    // A null string value leaves the key out entirely, so the descriptor has no stringValue entry.
    if (stringValue != null) map.put(fields.get("stringValue"), proxy(StringReference.class, Map.of("value", stringValue)));
    map.put(fields.get("length"), proxy(IntegerValue.class, Map.of("value", length)));
    // The value entry may be null; it carries the remote object for functions, arrays and objects.
    map.put(fields.get("value"), value);
    return map;
  }

  private ObjectReference descriptorObject(Map<Field, Value> values) {
    // A property object whose getValues returns the descriptor map, whatever fields are asked for.
    return proxy(ObjectReference.class, Map.of("getValues", values));
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
    // Named answers first; otherwise identity-based equals and hashCode, "proxy" as text, and null
    // for everything else.
    return (T)Proxy.newProxyInstance(ToolsNashornTest.class.getClassLoader(), new Class[]{type},
                                     (p, m, a) -> answers.containsKey(m.getName()) ? answers.get(m.getName()) : identity(p, m, a));
  }

  private static Object identity(Object proxy, java.lang.reflect.Method method, Object[] args) {
    return switch (method.getName()) {
      case "equals" -> proxy == args[0];
      case "hashCode" -> System.identityHashCode(proxy);
      case "toString" -> "proxy";
      default -> null;
    };
  }
}
