/*
 * Checks the build-time key tooling and its helpers on plain inputs, with no server involved.
 * Project keys are decoded from JSON into a key file that KeyContainer must open, and several key
 * and cipher helpers are held to fixed answers so existing files stay readable. Compression is
 * checked on real files under a TemporaryFolder rule that JUnit empties after each test, and the
 * tar test lists the archive with the system tar. The screen-argument and flavor helpers are
 * checked as pure functions.
 */
package io.ellarix.sdk

import kotlinx.serialization.SerializationException
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.zip.GZIPInputStream

class KeyToolsTest {
    @get:Rule val tmp = TemporaryFolder()

    /** J11: the build tools read ellarix.json and write the key file the SDK opens at start. */
    @Test fun projectKeysBecomeAKeyFileTheSdkOpens() {
        // The file mixes an unknown key ("extra"), an optional "flavor" and string booleans.
        // Decoding must ignore the first and read "yes" as true, or single() would not find
        // exactly one default.
        val json = tmp.newFile(Files.PROJECT_KEYS_FILE).apply {
            writeText("""{"keys": [
              {"appId": "a1", "keyId": "k1", "apiKey": "KEY-1", "isDefault": "no", "extra": 1},
              {"appId": "a2", "keyId": "k2", "apiKey": "KEY-2", "flavor": "paid", "isDefault": "yes"}]}""")
        }
        val default = Files.json.decodeFromString(ProjectConfig.serializer(), json.readText()).keys.single { it.isDefault == true }
        // The key file holds the built container plus a newline, and opening it must give back the
        // version and key unchanged.
        val keyFile = tmp.newFile(Files.ASSETS_KEY_FILE).apply { writeText("${KeyContainer.build("2.0", default.apiKey)}\n") }
        assertEquals(KeyValue("2.0", "KEY-2"), KeyContainer(keyFile.readText()).open().getOrThrow())
    }

    @Test fun truthyBooleansInEllarixJson() {
        fun isDefault(field: String) = Files.json.decodeFromString(
            ApplicationConfig.serializer(), """{"appId":"a","keyId":"k","apiKey":"x"$field}""").isDefault
        // "0" reads false while "0.0" and "{}" below read true. " Off " shows that case and
        // surrounding spaces are ignored.
        listOf("false", "\"FALSE\"", "\"0\"", "0", "\"\"", "\" Off \"", "\"no\"").forEach {
            assertEquals(it, false, isDefault(""","isDefault":$it"""))
        }
        listOf("true", "\"yes\"", "1", "0.0", "{}").forEach { assertEquals(it, true, isDefault(""","isDefault":$it""")) }
        // Explicit null and an absent field both leave isDefault null, while a null apiKey is
        // rejected with SerializationException.
        assertNull(isDefault(""","isDefault":null"""))
        assertNull(isDefault(""))
        assertThrows(SerializationException::class.java) { isDefault(""","apiKey":null""") }
        val written = Files.json.encodeToString(ApplicationConfig.serializer(), ApplicationConfig("a", null, "k", "x", isDefault = true))
        // Encoding writes a real JSON boolean. The expected space after the colon shows that
        // Files.json writes in pretty form.
        assertTrue(written, written.contains("\"isDefault\": true"))
    }

    @Test fun damagedKeyFilesFailToOpen() {
        // Text that is not Base64, and Base64 text lacking the separator, both open as a failed
        // Result rather than throwing.
        assertTrue(KeyContainer("not base64!").open().isFailure)
        assertTrue(KeyContainer(Base64.getEncoder().encodeToString("no-separator".toByteArray())).open().isFailure)
    }

