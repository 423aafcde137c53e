/*
 * InputTransformation.maxLengthTrim, which this Compose foundation version lacks: where maxLength
 * rejects an edit that would pass the limit, this keeps the first maxLength characters of it.
 */
package androidx.compose.foundation.text.input

/** Corta o texto nos primeiros [maxLength] caracteres, também ao colar. */
fun InputTransformation.maxLengthTrim(maxLength: Int): InputTransformation =
    then(InputTransformation { if (length > maxLength) replace(maxLength, length, "") })
