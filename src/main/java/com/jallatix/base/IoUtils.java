package com.jallatix.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public final class IoUtils {

    public static void closeQuietly(InputStream inputStream) {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
        }
    }

    public static void closeQuietly(Reader reader) {
        try {
            reader.close();
        } catch (IOException e) {
        }
    }

    public static void closeQuietly(OutputStream output) {
        try {
            if (output != null) {
                try {
                    output.flush();
                } finally {
                    output.close();
                }
            }
        } catch (IOException e) {
        }
    }
}
