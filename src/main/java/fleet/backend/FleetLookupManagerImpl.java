/*
 * Replaces the inherited lookup-popup behaviour with one that never shows a popup: showLookup
 * returns null for every call. The rest is private static linking machinery. bootstrapHandle
 * resolves a static bootstrap method on StringDecoder, and each invokeSite method and invokeFlag
 * lazily links a CallSite through it and then invokes that site's target exactly. Every linking
 * method owns one cell of the shared CallLinkage.cells array, where the first linking result,
 * either the site or the LinkageError, is stored once and reused by later calls on any thread.
 * reportNullArgument builds and throws the IllegalArgumentException for a null @NotNull parameter
 * of the constructor or showLookup, asking invokeFlag whether to fill in the names.
 */
package fleet.backend;

import com.intellij.codeInsight.lookup.LookupArranger;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.impl.LookupManagerImpl;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import fleet.api.StringDecoder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends the platform lookup manager and keeps all of its behaviour except popup creation, which
 * showLookup overrides.
 */
public final class FleetLookupManagerImpl extends LookupManagerImpl {
  /**
   * The project is handed straight to the superclass; reportNullArgument's default case names this
   * parameter and "<init>".
   */
  public FleetLookupManagerImpl(@NotNull Project project) { super(project); }

    @Override
    public @Nullable LookupEx showLookup(@NotNull Editor editor, LookupElement @NotNull [] items, @NotNull String prefix, @NotNull LookupArranger arranger) {
        // Lookup popups are not shown here
        return null;
    }

    private static IllegalArgumentException passThrough(IllegalArgumentException error) {
        return error;
    }

