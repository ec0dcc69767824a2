/*
 * Exercises the FFI runtime on the JVM without the native library. A nested record is written and
 * read back through its converter, an error call status is lifted into a MarmotKitException, and
 * the async call driver runs against a fake future that completes either with a value or with an
 * error. Error buffers are built in JNA memory so they resemble native-filled buffers.
 */
package dev.ipf.marmotkit

import com.sun.jna.Memory
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/**
 * The native library is not available here, so RustBuffers are never allocated or freed by it:
 * records go through the converters' write/read on a heap buffer, and error buffers are lifted
 * without the native free.
 */
class UniffiRuntimeTest {
    // MarmotKitException.ErrorHandler without the final native free of the error buffer.
    private val errorHandler = object : UniffiRustCallStatusErrorHandler<MarmotKitException> {
        // Reads the serialized error from the buffer's bytes. The buffer is not released here; its
        // JNA Memory is released when garbage-collected.
        override fun lift(error_buf: RustBuffer.ByValue): MarmotKitException =
            FfiConverterTypeMarmotKitError.read(error_buf.asByteBuffer()!!)
    }

    // An error buffer as the native side fills it: the serialized error in native memory.
    private fun errorBuffer(error: MarmotKitException): RustBuffer.ByValue {
        // The buffer is sized by allocationSize; after the write, its position is the real encoded
        // length, which may be less than the allocation.
        val bytes = ByteBuffer.allocate(FfiConverterTypeMarmotKitError.allocationSize(error).toInt())
        FfiConverterTypeMarmotKitError.write(error, bytes)
        // Only the written bytes are copied into native memory, and the RustBuffer reports both
        // capacity and length as that written length.
        val memory = Memory(bytes.position().toLong())
        memory.write(0, bytes.array(), 0, bytes.position())
        return RustBuffer.create(bytes.position().toULong(), bytes.position().toULong(), memory)
    }

    @Test
    fun recordWithNestedOptionalsAndSequencesRoundTrips() {
        // The record nests a list of records, several strings, an unsigned long and a trailing
        // null optional, so the encoding of an absent optional is covered too.
        val reference = MediaAttachmentReferenceFfi(
            listOf(MediaLocatorFfi("blossom", "https://a/1"), MediaLocatorFfi("url", "https://b/1")),
            "c1", "p1", "n1", "photo.jpg", "image/jpeg", "v2", 7UL, "640x480", null,
        )
        val value = MediaUploadResultFfi(
            listOf(MediaUploadAttachmentResultFfi(reference, 1024UL)),
            SendSummaryFfi(2u, listOf("m1", "m2")),
        )
        // flip sets the limit to the written length and rewinds the position, so the read starts
        // at the first encoded byte.
        val buf = ByteBuffer.allocate(FfiConverterTypeMediaUploadResultFfi.allocationSize(value).toInt())
        FfiConverterTypeMediaUploadResultFfi.write(value, buf)
        buf.flip()

        assertEquals(value, FfiConverterTypeMediaUploadResultFfi.read(buf))
        // No remaining bytes shows that read consumed exactly what write produced, so the two
        // sides agree on the encoded size.
        assertFalse(buf.hasRemaining())
    }

    @Test
    fun errorStatusLiftsToMarmotKitException() {
        // With UNIFFI_CALL_ERROR, uniffiCheckCallStatus lifts the error buffer through the handler
        // and throws the result. The catch names the exact subclass, so any other exception type
        // escapes and fails the test.
        val status = UniffiRustCallStatus.create(UNIFFI_CALL_ERROR, errorBuffer(MarmotKitException.UnknownGroup("ab12")))
        try {
            uniffiCheckCallStatus(errorHandler, status)
            fail("an error status must throw")
        } catch (e: MarmotKitException.UnknownGroup) {
            assertEquals("ab12", e.groupIdHex)
        }
    }

    // Stands in for the native future: not ready on the first poll, ready on the second.
    private class FakeFuture {
        /**
         * polls lets the test check how many times the driver polled; freed records that the free
         * callback ran.
         */
        var polls = 0
        var freed = false

        fun poll(future: Long, callback: UniffiRustFutureContinuationCallback, data: Long) {
            polls++
            val result = if (polls == 1) UNIFFI_RUST_FUTURE_POLL_MAYBE_READY else UNIFFI_RUST_FUTURE_POLL_READY
            // The callback fires on a new thread, so the driver's continuation is resumed off the
            // calling thread rather than inside poll.
            Thread { callback.callback(data, result) }.start()
        }
    }

    @Test
    fun asyncCallCompletesWithValue() {
        val future = FakeFuture()
        val result = runBlocking {
            // The first poll answers MAYBE_READY, so the driver must poll a second time before it
            // calls complete. Here complete returns 42 as the raw value, which is then lifted as a
            // ULong.
            uniffiRustCallAsync(
                5L,
                future::poll,
                { _, _ -> 42L },
                { future.freed = true },
                { FfiConverterULong.lift(it) },
                errorHandler,
            )
        }
        assertEquals(42UL, result)
        // Two polls match FakeFuture's behaviour: not ready, then ready.
        assertEquals(2, future.polls)
        assertTrue(future.freed)
    }

    @Test
    fun asyncCallCompletesWithError() {
        val future = FakeFuture()
        try {
            runBlocking {
                uniffiRustCallAsync(
                    5L,
                    future::poll,
                    { _, status: UniffiRustCallStatus ->
                        status.code = UNIFFI_CALL_ERROR
                        // The complete callback reports failure through the status it is given and
                        // returns 0 as a value that is never used.
                        status.error_buf = errorBuffer(MarmotKitException.UnknownGroup("cd34"))
                        0L
                    },
                    { future.freed = true },
                    { FfiConverterULong.lift(it) },
                    errorHandler,
                )
            }
            fail("an error completion must throw")
        } catch (e: MarmotKitException.UnknownGroup) {
            assertEquals("cd34", e.groupIdHex)
        }
        // The free callback must run even when completion throws.
        assertTrue(future.freed)
    }
}
