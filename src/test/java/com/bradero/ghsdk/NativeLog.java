package com.bradero.ghsdk;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The lines that the native library stand-in appended to the file GHSDK_NATIVE_LOG names, since
 * the last mark.
 */
public class NativeLog {
    private static final Path _path = Paths.get(System.getenv("GHSDK_NATIVE_LOG"));
    private long _mark = 0;

    public void mark() {
        _mark = size();
    }

    public List<String> lines() {
        List<String> lines = new ArrayList<>();
        try {
            if (Files.exists(_path)) {
                byte[] all = Files.readAllBytes(_path);
                String text = new String(all, (int) _mark, all.length - (int) _mark, StandardCharsets.UTF_8);
                for (String line : text.split("\n")) {
                    if (line.startsWith("native: ")) {
                        lines.add(line.substring("native: ".length()));
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return lines;
    }

    /** The lines whose call's name starts with the given one. */
    public List<String> calls(String name) {
        List<String> found = new ArrayList<>();
        for (String line : lines()) {
            if (line.startsWith(name)) {
                found.add(line);
            }
        }
        return found;
    }

    /** Waits up to timeoutMs for a call of the given name. */
    public List<String> await(String name, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (calls(name).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return calls(name);
    }

    private static long size() {
        try {
            return Files.exists(_path) ? Files.size(_path) : 0;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
