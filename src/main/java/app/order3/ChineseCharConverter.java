/*
 * Converts characters through a Properties table loaded once by PropertiesLoader. A string is
 * converted one character at a time, and characters without an entry pass through unchanged.
 */
package app.order3;

import android.content.Context;

import java.util.Properties;

@SuppressWarnings("unused")
public class ChineseCharConverter
{
    private Properties mapping;

    public ChineseCharConverter(Context context)
    {
        mapping = PropertiesLoader.load(context);
    }

    public boolean hasMapping(char c)
    {
        return mapping.containsKey(String.valueOf(c));
    }

    public boolean isChinese(char ch)
    {
        // True only for a single character from U+4E00 to U+9FA5, the common CJK ideographs.
        return String.valueOf(ch).matches("[\\u4e00-\\u9fa5]");
    }

    public char convert(char ch)
    {
        // Only the first character of the mapped value is used, so a longer entry is cut to one
        // character.
        return hasMapping(ch) ? mapping.getProperty(String.valueOf(ch)).charAt(0) : ch;
    }

    public String convert(String word)
    {
        StringBuilder sb= new StringBuilder();

        for (int i = 0, len = word.length(); i < len; i++)
        {
            sb.append(convert(word.charAt(i)));
        }

        return sb.toString();
    }
}
