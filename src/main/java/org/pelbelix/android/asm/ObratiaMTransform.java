/*
 * ASM method visitor that rewrites instructions before passing them to the wrapped visitor. Type
 * instructions naming oldName, and field or method instructions whose owner is oldName, are
 * redirected to newName. In every field and method descriptor, whatever the owner, each match of
 * oldType is replaced with newType. Other instructions pass through unchanged.
 */
package org.pelbelix.android.asm;

import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;

public class ObratiaMTransform extends MethodAdapter {

	private String oldName;

	private String newName;

	private String oldType;

	private String newType;

	public ObratiaMTransform(MethodVisitor mv, String oldName, String newName, String oldType, String newType) {
		super(mv);
		this.oldName = oldName;
		this.newName = newName;
		this.oldType = oldType;
		this.newType = newType;
	}

	@Override
	public void visitTypeInsn(int opcode, String type) {
		// Only an exact match of the whole internal name is replaced.
		if (oldName.equals(type)) {
			type = newName;
		}
		mv.visitTypeInsn(opcode, type);
	}

	private String transform(String type) {
		if (type != null) {
			// replaceAll treats oldType as a regular expression, so characters such as "$" or "."
			// in it keep their regex meaning.
			type = type.replaceAll(oldType, newType);
		}
		return type;
	}

	@Override
	public void visitFieldInsn(int opcode, String owner, String name, String desc) {
		if (oldName.equals(owner)) {
			owner = newName;
			desc = transform(desc);
			mv.visitFieldInsn(opcode, owner, name, desc);
		} else {
			desc = transform(desc);
			mv.visitFieldInsn(opcode, owner, name, desc);
		}
	}

	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc) {
		if (oldName.equals(owner)) {
			owner = newName;
			desc = transform(desc);
			mv.visitMethodInsn(opcode, owner, name, desc);
		} else {
			desc = transform(desc);
			mv.visitMethodInsn(opcode, owner, name, desc);
		}
	}

}
