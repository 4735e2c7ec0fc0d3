/*
 * Packs files into compressed archives. gzip streams one file into a GZIP copy in-process.
 * gzipAllFiles builds a tar -czf command line, runs it with a timeout, checks the exit code and
 * the resulting archive, and prints a size summary through printFilesInfos and formatFileSize.
 * Progress goes to standard output, and failures are raised as IOException.
 */
package io.ellarix.sdk

import io.ellarix.annotation.EllarixInternalApi
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream

@EllarixInternalApi
object Compression {

    // Compression timeout in seconds
    private const val COMPRESSION_TIMEOUT_SECONDS = 120L
    private const val BYTES_PER_KB = 1024

    fun gzip(inputFilePath: String, outputFilePath: String) {
        val inputFile = File(inputFilePath)
        val outputFile = File(outputFilePath)
        // The GZIP stream is the outermost use, so it is closed last and its trailer is written
        // after the copy finishes. FileOutputStream opens the output before the input is opened,
        // so a missing input throws only after the output file exists.
        GZIPOutputStream(BufferedOutputStream(FileOutputStream(outputFile))).use { gzipOut ->
            BufferedInputStream(FileInputStream(inputFile)).use { input ->
                input.copyTo(gzipOut)
            }
        }
    }

    fun gzipAllFiles(filesToCompress: List<File>, outputFile: File) {
        // An empty list returns without running tar or creating the archive.
        if (filesToCompress.isEmpty()) {
            println("No dSYM files to compress.")
            return
        }

        val tarCmd = mutableListOf("tar", "-czf", outputFile.absolutePath)
        // One -C per parent directory makes tar store each entry by its bare name. For example,
        // /a/x, /a/y and /b/z give -C /a x y -C /b z.
        val filesByParent = filesToCompress.groupBy { it.parentFile.absolutePath }

        for ((parentDir, dsyms) in filesByParent) {
            tarCmd.add("-C")
            tarCmd.add(parentDir)
            dsyms.forEach {
                tarCmd.add(it.name)
                println("Adding: ${it.name}")
            }
        }

        println("Compressing ${filesToCompress.size} dSYM file(s)...")

        val process = ProcessBuilder(tarCmd)
            .redirectErrorStream(true)
            .start()
        // Read while tar runs, so a full output pipe cannot block it.
        val output = CompletableFuture.supplyAsync { process.inputStream.bufferedReader(Charsets.UTF_8).readText() }

        // On timeout the process is killed and an IOException is raised.
        val isCompleted = process.waitFor(COMPRESSION_TIMEOUT_SECONDS, TimeUnit.SECONDS)

        if (!isCompleted) {
            process.destroyForcibly()
            throw IOException("Compression timed out after $COMPRESSION_TIMEOUT_SECONDS seconds. Check disk space and file permissions.")
        }

        val exitCode = process.exitValue()
        if (exitCode == 0) {
            // A zero exit code is not taken as success on its own: the archive must also exist and
            // be non-empty, and an empty archive is deleted before throwing.
            if (!outputFile.exists()) {
                throw IOException("Compression completed but output file not found: ${outputFile.absolutePath}")
            }

            if (outputFile.length() == 0L) {
                outputFile.delete()
                throw IOException("Compression produced empty file. Check that input files are accessible.")
            }

            printFilesInfos(filesToCompress, outputFile)

        } else {
            // get() waits for the background reader to hit end of stream and returns tar's merged
            // stdout and stderr.
            val errorOutput = output.get()
            val errorMsg = buildString {
                append("Compression failed with exit code $exitCode")
                if (errorOutput.isNotEmpty()) {
                    append(": $errorOutput")
                }
            }
            throw IOException(errorMsg)
        }
    }

    private fun printFilesInfos(initialFiles: List<File>, compressed: File) {

        // Each input is measured recursively, so a directory counts the bytes of every regular
        // file below it.
        val totalOriginalSize = initialFiles.sumOf { it.getDirSize() }
        val compressedSize = compressed.length()
        // For example, 25 MB compressed from 100 MB gives 25.0%.
        val compressionRatio = (compressedSize.toDouble() / totalOriginalSize) * 100

        println("")
        println("\u2713 Compression completed successfully!")
        println("Archive: ${compressed.name}")
        println("Total original size: ${formatFileSize(totalOriginalSize)}")
        println("Compressed size: ${formatFileSize(compressedSize)}")
        println("Compression ratio: ${"%.1f".format(Locale.ROOT, compressionRatio)}%")
        println("Space saved: ${formatFileSize(totalOriginalSize - compressedSize)}")

    }

    private fun formatFileSize(bytes: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB")
        var size = bytes.toDouble()
        var unitIndex = 0

        // Divides by 1024 until the value drops below 1024 or GB is reached. For example,
        // 5,242,880 bytes gives 5.00 MB, and larger sizes stay in GB.
        while (size >= BYTES_PER_KB && unitIndex < units.size - 1) {
            size /= BYTES_PER_KB
            unitIndex++
        }

        return "%.2f %s".format(Locale.ROOT, size, units[unitIndex])
    }

    /**
     * On a plain file, walkTopDown yields only that file, so the result is its own length.
     */
    private fun File.getDirSize(): Long = walkTopDown().filter { it.isFile }.sumOf { it.length() }

}
