/*
 * Lets a test call a mixin's instance method with a chosen object as this. invoke asks WOVEN for a
 * rewritten copy of the mixin class, which load builds once per mixin. load defines the mixin and
 * its nested classes in a child class loader, and staticThis rewrites the outer class's bytes so
 * that each instance method becomes static, taking this as a leading Object parameter. invoke then
 * calls, by reflection, the first method with the given name and one more parameter than args,
 * with self first.
 */
package com.dordalin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Calls an instance injector of a mixin whose body uses {@code (Target) (Object) this} with a real target object as
 * {@code this}, as the woven method would. The stand-in host does not weave, so the mixin class (and its nested
 * classes) is loaded once more with each instance method turned static, {@code this} becoming a leading parameter.
 */
public final class MixinSelf {
    /**
     * Holds one rewritten copy per mixin class, so later calls reuse the same copy and its class
     * loader.
     */
    private static final Map<Class<?>, Class<?>> WOVEN = new ConcurrentHashMap<>();

    private MixinSelf() {}

    /** Calls the mixin's instance handler {@code name} with {@code self} as its {@code this}. */
    public static Object invoke(Object self, Class<?> mixin, String name, Object... args) {
        Class<?> copy = WOVEN.computeIfAbsent(mixin, MixinSelf::load);
        for (Method m : copy.getDeclaredMethods()) {
            // Methods are matched by name and parameter count only. With two args, the static copy
            // must take three: self and then the two. If overloads share that count, whichever
            // getDeclaredMethods lists first is called.
            if (!m.getName().equals(name) || m.getParameterCount() != args.length + 1) continue;
            Object[] all = new Object[args.length + 1];
            all[0] = self;
            System.arraycopy(args, 0, all, 1, args.length);
            m.setAccessible(true);
            try {
                return m.invoke(null, all);
            } catch (InvocationTargetException e) {
                // The reflection wrapper is unwrapped so a test sees the handler's own
                // RuntimeException. Checked exceptions and errors come back wrapped in an
                // IllegalStateException.
                if (e.getCause() instanceof RuntimeException re) throw re;
                throw new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(mixin.getSimpleName() + " has no instance handler " + name);
    }

    private static Class<?> load(Class<?> mixin) {
        String outer = mixin.getName();
        ClassLoader parent = mixin.getClassLoader();
        ClassLoader loader = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every other class is delegated to the parent, so the copy shares the host's
                // types. Only the mixin and names that start with its name plus $ are defined
                // here.
                if (!name.equals(outer) && !name.startsWith(outer + "$")) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c != null) return c;
                    byte[] bytes = bytes(parent, name);
                    // Only the outer class is rewritten. Nested classes keep their bytes but are
                    // defined in this loader, so they link to the rewritten outer class.
                    if (name.equals(outer)) bytes = staticThis(bytes, name.replace('.', '/'));
                    return defineClass(name, bytes, 0, bytes.length);
                }
            }
        };
        try {
            return loader.loadClass(outer);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(ClassLoader parent, String name) throws ClassNotFoundException {
        // The bytes are read as a resource from the parent loader instead of being loaded as a
        // class, so the parent's own class is not touched.
        try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    /** Turns every instance method static with this as a leading Object parameter, and the calls between them. */
    private static byte[] staticThis(byte[] bytes, String owner) {
        // Flags of 0 recompute no frames or max sizes. The max locals still hold because the new
        // Object parameter takes slot 0, where this was.
        ClassWriter out = new ClassWriter(0);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, out) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] ex) {
                // Constructors and static initialisers have names starting with <, so they keep
                // their descriptors. Methods that are already static are also left as they were.
                boolean instance = (access & Opcodes.ACC_STATIC) == 0 && !name.startsWith("<");
                MethodVisitor mv = instance
                        ? super.visitMethod(access | Opcodes.ACC_STATIC, name, "(Ljava/lang/Object;" + desc.substring(1), null, ex)
                        : super.visitMethod(access, name, desc, sig, ex);
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitMethodInsn(int op, String o, String n, String d, boolean itf) {
                        // Calls from the class to its own instance methods become static calls.
                        // The receiver already on the stack then serves as the new first argument.
                        if (o.equals(owner) && !n.startsWith("<") && (op == Opcodes.INVOKEVIRTUAL || op == Opcodes.INVOKESPECIAL)) {
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, o, n, "(Ljava/lang/Object;" + d.substring(1), false);
                        } else {
                            super.visitMethodInsn(op, o, n, d, itf);
                        }
                    }

                    @Override
                    public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
                        // With EXPAND_FRAMES, each frame lists every local and stack type.
                        // Swapping the owner type for Object keeps the frames in agreement with
                        // the Object parameter now in slot 0.
                        super.visitFrame(type, nLocal, plain(local), nStack, plain(stack));
                    }
                };
            }

            private Object[] plain(Object[] types) {
                if (types == null) return null;
                Object[] copy = types.clone();
                // Only entries equal to the owner's internal name are changed. Other types and
                // non-string frame markers stay as they are.
                for (int i = 0; i < copy.length; i++) if (owner.equals(copy[i])) copy[i] = "java/lang/Object";
                return copy;
            }
        }, ClassReader.EXPAND_FRAMES);
        return out.toByteArray();
    }
}
