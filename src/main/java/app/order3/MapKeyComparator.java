/*
 * Orders maps by the value stored under key, which setKey must set before any comparison. With
 * numericCompare false, as it starts, values are compared as text with a Chinese-locale Collator.
 * Otherwise both values become BigDecimal and are compared by value.
 */
package app.order3;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

public class MapKeyComparator<T> implements Comparator
{
    private boolean numericCompare;
    private String key;

    @Override
    public int compare(Object o1, Object o2)
    {
        int ret = 0;

        Map<String, String> n1 = (Map) o1;
        Map<String, String> n2 = (Map) o2;

        if (!numericCompare)
        {
            // A new Collator is made on each call, and its result is reduced to -1, 0 or 1.
            Collator myCollator = Collator.getInstance(Locale.CHINA);
            if (myCollator.compare(n1.get(key), n2.get(key)) < 0)
            {
                ret = -1;
            }
            else
            {
                if (myCollator.compare(n1.get(key), n2.get(key)) > 0)
                {
                    ret = 1;
                }
            }
        } else
        {
            // Numeric order puts "9" before "10", while text collation puts "10" first.
            BigDecimal b1 = AppUtil.toBigDecimal(n1.get(key));
            BigDecimal b2 = AppUtil.toBigDecimal(n2.get(key));
            ret = b1.compareTo(b2);
        }

        return ret;
    }

    public void setKey(String key)
    {
        this.key = key;
    }
}
