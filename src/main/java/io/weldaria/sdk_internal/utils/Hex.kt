/*
 * Converts between byte arrays and lowercase hex text, two digits per byte with the high nibble
 * first; hexStringToByteArray reads pairs back and treats a null receiver as empty.
 */
package io.weldaria.sdk_internal.utils

private val HEX_ARRAY = "0123456789abcdef".toCharArray()
fun ByteArray.toHexString(): String {
    val hexChars = CharArray(size * 2)
    for ((j, byte) in withIndex()) {
        // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as ff.
        val v = byte.toInt() and 0xFF
        hexChars[j * 2] = HEX_ARRAY[v ushr 4]
        hexChars[j * 2 + 1] = HEX_ARRAY[v and 0x0F]
    }
    return String(hexChars)
}
fun String?.hexStringToByteArray(): ByteArray {

    val str = this ?: ""
    val len = str.length
    val data = ByteArray(len / 2)
    var i = 0
    while (i < len) {
        data[i / 2] = ((Character.digit(str[i], 16) shl 4) + Character.digit(
            str[i + 1], 16
        )).toByte()
        i += 2
    }
    return data
}
