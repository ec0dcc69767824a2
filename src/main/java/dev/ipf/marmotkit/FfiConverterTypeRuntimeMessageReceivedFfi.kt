/*
 * Converts a received-message event, made of an account id hex string, an account label and the
 * nested message, to and from a byte buffer, handing the message to its own converter.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeRuntimeMessageReceivedFfi : FfiConverterRustBuffer<RuntimeMessageReceivedFfi> {
  override fun read(buf: ByteBuffer): RuntimeMessageReceivedFfi {
    return RuntimeMessageReceivedFfi(
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterTypeReceivedMessageFfi.read(buf),
    )
  }

  override fun allocationSize(value: RuntimeMessageReceivedFfi) = (
      FfiConverterString.allocationSize(value.accountIdHex) +
      FfiConverterString.allocationSize(value.accountLabel) +
      FfiConverterTypeReceivedMessageFfi.allocationSize(value.message)
  )

  override fun write(value: RuntimeMessageReceivedFfi, buf: ByteBuffer) {
    FfiConverterString.write(value.accountIdHex, buf)
    FfiConverterString.write(value.accountLabel, buf)
    // The nested message goes last and read takes it last, so its encoding sits after both
    // strings.
    FfiConverterTypeReceivedMessageFfi.write(value.message, buf)
  }
}
