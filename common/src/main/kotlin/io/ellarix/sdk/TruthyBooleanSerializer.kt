package io.ellarix.sdk

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * Tolerant boolean deserializer for Ellarix config values.
 *
 * Accepts both real JSON booleans and string forms of a boolean flag.
 *
 * Rules:
 *   - null                                                    -> null  (use local default)
 *   - JSON boolean                                            -> native Boolean
 *   - String in the set {"false", "0", "", "no", "off"} (CI) -> false
 *   - any other non-null value                                -> true
 *
 * The nullable target type lets the property's own default apply; serialize
 * writes a null value as JSON null.
 */
object TruthyBooleanSerializer : KSerializer<Boolean?> {
    private val falsy = setOf("false", "0", "", "no", "off")

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("TruthyBoolean", PrimitiveKind.BOOLEAN)

    override fun deserialize(decoder: Decoder): Boolean? {
        // Non-JSON formats get no string tolerance here: they must supply a real boolean.
        if (decoder !is JsonDecoder) return decoder.decodeBoolean()

        return when (val element = decoder.decodeJsonElement()) {
            is JsonNull -> null
            is JsonPrimitive -> {
                when {
                    element.booleanOrNull == false -> false
                    element.booleanOrNull == true -> true
                    else -> {
                        // Lowercase and trim make " OFF " give "off", so false. Numbers are
                        // compared as text: 0 is false, but 0.0 gives "0.0" and is true.
                        val lowercase = element.contentOrNull?.lowercase()?.trim()
                        !falsy.contains(lowercase)
                    }
                }
            }
            else -> true
        }
    }

    override fun serialize(encoder: Encoder, value: Boolean?) {
        if (value != null) encoder.encodeBoolean(value) else encoder.encodeNull()
    }
}
