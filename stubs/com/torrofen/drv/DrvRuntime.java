// Stand-in for the native driver runtime (JNI library shipped in the downloaded drv_* library
// packs): exec starts the driver program named by argv[0] with the given environment and hands its
// stdin/stdout/stderr descriptors to DrvProcess; procWait and procDestroy act on that process.
package com.torrofen.drv;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DrvRuntime {

    private static final DrvRuntime INSTANCE = new DrvRuntime();
    private static final Map<Long, Process> processes = new ConcurrentHashMap<>();
    /**
     * Keeps the reopened streams for good: DrvProcess owns and closes their descriptors, and a
     * collected stream would close the same number again, by then perhaps another file.
     */
    private static final List<Closeable[]> held = new CopyOnWriteArrayList<>();

    public static DrvProcess exec(String[] argv, String[] env) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(argv);
        if (env != null) {
            for (String e : env) {
                int eq = e.indexOf('=');
                if (eq > 0) pb.environment().put(e.substring(0, eq), e.substring(eq + 1));
            }
        }
        Process p = pb.start();
        long handle = p.pid();
        // The descriptors are reopened through /proc/self/fd, so they stay ours when the JVM
        // closes (and, after the exit, drains) the Process streams, which are closed here.
        Closeable[] own = {
                new FileOutputStream("/proc/self/fd/" + fd(((FileOutputStream) field(FilterOutputStream.class, "out", p.getOutputStream())).getFD())),
                new FileInputStream("/proc/self/fd/" + fd(((FileInputStream) field(FilterInputStream.class, "in", p.getInputStream())).getFD())),
                new FileInputStream("/proc/self/fd/" + fd(((FileInputStream) field(FilterInputStream.class, "in", p.getErrorStream())).getFD()))
        };
        int[] fds = {
                fd(((FileOutputStream) own[0]).getFD()),
                fd(((FileInputStream) own[1]).getFD()),
                fd(((FileInputStream) own[2]).getFD())
        };
        p.getOutputStream().close();
        p.getInputStream().close();
        p.getErrorStream().close();
        processes.put(handle, p);
        held.add(own);
        return new DrvProcess(INSTANCE, handle, fds);
    }

    public static int procWait(long handle) {
        Process p = processes.get(handle);
        if (p == null) return -1;
        try {
            return p.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    public static void procDestroy(long handle) {
        Process p = processes.remove(handle);
        if (p != null) p.destroy();
    }

    private static sun.misc.Unsafe unsafe() throws IOException {
        try {
            Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            return (sun.misc.Unsafe) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    private static Object field(Class<?> owner, String name, Object target) throws IOException {
        try {
            sun.misc.Unsafe u = unsafe();
            return u.getObject(target, u.objectFieldOffset(owner.getDeclaredField(name)));
        } catch (NoSuchFieldException e) {
            throw new IOException(e);
        }
    }

    private static int fd(FileDescriptor d) throws IOException {
        try {
            sun.misc.Unsafe u = unsafe();
            return u.getInt(d, u.objectFieldOffset(FileDescriptor.class.getDeclaredField("fd")));
        } catch (NoSuchFieldException e) {
            throw new IOException(e);
        }
    }
}
