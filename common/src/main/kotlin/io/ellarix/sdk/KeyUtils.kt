package io.ellarix.sdk

object KeyUtils {

    private const val SEPARATOR = ":"

    /**
     * Assemble passkey with the string [SEPARATOR]
     */
    fun assembleKeyPass(applicationId: String): String = "$applicationId$SEPARATOR"

    /**
     * Assemble keyContent with the string [SEPARATOR]
     */
    fun assembleKeyContent(applicationId: String, keyContent: String): String {
        return "${applicationId}${SEPARATOR}$keyContent"

    }

    /**
     * Returns the text after the first [SEPARATOR], or the whole text if there is none.
     */
    fun extractKeyContent(fileContent: String): String {
        val index = fileContent.indexOf(SEPARATOR)
        // No separator gives index -1, so substring(0) keeps everything; colons after the first
        // stay in the content.
        return fileContent.substring(index + 1)
    }

    /**
     * Same text as assembleKeyPass; assembleKeyContent output starts with it.
     */
    fun keyPrefix(applicationId: String): String {
        return "$applicationId$SEPARATOR"
    }
}
