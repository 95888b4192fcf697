/*
 * Builds a one-method class with ASM and passes its method bodies through ObratiaMTransform,
 * renaming p/Old to q/New. It then records the type, field and method instructions of the result.
 * The test expects the internal name replaced wherever it is an owner or a type operand, and
 * Lp/Old; replaced inside field and method descriptors. Other owners such as p/Other must stay
 * unchanged. ClassWriter(0) computes no frames or max sizes, so the input gives them by hand.
 */
package org.pelbelix.android.asm;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class ObratiaMTransformTest implements Opcodes {

	private static byte[] inputClass() {
		ClassWriter cw = new ClassWriter(0);
		cw.visit(V1_5, ACC_PUBLIC, "p/User", null, "java/lang/Object", null);
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, "run", "()V", null, null);
		mv.visitCode();
		// The body is never loaded or run; it places each rewritten instruction kind once, so the
		// stated max stack of 2 need not match a real execution.
		mv.visitTypeInsn(NEW, "p/Old");
		mv.visitInsn(DUP);
		mv.visitMethodInsn(INVOKESPECIAL, "p/Old", "<init>", "()V");
		mv.visitTypeInsn(CHECKCAST, "p/Old");
		mv.visitFieldInsn(GETFIELD, "p/Old", "next", "Lp/Old;");
		mv.visitMethodInsn(INVOKEVIRTUAL, "p/Old", "use", "(Lp/Old;)V");
		mv.visitFieldInsn(GETSTATIC, "p/Other", "shared", "Lp/Old;");
		mv.visitMethodInsn(INVOKESTATIC, "p/Other", "make", "(I)Lp/Old;");
		mv.visitInsn(RETURN);
		mv.visitMaxs(2, 0);
		mv.visitEnd();
		cw.visitEnd();
		return cw.toByteArray();
	}

	private static byte[] rename(byte[] in) {
		ClassWriter cw = new ClassWriter(0);
		// Only method visitors are wrapped, so just method bodies are rewritten, and the class
		// header with its name p/User passes through as written.
		new ClassReader(in).accept(new ClassAdapter(cw) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				return new ObratiaMTransform(super.visitMethod(access, name, desc, signature, exceptions),
						"p/Old", "q/New", "Lp/Old;", "Lq/New;");
			}
		}, 0);
		return cw.toByteArray();
	}

	private static List<String> instructions(byte[] in) {
		final List<String> seen = new ArrayList<String>();
		// The recorder logs only type, field and method instructions and does not pass them on;
		// DUP and RETURN reach the writer unlogged, which is why exactly seven entries are
		// expected.
		ClassVisitor recorder = new ClassAdapter(new ClassWriter(0)) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				return new MethodAdapter(super.visitMethod(access, name, desc, signature, exceptions)) {
					@Override
					public void visitTypeInsn(int opcode, String type) {
						seen.add(opcode + " " + type);
					}

					@Override
					public void visitFieldInsn(int opcode, String owner, String name, String desc) {
						seen.add(opcode + " " + owner + "." + name + " " + desc);
					}

					@Override
					public void visitMethodInsn(int opcode, String owner, String name, String desc) {
						seen.add(opcode + " " + owner + "." + name + desc);
					}
				};
			}
		};
		new ClassReader(in).accept(recorder, 0);
		return seen;
	}

	@Test
	public void renamesOldClassInMethodBodies() {
		List<String> out = instructions(rename(inputClass()));
		// Entries follow instruction order. GETSTATIC and INVOKESTATIC keep their owner p/Other
		// and change only the descriptor type, e.g. (I)Lp/Old; becomes (I)Lq/New;.
		assertEquals(NEW + " q/New", out.get(0));
		assertEquals(INVOKESPECIAL + " q/New.<init>()V", out.get(1));
		assertEquals(CHECKCAST + " q/New", out.get(2));
		assertEquals(GETFIELD + " q/New.next Lq/New;", out.get(3));
		assertEquals(INVOKEVIRTUAL + " q/New.use(Lq/New;)V", out.get(4));
		assertEquals(GETSTATIC + " p/Other.shared Lq/New;", out.get(5));
		assertEquals(INVOKESTATIC + " p/Other.make(I)Lq/New;", out.get(6));
		assertEquals(7, out.size());
	}
}
