package com.intellij.zkm.bytecode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.org.objectweb.asm.ClassReader;
import org.jetbrains.org.objectweb.asm.ClassVisitor;
import org.jetbrains.org.objectweb.asm.Label;
import org.jetbrains.org.objectweb.asm.MethodVisitor;
import org.jetbrains.org.objectweb.asm.Opcodes;

class SignatureReaderImpl extends BytecodeReader implements SignatureReader {
  SignatureReaderImpl(@NotNull TypeFactory types) {
    super(types);
  }

  @Override
  public @NotNull List<Set<Signature>> read(@NotNull InputStream in) throws IOException {
    ClassReader reader = new ClassReader(in);
    SignatureCollector collector = new SignatureCollector();
    reader.accept(collector, ClassReader.SKIP_FRAMES);
    return collector.getSignatures();
  }

  private class SignatureCollector extends ClassVisitor {
    private ArrayList<Set<Signature>> mySignatures;

    SignatureCollector() {
      super(Opcodes.ASM6);
      // 256 is only an initial capacity; the list is grown as higher lines appear.
      mySignatures = new ArrayList<>(256);
    }

    @Override
    public MethodVisitor visitMethod(
        int access, String name, String desc, String signature, String[] exceptions) {
      MethodVisitor visitor =
          new MethodVisitor(Opcodes.ASM6) {
            @Override
            public void visitLineNumber(int line, Label start) {
              // Grows the list until index line exists, filling gaps with empty sets, so lines
              // without entries read as empty rather than missing.
              Utilities.ensureSize(mySignatures, line + 1, HashSet::new);
              mySignatures.get(line).add(createSignature(access, name, desc));
            }
          };
      return visitor;
    }

    List<Set<Signature>> getSignatures() {
      return Collections.unmodifiableList(mySignatures);
    }
  }
}