    private static IllegalArgumentException invokeSite0(Object argument, long code, long key) {
        // Cell 0 belongs to this method alone. Null means linking has not been attempted yet.
        // After the first attempt, a linked site or a failure is cached and reused.
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", siteType()), null);
            } catch (LinkageError error) {
                // A failed link is cached rather than retried, so every later call rethrows the
                // same LinkageError from get().
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact demands that the call's static type match the linked type exactly. The
            // IllegalArgumentException cast and the (Object, long, long) argument types reproduce
            // siteType(); changing either would fail with WrongMethodTypeException.
            return (IllegalArgumentException) ((CallSite) linked.get()).getTarget().invokeExact(argument, code, key);
        } catch (Throwable thrown) {
            // Whatever the target throws, checked or not, and any cached LinkageError from get()
            // propagate unchanged through pass instead of being wrapped.
            throw CallLinkage.pass(thrown);
        }
    }

    private static void reportNullArgument(int index) {
        // The key and the code in the next call are passed to the flag site as they stand. Only
        // the boolean it returns matters here.
        long key = 48391148140417L;
        // When the flag is true, args[0] and args[2] stay null, and String.format prints them as
        // "null". The exception is thrown whether or not the flag is set.
        boolean skip = invokeFlag(-693673103690810159L, key);
        Object[] args = new Object[3];
        if (!skip) {
            // Indexes 1 to 4 name showLookup's parameters. For example, index 2 yields "Argument
            // for @NotNull parameter 'prefix' of fleet/backend/FleetLookupManagerImpl.showLookup
            // must not be null".
            switch (index) {
            case 1: {
                args[0] = "editor";
                break;
            }
            case 2: {
                args[0] = "prefix";
                break;
            }
            case 3: {
                args[0] = "arranger";
                break;
            }
            case 4: {
                args[0] = "items";
                break;
            }
            // Index 0, and any index outside 1 to 4, reports the constructor's project parameter.
            default: {
                args[0] = "project";
                break;
            }
            }
        }
        args[1] = "fleet/backend/FleetLookupManagerImpl";
        if (!skip) {
            // Must stay in step with the first switch: the same indexes 1 to 4 that name
            // showLookup parameters select "showLookup" as the method.
            switch (index) {
            case 1:
            case 2:
            case 3:
            case 4: {
                args[2] = "showLookup";
                break;
            }
            default: {
                args[2] = "<init>";
                break;
            }
            }
        }
        // The Object[] is passed as the varargs array itself, so its three elements fill the three
        // %s slots in order: the parameter, the class, then the method.
        throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", args));
    }

    /**
     * Resolves, and caches in cell 1, a handle to the static method "a" of StringDecoder with type
     * (Lookup, String, MethodType)CallSite. Every linking method calls this before building its
     * site. Access is checked against this class's Lookup.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // findStatic reports problems as checked ReflectiveOperationExceptions. failure
                // converts them into a LinkageError so they can be stored in the same cell and
                // rethrown by get().
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        // On a cached failure, get() throws the LinkageError instead of returning a handle.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the three arguments site() forwards to the bootstrap handle: a Lookup, a name
        // String and the requested MethodType.
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType siteType() {
        // The target type for every invokeSite method. site() rejects a CallSite whose target type
        // is anything else.
        return MethodType.methodType(IllegalArgumentException.class, new Class<?>[] { Object.class, long.class, long.class });
    }

    private static IllegalArgumentException invokeSite1(Object argument, long code, long key) {
        // Same linking and invocation as invokeSite0, using cell 2.
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) linked.get()).getTarget().invokeExact(argument, code, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static IllegalArgumentException invokeSite2(Object argument, long code, long key) {
        // Same as invokeSite0, using cell 3.
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) linked.get()).getTarget().invokeExact(argument, code, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static IllegalArgumentException invokeSite3(Object argument, long code, long key) {
        // Same as invokeSite0, using cell 4.
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) linked.get()).getTarget().invokeExact(argument, code, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static boolean invokeFlag(long code, long key) {
        // Cell 5 sits between invokeSite3's cell 4 and invokeSite5's cell 6. The site is linked
        // with flagType() instead of siteType().
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", flagType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(5, null, error);
            }
        }
        try {
            // The (boolean) cast and the two long arguments must match flagType() exactly for
            // invokeExact to accept the call.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodType flagType() {
        // Two long inputs produce a boolean. site() compares the linked target against this type.
        return MethodType.methodType(boolean.class, new Class<?>[] { long.class, long.class });
    }

    private static IllegalArgumentException invokeSite5(Object argument, long code, long key) {
        // Same as invokeSite0, using cell 6.
        CallLinkage linked = CallLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(6, null, error);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) linked.get()).getTarget().invokeExact(argument, code, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static IllegalArgumentException invokeSite6(Object argument, long code, long key) {
        // Same as invokeSite0, using cell 7.
        CallLinkage linked = CallLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(7, null, error);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) linked.get()).getTarget().invokeExact(argument, code, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static IllegalArgumentException invokeSite7(Object argument, long code, long key) {
        // Same as invokeSite0, using cell 8.
        CallLinkage linked = CallLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(8, null, error);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) linked.get()).getTarget().invokeExact(argument, code, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static IllegalArgumentException invokeSite8(Object argument, long code, long key) {
        // Same as invokeSite0, using cell 9.
        CallLinkage linked = CallLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(9, null, error);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) linked.get()).getTarget().invokeExact(argument, code, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static IllegalArgumentException invokeSite9(Object argument, long code, long key) {
        // Same as invokeSite0, using cell 10.
        CallLinkage linked = CallLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(10, null, error);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) linked.get()).getTarget().invokeExact(argument, code, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static IllegalArgumentException invokeSite10(Object argument, long code, long key) {
        // Same as invokeSite0, using cell 11.
        CallLinkage linked = CallLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(11, null, error);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) linked.get()).getTarget().invokeExact(argument, code, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static IllegalArgumentException invokeSite11(Object argument, long code, long key) {
        // Same as invokeSite0, using cell 12.
        CallLinkage linked = CallLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(12, null, error);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) linked.get()).getTarget().invokeExact(argument, code, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static IllegalArgumentException invokeSite12(Object argument, long code, long key) {
        // Same as invokeSite0, using cell 13.
        CallLinkage linked = CallLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(13, null, error);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) linked.get()).getTarget().invokeExact(argument, code, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static IllegalArgumentException invokeSite13(Object argument, long code, long key) {
        // Same as invokeSite0, using cell 14, the last index the array allows.
        CallLinkage linked = CallLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", siteType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(14, null, error);
            }
        }
        try {
            return (IllegalArgumentException) ((CallSite) linked.get()).getTarget().invokeExact(argument, code, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Holds the outcome of one linking attempt: either the linked object or the LinkageError that
     * stopped it. The static helpers build, store and unwrap these outcomes.
     */
    private static final class CallLinkage {
        /**
         * Fifteen cells, indexes 0 to 14, each written at most once through keep. Any new linking
         * method needs its own unused index and a larger array.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(15);

        /**
         * The linked site or method handle. It is null when linking failed.
         */
        final Object value;

        /**
         * Non-null only when linking failed. get() then throws it.
         */
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs an entry only into an empty cell. When two threads link at
            // once, the first entry wins and the loser's result is dropped.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            // Rereads the cell, so every caller returns the single stored entry, even one that
            // lost the race above.
            return cells.get(cell);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Calls the bootstrap handle with (lookup, name, type) and checks the result before anyone
         * invokes it.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                // arguments[2] is the requested MethodType. A site whose target has, say, (long,
                // long)boolean where (Object, long, long)IllegalArgumentException was asked for is
                // rejected here.
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The handle must take at least two parameters, and the first must be a Lookup, or
                // it is refused before being invoked.
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();
                Object made = bootstrap.invokeWithArguments(arguments);
                // Invoking an identity handle of the requested class converts the bootstrap result
                // to that class. A value of the wrong type fails with ClassCastException, which
                // the catch below wraps.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(made);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a reflective failure to a LinkageError. For example, a NoSuchMethodException
         * without a cause becomes a NoSuchMethodError carrying the same message, with the original
         * exception as its cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError that is already present as the cause is returned as it stands,
            // without a new wrapper.
            if ((thrown.getCause() instanceof LinkageError))
                return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if ((thrown instanceof IllegalAccessException))
                error = new IllegalAccessError(thrown.getMessage());
            if ((thrown instanceof NoSuchMethodException))
                error = new NoSuchMethodError(thrown.getMessage());
            if ((thrown instanceof NoSuchFieldException))
                error = new NoSuchFieldError(thrown.getMessage());
            // Links the new error to the underlying cause when there is one, otherwise to the
            // reflective exception itself.
            error.initCause((thrown.getCause() != null) ? thrown.getCause() : thrown);
            return error;
        }

        // Rethrows any throwable without declaring it
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Type erasure reduces T to Throwable, so this cast is never checked at run time and
            // the throwable is rethrown as it is. The RuntimeException return type lets callers
            // write throw pass(...), which satisfies the compiler even though this method never
            // returns.
            throw (T) thrown;
        }
    }
}
