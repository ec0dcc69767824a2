package dev.ipf.marmotkit

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Bytes owned by Kotlin and handed to the native side for copying (rustbuffer_from_bytes). The
 * field order must match the native struct.
 */
@Structure.FieldOrder("len", "data")
open class ForeignBytes : Structure() {
    /**
     * A 32-bit count of the bytes at data.
     */
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    /**
     * Passes the struct itself rather than a pointer to it, for native parameters taken by value.
     */
    class ByValue : ForeignBytes(), Structure.ByValue
}

/**
 * Moves one Kotlin type across the FFI. lift/lower convert the FFI value itself; read/write and
 * allocationSize handle the value when it is nested inside a RustBuffer.
 */
public interface FfiConverter<KotlinType, FfiType> {
    // Serializes value into a freshly allocated RustBuffer. The buffer is freed again if writing
    // fails, so the caller only owns it on success.
    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue {
        val rbuf = RustBuffer.alloc(allocationSize(value))
        try {
            // The view spans the whole capacity. Values are written big-endian, and the reading
            // side must use the same order.
            val bbuf = rbuf.data!!.getByteBuffer(0, rbuf.capacity).also {
                it.order(ByteOrder.BIG_ENDIAN)
            }
            write(value, bbuf)
            // allocationSize may over-reserve (strings), so the length is what was written.
            rbuf.writeField("len", bbuf.position().toLong())
            return rbuf
        } catch (e: Throwable) {
            RustBuffer.free(rbuf)
            throw e
        }
    }

    // Reads one value out of a RustBuffer and always frees the buffer. Bytes left over mean the
    // two sides disagree on the layout, which is reported instead of ignored.
    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        val byteBuf = rbuf.asByteBuffer()!!
        try {
            val item = read(byteBuf)
            if (byteBuf.hasRemaining()) {
                throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            }
            return item
        } finally {
            RustBuffer.free(rbuf)
        }
    }

    fun lift(value: FfiType): KotlinType
    fun lower(value: KotlinType): FfiType
    /**
     * read must consume exactly one value's bytes, because liftFromRustBuffer rejects leftovers.
     */
    fun read(buf: ByteBuffer): KotlinType
    /**
     * An upper bound on what write produces. A write past the buffer's capacity throws
     * BufferOverflowException, which frees the buffer and rethrows.
     */
    fun allocationSize(value: KotlinType): ULong
    fun write(value: KotlinType, buf: ByteBuffer)
}

// Status codes written into UniffiRustCallStatus.code.
internal const val UNIFFI_CALL_SUCCESS = 0.toByte()
internal const val UNIFFI_CALL_ERROR = 1.toByte()
internal const val UNIFFI_CALL_UNEXPECTED_ERROR = 2.toByte()

/**
 * A failure of the binding machinery itself (panic, bad handle, unexpected error code), as opposed
 * to an error the API declares.
 */
class InternalException(message: String) : kotlin.Exception(message)

/**
 * Runs one native call with a fresh status and turns a failed status into an exception: declared
 * errors through errorHandler, panics as InternalException.
 */
internal inline fun <U, E : kotlin.Exception> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    callback: (UniffiRustCallStatus) -> U,
): U {
    // A new status per call, so no earlier call's code or error buffer is ever checked.
    val status = UniffiRustCallStatus()
    val returnValue = callback(status)
    // Failure is reported only through the status, so it is checked after the callback returns; on
    // failure returnValue is dropped.
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}

internal fun <E : kotlin.Exception> uniffiCheckCallStatus(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    status: UniffiRustCallStatus,
) {
    if (status.isSuccess) {
        return
    } else if (status.isError) {
        // A declared error: errorHandler turns the serialized error in error_buf into the
        // exception.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic) {
        // The native side sends the panic message as a string; if building that message panicked
        // too, the buffer is empty.
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        // Any other code is outside the contract.
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

// For calls that declare no error: an error status is itself unexpected.
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

/**
 * Runs a Kotlin implementation called from native code (callback interface). Any exception is
 * reported through callStatus as unexpected, never thrown into the native caller.
 */
internal inline fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        // e.toString() gives the class name followed by the message.
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

/**
 * As uniffiTraitInterfaceCall, but an exception of the declared type E is lowered as a declared
 * error so the native caller receives the typed error.
 */
internal inline fun <T, reified E : Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue,
) {
    try {
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        // E is reified, so this runtime type check works inside the inline function.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(e.toString())
        }
    }
}

