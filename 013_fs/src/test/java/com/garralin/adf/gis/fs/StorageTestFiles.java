/*
 * Gives the storage tests in-memory upload content, a way to read a stored file back as text, and
 * a listing that can be compared regardless of the order the storage returns.
 */
package com.garralin.adf.gis.fs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/** What the storage tests upload, read back and list. */
public final class StorageTestFiles {
    private StorageTestFiles() {
    }

    public static InputStream text(String s) {
        // Bytes are UTF-8, matching what read decodes.
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(IFileStorage storage, String path) throws Exception {
        // try-with-resources closes the storage stream even when reading fails.
        try (InputStream in = storage.openFileStream(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The relative paths of a listing, sorted. */
    public static List<String> names(List<IFileset> files) {
        // Sorting makes the comparison independent of the order in which the storage returns
        // entries.
        return files.stream().map(IFileset::getRelativePath).sorted().collect(Collectors.toList());
    }
}