    @Test fun keyContainerBuilderRoundTripAndChecks() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", KeyContainerBuilder.sha1("abc"))
        val box = KeyContainerBuilder(apiKey = "KEY-1").buildContainer("com.app")
        // A container starts with the SHA-1 hex of its API key and a colon. verify compares that
        // prefix with the key it is given.
        assertTrue(box.startsWith(KeyContainerBuilder.sha1("KEY-1") + ":"))
        assertEquals("KEY-1", KeyContainerBuilder(container = box).openContainer("com.app"))
        // Another package name must not give the key back. runCatching turns a throw into null, so
        // either outcome passes.
        assertNotEquals("KEY-1", runCatching { KeyContainerBuilder(container = box).openContainer("com.other") }.getOrNull())
        assertTrue(KeyContainerBuilder("KEY-1", box).verify())
        assertFalse(KeyContainerBuilder("KEY-2", box).verify())
        // Building with no apiKey, and opening a container made of three colon-separated parts,
        // both fail with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { KeyContainerBuilder().buildContainer("com.app") }
        assertThrows(IllegalStateException::class.java) { KeyContainerBuilder(container = "a:b:c").openContainer("com.app") }
    }

    /** Known answers from openssl (key "pw" padded with '0' to 32 bytes), so old key files stay readable. */
    @Test fun encryptionHelpersMatchAesAndNeedTheirPassword() {
        assertEquals("fr5TymVJIbgyGDpvKEp3Un==", EncryptionHelperV1.encrypt("secret", "pw"))
        assertEquals("secret", EncryptionHelperV1.decrypt("fr5TymVJIbgyGDpvKEp3Un==", "pw"))
        assertEquals("secret", EncryptionHelperV2.decrypt("AAFBTgSTGciGNKjJLS4DQ6lF9dI2CJuWa/lxqIvGX2U=", "pw"))
        val sealed = EncryptionHelperV2.encrypt("secret", "pw")
        assertNotEquals(sealed, EncryptionHelperV2.encrypt("secret", "pw")) // fresh IV each time
        assertEquals("secret", EncryptionHelperV2.decrypt(sealed, "pw"))
        // A wrong password must not yield the plaintext, whether decryption throws or returns
        // other text.
        assertNotEquals("secret", runCatching { EncryptionHelperV2.decrypt(sealed, "other") }.getOrNull())
        assertNotEquals("secret", runCatching { EncryptionHelperV1.decrypt("fr5TymVJIbgyGDpvKEp3Un==", "other") }.getOrNull())
    }

    @Test fun keyUtilsSplitAtTheFirstSeparator() {
        val content = KeyUtils.assembleKeyContent("com.app", "enc:rypted")
        assertTrue(content.startsWith(KeyUtils.keyPrefix("com.app")))
        // Only the first separator splits prefix from content, so a colon inside the encrypted
        // part survives. Text with no prefix comes back as it is.
        assertEquals("enc:rypted", KeyUtils.extractKeyContent(content))
        assertEquals("plain", KeyUtils.extractKeyContent("plain"))
    }

    @Test fun gzipWritesTheFileCompressed() {
        val src = tmp.newFile("mapping.txt").apply { writeText("line\n".repeat(1000)) }
        val out = File(tmp.root, "mapping.txt.gz")
        Compression.gzip(src.path, out.path)
        // A thousand repeated lines must shrink, and reading the file back through GZIPInputStream
        // must give the original text.
        assertTrue(out.length() < src.length())
        assertEquals(src.readText(), GZIPInputStream(out.inputStream()).use { it.readBytes().decodeToString() })
    }

    @Test fun tarGathersFilesFromSeveralFoldersAndReportsFailures() {
        val dsym = tmp.newFolder("a", "App.dSYM").also { File(it, "dwarf").writeText("x".repeat(5000)) }
        val lib = File(tmp.newFolder("b"), "lib.so").apply { writeText("lib") }
        val out = File(tmp.root, "out.tar.gz")
        Compression.gzipAllFiles(listOf(dsym, lib), out)
        val listing = ProcessBuilder("tar", "-tzf", out.path).start().inputStream.bufferedReader().readLines()
        // tar lists folders with a trailing slash, which trimEnd removes. Files from two parent
        // folders land at the archive root, the dSYM folder together with its contents.
        assertEquals(setOf("App.dSYM", "App.dSYM/dwarf", "lib.so"), listing.map { it.trimEnd('/') }.toSet())

        val none = File(tmp.root, "none.tar.gz")
        // An empty list writes no archive at all. A missing input makes the tar run fail, and that
        // surfaces as an IOException naming its exit code.
        Compression.gzipAllFiles(emptyList(), none)
        assertFalse(none.exists())
        val e = assertThrows(IOException::class.java) { Compression.gzipAllFiles(listOf(File(tmp.root, "missing")), none) }
        assertTrue(e.message!!, e.message!!.startsWith("Compression failed with exit code"))
    }

    @Test fun screenArgumentsKeepOnlyShortIdLikeValues() {
        val s = ScreenArgumentSanitizer
        // Short id-like values up to 40 characters pass unchanged. 41 characters, "+", ".",
        // non-ASCII letters, spaces, null and empty all give null.
        listOf("user_42", "-1", "a".repeat(40)).forEach { assertEquals(it, s.sanitize(it)) }
        listOf(null, "", "a".repeat(41), "+33612", "a.b", "é", "a b").forEach { assertNull(it, s.sanitize(it)) }

        val args = linkedMapOf<String, Any?>("id" to 7, "ok" to true, "c" to 'x', "price" to 3.5, "bad key" to "v",
            "obj" to listOf(1), "n" to null) + (1..10).associate { "k$it" to "v$it" }
        // Ints, booleans and chars become strings. The Double, the key with a space, the list and
        // the null value are dropped, and only k1 to k5 of the ten remain, so eight entries are
        // left in insertion order.
        val expected = listOf("id" to "7", "ok" to "true", "c" to "x") + (1..5).map { "k$it" to "v$it" }
        assertEquals(expected, s.normalise(args)!!.toList())
        // A map that is empty, or whose only entry is dropped, gives null rather than an empty
        // map.
        assertNull(s.normalise(emptyMap()))
        assertNull(s.normalise(mapOf("a.b" to "x")))

        assertEquals("app://host/item", s.assembleScreenDeepLinkBase("app", "host", "item"))
        // A path segment that fails sanitising is left off the link, while a host that fails makes
        // the whole link null.
        assertEquals("app://host", s.assembleScreenDeepLinkBase("app", "host", "a.b"))
        assertNull(s.assembleScreenDeepLinkBase("app", "ho.st", "item"))
    }

    @Test fun flavorHelpersBuildTheCandidateOrder() {
        val sel = EllarixConfigSelector
        // Blank tokens are skipped and the rest are joined in camel case. A list of blanks alone
        // gives null.
        assertEquals("euFullDemo", sel.canonicalFlavorToken(listOf("eu", " ", "full", "demo")))
        assertNull(sel.canonicalFlavorToken(listOf(" ")))
        // Candidates run from the full variant name to the flavor name. With neither given, only
        // the build type remains.
        assertEquals(listOf("euFullDebug", "euFull"), sel.androidVariantFlavorCandidates("euFullDebug", "euFull", "debug"))
        assertEquals(listOf("release"), sel.androidVariantFlavorCandidates(null, null, "release"))
    }
}