// Poll results passed to the continuation callback.
internal const val UNIFFI_RUST_FUTURE_POLL_READY = 0.toByte()
/**
 * Any result other than READY makes uniffiRustCallAsync poll again.
 */
internal const val UNIFFI_RUST_FUTURE_POLL_MAYBE_READY = 1.toByte()

// Suspended coroutines waiting for a native future, keyed by the handle given to the poll call.
internal val uniffiContinuationHandleMap = UniffiHandleMap<CancellableContinuation<Byte>>()

// Called by the native side when a polled future may have progressed; resumes the waiting
// coroutine with the poll result.
internal object uniffiRustFutureContinuationCallbackImpl : UniffiRustFutureContinuationCallback {
    override fun callback(data: Long, pollResult: Byte) {
        // remove takes the entry out, so each handle resumes its coroutine once.
        uniffiContinuationHandleMap.remove(data).resume(pollResult)
    }
}

/**
 * Drives a native future: polls until it reports ready, completes it (checking the status with
 * errorHandler), lifts the result, and always frees the future.
 */
internal suspend fun <T, F, E : kotlin.Exception> uniffiRustCallAsync(
    rustFuture: Long,
    pollFunc: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit,
    completeFunc: (Long, UniffiRustCallStatus) -> F,
    freeFunc: (Long) -> Unit,
    liftFunc: (F) -> T,
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
): T {
    try {
        do {
            // The continuation is in the map before pollFunc runs, so the callback finds it even
            // if it fires during the poll.
            val pollResult = suspendCancellableCoroutine<Byte> { continuation ->
                pollFunc(
                    rustFuture,
                    uniffiRustFutureContinuationCallbackImpl,
                    uniffiContinuationHandleMap.insert(continuation),
                )
            }
        } while (pollResult != UNIFFI_RUST_FUTURE_POLL_READY)

        // completeFunc is called only after READY; a failed status is thrown here through
        // errorHandler before lifting.
        return liftFunc(
            uniffiRustCallWithError(errorHandler) { status -> completeFunc(rustFuture, status) },
        )
    } finally {
        // finally also runs on error and on cancellation of the suspended coroutine, so the future
        // is freed in every case.
        freeFunc(rustFuture)
    }
}

/**
 * An object that holds a native reference and releases it on destroy().
 */
interface Disposable {
    fun destroy()

    companion object {
        // Destroys every argument that holds a native reference; other values are ignored.
        fun destroy(vararg args: Any?) {
            // Only direct arguments are checked; Disposables inside collections are not destroyed.
            args.filterIsInstance<Disposable>()
                .forEach(Disposable::destroy)
        }
    }
}

// Runs block and then destroys the receiver; a failure while destroying is swallowed so that it
// does not hide the block's own result or exception.
inline fun <T : Disposable?, R> T.use(block: (T) -> R) =
    try {
        block(this)
    } finally {
        try {
            // The receiver may be null (T : Disposable?), and then nothing is destroyed.
            this?.destroy()
        } catch (e: Throwable) {
            // swallow
        }
    }

/**
 * Marker passed to an object's constructor to build it without a native object, for subclasses
 * that implement the interface in Kotlin (for example stand-ins in tests).
 */
object NoPointer

/**
 * The library JNA loads for a component. The system property
 * `uniffi.component.<componentName>.libraryOverride` names another library (or a path) instead.
 */
internal fun findLibraryName(componentName: String): String {
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    // The native library carries the component's name (libmarmot_uniffi.so).
    return componentName
}

/**
 * Refuses a native library built against another FFI contract: every declaration in UniffiLib
 * assumes this contract's struct layouts and calling conventions.
 */
internal fun uniffiCheckContractApiVersion(lib: UniffiLib) {
    // Contract version of these bindings (pointer-style objects, RustBuffer/RustCallStatus by
    // value, polled futures).
    val bindingsContractVersion = 26
    val scaffoldingContractVersion = lib.ffi_marmot_uniffi_uniffi_contract_version()
    if (bindingsContractVersion != scaffoldingContractVersion) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}
