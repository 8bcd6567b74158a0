/*
 * Works out the unit price, discount, tax rate and cost price for one goods line from the local
 * SQLite database, taking each SQL text from string resources. calculatePrices reads the line's
 * fields from fixed positions of the input array and tries a chain of price sources until one
 * gives a positive 单价. It then fills defaults and derives 成本单价 from stock rows. All helpers write
 * into the shared result map; loadPriceRow both reports a hit and copies its price fields in.
 * result is created once and never cleared, so each call on an instance builds on the previous
 * call's values.
 */
package app.order3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fensatra.resources.R;
import com.fensatra.t1fy.activity.BaseApplication;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PriceCalculator
{
    private Map<String, String> result;
    private Context context;

    public PriceCalculator(Context context)
    {
        result = new HashMap<>();
        this.context = context;
    }

    @SuppressWarnings("WrongConstant")
    public Map<String, String> calculatePrices(String[] arrays, SQLiteDatabase dbSQL)
    {
        boolean stop;
        String cs93;

        String optype = arrays[0];
        String typeid = arrays[2];
        String goodsid = arrays[1];
        String unitid = arrays[3];
        String storeid = arrays[4];
        String retailprice = arrays[6];
        String roleid = arrays[9];
        String custid = arrays[10];
        String usenum = arrays[12];

        Cursor cursor;

        // Operation type 7 reads its price only from the cs94 query, with 11 in both leading
        // slots; no other source is tried.
        if ("7".equals(optype))
        {
            String sql93 = context.getString(R.string.cs94);
            loadPriceRow(dbSQL, sql93, "11", "11", goodsid, unitid, storeid, optype, goodsid, unitid, custid);
        }
        else
        {
            if ("1".equals(optype))
            {
                // Operation type 1 first tries getCsTjPrice for today's date, copying the whole
                // row only when its first column is positive.
                String sqlTjPrice = context.getResources().getString(R.string.getCsTjPrice);
                cursor = dbSQL.rawQuery(sqlTjPrice, new String[]{custid, goodsid, unitid, StringUtils.DATE_FORMAT.format(new java.util.Date()), typeid, storeid});
                if (cursor.moveToFirst() && cursor.getDouble(0) > 0)
                {
                    for (int i = 0; i < cursor.getColumnCount(); i++)
                    {
                        result.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                cursor.close();
            }

            //单价为0时，先去vip配表中检索价格
            if (AppUtil.toBigDecimal((Object) result.get("单价")).doubleValue() == 0 &&
                    ("1".equals(optype) || "4".equals(optype)) &&
                    !StringUtils.isEmpty((Object) custid))
            {
                // While 单价 is still zero, types 1 and 4 that have a customer id copy the first
                // getCSVipGoodsPrice row into result, whatever price it holds.
                String sqlVipGoods = context.getResources().getString(R.string.getCSVipGoodsPrice);
                cursor = dbSQL.rawQuery(sqlVipGoods, new String[]{custid, goodsid, unitid, goodsid, unitid, storeid, goodsid, unitid, custid});
                if (cursor.moveToFirst())
                {
                    for (int i = 0; i < cursor.getColumnCount(); i++)
                    {
                        result.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                cursor.close();
            }

            // A retail price other than "0" uses the cs94 query with that price in both leading
            // slots. Otherwise the role's price-set rows choose the sources, walked from the first
            // row.
            if (!"0".equals(retailprice) && AppUtil.toBigDecimal((Object) result.get("单价")).doubleValue() == 0)
            {
                cs93 = context.getString(R.string.cs94);
                loadPriceRow(dbSQL, cs93, retailprice, retailprice, goodsid, unitid, storeid, optype, goodsid, unitid, custid);
            }
            else if ((result.isEmpty() || AppUtil.toBigDecimal((Object) result.get("单价")).doubleValue() == 0))
            {
                String priceSet = context.getString(R.string.getPriceSet);
                cursor = dbSQL.rawQuery(priceSet, new String[]{roleid});

                if (cursor.moveToFirst())
                {
                    // Super users match sources by the last five characters of each setting name;
                    // others match by its numeric value modulo 100000.
                    if (BaseApplication.isSuperUser())
                    {
                        applyStringPrices(dbSQL, cursor, arrays);
                    }
                    else
                    {
                        applyCodePrices(dbSQL, cursor, arrays);
                    }
                }

                cursor.close();
            }
        }

        // From here on, 单价 and 折扣单价 are set even when no source gave a price.
        if (result.isEmpty() || AppUtil.toBigDecimal((Object) result.get("单价")).doubleValue() == 0)
        {
            result.put("单价", "0");
            result.put("折扣单价", "0");
        }

        // A missing or zero 折扣 becomes 100. 折扣单价 is then recomputed as 单价 times 折扣 over
        // StringUtils.HUNDRED, keeping the product's scale and using rounding mode 4,
        // ROUND_HALF_UP.
        if (!result.containsKey("折扣") || AppUtil.toBigDecimal((Object) result.get("折扣")).doubleValue() == 0)
        {
            result.put("折扣", "100");
            result.put("折扣单价", AppUtil.toBigDecimal((Object) result.get("单价")).multiply(AppUtil.toBigDecimal((Object) result.get("折扣"))).divide(StringUtils.HUNDRED, 4).toString());
        }

        if (result.get("税率") == null)
        {
            result.put("税率", "0");
        }

        if (!result.containsKey("特价"))
        {
            result.put("特价", "");
        }

        // In the stock rows, column 0 is an amount, column 1 a quantity, column 2 a per-unit price
        // used to trim the last batch, column 3 the cost method and column 4 usePrice, read from
        // the first row.
        Cursor cursor2 = dbSQL.rawQuery(context.getString(R.string.getStockCosPrice), new String[]{storeid, goodsid, unitid});
        BigDecimal num = AppUtil.toBigDecimal((Object) usenum);

        if (cursor2.moveToFirst())
        {
            boolean isOpnumZero = num.compareTo(BigDecimal.ZERO) == 0;
            boolean isReduce = false;
            BigDecimal followNum = BigDecimal.ZERO;
            BigDecimal totalPrice = BigDecimal.ZERO;
            BigDecimal usePrice = new BigDecimal(cursor2.getString(4));
            int costMethod = cursor2.getInt(3);
            String costPrice = "";

            // Unless the type is 7 with a nonzero usenum and cost method 1 or 2, the cost is a
            // weighted average over all rows. It is stored only when the summed quantity is
            // nonzero and the summed amount is positive. Example: rows (100, 10) and (60, 5) give
            // 160 / 15 = 10.66666667.
            if (isOpnumZero || costMethod != 1 && costMethod != 2 || !"7".equals(optype))
            {
                stop = false;

                while (!cursor2.isAfterLast())
                {
                    totalPrice = totalPrice.add(new BigDecimal(cursor2.getString(0)));
                    followNum = followNum.add(new BigDecimal(cursor2.getString(1)));
                    cursor2.moveToNext();
                }

                if ((!stop || isReduce) && followNum.compareTo(BigDecimal.ZERO) != 0 && totalPrice.compareTo(BigDecimal.ZERO) > 0)
                {
                    costPrice =
                            totalPrice.divide(followNum, 8, RoundingMode.HALF_UP)
                            .toString();
                    result.put("成本单价", costPrice);
                }
            }
            else
            {
                isReduce = false;
                stop = false;
                // Method 1 takes batches from the first row forward and method 2 from the last row
                // backward; stepping past either end ends the loop.
                if (costMethod == 2)
                {
                    cursor2.moveToLast();
                }

                while (!stop && !cursor2.isAfterLast() && !cursor2.isBeforeFirst())
                {
                    followNum = followNum.add(new BigDecimal(cursor2.getString(1)));
                    totalPrice = totalPrice.add(new BigDecimal(cursor2.getString(0)));

                    // Keeps adding batches until the quantity covers usenum and the amount is
                    // positive.
                    if (followNum.compareTo(num) < 0 || totalPrice.compareTo(BigDecimal.ZERO) <= 0)
                    {
                        if (costMethod == 2)
                        {
                            cursor2.moveToPrevious();
                        }
                        else
                        {
                            cursor2.moveToNext();
                        }
                    }
                    else
                    {
                        stop = true;
                        // 减去最后一批中超出所需数量部分的金额
                        BigDecimal quo2 = new BigDecimal(cursor2.getString(2)).multiply(followNum.subtract(num));
                        // Example: usenum 12 with rows (100, 10, 10) then (60, 5, 12) reaches 15
                        // units and 160. The 3 surplus units cost 36, so the cost is 124 / 12 =
                        // 10.33333333.
                        quo2 = totalPrice.subtract(quo2);
                        costPrice =
                                quo2.divide(num, 8, RoundingMode.HALF_UP)
                                .toString();
                    }
                }

                // If the rows run out before covering usenum, the cost falls back to the plain
                // average of all rows read.
                if (followNum.compareTo(num) < 0)
                {
                    isReduce = true;
                }

                if (isReduce)
                {
                    costPrice =
                            totalPrice.divide(followNum, 8, RoundingMode.HALF_UP)
                                    .toString();
                }

                result.put("成本单价", costPrice);
            }

            cursor2.close();

            //当成本单价为空或者为0时，去查看商品计量等设置中有没有设置现价
            if (AppUtil.toBigDecimal((Object) costPrice).doubleValue() <= 0)
            {
                // When no positive cost came out, fillCostPrice sets 成本单价 from the unit-setting
                // tables. usePrice is the divisor unless a measuring unit is configured.
                fillCostPrice(arrays, dbSQL, usePrice);
            }
        }
        else
        {
            cursor2.close();
        }

        return result;
    }

    /**
     * Walks the price-set rows from the cursor's current position, which the caller leaves on the
     * first row. It stops at the first source whose query gives a positive 单价. Each name's numeric
     * value modulo 100000 picks the query, and codes outside the listed ranges are skipped.
     */
    private void applyCodePrices(SQLiteDatabase dbSQL, Cursor pset, String[] arrays)
    {
        boolean stop;
        String optype;
        String roleid;
        String typeid;
        String goodsid;
        String unitid;
        String storeid;
        String rolename;
        optype = arrays[0];
        goodsid = arrays[1];
        typeid = arrays[2];
        unitid = arrays[3];
        storeid = arrays[4];
        String unnumprice = arrays[7];
        roleid = arrays[9];
        long rolecode = 0;


        String zfHYJ = context.getString(R.string.getGoodsPrice);//获取货源价
        String ckJHJ = context.getString(R.string.getStockPrice);//获取仓库进货价格
        String dwJHJ = context.getString(R.string.getUnitLogPrice);//获取单位进货价格
        String fgsfJHJ = context.getString(R.string.getStockLogPrice);
        String dwCSJ = context.getString(R.string.getCSUnitPrice);
        String jccsJ = context.getString(R.string.getQuotePrice);

        while (!pset.isAfterLast())
        {
            rolename = pset.getString(0);

            try
            {
                // A name that is not a number leaves rolecode at the previous row's value. On the
                // first row that value is 0, which matches no branch.
                rolecode = Long.parseLong(rolename) % 100000;
            } catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

            String sql = "";
            // Example: name 1000000013 gives 13, which falls in 11 to 17 and queries getStockPrice
            // with 3. Codes 36 to 40 pair up with 26 to 30 the same way.
            if ((rolecode > 0 && rolecode <= 7) || (rolecode >= 26 && rolecode < 31))//读取对应rolecode的货源价，并比较
            {
                sql = zfHYJ;
                stop = loadPriceRow(dbSQL, sql, rolecode + "", roleid, goodsid, unitid);
                if (stop) break;
            } else if ((rolecode > 10 && rolecode <= 17) || (rolecode >= 36 && rolecode < 41))//读取仓库进货价格，并比较
            {
                sql = ckJHJ;
                stop = loadPriceRow(dbSQL, sql, (rolecode - 10) + "", roleid, goodsid, unitid, storeid);
                if (stop) break;
            } else if (rolecode == 8)
            {
                sql = dwCSJ;
                stop = loadPriceRow(dbSQL, sql, roleid, roleid, typeid, goodsid, unitid, storeid, roleid, roleid, typeid, goodsid, unitid);
                if (stop) break;

            } else if (rolecode == 9)//读取单位进货价格，并比较
            {
                sql = dwJHJ;
                stop = loadPriceRow(dbSQL, sql, typeid, goodsid, unitid, optype);
                if (stop) break;
            } else if (rolecode == 10)//读取分公司进货价格，并比较
            {
                sql = fgsfJHJ;
                stop = loadPriceRow(dbSQL, sql, storeid, goodsid, unitid, roleid);
                if (stop) break;
            } else if (rolecode == 19)//读取报价表成本单价，并比较
            {
                sql = jccsJ;
                stop = loadPriceRow(dbSQL, sql, typeid,
                        goodsid, unitid, unnumprice, unnumprice);
                if (stop) break;
            }

            pset.moveToNext();
        }
    }

    /**
     * Works like applyCodePrices but for super users. It matches the last five characters of each
     * setting name against fixed codes and stops at the first source that gives a positive 单价.
     */
    private void applyStringPrices(SQLiteDatabase dbSQL, Cursor pset, String[] arrays)
    {
        String typeid;
        String goodsid;
        String unitid;
        String storeid;
        boolean stop;
        String roleid;
        String unnumprice;
        String deptid;
        goodsid = arrays[1];
        typeid = arrays[2];
        unitid = arrays[3];
        storeid = arrays[4];
        unnumprice = arrays[7];
        roleid = arrays[9];
        deptid = arrays[11];


        String dwJHJ = context.getString(R.string.getUnitLogPrice);//获取单位进货价格
        String fgsfJHJ = context.getString(R.string.getStockLogPrice);
        String rolename = "";
        String jccsJ = context.getString(R.string.getQuotePrice);
        String dwRightNowJHJ = context.getString(R.string.getUnitPrice);
        String ckRightNowJHJ = context.getString(R.string.getStorPrice);
        String bmRightNowJHJ = context.getString(R.string.getDeptPrice);
        String initPrice = context.getString(R.string.getDefaultPrice);
        String sql = "";
        while (!pset.isAfterLast())
        {
            rolename = pset.getString(0);
            // A 5-character code can be contained in a name of at most five characters only when
            // the two are equal, so each contains test below is an exact match on the suffix.
            if (rolename.length() > 5)
            {
                rolename = rolename.substring(rolename.length() - 5);
            }

            if (rolename.contains("00027"))//读取对应rolecode的单位现价，并比较
            {
                sql = dwRightNowJHJ;
                stop = loadPriceRow(dbSQL, sql, roleid, roleid, typeid, goodsid, unitid);
                if (stop) break;
            } else if (rolename.contains("00024"))//读取仓库现价，并比较
            {
                sql = ckRightNowJHJ;
                stop = loadPriceRow(dbSQL, sql, roleid, roleid, typeid, goodsid, unitid, storeid);
                if (stop) break;
            } else if (rolename.contains("00025"))//读取部门现价，并比较
            {
                sql = bmRightNowJHJ;
                stop = loadPriceRow(dbSQL, sql, roleid, roleid, typeid, goodsid, unitid, deptid);
                if (stop) break;
            }  else if (rolename.contains("00009"))//读取单位进货价格，并比较
            {
                sql = dwJHJ;
                stop = loadPriceRow(dbSQL, sql, typeid, goodsid, unitid, roleid);
                if (stop) break;
            } else if (rolename.contains("00010"))//读取分公司进货价格，并比较
            {
                sql = fgsfJHJ;
                stop = loadPriceRow(dbSQL, sql, storeid, goodsid, unitid, roleid);
                if (stop) break;
            }else if (rolename.contains("00026"))//读取商品初始价格
            {
                sql = initPrice;
                stop = loadPriceRow(dbSQL, sql, roleid, goodsid, unitid);
                if (stop) break;
            } else if (rolename.contains("00023"))//读取报价表成本单价，并比较
            {
                sql = jccsJ;
                stop = loadPriceRow(dbSQL, sql, typeid,
                        goodsid, unitid, unnumprice, unnumprice);
                if (stop) break;
            }

            pset.moveToNext();
        }
    }

    /**
     * Fallback cost. It reads one row of per-specification prices, then walks the role's cost
     * settings to pick one column. It takes the first positive value or, failing that, the last
     * value checked, and stores it divided by duiHuanLv.
     */
    private void fillCostPrice(String[] arrays, SQLiteDatabase dbSQL, BigDecimal usePrice)
    {
        String goodsid;
        String typeid;
        String unitid;
        String roleid;

        goodsid = arrays[1];
        typeid = arrays[2];
        unitid = arrays[3];
        roleid = arrays[9];

        String dLG = unitid; //我们默认要查询的定量规格编号为这个商品所选的单位
        BigDecimal duiHuanLv = usePrice;

        //先看看这个商品有没有设置'计量方式', 这个要取得一个单位ID
        Cursor c = dbSQL.rawQuery(context.getString(R.string.getCosPriceUnit), new String[]{goodsid, roleid});
        // A configured measuring unit replaces the line's unit and sets the divisor to 1.
        if (c.moveToFirst())
        {
            dLG = c.getString(0);
            duiHuanLv = BigDecimal.ONE;
        }
        c.close();

        //看看这个商品最后一次定量修改规格，先于要求查询的定量规格，有没有单品价格对照
        String sql93 = context.getString(R.string.bs66);
        Cursor cursor0 = dbSQL.rawQuery(sql93, new String[]{typeid, goodsid, dLG, goodsid, dLG});
        if (cursor0.moveToFirst())
        {
            String costprice = "0";

            List<String> costpbrice = new ArrayList<>();
            for (int i = 0; i < cursor0.getColumnCount(); i++)
            {
                costpbrice.add(cursor0.getString(i));
            }
            cursor0.close();

            // Dropping the first two columns shifts the list, so list index k holds query column k
            // + 2.
            costpbrice.remove(0);
            costpbrice.remove(0);
            //现在把最后一次某规格修改后的单价拿到手上了。先看看当前商品有没有设置最新对照前面的对照字段
            String costPriceSql = context.getString(R.string.getCosPriceSet);
            Cursor pset = dbSQL.rawQuery(costPriceSql, new String[]{roleid});

            if (pset.moveToFirst())
            {
                while (!pset.isAfterLast())
                {
                    String rolename = pset.getString(0);
                    // The name is cut to its last five chars only when it is longer than five.
                    if (rolename.length() > 5)
                    {
                        rolename = rolename.substring(rolename.length() - 5);
                    }
                    int rolecode = AppUtil.toInt(rolename);
                    // Setting codes map to list indexes as follows: 1 uses 14, codes below 7 use
                    // code - 2 (so 3 uses 1), 7 uses 11, and higher codes use code - 3 (so 8 uses
                    // 5).
                    if (rolecode == 1)
                    {
                        costprice = costpbrice.get(14);
                    } else if (rolecode < 7)
                    {
                        costprice = costpbrice.get(rolecode - 2);
                    }
                    else if (rolecode == 7)
                    {
                        costprice = costpbrice.get(11);
                    } else
                    {
                        costprice = costpbrice.get(rolecode - 3);
                    }

                    double cost = AppUtil.toBigDecimal((Object) costprice).doubleValue();
                    if (cost > 0)
                    {
                        break;
                    } else
                    {
                        pset.moveToNext();
                        continue;
                    }
                }

                pset.close();
            }
            else
            {
                pset.close();
            }

            // Example: a cost of 30 with a divisor of 6 gives 5 at StringUtils.PRICE_SCALE, rounded
            // HALF_UP. A zero divisor makes this divide throw ArithmeticException.
            result.put("成本单价", AppUtil.toBigDecimal((Object) costprice).divide(duiHuanLv, StringUtils.PRICE_SCALE, RoundingMode.HALF_UP).toString());
        } else
        {
            cursor0.close();

            // Without a per-specification row, the cost is 0.
            result.put("成本单价", "0");
        }
    }

    /**
     * Runs one price query and reads its first row. When that row's 单价 is positive, it copies 单价
     * and 税率 into result and returns true, which tells callers to stop searching. Otherwise result
     * is left alone and false is returned.
     */
    private boolean loadPriceRow(SQLiteDatabase dbSQL, String sql, String... vals)
    {
        boolean stop = false;
        Cursor cursor = dbSQL.rawQuery(sql, vals);

        if (cursor.moveToFirst())
        {
            Map<String, String> row = new HashMap<>();
            String name, value;
            for (int i = 0, len = cursor.getColumnCount(); i < len; i++)
            {
                name = cursor.getColumnName(i);
                value = cursor.getString(i);
                row.put(name, value);
            }

            // A row without its own 折扣单价 gets one computed as 单价 times 折扣 over
            // StringUtils.HUNDRED, at PRICE_SCALE with rounding mode 4 (ROUND_HALF_UP).
            String key = "折扣单价";
            if (!row.containsKey(key))
            {
                row.put(key, AppUtil.toBigDecimal((Object) row.get("单价"))
                        .multiply(AppUtil.toBigDecimal((Object) row.get("折扣")))
                        .divide(StringUtils.HUNDRED, StringUtils.PRICE_SCALE, 4).toString());
            }

            if (AppUtil.toBigDecimal((Object) row.get("单价")).compareTo(BigDecimal.ZERO) > 0)//符合条件
            {
                stop = true;
                result.put("单价", row.get("单价"));
                result.put("税率", row.get("税率"));

                // A positive 折扣 already in result is kept and applied to the new 单价; otherwise the
                // row's 折扣 and 折扣单价 are taken over.
                if (AppUtil.toBigDecimal((Object) result.get("折扣")).doubleValue() > 0)
                {
                    result.put("折扣单价", AppUtil.toBigDecimal((Object) result.get("单价"))
                            .multiply(AppUtil.toBigDecimal((Object) result.get("折扣")))
                            .divide(StringUtils.HUNDRED, StringUtils.PRICE_SCALE, 4).toString());
                }
                else
                {
                    result.put("折扣", row.get("折扣"));
                    result.put("折扣单价", row.get("折扣单价"));
                }
            }
        }

        cursor.close();

        return stop;
    }
}
