package app.order3;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Loads the table of ChineseCharConverter: each Chinese character mapped to the initial of its
 * pinyin, from the asset pinyin.properties (UTF-8, one "字=Z" entry a line).
 */
public class PropertiesLoader {

    public static Properties load(Context context) {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open("pinyin.properties")) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties;
    }
}
