/*
 * Reads a text asset line by line into one string, ending every line, including the last, with the
 * system line separator. Decoding uses the platform default charset, and IOException reaches the
 * caller.
 */
package app.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetTextReader {
    public static final String lineSeparator = System.getProperty("line.separator");

    public static String readAssetText(Context context, String fileName) throws IOException {
        AssetManager am = context.getResources().getAssets();
        StringBuilder builder = new StringBuilder();
        try (InputStream is = am.open(fileName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append(lineSeparator);
            }
        } catch (IOException e) {
            throw e;
        }

        return builder.toString();
    }
}
