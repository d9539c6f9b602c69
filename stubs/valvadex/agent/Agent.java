// Stand-in for the agent: the weaver. It merges each @Weaving class of its own jar into the class of the same name.
package valvadex.agent;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class Agent implements ClassFileTransformer, Opcodes {
	private final Map<String, ClassNode> weaves = new HashMap<String, ClassNode>();

	public static void premain(String args, Instrumentation inst) throws Exception {
		Agent agent = new Agent();
		JarFile jar = new JarFile(new File(Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
			JarEntry entry = e.nextElement();
			if (entry.getName().endsWith(".class")) {
				ClassNode c = read(new ClassReader(jar.getInputStream(entry)));
				if (c.invisibleAnnotations != null && c.invisibleAnnotations.stream()
						.anyMatch(a -> a.desc.equals("Lvalvadex/agent/api/weaving/Weaving;"))) {
					agent.weaves.put(c.name, c);
				}
			}
		}
		jar.close();
		inst.addTransformer(agent);
	}

	private static ClassNode read(ClassReader reader) {
		ClassNode c = new ClassNode();
		reader.accept(c, 0);
		return c;
	}

	public byte[] transform(ClassLoader loader, String name, Class<?> cls, ProtectionDomain pd, byte[] bytes) {
		ClassNode weave = weaves.get(name);
		if (weave == null) {
			return null;
		}
		try {
			ClassNode c = read(new ClassReader(bytes));
			for (FieldNode f : weave.fields) {
				if (c.fields.stream().noneMatch(o -> o.name.equals(f.name))) {
					c.fields.add(f);
				}
			}
			for (MethodNode m : weave.methods) {
				MethodNode origin = c.methods.stream().filter(o -> o.name.equals(m.name) && o.desc.equals(m.desc))
						.findFirst().orElse(null);
				if (m.name.equals("<init>") || origin != null && m.name.equals("<clinit>")) {
					continue;
				}
				if (origin != null) {
					origin.name += "$origin";
					origin.access = origin.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
					callOrigin(c.name, m, origin);
				}
				c.methods.add(m);
			}
			ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			c.accept(w);
			return w.toByteArray();
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/** Replaces each OriginMethod.call() in m by a call of the renamed original with m's this and arguments. */
	private static void callOrigin(String owner, MethodNode m, MethodNode origin) {
		boolean isStatic = (origin.access & ACC_STATIC) != 0;
		for (AbstractInsnNode insn : m.instructions.toArray()) {
			if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals("valvadex/agent/api/weaving/OriginMethod")) {
				InsnList call = new InsnList();
				int slot = 0;
				if (!isStatic) {
					call.add(new VarInsnNode(ALOAD, slot++));
				}
				for (Type t : Type.getArgumentTypes(origin.desc)) {
					call.add(new VarInsnNode(t.getOpcode(ILOAD), slot));
					slot += t.getSize();
				}
				call.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, owner, origin.name, origin.desc, false));
				if (Type.getReturnType(origin.desc) == Type.VOID_TYPE) {
					call.add(new InsnNode(ACONST_NULL));
				}
				m.instructions.insert(insn, call);
				m.instructions.remove(insn);
			}
		}
	}
}
