/*
 * Parses class bytes with ASM and collects the method calls made on one requested source line. A
 * class visitor makes a method visitor per method, which remembers the latest line-number entry it
 * has seen and records each call instruction while that line equals the requested one. Results are
 * grouped under the signature of the enclosing method, and methods with no call on that line get
 * no key.
 */
package com.intellij.zkm.bytecode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.org.objectweb.asm.ClassReader;
import org.jetbrains.org.objectweb.asm.ClassVisitor;
import org.jetbrains.org.objectweb.asm.Label;
import org.jetbrains.org.objectweb.asm.MethodVisitor;
import org.jetbrains.org.objectweb.asm.Opcodes;

class InvocationReaderImpl extends BytecodeReader implements InvocationReader {
  InvocationReaderImpl(@NotNull TypeFactory types) {
    super(types);
  }

  @Override
  public @NotNull Map<Signature, Set<Invocation>> read(@NotNull InputStream in, int lineNumber)
      throws IOException {
    ClassReader reader = new ClassReader(in);
    InvocationCollector collector = new InvocationCollector(lineNumber);
    // SKIP_FRAMES avoids decoding stack map frames, which play no part in tracking lines or calls.
    reader.accept(collector, ClassReader.SKIP_FRAMES);
    return collector.getInvocations();
  }

  private class InvocationCollector extends ClassVisitor {
    private final int myLineNumber;
    /**
     * Shared by all method visitors of one read; a key is added only when its method makes a call
     * on the line.
     */
    private Map<Signature, Set<Invocation>> myInvocations;

    InvocationCollector(int lineNumber) {
      super(Opcodes.ASM6);
      myInvocations = new HashMap<>();
      myLineNumber = lineNumber;
    }

    @Override
    public MethodVisitor visitMethod(
        int access, String name, String desc, String signature, String[] exceptions) {
      return new MyMethodVisitor(createSignature(access, name, desc));
    }

    Map<Signature, Set<Invocation>> getInvocations() {
      return Collections.unmodifiableMap(myInvocations);
    }

    private class MyMethodVisitor extends MethodVisitor {
      private final Signature mySignature;
      private int myCurrentLineNumber;

      MyMethodVisitor(Signature signature) {
        super(Opcodes.ASM6);
        mySignature = signature;
        // Starts at -1, so calls seen before any line-number entry match only a requested line of
        // -1.
        myCurrentLineNumber = -1;
      }

      @Override
      public void visitLineNumber(int line, Label start) {
        // Line entries are visited before the instructions they cover, so later calls count toward
        // this line until the next entry.
        myCurrentLineNumber = line;
      }

      @Override
      public void visitMethodInsn(
          int opcode, String owner, String name, String desc, boolean isInterface) {
        if (myCurrentLineNumber == myLineNumber) {
          Set<Invocation> invocations = myInvocations.get(mySignature);
          if (invocations == null) {
            invocations = new HashSet<>();
            myInvocations.put(mySignature, invocations);
          }
          // Calls are kept in a set, so their order on the line is not preserved.
          invocations.add(createInvocation(owner, name, desc));
        }
      }
    }
  }
}
