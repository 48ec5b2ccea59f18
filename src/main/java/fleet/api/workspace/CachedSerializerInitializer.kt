/*
 * Builds a kotlinx sealed-class serializer for CodeInsightEvent and its seven subclasses, and
 * returns it as KSerializer<Any> when the object is invoked as a no-argument function. Along the
 * way it reads a state array through a call site that is linked at run time. When that read
 * returns null, it also reads, increments and stores a counter through two more call sites. Each
 * call site comes from a bootstrap method looked up on StringDecoder and is linked once. The
 * linked value, or the LinkageError that linking raised, is cached in a shared four-cell atomic
 * array: cells 0, 2 and 3 hold call sites and cell 1 holds the bootstrap handle.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)

package fleet.api.workspace

import fleet.api.StringDecoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.reflect.KClass

internal object CachedSerializerInitializer : Function0<KSerializer<Any>> {
	@Suppress("UNCHECKED_CAST")
	public override operator fun invoke(): KSerializer<Any> {
		val key = 96933772498431L
		val state = loadState(-7772634384441596674L, key)
		val baseClass = CodeInsightEvent::class
		// The class array and the serializer array are parallel, because SealedClassSerializer
		// pairs them by position, so index i of each must name the same subclass.
		val subclasses = arrayOfNulls<KClass<out CodeInsightEvent>>(7)
		subclasses[0] = CodeInsightEvent.DocumentChanged::class
		subclasses[1] = CodeInsightEvent.DocumentClosed::class
		subclasses[2] = CodeInsightEvent.DocumentOpened::class
		subclasses[3] = CodeInsightEvent.DocumentProfileChanged::class
		subclasses[4] = CodeInsightEvent.DocumentSaved::class
		subclasses[5] = CodeInsightEvent.EditorClosed::class
		subclasses[6] = CodeInsightEvent.EditorOpened::class
		val subclassSerializers = arrayOfNulls<KSerializer<out CodeInsightEvent>>(7)
		subclassSerializers[0] = CodeInsightEvent.DocumentChanged.serializer()
		subclassSerializers[1] = CodeInsightEvent.DocumentClosed.serializer()
		subclassSerializers[2] = CodeInsightEvent.DocumentOpened.serializer()
		subclassSerializers[3] = CodeInsightEvent.DocumentProfileChanged.serializer()
		subclassSerializers[4] = CodeInsightEvent.DocumentSaved.serializer()
		subclassSerializers[5] = CodeInsightEvent.EditorClosed.serializer()
		subclassSerializers[6] = CodeInsightEvent.EditorOpened.serializer()
		// The first argument becomes the descriptor's serial name, and the empty annotation array
		// attaches no class-level annotations.
		val serializer = SealedClassSerializer(
			"fleet.api.workspace.CodeInsightEvent", baseClass, subclasses as Array<KClass<out CodeInsightEvent>>,
			subclassSerializers as Array<KSerializer<out CodeInsightEvent>>,
			arrayOf<Annotation>()
		) as KSerializer<Any>
		// The counter changes only when loadState yields null; the same serializer is returned
		// either way.
		if (
			state == null
		) {
			var counter = loadCounter(-7768757291492632544L, key)
			counter++
			storeCounter(counter, -7768823714899000639L, key)
		}
		return serializer
	}

	private fun loadState(first: Long, second: Long): IntArray? =
		linkedSite(0, MethodType.methodType(IntArray::class.java, Long::class.java, Long::class.java))
			.target.invokeExact(first, second) as IntArray?

	private fun loadCounter(first: Long, second: Long): Int =
		linkedSite(2, MethodType.methodType(Int::class.java, Long::class.java, Long::class.java))
			.target.invokeExact(first, second) as Int

	private fun storeCounter(counter: Int, first: Long, second: Long) {
		// The target returns void, so the non-exact form adapts its result to null.
		linkedSite(3, MethodType.methodType(Void.TYPE, Int::class.java, Long::class.java, Long::class.java))
			.target.invoke(counter, first, second)
	}

	// Each call site is linked once through the bootstrap method and cached in its cell, failures included.
	private fun linkedSite(cell: Int, type: MethodType): CallSite {
		// The cell is read without locking, and null means this cell has not been linked yet.
		var linked: Linkage? = Linkage.cells.get(cell)
		if (linked == null) {
			linked = try {
				// Threads may link the same cell at once; keep stores only the first result, and
				// every thread returns that stored one.
				Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", type), null)
			} catch (error: LinkageError) {
				// A linkage failure is cached as well, so later calls on this cell rethrow the
				// same error instead of linking again.
				Linkage.keep(cell, null, error)
			}
		}
		// get rethrows a cached error; otherwise the stored value is the call site.
		return linked!!.get() as CallSite
	}

	private fun bootstrapHandle(): MethodHandle {
		// All three call sites share one bootstrap handle, which is resolved once and cached in
		// cell 1.
		var linked: Linkage? = Linkage.cells.get(1)
		if (linked == null) {
			linked = try {
				Linkage.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
			} catch (error: ReflectiveOperationException) {
				// A reflective lookup failure is converted into a LinkageError so that it can be
				// cached and rethrown like the others.
				Linkage.keep(1, null, Linkage.failure(error))
			} catch (error: LinkageError) {
				Linkage.keep(1, null, error)
			}
		}
		return linked!!.get() as MethodHandle
	}

	/**
	 * This is the usual bootstrap shape: (Lookup, String, MethodType) returning CallSite.
	 */
	private fun bootstrapType(): MethodType =
		MethodType.methodType(
			CallSite::class.java,
			MethodHandles.Lookup::class.java,
			String::class.java,
			MethodType::class.java
		)

	/**
	 * Holds either a linked value or the error raised while linking, and never replaces it once
	 * stored.
	 */
	private class Linkage(val value: Any?, val error: LinkageError?) {
		fun get(): Any? {
			if (error != null) {
				throw error
			}
			return value
		}

		companion object {
			val cells = AtomicReferenceArray<Linkage>(4)

			fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
				// compareAndSet only replaces null, so the first stored linkage wins; reading the
				// cell back returns that winner even when this thread lost.
				cells.compareAndSet(cell, null, Linkage(value, error))
				return cells.get(cell)
			}

			fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
				try {
					val made = bootstrap.invokeWithArguments(*arguments)
					if (made !is CallSite) {
						throw ClassCastException()
					}
					// arguments[2] is the requested MethodType, so a target with any other type is
					// rejected here, before invokeExact can fail on it.
					if (made.target.type() != arguments[2]) {
						throw WrongMethodTypeException()
					}
					return made
				} catch (error: Error) {
					throw error
				} catch (thrown: Throwable) {
					throw BootstrapMethodError(thrown)
				}
			}

			fun failure(thrown: ReflectiveOperationException): LinkageError {
				// For example, a NoSuchMethodException whose cause is not a LinkageError becomes a
				// NoSuchMethodError with the same message, and its cause is the exception itself.
				val cause = thrown.cause
				if (cause is LinkageError) {
					return cause
				}
				var error: LinkageError = IncompatibleClassChangeError(thrown.message)
				if (thrown is IllegalAccessException) {
					error = IllegalAccessError(thrown.message)
				}
				if (thrown is NoSuchMethodException) {
					error = NoSuchMethodError(thrown.message)
				}
				if (thrown is NoSuchFieldException) {
					error = NoSuchFieldError(thrown.message)
				}
				error.initCause(thrown.cause ?: thrown)
				return error
			}
		}
	}
}
