-- Replaces the request handlers of the app's back-end server: one SQL text per request code (see Server.java).
-- A block starts with "-- @<code> [if=N:V] [json] [top=<column>] [err=<message>]"; its statements end with ";" at a line end
-- and run in one transaction; the rows of the last SELECT are the reply.
--   if=N:V    the block serves only calls whose argument N is V (the first block that serves a call answers it)
--   json      the first row is the whole reply object (no rows: {"success":0,"Result":err})
--   top=C     column C of the first row is also put at the top level of the reply
-- Parameters: ?1..?89 are the call's arguments after the code, in order (canonical integers and decimals bound as
-- numbers, everything else as text, missing ones as ''); ?90 account set id (UID's part after "/"), ?91 device uid,
-- ?92 platform code, ?93 this server's host:port, ?94 the request code (a block may serve several: "-- @16,17").
-- PAGE(?s,?p) stands for LIMIT ?s OFFSET (?p-1)*?s (page from 1). DAY(?d) is the date ?d (yyyy-MM-dd; '' = today);
-- SINCE(?d,?i) is the first day of the period ?i ending on DAY(?d): 0 that day, 1 its week (from Monday), 2 month, 3 quarter.

-- ===== start-up, licence, login =====
-- accounts for a device and a phone number or identification code
-- @ztlist
SELECT 帐套名称, 帐套标识, Version, 版本, 密码, isBS, httpurl FROM ZTlist
WHERE ?2 <> '' AND (',' || 授权手机 || ',' LIKE '%,' || ?2 || ',%' OR 识别码 = ?2) ORDER BY 帐套标识;

-- the licence: the stored expiry date lies in the past, so Day is negative (always refused)
-- @outtime json err=帐套不存在
SELECT 1 AS success, Version AS CSVersion, CAST(julianday(到期日期) - julianday(date('now', 'localtime')) AS INTEGER) AS Day,
 到期日期 AS LastTime FROM ZTlist WHERE 帐套标识 = ?90;

-- -- @checkadd: args: host:port being checked
-- @checkadd json
SELECT CASE WHEN count(*) > 0 THEN 1 ELSE 0 END AS success,
 CASE WHEN count(*) > 0 THEN '服务器连接成功，可用账套' || count(*) || '个' ELSE '服务器没有可用的账套' END AS Result FROM ZTlist;

-- refresh authorization
-- @1000 json err=帐套不存在
SELECT 1 AS success, CASE WHEN 到期日期 < date('now', 'localtime') THEN '授权已于' || 到期日期 || '到期，请联系服务商续费'
 ELSE '授权有效期至' || 到期日期 END AS Result FROM ZTlist WHERE 帐套标识 = ?90;

-- login: user name, password, login version
-- @71 top=PTCODE
SELECT CASE WHEN u.UserID IS NULL THEN '用户名不存在' WHEN u.Password <> ?2 THEN '密码错误' WHEN u.停用 = 1 THEN '用户已停用'
 ELSE '登录成功' END AS 登录信息, CASE WHEN u.Password = ?2 THEN e.职员名称 ELSE '' END AS 职员名称, 'CM01' AS 产品标识,
 CASE WHEN u.Password = ?2 THEN u.UserID ELSE -1 END AS UserID, CASE WHEN u.Password = ?2 THEN u.职员ID ELSE -1 END AS 职员ID, coalesce((SELECT PTCODE FROM ZTlist WHERE 帐套标识 = ?90), '') AS PTCODE
FROM (SELECT 1) LEFT JOIN UserList u ON lower(u.UserName) = lower(?1) AND u.bDel = 0 LEFT JOIN Employees e ON e.职员ID = u.职员ID;

-- is the account set itself password-protected (Login then leaves the saved account out): Ztname
-- @109
SELECT CASE WHEN 密码 <> '' THEN 1 ELSE 0 END AS 密码 FROM ZTlist WHERE 帐套标识 = ?1;

-- offline database key
-- @103
SELECT 帐套标识 || '{' || ?91 || '}' AS KEY FROM ZTlist WHERE 帐套标识 = ?90;

-- company and print settings: keyword
-- @104
SELECT Content, IfAllow FROM companyinfo WHERE Content LIKE '%' || ?1 || '%' OR IfAllow LIKE '%' || ?1 || '%' ORDER BY rowid;

-- server date
-- @86
SELECT date('now', 'localtime') AS 服务器日期;

-- ===== permissions =====
-- menu permissions: uid
-- @85
SELECT 权限项, 权限 FROM UserPower WHERE UserID = ?1 ORDER BY rowid;

-- bill-module permissions: uid
-- @81
SELECT 权限项, 权限, 单据类型ID FROM UserModule WHERE UserID = ?1 ORDER BY rowid;

-- info-type permission: uid, 往来单位|商品信息, 1 view|2 edit
-- @83
SELECT CASE WHEN ?3 NOT IN (1, 2) THEN -1 WHEN ?2 NOT IN ('往来单位', '商品信息') THEN -2
 ELSE coalesce((SELECT 权限 FROM UserPower WHERE UserID = ?1 AND 权限项 = ?2 || CASE ?3 WHEN 1 THEN '查看' ELSE '编辑' END), 0) END AS 权限;

-- per-bill-type config and the user's bill rights (单据复制, 删除草稿, 打印未过账 …): orderTypeId, uid
-- @95
SELECT 权限项, 权限, 值 FROM (SELECT 1 AS k, 单据类型ID AS t, rowid AS r, 权限项, 权限, 值 FROM BillTypeConf WHERE 单据类型ID IN (0, ?1)
 UNION ALL SELECT 2, 单据类型ID, rowid, 权限项, 权限, 0 FROM UserModule WHERE UserID = ?2 AND 单据类型ID IN (0, ?1)) ORDER BY k, t, r;

-- system config: uid, orderTypeId
-- @97
SELECT 内容, 值, 密码 FROM SystemInformation ORDER BY rowid;

-- decimal places: uid
-- @78
SELECT 小数项目, 小数位数 FROM SystemDecimal ORDER BY 序号;

-- multi-level audit: orderTypeId
-- @299
SELECT 多级审核 FROM BillTypes WHERE 单据类型ID = ?1;

-- validate the default set: staff, department, customer, supplier, out-store, in-store, pay account, receive account, uid
-- @99
SELECT 1 AS 序号, coalesce((SELECT 职员ID FROM Employees WHERE 职员ID = ?1 AND 停用 = 0 AND bDel = 0), -1) AS 基本信息ID,
 coalesce((SELECT 职员名称 FROM Employees WHERE 职员ID = ?1), '') AS 名称
UNION ALL SELECT 2, coalesce((SELECT 部门ID FROM Departments WHERE 部门ID = ?2 AND 部门ID IN (SELECT 部门ID FROM DepartmentAuthorize WHERE UserID = ?9)), -1),
 coalesce((SELECT 部门名称 FROM Departments WHERE 部门ID = ?2), '')
UNION ALL SELECT 3, coalesce((SELECT 往来单位ID FROM Units WHERE 往来单位ID = ?3 AND 往来单位ID IN (SELECT 往来单位ID FROM UnitAuthorize WHERE UserID = ?9)), -1),
 coalesce((SELECT 名称 FROM Units WHERE 往来单位ID = ?3), '')
UNION ALL SELECT 4, coalesce((SELECT 往来单位ID FROM Units WHERE 往来单位ID = ?4 AND 往来单位ID IN (SELECT 往来单位ID FROM UnitAuthorize WHERE UserID = ?9)), -1),
 coalesce((SELECT 名称 FROM Units WHERE 往来单位ID = ?4), '')
UNION ALL SELECT 5, coalesce((SELECT 仓库ID FROM StorHouses WHERE 仓库ID = ?5 AND 仓库ID IN (SELECT 仓库ID FROM StorHouseAuthorize WHERE UserID = ?9)), -1),
 coalesce((SELECT 名称 FROM StorHouses WHERE 仓库ID = ?5), '')
UNION ALL SELECT 6, coalesce((SELECT 仓库ID FROM StorHouses WHERE 仓库ID = ?6 AND 仓库ID IN (SELECT 仓库ID FROM StorHouseAuthorize WHERE UserID = ?9)), -1),
 coalesce((SELECT 名称 FROM StorHouses WHERE 仓库ID = ?6), '')
UNION ALL SELECT 7, coalesce((SELECT 账户ID FROM CashBank WHERE 账户ID = ?7 AND 账户ID IN (SELECT 账户ID FROM CashBankAuthorize WHERE UserID = ?9)), -1),
 coalesce((SELECT 账户名称 FROM CashBank WHERE 账户ID = ?7), '')
UNION ALL SELECT 8, coalesce((SELECT 账户ID FROM CashBank WHERE 账户ID = ?8 AND 账户ID IN (SELECT 账户ID FROM CashBankAuthorize WHERE UserID = ?9)), -1),
 coalesce((SELECT 账户名称 FROM CashBank WHERE 账户ID = ?8), '');

-- ===== partners =====
-- partner list (Customer_Manage shows 2 名称, 3 类型, 4 联系人, 5 电话, 6 手机; a row is CustomerDetail's data): ps, pg, class id, keyword, uid
-- @10
SELECT * FROM PartnerCard p WHERE p.bDel = 0 AND (CAST(?3 AS INTEGER) <= 0 OR p.类别ID = ?3)
 AND (?4 = '' OR p.名称 LIKE '%' || ?4 || '%' OR p.编码 LIKE '%' || ?4 || '%' OR p.拼音 LIKE '%' || ?4 || '%' OR p.手机 LIKE '%' || ?4 || '%')
 AND p.s_ID IN (SELECT 往来单位ID FROM UnitAuthorize WHERE UserID = ?5)
ORDER BY p.s_ID PAGE(?1,?2);

-- receivable / payable balance of a partner (Salesreceive shows 1-6 by position): partnerId, uid
-- @11
SELECT u.往来单位ID, round(u.期初应付, 2) AS 期初应付, round(coalesce((SELECT sum(应付结算) FROM PartnerMoves m WHERE m.往来单位ID = u.往来单位ID), 0), 2) AS 已付,
 round(b.应付余额, 2) AS 应付余额, round(u.期初应收, 2) AS 期初应收,
 round(coalesce((SELECT sum(应收结算) FROM PartnerMoves m WHERE m.往来单位ID = u.往来单位ID), 0), 2) AS 已收, round(b.应收余额, 2) AS 应收余额
FROM Units u JOIN PartnerBalance b ON b.往来单位ID = u.往来单位ID WHERE u.往来单位ID = ?1
UNION ALL SELECT ?1, 0, 0, 0, 0, 0, 0 WHERE NOT EXISTS (SELECT 1 FROM Units WHERE 往来单位ID = ?1);

-- partner picker (Customer_Manage as picker shows 1 名称, 2 联系人, 3 电话, 6 类型, 7 手机; mode 2: classes): keyword, type 0 all / 3 customers / 4 suppliers, mode, class id, loadState, uid, ps, pg, includestop
-- @61 if=3:2
SELECT c.s_ID, c.名称, c.编码, c.上级ID, c.s_ID AS 往来单位ID FROM UnitClass c WHERE c.上级ID = CAST(?4 AS INTEGER) ORDER BY c.s_ID;

-- @61
SELECT u.往来单位ID, u.名称, u.联系人, u.电话, u.编码, u.地址, u.类型, u.手机, u.手机 AS 手机号码,
 coalesce((SELECT 地址 FROM UnitAddress a WHERE a.往来单位ID = u.往来单位ID ORDER BY s_ID LIMIT 1), u.地址) AS 联系人地址,
 round(max(b.应收余额, 0), 2) AS 此前应收, round(max(b.应付余额, 0), 2) AS 此前应付, round(b.预收余额, 2) AS 此前预收, round(b.预付余额, 2) AS 此前预付,
 CASE WHEN u.结算单位ID > 0 THEN u.结算单位ID ELSE u.往来单位ID END AS 结算单位ID,
 coalesce((SELECT 名称 FROM Units s WHERE s.往来单位ID = u.结算单位ID), u.名称) AS 结算单位名称,
 u.对口联系人ID, coalesce(e.职员名称, '') AS 对口联系人, coalesce(e.部门ID, 0) AS 对口联系人部门ID, coalesce(d.部门名称, '') AS 对口联系人部门,
 u.应收应付结账期, u.每月结账日, u.售价等级, u.进价等级,
 u.对口联系人ID AS 业务员ID, coalesce(e.职员名称, '') AS 业务员名称, coalesce(e.手机号, '') AS 业务员手机号, coalesce(e.联系电话, '') AS 业务员电话
 FROM Units u JOIN PartnerBalance b ON b.往来单位ID = u.往来单位ID LEFT JOIN Employees e ON e.职员ID = u.对口联系人ID
 LEFT JOIN Departments d ON d.部门ID = e.部门ID
 WHERE u.bDel = 0 AND (CAST(?9 AS INTEGER) = 1 OR u.停用 = 0)
 AND (CAST(?2 AS INTEGER) NOT IN (3, 4) OR u.类型 = '两者都是' OR u.类型 = CASE CAST(?2 AS INTEGER) WHEN 3 THEN '客户' ELSE '供应商' END)
 AND (CAST(?4 AS INTEGER) <= 0 OR u.类别ID = ?4)
 AND (?1 = '' OR u.名称 LIKE '%' || ?1 || '%' OR u.编码 LIKE '%' || ?1 || '%' OR u.拼音 LIKE '%' || ?1 || '%' OR u.手机 LIKE '%' || ?1 || '%')
 AND u.往来单位ID IN (SELECT 往来单位ID FROM UnitAuthorize WHERE UserID = ?6)
 ORDER BY u.往来单位ID PAGE(?7,?8);

-- partner category tree: 20, 0, uid
-- @77
SELECT s_ID, 名称, 编码, 上级ID FROM UnitClass ORDER BY s_ID;

-- create or edit a partner: no, name, type, class id, in-price level, in-rate, out-price level, out-rate, contact, tel, address,
-- delivery address, postcode, delivery contact, delivery tel, record id (-1 new), mobile, delivery mobile, pinyin
-- @73
CREATE TEMP TABLE IF NOT EXISTS r73(id INTEGER, mess TEXT);
DELETE FROM temp.r73;
INSERT INTO temp.r73 SELECT CASE WHEN CAST(?16 AS INTEGER) > 0 THEN ?16 ELSE 0 END,
 CASE WHEN ?2 = '' THEN '失败：名称不能为空' WHEN EXISTS (SELECT 1 FROM Units WHERE 名称 = ?2 AND bDel = 0 AND 往来单位ID <> CAST(?16 AS INTEGER))
  THEN '失败：名称已存在' WHEN CAST(?16 AS INTEGER) > 0 AND NOT EXISTS (SELECT 1 FROM Units WHERE 往来单位ID = ?16) THEN '失败：往来单位不存在'
  ELSE '成功' END;
INSERT INTO Units(编码, 名称, 拼音, 类型, 类别ID, 进价等级, 进价比率, 售价等级, 售价比率, 联系人, 电话, 地址, 邮编, 手机)
 SELECT ?1, ?2, ?19, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?13, ?17 FROM temp.r73 WHERE id = 0 AND mess = '成功';
UPDATE temp.r73 SET id = last_insert_rowid() WHERE id = 0 AND mess = '成功';
INSERT INTO UnitAuthorize SELECT u.UserID, r.id FROM UserList u, temp.r73 r WHERE CAST(?16 AS INTEGER) <= 0 AND r.mess = '成功';
UPDATE Units SET 编码 = ?1, 名称 = ?2, 拼音 = ?19, 类型 = ?3, 类别ID = ?4, 进价等级 = ?5, 进价比率 = ?6, 售价等级 = ?7, 售价比率 = ?8,
 联系人 = ?9, 电话 = ?10, 地址 = ?11, 邮编 = ?13, 手机 = ?17, editTime = CAST(unixepoch('subsec')*1000 AS INTEGER)
 WHERE 往来单位ID = ?16 AND (SELECT mess FROM temp.r73) = '成功';
INSERT INTO UnitAddress(往来单位ID, 地址, 联系人, 手机, 联系电话, 邮编) SELECT r.id, ?12, ?14, ?18, ?15, ?13 FROM temp.r73 r
 WHERE r.mess = '成功' AND ?12 <> '' AND NOT EXISTS (SELECT 1 FROM UnitAddress a WHERE a.往来单位ID = r.id AND a.地址 = ?12);
SELECT id AS 往来单位ID, mess AS 结果 FROM temp.r73;

-- partner detail (as the partner list, 10): id
-- @87
SELECT * FROM PartnerCard WHERE s_ID = ?1;

-- delivery addresses: 20, pg, partner id
-- @107
SELECT 地址, 联系人, 手机, 联系电话, 邮编 FROM UnitAddress WHERE 往来单位ID = ?3 ORDER BY s_ID PAGE(?1,?2);

-- ===== staff, departments, warehouses, accounts =====
-- warehouse picker: keyword, mode, parent id, page, uid, ps, pg, includestop, in-or-out
-- @62
SELECT s.仓库ID, s.名称, s.仓库编码, s.上级ID FROM StorHouses s WHERE s.bDel = 0 AND (CAST(?8 AS INTEGER) = 1 OR s.停用 = 0)
 AND (?2 <> 2 OR s.上级ID = CAST(?3 AS INTEGER))
 AND (?1 = '' OR s.名称 LIKE '%' || ?1 || '%' OR s.仓库编码 LIKE '%' || ?1 || '%' OR s.拼音 LIKE '%' || ?1 || '%')
 AND s.仓库ID IN (SELECT 仓库ID FROM StorHouseAuthorize WHERE UserID = ?5)
ORDER BY s.仓库ID PAGE(?6,?7);

-- staff picker: keyword, mode, department id, page, uid, ps, pg, haspermiss, includestop
-- @63
SELECT e.职员ID, e.职员名称 AS 职员信息, e.手机号, e.联系电话, e.职员编码, e.部门ID, coalesce(d.部门名称, '') AS 部门名称
FROM Employees e LEFT JOIN Departments d ON d.部门ID = e.部门ID
WHERE e.bDel = 0 AND (CAST(?9 AS INTEGER) = 1 OR e.停用 = 0) AND (CAST(?3 AS INTEGER) <= 0 OR e.部门ID = ?3)
 AND (?1 = '' OR e.职员名称 LIKE '%' || ?1 || '%' OR e.职员编码 LIKE '%' || ?1 || '%' OR e.拼音 LIKE '%' || ?1 || '%' OR e.手机号 LIKE '%' || ?1 || '%')
 AND (CAST(?8 AS INTEGER) = 0 OR e.部门ID IN (SELECT 部门ID FROM DepartmentAuthorize WHERE UserID = ?5))
ORDER BY e.职员ID PAGE(?6,?7);

-- department picker: keyword, parent id, mode, page, uid, ps, pg, includestop (EDchoiceActivility shows columns 1, 2 and 4,
-- the drawer column 2 and takes the id from column 0; its callers read s_ID and 部门名称)
-- @64
SELECT d.部门ID AS s_ID, d.部门编码, d.部门名称, d.上级ID, coalesce((SELECT p.部门名称 FROM Departments p WHERE p.部门ID = d.上级ID), '') AS 上级部门
FROM Departments d WHERE d.bDel = 0 AND (CAST(?8 AS INTEGER) = 1 OR d.停用 = 0)
 AND (?3 <> 2 OR d.上级ID = CAST(?2 AS INTEGER))
 AND (?1 = '' OR d.部门名称 LIKE '%' || ?1 || '%' OR d.部门编码 LIKE '%' || ?1 || '%')
 AND d.部门ID IN (SELECT 部门ID FROM DepartmentAuthorize WHERE UserID = ?5)
ORDER BY d.部门ID PAGE(?6,?7);

-- cash/bank accounts for a bill: orderType, 1 receive / other pay, partner id, uid
-- @75
SELECT a.账户ID, a.账户名称, a.账户编码, a.账户类型,
 round(a.期初余额 + coalesce((SELECT sum(CASE WHEN t.应付系数 > 0 OR b.单据类型ID = 4 THEN -b.收付款金额 ELSE b.收付款金额 END)
  FROM Bills b JOIN BillTypes t ON t.单据类型ID = b.单据类型ID WHERE b.账户ID = a.账户ID AND b.单据状态 = 1), 0), 2) AS 余额
FROM CashBank a WHERE a.bDel = 0 AND a.停用 = 0 AND (CASE WHEN CAST(?2 AS INTEGER) = 1 THEN a.收款 ELSE a.付款 END) = 1
 AND a.账户ID IN (SELECT 账户ID FROM CashBankAuthorize WHERE UserID = ?4)
ORDER BY a.账户ID;

-- account picker: ps, pg, orderType, uid
-- @98
SELECT a.账户ID, a.账户名称, a.账户编码, a.账户类型 FROM CashBank a WHERE a.bDel = 0 AND a.停用 = 0
 AND a.账户ID IN (SELECT 账户ID FROM CashBankAuthorize WHERE UserID = ?4) ORDER BY a.账户ID PAGE(?1,?2);

-- receivable statement of a customer, the detail of the ledger 54 (Daily_Pay_In_ItemDetail type 13, OrderItemAdapter 13: 0-3 text,
-- 4 and 5 summed, 6 the running balance): partner id, period (0 all up to the date), bill no, bill type (-1 all), uid, date
-- @79
WITH d AS (SELECT CASE WHEN CAST(?2 AS INTEGER) > 0 THEN SINCE(?6,?2) ELSE '' END AS 起),
 m AS (SELECT x.*, t.单据类型 FROM PartnerMoves x JOIN BillTypes t ON t.单据类型ID = x.单据类型ID
  WHERE x.往来单位ID = ?1 AND (x.应收发生 <> 0 OR x.应收结算 <> 0) AND x.单据日期 <= DAY(?6)),
 o AS (SELECT coalesce((SELECT 期初应收 FROM Units WHERE 往来单位ID = ?1), 0) + coalesce((SELECT sum(应收发生 - 应收结算) FROM m, d
  WHERE m.单据日期 < d.起), 0) AS 额)
SELECT 单据日期, 单据编号, 单据类型, 摘要, 应收增加, 收款金额, 余额 FROM (
 SELECT '' AS 单据日期, '期初余额' AS 单据编号, '' AS 单据类型, '' AS 摘要, 0 AS 应收增加, 0 AS 收款金额, round(额, 2) AS 余额, 0 AS 单据ID FROM o
 UNION ALL SELECT m.单据日期, m.单据编号, m.单据类型, m.摘要, round(m.应收发生, 2), round(m.应收结算, 2),
  round(o.额 + sum(m.应收发生 - m.应收结算) OVER (ORDER BY m.单据日期, m.单据ID), 2), m.单据ID
 FROM m, o, d WHERE m.单据日期 >= d.起 AND (?3 = '' OR m.单据编号 LIKE '%' || ?3 || '%') AND (?4 = '' OR CAST(?4 AS INTEGER) < 0 OR m.单据类型ID = ?4))
ORDER BY 单据日期, 单据ID;

-- ===== goods =====
-- goods list (GoodsListAdapter shows 2 name, 4 unit, 5 and 6 labelled, 7 price, 8 stock, 9 available by position and 状态; 1 is the
-- quantity that hides goods out of stock): ps, pg, class id, filter, uid, query mode
-- @12
SELECT p.商品ID AS s_ID, coalesce(k.数量, 0) AS 数量, p.名称 AS 商品名称, p.商品编码, a.单位名称 AS 单位, p.型号, p.规格, a.最近售价,
 round(coalesce(k.数量, 0), 4) AS 库存数量, round(coalesce(k.数量, 0), 4) AS 可用数量, a.条码, a.零售价,
 CASE WHEN p.停用 = 0 THEN '正常' ELSE '停用' END AS 状态, '' AS 产地
FROM products p LEFT JOIN ProdAddition a ON a.prod_id = p.商品ID AND a.dwid = p.基本单位ID LEFT JOIN GoodsStock k ON k.商品ID = p.商品ID
WHERE p.bDel = 0 AND (CAST(?3 AS INTEGER) <= 0 OR p.类别ID = ?3)
 AND (?4 = '' OR p.名称 LIKE '%' || ?4 || '%' OR p.商品编码 LIKE '%' || ?4 || '%' OR p.拼音 LIKE '%' || ?4 || '%'
  OR EXISTS (SELECT 1 FROM ProductBarCode c WHERE c.商品ID = p.商品ID AND c.条码 = ?4))
 AND p.商品ID IN (SELECT 商品ID FROM ProductAuthorize WHERE UserID = ?5)
ORDER BY p.商品ID PAGE(?1,?2);

-- goods detail (GoodsDescription shows 2 编码, 3 名称, 5 单位, 6-13 attributes, 14-18 prices of the base unit, 19 description by
-- position; its edit form, GoodsAddActivity, reads the rest by name): goods id
-- @13
SELECT p.商品ID, p.类别ID AS 父类ID, p.商品编码 AS 编码, p.名称, p.拼音 AS 助记码, a.单位名称 AS 单位, p.规格, p.型号, '' AS 品牌, '' AS 产地,
 p.保质期, '' AS 自定义项1, '' AS 自定义项2, '' AS 自定义项3, a.最近售价 AS 商品最近售价, a.最近进价 AS 商品最近进价, a.最低售价 AS 商品最低售价,
 a.零售价 AS 商品零售价, a.会员价 AS 商品会员价, coalesce(p.别名, '') AS 备注, coalesce(p.别名, '') AS 别名, p.成本算法, a.零售价, a.条码,
 coalesce(c.名称, '') AS 父类名称, coalesce(x1.dwid, 0) AS 辅助单位1ID, coalesce(x1.单位名称, '') AS 辅助单位1名称, coalesce(x1.换算率, 0) AS 辅助单位1换算率,
 coalesce(x1.零售价, 0) AS 辅助单位1零售价, coalesce(x1.条码, '') AS 辅助单位1条码, coalesce(x2.dwid, 0) AS 辅助单位2ID,
 coalesce(x2.单位名称, '') AS 辅助单位2名称, coalesce(x2.换算率, 0) AS 辅助单位2换算率, coalesce(x2.零售价, 0) AS 辅助单位2零售价, coalesce(x2.条码, '') AS 辅助单位2条码
FROM products p JOIN ProdAddition a ON a.prod_id = p.商品ID AND a.dwid = p.基本单位ID LEFT JOIN GoodsClass c ON c.s_ID = p.类别ID
 LEFT JOIN ProdAddition x1 ON x1.prod_id = p.商品ID AND x1.dwid = (SELECT dwid FROM ProdAddition WHERE prod_id = p.商品ID AND dwid <> p.基本单位ID
  ORDER BY 换算率, dwid LIMIT 1)
 LEFT JOIN ProdAddition x2 ON x2.prod_id = p.商品ID AND x2.dwid = (SELECT dwid FROM ProdAddition WHERE prod_id = p.商品ID AND dwid <> p.基本单位ID
  ORDER BY 换算率, dwid LIMIT 1 OFFSET 1)
WHERE p.商品ID = ?1;

-- goods category tree (GoodsAddActivity takes the picked class's 商品名称 and s_ID): 20, 0, uid, parent id
-- @76
SELECT s_ID, 名称 AS 商品名称, 编码, 上级ID FROM GoodsClass WHERE ?4 = '' OR 上级ID = CAST(?4 AS INTEGER) ORDER BY s_ID;

-- goods with unit, price and stock (mode 2: category tree, NowStockList's drawer filters by its s_fullid): filter, partner id, store id, 1, 1, mode, parent id, flag, outorin,
-- uid, ps, pg, includestop, goods id
-- @60 if=6:2
SELECT c.s_ID AS 商品ID, c.编码 AS 商品编码, c.上级ID, (SELECT count(*) FROM GoodsClass k WHERE k.上级ID = c.s_ID) AS 子类数, c.名称,
 CAST(c.s_ID AS TEXT) AS s_fullid
FROM GoodsClass c WHERE c.上级ID = CAST(?7 AS INTEGER) ORDER BY c.s_ID;

-- @60
SELECT p.商品ID, p.商品编码, p.名称, p.规格, p.型号, a.dwid AS 单位ID, a.单位名称, a.换算率 AS 单位换算率, a.换算率,
 CASE WHEN CAST(?9 AS INTEGER) = 0 THEN a.最近进价 ELSE a.零售价 END AS 单价, a.条码, p.保质期, p.成本算法, '' AS 批号,
 round(coalesce(k.数量, 0) / a.换算率, 4) AS 库存数量, round(coalesce(k.数量, 0) / a.换算率, 4) AS 可用数量,
 round(coalesce(k.数量, 0) / a.换算率, 4) AS 可用库存数量, round(coalesce(k.成本, 0) * a.换算率, 4) AS 成本单价, round(coalesce(k.成本, 0) * a.换算率, 4) AS 成本价
 FROM products p JOIN ProdAddition a ON a.prod_id = p.商品ID AND a.bDel = 0
 LEFT JOIN (SELECT 商品ID, sum(数量) AS 数量, CASE WHEN sum(数量) > 0 THEN sum(数量 * 成本单价) / sum(数量) ELSE max(成本单价) END AS 成本
  FROM StorageInfo WHERE CAST(?3 AS INTEGER) <= 0 OR 仓库ID = ?3 GROUP BY 商品ID) k ON k.商品ID = p.商品ID
 WHERE p.bDel = 0 AND (CAST(?13 AS INTEGER) = 1 OR p.停用 = 0)
 AND (CASE WHEN CAST(?14 AS INTEGER) > 0 THEN p.商品ID = ?14 ELSE a.dwid = p.基本单位ID END)
 AND (CAST(?7 AS INTEGER) <= 0 OR p.类别ID = ?7)
 AND (?1 = '' OR p.名称 LIKE '%' || ?1 || '%' OR p.商品编码 LIKE '%' || ?1 || '%' OR p.拼音 LIKE '%' || ?1 || '%' OR a.条码 = ?1
  OR p.规格 LIKE '%' || ?1 || '%')
 AND p.商品ID IN (SELECT 商品ID FROM ProductAuthorize WHERE UserID = ?10)
 ORDER BY p.商品ID, a.换算率 PAGE(?11,?12);

-- units and batches of a goods in stock: goods id, partner id, store id, 1, 1, uid, orderType, outorin, batch, date, cost
-- @65
SELECT a.dwid AS 单位ID, a.单位名称, a.换算率, a.条码, s.批号 AS batchno, s.出厂日期 AS outtime, s.保质期截止日期,
 round(s.数量 / a.换算率, 4) AS 库存数量, round(s.成本单价 * a.换算率, 4) AS 成本单价
FROM ProdAddition a JOIN StorageInfo s ON s.商品ID = a.prod_id AND (CAST(?3 AS INTEGER) <= 0 OR s.仓库ID = ?3)
WHERE a.prod_id = ?1 AND a.bDel = 0 AND (?9 = '' OR s.批号 = ?9) ORDER BY a.换算率, s.批号;

-- price list of a goods unit: goods id, unit id, uid, store id, orderType
-- @66
SELECT a.最近进价 AS 商品最近进价, '零售价' AS 价格名称, a.零售价 AS 价格 FROM ProdAddition a WHERE a.prod_id = ?1 AND a.dwid = ?2
UNION ALL SELECT a.最近进价, '批发价', a.批发价 FROM ProdAddition a WHERE a.prod_id = ?1 AND a.dwid = ?2
UNION ALL SELECT a.最近进价, '会员价', a.会员价 FROM ProdAddition a WHERE a.prod_id = ?1 AND a.dwid = ?2
UNION ALL SELECT a.最近进价, '最低售价', a.最低售价 FROM ProdAddition a WHERE a.prod_id = ?1 AND a.dwid = ?2
UNION ALL SELECT a.最近进价, '最近售价', a.最近售价 FROM ProdAddition a WHERE a.prod_id = ?1 AND a.dwid = ?2
UNION ALL SELECT a.最近进价, '进价', a.进价 FROM ProdAddition a WHERE a.prod_id = ?1 AND a.dwid = ?2
UNION ALL SELECT (SELECT 最近进价 FROM ProdAddition WHERE prod_id = ?1 AND dwid = ?2), '门店价', p.单价 FROM ProductStorePrice p
 WHERE p.商品ID = ?1 AND p.单位ID = ?2 AND p.仓库ID = ?4 AND p.bDel = 0;

-- barcode or code lookup (inspection matches a scan to a bill line by 商品ID, 单位ID and 条码): code, partner id, store id, 1, 1,
-- uid, outorin
-- @80
SELECT p.商品ID, p.名称, p.商品编码, p.规格, a.dwid AS 单位ID, a.单位名称, a.换算率, p.成本算法, b.dwid AS 基本单位ID, b.单位名称 AS 基本单位名称,
 b.条码 AS 基本单位条码, CASE WHEN CAST(?7 AS INTEGER) = 0 THEN a.最近进价 ELSE a.零售价 END AS 单价, coalesce(a.条码, '') AS 条码
FROM products p JOIN ProdAddition a ON a.prod_id = p.商品ID JOIN ProdAddition b ON b.prod_id = p.商品ID AND b.dwid = p.基本单位ID
WHERE p.bDel = 0 AND (a.条码 = ?1 OR (p.商品编码 = ?1 AND a.dwid = p.基本单位ID)
 OR a.dwid = (SELECT 单位ID FROM ProductBarCode c WHERE c.商品ID = p.商品ID AND c.条码 = ?1))
GROUP BY p.商品ID, a.dwid ORDER BY p.商品ID;

-- batches in stock: goods id, store id, date, uid, ps, pg
-- @90
SELECT s.批号, s.保质期截止日期 AS 保质期, s.出厂日期, round(s.数量, 4) AS 可用数量, round(s.数量, 4) AS 库存数量, 1 AS 换算率,
 CASE WHEN s.保质期截止日期 <> '' THEN CAST(julianday(s.保质期截止日期) - julianday(coalesce(nullif(?3, ''), date('now', 'localtime'))) AS INTEGER) ELSE '' END AS 有效天数,
 round(s.数量, 4) AS 实际数量, round(s.成本单价, 4) AS 成本单价
FROM StorageInfo s WHERE s.商品ID = ?1 AND (CAST(?2 AS INTEGER) <= 0 OR s.仓库ID = ?2) AND s.bDel = 0 AND s.数量 <> 0
ORDER BY s.保质期截止日期, s.批号 PAGE(?5,?6);

-- current stock (NowStockList shows 1 code, 2 name, 3 and 4 labelled, 5 available and 6 stock, each followed by the unit 7 / 8, by
-- position; 现存量合计 and 可用量合计 are the totals of all rows): search, store name, uid, ps, pg, filter bits (show zero, negative,
-- stopped goods), class id (s_fullid), unit kind (0 base unit, 1 and 2 the next larger units)
-- @91
SELECT p.商品ID, p.商品编码, p.名称 AS 商品名称, p.型号, p.规格, round(sum(s.数量) / a.换算率, 4) AS 可用数量, round(sum(s.数量) / a.换算率, 4) AS 现存数量,
 a.单位名称 AS 单位, a.单位名称 AS 库存单位, round(sum(sum(s.数量) / a.换算率) OVER (), 4) AS 现存量合计,
 round(sum(sum(s.数量) / a.换算率) OVER (), 4) AS 可用量合计, round(sum(s.数量 * s.成本单价), 2) AS 库存金额, p.名称 AS goodsname,
 coalesce(nullif(?2, ''), '全部仓库') AS stockname, CAST(p.类别ID AS TEXT) AS s_fullid
FROM products p JOIN ProdAddition a ON a.prod_id = p.商品ID AND a.dwid = coalesce((SELECT x.dwid FROM ProdAddition x WHERE x.prod_id = p.商品ID
  ORDER BY x.换算率, x.dwid LIMIT 1 OFFSET CAST(?8 AS INTEGER)), p.基本单位ID)
 JOIN StorageInfo s ON s.商品ID = p.商品ID AND s.bDel = 0 JOIN StorHouses h ON h.仓库ID = s.仓库ID
WHERE p.bDel = 0 AND (?2 = '' OR h.名称 = ?2) AND (?1 = '' OR p.名称 LIKE '%' || ?1 || '%' OR p.商品编码 LIKE '%' || ?1 || '%' OR a.条码 = ?1)
 AND (?7 = '' OR CAST(p.类别ID AS TEXT) = CAST(?7 AS TEXT)) AND h.仓库ID IN (SELECT 仓库ID FROM StorHouseAuthorize WHERE UserID = ?3)
 AND (substr(?6, 3, 1) = '1' OR p.停用 = 0)
GROUP BY p.商品ID HAVING (substr(?6, 1, 1) = '1' OR sum(s.数量) <> 0) AND (substr(?6, 2, 1) = '1' OR sum(s.数量) >= 0)
ORDER BY p.商品ID PAGE(?4,?5);

-- stock of a goods per warehouse (StockAdapter shows 1 仓库, 2 可用数量, 3 库存数量 by position and 单位):
-- goods id, uid, ps, pg, unit kind (as 91)
-- @92
SELECT h.仓库ID, h.名称 AS 仓库, round(sum(s.数量) / a.换算率, 4) AS 可用数量, round(sum(s.数量) / a.换算率, 4) AS 库存数量, a.单位名称 AS 单位,
 round(sum(s.数量 * s.成本单价), 2) AS 库存金额
FROM StorageInfo s JOIN StorHouses h ON h.仓库ID = s.仓库ID JOIN products p ON p.商品ID = s.商品ID
 JOIN ProdAddition a ON a.prod_id = s.商品ID AND a.dwid = coalesce((SELECT x.dwid FROM ProdAddition x WHERE x.prod_id = s.商品ID
  ORDER BY x.换算率, x.dwid LIMIT 1 OFFSET CAST(?5 AS INTEGER)), p.基本单位ID)
WHERE s.商品ID = ?1 AND s.bDel = 0 AND h.仓库ID IN (SELECT 仓库ID FROM StorHouseAuthorize WHERE UserID = ?2)
GROUP BY h.仓库ID ORDER BY h.仓库ID PAGE(?3,?4);

-- sales details, one row per goods line of the posted sales (DocumentDetailAdapter reads its columns by name; returns count
-- negative): bill no, goods (name, or the goods id a scan gives), partner, store, staff, start, end, uid, ps, pg
-- @93
SELECT g.单据日期, g.单据编号, t.单据类型, coalesce(u.名称, '') AS 往来单位, coalesce(h.名称, '') AS 仓库, p.名称 AS 商品名称, p.商品编码, p.规格, p.型号,
 round(CASE WHEN g.赠品 = 0 THEN g.数量 ELSE 0 END, 4) AS 数量, round(CASE WHEN g.赠品 <> 0 THEN g.数量 ELSE 0 END, 4) AS 赠送数量, l.单价, l.折后单价,
 l.折扣, round(g.金额, 2) AS 金额, round(g.成本, 2) AS 销售成本, round(g.金额 - g.成本, 2) AS 毛利, coalesce(e.职员名称, '') AS 职员信息
FROM GoodsFlow g JOIN BillLines l ON l.ListID = g.ListID JOIN BillTypes t ON t.单据类型ID = g.单据类型ID JOIN products p ON p.商品ID = g.商品ID
 LEFT JOIN Employees e ON e.职员ID = g.经手人ID LEFT JOIN Units u ON u.往来单位ID = g.往来单位ID LEFT JOIN StorHouses h ON h.仓库ID = g.仓库ID
WHERE g.类 = '销售' AND (?1 = '' OR g.单据编号 LIKE '%' || ?1 || '%') AND (?2 = '' OR p.名称 LIKE '%' || ?2 || '%' OR CAST(p.商品ID AS TEXT) = ?2)
 AND (?3 = '' OR u.名称 LIKE '%' || ?3 || '%') AND (?4 = '' OR h.名称 LIKE '%' || ?4 || '%') AND (?5 = '' OR e.职员名称 LIKE '%' || ?5 || '%')
 AND (?6 = '' OR g.单据日期 >= ?6) AND (?7 = '' OR g.单据日期 <= ?7)
ORDER BY g.单据日期, g.单据ID, g.ListID PAGE(?9,?10);

-- price and cost of a line: orderType, goods, partner, unit, store, staff, price rate, date, uid, outorin, card no, department, qty
-- @94
WITH a AS (SELECT * FROM ProdAddition WHERE prod_id = ?2 AND dwid = ?4),
 u AS (SELECT * FROM Units WHERE 往来单位ID = ?3), c AS (SELECT * FROM VipCards WHERE 卡号 = ?11 AND ?11 <> '' AND 状态 = 1),
 sp AS (SELECT min(l.特价) AS 特价 FROM TJSalesAdvList l JOIN TJSalesAdv v ON v.促销ID = l.促销ID
  WHERE l.商品ID = ?2 AND l.单位ID = ?4 AND l.bDel = 0 AND v.停用 = 0 AND coalesce(nullif(?8, ''), date('now', 'localtime')) BETWEEN v.开始日期 AND v.结束日期
  AND (NOT EXISTS (SELECT 1 FROM TJSalesAdvUnits x WHERE x.促销ID = v.促销ID) OR EXISTS (SELECT 1 FROM TJSalesAdvUnits x WHERE x.促销ID = v.促销ID AND x.往来单位ID = ?3))
  AND (NOT EXISTS (SELECT 1 FROM TJStorHouse x WHERE x.促销ID = v.促销ID) OR EXISTS (SELECT 1 FROM TJStorHouse x WHERE x.促销ID = v.促销ID AND x.仓库ID = ?5))),
 q AS (SELECT 单价 FROM QuotePriceLogInfo WHERE 往来单位ID = ?3 AND 商品ID = ?2 AND 单位ID = ?4 AND bDel = 0
  AND coalesce(nullif(?8, ''), date('now', 'localtime')) BETWEEN 开始日期 AND 结束日期 ORDER BY s_ID DESC LIMIT 1),
 base AS (SELECT CASE WHEN ?1 IN (0, 5) THEN coalesce((SELECT 单价 FROM UnitPricelogInfo WHERE 往来单位ID = ?3 AND 商品ID = ?2 AND 单位ID = ?4 AND 单据类型ID = ?1), a.最近进价, a.进价)
  ELSE coalesce((SELECT 单价 FROM q), (SELECT 会员价 FROM a WHERE EXISTS (SELECT 1 FROM c)),
   CASE (SELECT 售价等级 FROM u) WHEN 2 THEN a.批发价 WHEN 3 THEN a.会员价 ELSE a.零售价 END) END AS 单价,
  CASE WHEN ?1 IN (0, 5) THEN 100 ELSE coalesce((SELECT d.折扣 FROM VIPCardProddis d, c WHERE d.CardType_ID = c.CardType_ID AND d.商品ID = ?2),
   (SELECT 通用折扣率 FROM c), 100) END AS 折扣
  FROM a)
SELECT base.单价, base.折扣, round(base.单价 * base.折扣 / 100, 4) AS 折扣单价,
 CASE WHEN ?1 NOT IN (0, 5) AND (SELECT 特价 FROM sp) IS NOT NULL THEN (SELECT 特价 FROM sp) ELSE round(base.单价 * base.折扣 / 100, 4) END AS 折后单价,
 (SELECT 税率 FROM products WHERE 商品ID = ?2) AS 税率, CASE WHEN ?1 NOT IN (0, 5) AND (SELECT 特价 FROM sp) IS NOT NULL THEN '特价' ELSE '' END AS 特价,
 round(coalesce((SELECT CASE WHEN sum(数量) > 0 THEN sum(数量 * 成本单价) / sum(数量) ELSE max(成本单价) END FROM StorageInfo
  WHERE 商品ID = ?2 AND (CAST(?5 AS INTEGER) <= 0 OR 仓库ID = ?5)), 0) * (SELECT 换算率 FROM a), 4) AS 成本单价
FROM base;

-- next bill number: orderType, date, uid, prefix
-- @96
SELECT coalesce(nullif(?4, ''), (SELECT 前缀 FROM BillTypes WHERE 单据类型ID = ?1), 'DJ') || '-'
 || replace(coalesce(nullif(?2, ''), date('now', 'localtime')), '-', '') || '-'
 || printf('%03d', coalesce((SELECT max(CAST(substr(单据编号, -3) AS INTEGER)) FROM Bills WHERE 单据类型ID = ?1
  AND 单据日期 = coalesce(nullif(?2, ''), date('now', 'localtime'))), 0) + 1) AS 单据编号;

-- batch sales filter: 20, pg, goods id, store id, start, end, uid
-- @100
SELECT l.批号, l.仓库ID, coalesce(h.名称, '') AS 仓库名称, p.名称 AS 商品名称, a.单位名称, round(coalesce(s.数量, 0), 4) AS 数量,
 round(sum(l.基本数量), 4) AS 销量
FROM Bills b JOIN BillLines l ON l.单据ID = b.单据ID JOIN products p ON p.商品ID = l.商品ID
 JOIN ProdAddition a ON a.prod_id = p.商品ID AND a.dwid = p.基本单位ID LEFT JOIN StorHouses h ON h.仓库ID = l.仓库ID
 LEFT JOIN StorageInfo s ON s.仓库ID = l.仓库ID AND s.商品ID = l.商品ID AND s.批号 = l.批号
WHERE b.单据状态 = 1 AND b.单据类型ID = 1 AND l.商品ID = ?3 AND (CAST(?4 AS INTEGER) <= 0 OR l.仓库ID = ?4)
 AND (?5 = '' OR b.单据日期 >= ?5) AND (?6 = '' OR b.单据日期 <= ?6)
GROUP BY l.批号, l.仓库ID ORDER BY l.批号 PAGE(?1,?2);

-- create or edit goods: goods id (<=0 new), code, name, pinyin, cost method, alias, spec, model (型号), base barcode,
-- (unit id, ratio, price) x3, class id, uid, barcode 2, barcode 3
-- @110
CREATE TEMP TABLE IF NOT EXISTS r110(id INTEGER, mess TEXT);
DELETE FROM temp.r110;
INSERT INTO temp.r110 SELECT CASE WHEN CAST(?1 AS INTEGER) > 0 THEN ?1 ELSE 0 END,
 CASE WHEN ?3 = '' THEN '商品名称不能为空'
  WHEN CAST(?1 AS INTEGER) > 0 AND NOT EXISTS (SELECT 1 FROM products WHERE 商品ID = ?1) THEN '商品不存在'
  WHEN ?2 <> '' AND EXISTS (SELECT 1 FROM products WHERE 商品编码 = ?2 AND bDel = 0 AND 商品ID <> CAST(?1 AS INTEGER)) THEN '商品编码已存在'
  WHEN (SELECT 值 FROM SystemInformation WHERE 内容 = '商品条码不允许重复') = '1' AND EXISTS (SELECT 1 FROM ProductBarCode
   WHERE 条码 <> '' AND 条码 IN (?9, ?21, ?22) AND 商品ID <> CAST(?1 AS INTEGER)) THEN '商品条码不允许重复'
  WHEN CAST(?1 AS INTEGER) > 0 THEN '修改成功' ELSE '新增成功' END;
INSERT INTO products(商品编码, 名称, 拼音, 成本算法, 别名, 规格, 型号, 类别ID, 基本单位ID)
 SELECT ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?19, ?10 FROM temp.r110 WHERE mess = '新增成功';
UPDATE temp.r110 SET id = last_insert_rowid() WHERE mess = '新增成功';
INSERT INTO ProductAuthorize SELECT u.UserID, r.id FROM UserList u, temp.r110 r WHERE r.mess = '新增成功';
UPDATE products SET 商品编码 = ?2, 名称 = ?3, 拼音 = ?4, 成本算法 = ?5, 别名 = ?6, 规格 = ?7, 型号 = ?8,
 类别ID = CASE WHEN CAST(?19 AS INTEGER) > 0 THEN ?19 ELSE 类别ID END, editTime = CAST(unixepoch('subsec')*1000 AS INTEGER)
 WHERE 商品ID = ?1 AND (SELECT mess FROM temp.r110) = '修改成功';
INSERT INTO ProdAddition(prod_id, dwid, 单位名称, 换算率, 条码, 零售价)
 SELECT r.id, g.dwid, coalesce((SELECT u_Name FROM MeasureUnits WHERE s_ID = g.dwid), ''), g.ratio, g.barcode, g.price
 FROM temp.r110 r, (SELECT ?10 AS dwid, 1 AS ratio, ?12 AS price, ?9 AS barcode
  UNION ALL SELECT ?13, ?14, ?15, ?21 UNION ALL SELECT ?16, ?17, ?18, ?22) g
 WHERE r.mess LIKE '%成功' AND g.dwid > 0
ON CONFLICT(prod_id, dwid) DO UPDATE SET 换算率 = excluded.换算率, 条码 = excluded.条码, 零售价 = excluded.零售价,
 editTime = CAST(unixepoch('subsec')*1000 AS INTEGER);
DELETE FROM ProductBarCode WHERE 商品ID = (SELECT id FROM temp.r110 WHERE mess LIKE '%成功');
INSERT INTO ProductBarCode(商品ID, 单位ID, 条码) SELECT prod_id, dwid, 条码 FROM ProdAddition
 WHERE 条码 <> '' AND prod_id = (SELECT id FROM temp.r110 WHERE mess LIKE '%成功');
SELECT CASE WHEN mess LIKE '%成功' THEN id ELSE -1 END AS 商品ID, mess AS 新增结果 FROM temp.r110;

-- measure units
-- @111
SELECT s_ID, u_Name FROM MeasureUnits ORDER BY s_ID;

-- price history: 20, pg, start date (SalesHistory's keyword), end date, goods id, partner id, store id, uid
-- @115
SELECT p.名称 AS ProdName, a.单位名称 AS DWname, l.折后单价 AS DisPrice, b.单据日期, b.单据编号, coalesce(u.名称, '') AS 往来单位名称
FROM Bills b JOIN BillLines l ON l.单据ID = b.单据ID JOIN products p ON p.商品ID = l.商品ID
 LEFT JOIN ProdAddition a ON a.prod_id = l.商品ID AND a.dwid = l.单位ID LEFT JOIN Units u ON u.往来单位ID = b.往来单位ID
WHERE b.单据状态 = 1 AND (CAST(?5 AS INTEGER) <= 0 OR l.商品ID = ?5) AND (CAST(?6 AS INTEGER) <= 0 OR b.往来单位ID = ?6)
 AND (CAST(?7 AS INTEGER) <= 0 OR l.仓库ID = ?7) AND (?3 = '' OR b.单据日期 >= ?3) AND (?4 = '' OR b.单据日期 <= ?4)
ORDER BY b.单据日期 DESC, b.单据ID DESC PAGE(?1,?2);

-- low-price warnings: shop id, orderTypeId
-- @108
SELECT b.单据编号, b.单据日期, p.名称 AS 商品名称, a.单位名称, l.折后单价, a.最低售价
FROM Bills b JOIN BillLines l ON l.单据ID = b.单据ID JOIN products p ON p.商品ID = l.商品ID
 JOIN ProdAddition a ON a.prod_id = l.商品ID AND a.dwid = l.单位ID
WHERE b.单据类型ID = ?2 AND (CAST(?1 AS INTEGER) <= 0 OR b.库存1ID = ?1) AND l.赠品 = 0 AND l.折后单价 < a.最低售价
ORDER BY b.单据ID DESC;

-- ===== bills =====
-- bill header (column positions 0..27 are read by OrderDetailFragment2): orderType, state, bill id, uid
-- @57
SELECT t.单据类型, b.单据ID, b.单据日期, b.单据编号, coalesce(u.编码, '') AS 往来单位编号, coalesce(u.名称, '') AS 往来单位名称,
 coalesce(u.联系人, '') AS 联系人, coalesce(u.电话, '') AS 电话, round(b.金额, 2) AS 金额, round(b.数量, 4) AS 数量,
 coalesce(e.职员名称, '') AS 经手人, coalesce(e.联系电话, '') AS 经手人电话, coalesce(m.职员名称, '') AS 制单人,
 coalesce(h1.名称, '') AS 库房1, coalesce(h2.名称, '') AS 库房2, b.摘要, b.附加说明, b.到货日期 AS "到货/取货日期",
 round(b.整单折让, 2) AS 整单折让, round(b.含税金额, 2) AS 含税金额,
 round(coalesce(pb.应收余额 - coalesce(d.应收, 0), 0) - coalesce(pb.应付余额 - coalesce(d.应付, 0), 0), 2) AS "此前应收/付",
 round(coalesce(pb.预收余额, 0) - coalesce(pb.预付余额, 0), 2) AS "此前预收/付", b.单据时间, b.单据日期 AS 收款日期,
 coalesce(a.账户名称, '') AS "收/付款账户", round(b.收付款金额, 2) AS "收/付款金额", coalesce(u.手机, '') AS 往来单位手机,
 coalesce(e.手机号, '') AS 经手人手机,
 b.单据类型ID, b.往来单位ID, b.经手人ID, b.部门ID, coalesce(dp.部门名称, '') AS 部门名称, b.库存1ID, b.库存2ID,
 b.库存1ID AS 仓库ID, coalesce(h1.名称, '') AS 仓库, b.账户ID AS "收/付款账户id", b.审核人ID, coalesce(au.职员名称, '') AS 审核人,
 CASE WHEN u.结算单位ID > 0 THEN u.结算单位ID ELSE b.往来单位ID END AS 结算单位ID,
 coalesce((SELECT 名称 FROM Units s WHERE s.往来单位ID = u.结算单位ID), u.名称, '') AS 结算单位名称,
 b.送货人, b.送货地址, b.价格跟踪本单, round(b.储值卡支付, 2) AS 储值卡支付, round(b.积分抵现, 2) AS 积分抵现, b.兑换积分,
 coalesce(c.卡号, '') AS 会员卡, coalesce((SELECT round(sum(数量), 4) FROM BillLines WHERE 单据ID = b.单据ID AND 列表 = 1), 0) AS 出库数量,
 coalesce((SELECT round(sum(含税金额), 2) FROM BillLines WHERE 单据ID = b.单据ID AND 列表 = 1), 0) AS 出库金额,
 coalesce((SELECT round(sum(数量), 4) FROM BillLines WHERE 单据ID = b.单据ID AND 列表 = 2), 0) AS 入库数量,
 coalesce((SELECT round(sum(含税金额), 2) FROM BillLines WHERE 单据ID = b.单据ID AND 列表 = 2), 0) AS 入库金额,
 CASE b.审核状态 WHEN 1 THEN '已审核' WHEN 2 THEN '审核不通过' ELSE '未审核' END AS 审核状态,
 CASE b.单据状态 WHEN 1 THEN '已过账' ELSE '草稿' END AS 单据状态, b.单据状态 AS 单据状态ID, b.打印次数,
 CASE b.验货状态 WHEN 1 THEN '已验货' ELSE '未验货' END AS 验货状态, b.UUID AS 平台编号, b.UUID
FROM Bills b JOIN BillTypes t ON t.单据类型ID = b.单据类型ID LEFT JOIN Units u ON u.往来单位ID = b.往来单位ID
 LEFT JOIN PartnerBalance pb ON pb.往来单位ID = b.往来单位ID LEFT JOIN BillDues d ON d.单据ID = b.单据ID
 LEFT JOIN Employees e ON e.职员ID = b.经手人ID LEFT JOIN Employees m ON m.职员ID = (SELECT 职员ID FROM UserList WHERE UserID = b.制单人ID)
 LEFT JOIN Employees au ON au.职员ID = b.审核人ID LEFT JOIN Departments dp ON dp.部门ID = b.部门ID
 LEFT JOIN StorHouses h1 ON h1.仓库ID = b.库存1ID LEFT JOIN StorHouses h2 ON h2.仓库ID = b.库存2ID
 LEFT JOIN CashBank a ON a.账户ID = b.账户ID LEFT JOIN VipCards c ON c.卡ID = b.卡ID
WHERE b.单据ID = ?3;

-- bill lines: orderType, 0|2, bill id, uid (column positions are read too: 2 code, 3 name, 5 unit, 7 spec, 8 model,
-- 9 quantity, 10 price, 12 discounted price, 13 amount, 14 gift '是', 17-19 the order it fulfils, 23 name; by
-- PurchaseProductFragment2 and OrderRowMapper; a receipt's lines are its accounts, 显示类型 账户明细: 3 the account, 13 the amount)
-- @58
SELECT l.ListID, l.商品ID, p.商品编码, coalesce(c.账户名称, p.名称) AS 商品名称, l.单位ID, coalesce(a.单位名称, '') AS 单位, l.换算率, p.规格, p.型号,
 round(l.数量, 4) AS 数量, round(l.单价, 4) AS 单价, l.折扣, round(l.折后单价, 4) AS 折后单价, round(l.折后金额, 2) AS 折后金额,
 CASE WHEN l.赠品 <> 0 THEN '是' ELSE '' END AS 赠品, l.税率, round(l.含税单价, 4) AS 含税单价,
 coalesce((SELECT 单据编号 FROM Bills o WHERE o.单据ID = l.订单单据ID), '') AS 核销单据编号,
 coalesce((SELECT t.单据类型 FROM Bills o JOIN BillTypes t ON t.单据类型ID = o.单据类型ID WHERE o.单据ID = l.订单单据ID), '') AS 核销单据类型,
 coalesce((SELECT 单据日期 FROM Bills o WHERE o.单据ID = l.订单单据ID), '') AS 核销单据日期,
 round(l.金额, 2) AS 金额, round(l.含税金额, 2) AS 含税金额, round(l.成本单价, 4) AS 成本价, p.名称,
 l.批号, l.出厂日期, p.保质期, l.保质期截止日期, l.仓库ID, coalesce(h.名称, '') AS 仓库名称, l.备注, l.特价,
 CASE WHEN b.单据类型ID = 14 AND l.列表 = 1 THEN '出库商品' WHEN b.单据类型ID = 14 THEN '入库商品' WHEN b.单据类型ID = 101 THEN '账户明细'
  ELSE '' END AS 显示类型,
 round(coalesce((SELECT sum(s.数量) FROM StorageInfo s WHERE s.商品ID = l.商品ID AND s.仓库ID = l.仓库ID), 0) / l.换算率, 4) AS 可用数量,
 round(coalesce((SELECT sum(s.数量) FROM StorageInfo s WHERE s.商品ID = l.商品ID AND s.仓库ID = l.仓库ID), 0) / l.换算率, 4) AS 库存数量,
 l.订单单据ID, l.订单明细ID, l.备注一, round(l.验货数量, 4) AS 验货数量, coalesce(a.条码, '') AS 条码
FROM BillLines l JOIN Bills b ON b.单据ID = l.单据ID LEFT JOIN products p ON p.商品ID = l.商品ID
 LEFT JOIN ProdAddition a ON a.prod_id = l.商品ID AND a.dwid = l.单位ID LEFT JOIN StorHouses h ON h.仓库ID = l.仓库ID
 LEFT JOIN CashBank c ON b.单据类型ID = 101 AND c.账户ID = l.商品ID
WHERE l.单据ID = ?3 ORDER BY l.列表, l.行号, l.ListID;

-- business bill search: ps, pg, start, end, orderType (-1 all), bill no, staff, partner, store, audit (0 all, 1 not audited,
-- 2 audited, 3 rejected), bill state (0 drafts, 2 posted, else all), notes, additional, keyword, uid
-- @89
SELECT b.单据ID, b.单据编号, b.单据日期, t.单据类型, b.单据类型ID, b.往来单位ID, coalesce(u.名称, '') AS 往来单位名称, coalesce(u.名称, '') AS 往来单位,
 coalesce(e.职员名称, '') AS 经手人, coalesce(h1.名称, '') AS 仓库, coalesce(h2.名称, '') AS 仓库2, round(CASE WHEN b.含税金额 <> 0 THEN b.含税金额 ELSE b.收付款金额 END, 2) AS 金额,
 round(b.含税金额, 2) AS 含税金额, CASE b.审核状态 WHEN 1 THEN '已审核' WHEN 2 THEN '审核不通过' ELSE '未审核' END AS 审核状态,
 CASE b.单据状态 WHEN 1 THEN '已过账' ELSE '草稿' END AS 单据状态, b.单据状态 AS 单据状态ID, b.摘要, b.打印次数, b.UUID AS 平台编号
FROM Bills b JOIN BillTypes t ON t.单据类型ID = b.单据类型ID LEFT JOIN Units u ON u.往来单位ID = b.往来单位ID
 LEFT JOIN Employees e ON e.职员ID = b.经手人ID LEFT JOIN StorHouses h1 ON h1.仓库ID = b.库存1ID LEFT JOIN StorHouses h2 ON h2.仓库ID = b.库存2ID
WHERE (?3 = '' OR b.单据日期 >= ?3) AND (?4 = '' OR b.单据日期 <= ?4) AND (CAST(?5 AS INTEGER) < 0 OR b.单据类型ID = ?5)
 AND (?6 = '' OR b.单据编号 LIKE '%' || ?6 || '%') AND (CAST(?7 AS INTEGER) <= 0 OR b.经手人ID = ?7)
 AND (CAST(?8 AS INTEGER) <= 0 OR b.往来单位ID = ?8) AND (CAST(?9 AS INTEGER) <= 0 OR ?9 IN (b.库存1ID, b.库存2ID))
 AND (CAST(?10 AS INTEGER) NOT IN (1, 2, 3) OR b.审核状态 = CAST(?10 AS INTEGER) - 1)
 AND (CAST(?11 AS INTEGER) NOT IN (0, 2) OR b.单据状态 = CAST(?11 AS INTEGER) / 2)
 AND (?12 = '' OR b.摘要 LIKE '%' || ?12 || '%') AND (?13 = '' OR b.附加说明 LIKE '%' || ?13 || '%')
 AND (?14 = '' OR b.单据编号 LIKE '%' || ?14 || '%' OR u.名称 LIKE '%' || ?14 || '%' OR b.摘要 LIKE '%' || ?14 || '%')
 AND (b.单据状态 = 1 OR b.制单人ID = ?15)
ORDER BY b.单据日期 DESC, b.单据ID DESC PAGE(?1,?2);

-- order search: start, end, orderType (-1 all), bill no, staff, partner, store, audit, uid, search, ps, pg, additional, bill state
-- (not a filter: the order list sends 0, Business_Doc_Result 1, both for all orders)
-- @72
SELECT b.单据ID, b.单据编号, b.单据日期, t.单据类型, b.单据类型ID, coalesce(u.名称, '') AS 往来单位名称, coalesce(u.名称, '') AS 往来单位,
 coalesce(e.职员名称, '') AS 经手人, round(b.含税金额, 2) AS 含税金额, round(b.金额, 2) AS 金额,
 CASE b.审核状态 WHEN 1 THEN '已审核' WHEN 2 THEN '审核不通过' ELSE '未审核' END AS 审核状态,
 CASE b.单据状态 WHEN 1 THEN '已过账' ELSE '草稿' END AS 单据状态, coalesce(h1.名称, '') AS 仓库, coalesce(h2.名称, '') AS 仓库2, b.UUID AS 平台编号
FROM Bills b JOIN BillTypes t ON t.单据类型ID = b.单据类型ID LEFT JOIN Units u ON u.往来单位ID = b.往来单位ID
 LEFT JOIN Employees e ON e.职员ID = b.经手人ID LEFT JOIN StorHouses h1 ON h1.仓库ID = b.库存1ID LEFT JOIN StorHouses h2 ON h2.仓库ID = b.库存2ID
WHERE (?1 = '' OR b.单据日期 >= ?1) AND (?2 = '' OR b.单据日期 <= ?2)
 AND (CASE WHEN CAST(?3 AS INTEGER) < 0 THEN b.单据类型ID IN (5, 6) ELSE b.单据类型ID = ?3 END)
 AND (?4 = '' OR b.单据编号 LIKE '%' || ?4 || '%') AND (CAST(?5 AS INTEGER) <= 0 OR b.经手人ID = ?5)
 AND (CAST(?6 AS INTEGER) <= 0 OR b.往来单位ID = ?6) AND (CAST(?7 AS INTEGER) <= 0 OR ?7 IN (b.库存1ID, b.库存2ID))
 AND (CAST(?8 AS INTEGER) NOT IN (1, 2, 3) OR b.审核状态 = CAST(?8 AS INTEGER) - 1)
 AND (?10 = '' OR b.单据编号 LIKE '%' || ?10 || '%' OR u.名称 LIKE '%' || ?10 || '%')
 AND (?13 = '' OR b.附加说明 LIKE '%' || ?13 || '%') AND (b.单据状态 = 1 OR b.制单人ID = ?9)
ORDER BY b.单据日期 DESC, b.单据ID DESC PAGE(?11,?12);

-- inspection list: like 89, with [11] bill state (0: the drafts to inspect), [14] inspection state (-1 all, else the
-- 验货状态 code: 0 not inspected, 1 passed, 2 not passed), [15] search, [16] uid; [10] is not the audit state here (the
-- search sends its inspection spinner's position, or 0)
-- @102
SELECT b.单据ID, b.单据编号, b.单据日期, t.单据类型, b.单据类型ID, coalesce(u.名称, '') AS 往来单位名称, coalesce(e.职员名称, '') AS 经手人,
 coalesce(h1.名称, '') AS 仓库, round(b.含税金额, 2) AS 金额, CASE b.审核状态 WHEN 1 THEN '已审核' WHEN 2 THEN '审核不通过' ELSE '未审核' END AS 审核状态,
 CASE b.单据状态 WHEN 1 THEN '已过账' ELSE '草稿' END AS 单据状态, b.验货状态, b.UUID AS 平台编号
FROM Bills b JOIN BillTypes t ON t.单据类型ID = b.单据类型ID LEFT JOIN Units u ON u.往来单位ID = b.往来单位ID
 LEFT JOIN Employees e ON e.职员ID = b.经手人ID LEFT JOIN StorHouses h1 ON h1.仓库ID = b.库存1ID
WHERE (CAST(?11 AS INTEGER) NOT IN (0, 2) OR b.单据状态 = CAST(?11 AS INTEGER) / 2) AND (?3 = '' OR b.单据日期 >= ?3) AND (?4 = '' OR b.单据日期 <= ?4) AND (CAST(?5 AS INTEGER) < 0 OR b.单据类型ID = ?5)
 AND (?6 = '' OR b.单据编号 LIKE '%' || ?6 || '%') AND (CAST(?7 AS INTEGER) <= 0 OR b.经手人ID = ?7)
 AND (CAST(?8 AS INTEGER) <= 0 OR b.往来单位ID = ?8) AND (CAST(?9 AS INTEGER) <= 0 OR ?9 IN (b.库存1ID, b.库存2ID))
 AND (?12 = '' OR b.摘要 LIKE '%' || ?12 || '%') AND (?13 = '' OR b.附加说明 LIKE '%' || ?13 || '%')
 AND (CAST(?14 AS INTEGER) < 0 OR b.验货状态 = ?14)
 AND (?15 = '' OR b.单据编号 LIKE '%' || ?15 || '%' OR u.名称 LIKE '%' || ?15 || '%')
ORDER BY b.单据日期 DESC, b.单据ID DESC PAGE(?1,?2);

-- stock-count collection list: ps, pg, start, end, bill no, staff, store, state (-1 all, 0 drafts, 1 posted), search, uid, 0
-- @112
SELECT b.单据ID, b.单据日期, b.单据编号, t.单据类型, coalesce(h1.名称, '') AS 仓库, coalesce(e.职员名称, '') AS 经手人,
 CASE b.单据状态 WHEN 1 THEN '已提交' ELSE '草稿' END AS 采集记录状态, round(b.数量, 4) AS 数量
FROM Bills b JOIN BillTypes t ON t.单据类型ID = b.单据类型ID LEFT JOIN Employees e ON e.职员ID = b.经手人ID
 LEFT JOIN StorHouses h1 ON h1.仓库ID = b.库存1ID
WHERE b.单据类型ID = 950 AND (?3 = '' OR b.单据日期 >= ?3) AND (?4 = '' OR b.单据日期 <= ?4) AND (?5 = '' OR b.单据编号 LIKE '%' || ?5 || '%')
 AND (CAST(?6 AS INTEGER) <= 0 OR b.经手人ID = ?6) AND (CAST(?7 AS INTEGER) <= 0 OR b.库存1ID = ?7)
 AND (CAST(?8 AS INTEGER) NOT IN (0, 1) OR b.单据状态 = ?8) AND (?9 = '' OR b.单据编号 LIKE '%' || ?9 || '%' OR b.摘要 LIKE '%' || ?9 || '%')
 AND (b.单据状态 = 1 OR b.制单人ID = ?10)
ORDER BY b.单据日期 DESC, b.单据ID DESC PAGE(?1,?2);

-- audit centre: type (-1 with flag 1: pending count per type), 4, keyword, uid, flag, page, page size
-- @74 if=5:1
SELECT t.单据类型ID, t.单据类型, count(b.单据ID) AS 数量 FROM BillTypes t LEFT JOIN Bills b ON b.单据类型ID = t.单据类型ID
 AND b.单据状态 = 1 AND b.审核状态 = 0 GROUP BY t.单据类型ID ORDER BY t.单据类型ID;

-- (columns are read by position: CommonAuditList 5 date, 6 number, 7 partner, 10/11 in/out store, 12 amount, 15/16 out/in
-- amounts; AuditDetail 0 bill state, 3 type name, 4 bill id, 13 remark)
-- @74
SELECT b.单据状态 AS 单据状态ID, b.单据类型ID, b.往来单位ID, t.单据类型, b.单据ID, b.单据日期, b.单据编号, coalesce(u.名称, '') AS 往来单位名称,
 coalesce(e.职员名称, '') AS 经手人, coalesce(m.职员名称, '') AS 制单人, coalesce(h2.名称, '') AS 入库仓库, coalesce(h1.名称, '') AS 出库仓库,
 round(CASE WHEN b.含税金额 <> 0 THEN b.含税金额 ELSE b.收付款金额 END, 2) AS 金额, b.摘要, '未审核' AS 审核状态,
 coalesce((SELECT round(sum(含税金额), 2) FROM BillLines WHERE 单据ID = b.单据ID AND 列表 = 1), 0) AS 出库金额,
 coalesce((SELECT round(sum(含税金额), 2) FROM BillLines WHERE 单据ID = b.单据ID AND 列表 = 2), 0) AS 入库金额, 1 AS 查看
FROM Bills b JOIN BillTypes t ON t.单据类型ID = b.单据类型ID LEFT JOIN Units u ON u.往来单位ID = b.往来单位ID
 LEFT JOIN Employees e ON e.职员ID = b.经手人ID LEFT JOIN Employees m ON m.职员ID = (SELECT 职员ID FROM UserList WHERE UserID = b.制单人ID)
 LEFT JOIN StorHouses h1 ON h1.仓库ID = b.库存1ID LEFT JOIN StorHouses h2 ON h2.仓库ID = b.库存2ID
 WHERE b.单据状态 = 1 AND b.审核状态 = 0 AND (CAST(?1 AS INTEGER) < 0 OR b.单据类型ID = ?1)
 AND (?3 = '' OR b.单据编号 LIKE '%' || ?3 || '%' OR u.名称 LIKE '%' || ?3 || '%')
 ORDER BY b.单据日期 DESC, b.单据ID DESC PAGE(?7,?6);

-- audit decision: subType, isDraft, bill id, approval (0 pass, -1 reject), remark, date, uid, line id, cost, price flag,
-- password flag, prefix, cost entered
-- @56
UPDATE BillLines SET 成本单价 = ?9 WHERE ListID = ?8 AND 单据ID = ?3 AND CAST(?13 AS INTEGER) = 1;
UPDATE Bills SET 审核状态 = CASE WHEN CAST(?4 AS INTEGER) < 0 THEN 2 ELSE 1 END, 审核意见 = ?5,
 审核人ID = coalesce((SELECT 职员ID FROM UserList WHERE UserID = ?7), 0) WHERE 单据ID = ?3 AND 审核状态 = 0;
INSERT INTO AuditLog(单据ID, 审核结果, 审核意见, 审核人ID) SELECT ?3, CASE WHEN CAST(?4 AS INTEGER) < 0 THEN 2 ELSE 1 END, ?5, ?7 WHERE changes() > 0;
SELECT CASE WHEN b.单据ID IS NULL THEN -1 WHEN b.审核状态 = 0 THEN -1 WHEN b.审核状态 = CASE WHEN CAST(?4 AS INTEGER) < 0 THEN 2 ELSE 1 END THEN 0 ELSE -2 END AS 审核结果,
 CASE WHEN b.单据ID IS NULL THEN '单据不存在' WHEN b.审核状态 = 1 AND CAST(?4 AS INTEGER) >= 0 THEN '审核通过'
  WHEN b.审核状态 = 2 AND CAST(?4 AS INTEGER) < 0 THEN '审核不通过' ELSE '单据已被审核' END AS 审核结果信息,
 0 AS ListID, 0 AS 商品明细ID
FROM (SELECT 1) LEFT JOIN Bills b ON b.单据ID = ?3;

-- audit trail of a bill (Orders_Detail shows columns 0, 1, 2 and 5 of each row): category, bill id, status code, uid
-- @88
SELECT coalesce(e.职员名称, '') AS 审核人, CASE a.审核结果 WHEN 1 THEN '已审核' ELSE '审核不通过' END AS 审核状态, a.审核时间,
 b.单据状态 AS 单据状态ID, a.单据ID, a.审核意见
FROM AuditLog a JOIN Bills b ON b.单据ID = a.单据ID LEFT JOIN UserList u ON u.UserID = a.审核人ID LEFT JOIN Employees e ON e.职员ID = u.职员ID
WHERE a.单据ID = ?2 ORDER BY a.s_ID;

-- bill status update after an offline edit: orderType, bill id
-- @105
UPDATE Bills SET 来源 = 2 WHERE 单据ID = ?2;
SELECT 单据ID, 来源 FROM Bills WHERE 单据ID = ?2;

-- order lines to import: 20, pg, orderType, start, end, bill no, goods id, unit id, store id, 0, staff id, remark, show done, uid
-- @113
SELECT b.单据编号, b.单据日期, t.单据类型, CASE b.单据状态 WHEN 1 THEN '已过账' ELSE '草稿' END AS 单据状态,
 CASE b.审核状态 WHEN 1 THEN '已审核' WHEN 2 THEN '审核不通过' ELSE '未审核' END AS 审核状态, b.往来单位ID, coalesce(u.名称, '') AS 往来单位名称,
 coalesce(e.职员名称, '') AS 经手人名称, p.名称 AS 商品名称, p.商品编码, coalesce(a.条码, '') AS 商品条码, l.备注 AS 商品备注, round(l.数量, 4) AS 数量,
 round(coalesce((SELECT sum(x.数量) FROM BillLines x JOIN Bills y ON y.单据ID = x.单据ID WHERE x.订单明细ID = l.ListID AND y.单据状态 = 1), 0), 4) AS 到货数量,
 round(l.数量 - coalesce((SELECT sum(x.数量) FROM BillLines x JOIN Bills y ON y.单据ID = x.单据ID WHERE x.订单明细ID = l.ListID AND y.单据状态 = 1), 0), 4) AS 限制数量,
 l.单价, l.折扣, l.折后单价, l.单位ID, coalesce(a.单位名称, '') AS 单位, coalesce(a.单位名称, '') AS 单位名称, coalesce(h.名称, '') AS 仓库名称, l.仓库ID,
 l.商品ID, l.换算率, l.税率, b.单据ID AS 订单单据ID, l.ListID AS 订单明细ID, l.备注一
FROM Bills b JOIN BillTypes t ON t.单据类型ID = b.单据类型ID JOIN BillLines l ON l.单据ID = b.单据ID JOIN products p ON p.商品ID = l.商品ID
 LEFT JOIN ProdAddition a ON a.prod_id = l.商品ID AND a.dwid = l.单位ID LEFT JOIN Units u ON u.往来单位ID = b.往来单位ID
 LEFT JOIN Employees e ON e.职员ID = b.经手人ID LEFT JOIN StorHouses h ON h.仓库ID = l.仓库ID
WHERE b.单据状态 = 1 AND b.单据类型ID = ?3 AND (?4 = '' OR b.单据日期 >= ?4) AND (?5 = '' OR b.单据日期 <= ?5)
 AND (?6 = '' OR b.单据编号 LIKE '%' || ?6 || '%') AND (CAST(?7 AS INTEGER) <= 0 OR l.商品ID = ?7)
 AND (CAST(?8 AS INTEGER) <= 0 OR l.单位ID = ?8) AND (CAST(?9 AS INTEGER) <= 0 OR l.仓库ID = ?9)
 AND (CAST(?11 AS INTEGER) <= 0 OR b.经手人ID = ?11) AND (?12 = '' OR l.备注 LIKE '%' || ?12 || '%')
 AND (CAST(?13 AS INTEGER) = 1 OR l.数量 > coalesce((SELECT sum(x.数量) FROM BillLines x JOIN Bills y ON y.单据ID = x.单据ID
  WHERE x.订单明细ID = l.ListID AND y.单据状态 = 1), 0))
ORDER BY b.单据日期 DESC, l.ListID PAGE(?1,?2);

-- update a line remark: list id, orderType, text
-- @116
UPDATE BillLines SET 备注 = ?3 WHERE ListID = ?1;
SELECT changes() AS Result;

-- print styles: print type
-- @114
SELECT List_ID, ShowName FROM PrintStyles WHERE 打印类型 = ?1 ORDER BY List_ID;

-- remote print (PrnApp.api): zt, bill id, bill type, style id, user id; bill id 0 is the print settings' test print
-- @PrnApp json err=单据不存在
INSERT INTO PrintJobs(帐套, 单据ID, 单据类型ID, 样式ID, UserID) SELECT ?1, ?2, ?3, ?4, ?5 WHERE EXISTS (SELECT 1 FROM Bills WHERE 单据ID = ?2);
UPDATE Bills SET 打印次数 = 打印次数 + 1 WHERE 单据ID = ?2;
SELECT 1 AS isSuccess, 打印次数 FROM Bills WHERE 单据ID = ?2 UNION ALL SELECT 1, 0 WHERE CAST(?2 AS INTEGER) = 0;

-- ===== members =====
-- member card lookup: card no, holder, tel, date, uid
-- @300
SELECT CASE WHEN c.卡ID IS NULL THEN 0 WHEN c.状态 <> 1 THEN c.状态 WHEN c.有效日期 < coalesce(nullif(?4, ''), date('now', 'localtime')) THEN 5 ELSE 1 END
  AS s_Syb,
 CASE WHEN c.卡ID IS NULL THEN '会员卡不存在' WHEN c.状态 <> 1 THEN CASE c.状态 WHEN 2 THEN '停用' WHEN 3 THEN '挂失' WHEN -1 THEN '作废' ELSE '未启用' END
  WHEN c.有效日期 < coalesce(nullif(?4, ''), date('now', 'localtime')) THEN '失效' ELSE '使用' END AS s_SybName,
 c.卡ID, c.卡号, c.会员卡名称, coalesce(t.会员卡类型, '') AS 卡类型, c.CardType_ID AS 会员卡类型ID, c.持卡人, c.手机, c.密码, c.是否使用密码, c.有效日期,
 c.状态, c.通用折扣率, c.积分类型, c.储值类型, c.储值余额, c.有效积分, c.累计消费金额, c.累计消费次数, c.往来单位ID, coalesce(u.名称, '') AS 往来单位名称,
 c.业务员ID, coalesce(e.职员名称, '') AS 业务员名称, coalesce(e.手机号, '') AS 业务员手机号, coalesce(e.联系电话, '') AS 业务员电话, '' AS 性别,
 c.手机 AS 持卡人手机, c.生日, c.发卡日期
FROM (SELECT 1) LEFT JOIN VipCards c ON c.bDel = 0 AND ((?1 <> '' AND c.卡号 = ?1) OR (?1 = '' AND ?2 <> '' AND c.持卡人 = ?2)
  OR (?1 = '' AND ?3 <> '' AND c.手机 = ?3))
 LEFT JOIN VipCardTypes t ON t.CardType_ID = c.CardType_ID LEFT JOIN Units u ON u.往来单位ID = c.往来单位ID LEFT JOIN Employees e ON e.职员ID = c.业务员ID
LIMIT 1;

-- member card list (MemberShipResult shows 4, 5, 6 labelled, 10 card no and 11 card name by position and 状态; MemberShipDetail
-- reads a row by name): pg, 20, partner, card no, holder, tel, uid
-- @304
SELECT c.卡ID, CASE WHEN c.状态 <> 1 THEN c.状态 WHEN c.有效日期 < date('now', 'localtime') THEN 5 ELSE 1 END AS s_Syb,
 CASE WHEN c.状态 <> 1 THEN CASE c.状态 WHEN 2 THEN '停用' WHEN 3 THEN '挂失' WHEN -1 THEN '作废' ELSE '未启用' END
  WHEN c.有效日期 < date('now', 'localtime') THEN '失效' ELSE '使用' END AS 状态, c.CardType_ID AS 会员卡类型ID, c.持卡人,
 coalesce(t.会员卡类型, '') AS 会员卡类型, c.有效日期 AS 有效期, c.手机 AS 持卡人手机, c.往来单位ID, coalesce(u.名称, '') AS 往来单位名称, c.卡号,
 c.会员卡名称 AS 名称, c.通用折扣率 AS 有效折扣, c.有效积分, c.储值余额, c.累计消费次数, c.累计消费金额, c.是否使用密码, c.密码, c.生日, c.发卡日期,
 c.业务员ID, coalesce(e.职员名称, '') AS 业务员名称
FROM VipCards c LEFT JOIN VipCardTypes t ON t.CardType_ID = c.CardType_ID LEFT JOIN Units u ON u.往来单位ID = c.往来单位ID
 LEFT JOIN Employees e ON e.职员ID = c.业务员ID
WHERE c.bDel = 0 AND (?3 = '' OR u.名称 LIKE '%' || ?3 || '%') AND (?4 = '' OR c.卡号 LIKE '%' || ?4 || '%')
 AND (?5 = '' OR c.持卡人 LIKE '%' || ?5 || '%') AND (?6 = '' OR c.手机 LIKE '%' || ?6 || '%')
ORDER BY c.卡ID PAGE(?2,?1);

-- a member card's password (GET): stored password, typed password, card id
-- @password json err=密码错误
SELECT 1 AS success FROM VipCards WHERE 卡ID = CAST(?3 AS INTEGER) AND 密码 = ?2;

-- points of a sale: card no, tax-incl. amount, 100, preferential, point money, goods ids, qtys, prices, specials (1 = special),
-- date, orderType. Special-price goods earn no points.
-- @301
WITH ids AS (SELECT key AS k, value AS id FROM json_each('["' || replace(rtrim(?6, ','), ',', '","') || '"]')),
 prices AS (SELECT key AS k, value AS price FROM json_each('["' || replace(rtrim(?8, ','), ',', '","') || '"]')),
 sps AS (SELECT key AS k, value AS sp FROM json_each('["' || replace(rtrim(?9, ','), ',', '","') || '"]')),
 c AS (SELECT v.*, t.积分金额 FROM VipCards v JOIN VipCardTypes t ON t.CardType_ID = v.CardType_ID WHERE v.卡号 = ?1 AND v.bDel = 0)
SELECT CASE WHEN NOT EXISTS (SELECT 1 FROM c) THEN 0 ELSE round(coalesce(sum(CASE WHEN coalesce(s.sp, '0') = '1' THEN 0
  ELSE CAST(p.price AS REAL) * coalesce((SELECT j.积分比例 FROM VIPCardProdJF j, c WHERE j.CardType_ID = c.CardType_ID AND j.商品ID = i.id AND j.bDel = 0), 1) END), 0)
  / (SELECT max(积分金额, 0.01) FROM c), 2) END AS 积分,
 CASE WHEN NOT EXISTS (SELECT 1 FROM c) THEN '会员卡不存在' WHEN (SELECT 积分类型 FROM c) = 0 THEN '该卡不积分' ELSE '' END AS 返回信息
FROM ids i LEFT JOIN prices p ON p.k = i.k LEFT JOIN sps s ON s.k = i.k WHERE i.id <> '';

-- card check before posting: orderType, card no, date, tax-incl., 100, preferential, card pay, point money, point value, uid
-- @302
SELECT CASE WHEN ?2 = '' THEN 0 WHEN c.卡ID IS NULL THEN -1 WHEN c.状态 <> 1 THEN -2 WHEN c.有效日期 < coalesce(nullif(?3, ''), date('now', 'localtime')) THEN -3
  WHEN CAST(?7 AS REAL) > c.储值余额 THEN -4 WHEN CAST(?9 AS REAL) > c.有效积分 THEN -5 ELSE 1 END AS 返回代码,
 CASE WHEN ?2 = '' THEN '' WHEN c.卡ID IS NULL THEN '会员卡不存在' WHEN c.状态 <> 1 THEN '会员卡已停用'
  WHEN c.有效日期 < coalesce(nullif(?3, ''), date('now', 'localtime')) THEN '会员卡已过期'
  WHEN CAST(?7 AS REAL) > c.储值余额 THEN '储值余额不足' WHEN CAST(?9 AS REAL) > c.有效积分 THEN '积分不足' ELSE '校验通过' END AS 返回信息
FROM (SELECT 1) LEFT JOIN VipCards c ON c.卡号 = ?2 AND c.bDel = 0;

-- super-user points (not used by the app; same rule as 301 on the whole amount): card no, amount
-- @303
SELECT round(CAST(?2 AS REAL) / max(t.积分金额, 0.01), 2) AS 积分, '' AS 返回信息 FROM VipCards v JOIN VipCardTypes t ON t.CardType_ID = v.CardType_ID
WHERE v.卡号 = ?1;

-- ===== warnings (Warnning and its lists) =====
-- warning counts, one row per item of R.array.warn_item (报警项目, 数量), by the rules of the lists 1 to 9: uid, date
-- @0
SELECT '超期应付款' AS 报警项目, (SELECT count(*) FROM Arrears WHERE 方向 = 2 AND 欠款 > 0 AND 到期日期 < DAY(?2)) AS 数量
UNION ALL SELECT '超期应收款', (SELECT count(*) FROM Arrears WHERE 方向 = 1 AND 欠款 > 0 AND 到期日期 < DAY(?2))
UNION ALL SELECT '商品保质期报警', (SELECT count(*) FROM StorageInfo WHERE bDel = 0 AND 数量 > 0 AND 保质期截止日期 <> ''
 AND 保质期截止日期 <= date(DAY(?2), '+30 days'))
UNION ALL SELECT '库存上限报警', (SELECT count(*) FROM products p JOIN GoodsStock k ON k.商品ID = p.商品ID
 WHERE p.bDel = 0 AND p.停用 = 0 AND p.库存上限 > 0 AND k.数量 > p.库存上限)
UNION ALL SELECT '库存下限报警', (SELECT count(*) FROM products p LEFT JOIN GoodsStock k ON k.商品ID = p.商品ID
 WHERE p.bDel = 0 AND p.停用 = 0 AND p.库存下限 > 0 AND coalesce(k.数量, 0) < p.库存下限)
UNION ALL SELECT '过生日会员查询', (SELECT count(*) FROM VipCards WHERE bDel = 0 AND 生日 LIKE '____-__-__'
 AND julianday(CASE WHEN strftime('%Y', DAY(?2)) || substr(生日, 5) >= DAY(?2) THEN strftime('%Y', DAY(?2)) || substr(生日, 5)
  ELSE date(strftime('%Y', DAY(?2)) || substr(生日, 5), '+1 year') END) - julianday(DAY(?2)) <= 7)
UNION ALL SELECT '负库存报警', (SELECT count(*) FROM StorageInfo WHERE bDel = 0 AND 数量 < 0)
UNION ALL SELECT t.单据类型, (SELECT count(*) FROM Bills b WHERE b.单据类型ID = t.单据类型ID AND b.单据状态 = 1
 AND coalesce(nullif(b.到货日期, ''), b.单据日期) <= DAY(?2)
 AND (SELECT sum(min(已执行数量, 数量)) < sum(数量) FROM OrderLines o WHERE o.单据ID = b.单据ID)) FROM BillTypes t WHERE t.单据类型ID IN (5, 6);

-- goods whose stock is above its upper limit (Stock_up reads 0-7 by position): ps, pg, keyword, uid
-- @1
SELECT p.商品编码, p.名称 AS 商品名称, p.型号, p.规格, p.库存上限, round(k.数量, 4) AS 库存数量, round(k.金额, 2) AS 库存金额,
 coalesce(a.单位名称, '') AS 单位, round(k.数量 - p.库存上限, 4) AS 超出数量, p.商品ID
FROM products p JOIN GoodsStock k ON k.商品ID = p.商品ID LEFT JOIN ProdAddition a ON a.prod_id = p.商品ID AND a.dwid = p.基本单位ID
WHERE p.bDel = 0 AND p.停用 = 0 AND p.库存上限 > 0 AND k.数量 > p.库存上限
 AND (?3 = '' OR p.名称 LIKE '%' || ?3 || '%' OR p.商品编码 LIKE '%' || ?3 || '%') AND p.商品ID IN (SELECT 商品ID FROM ProductAuthorize WHERE UserID = ?4)
ORDER BY k.数量 - p.库存上限 DESC, p.商品ID PAGE(?1,?2);

-- goods whose stock is below its lower limit (Stock_down reads 0-7 by position): ps, pg, keyword, uid
-- @2
SELECT p.商品编码, p.名称 AS 商品名称, p.型号, p.规格, p.库存下限, round(coalesce(k.数量, 0), 4) AS 库存数量, round(coalesce(k.金额, 0), 2) AS 库存金额,
 coalesce(a.单位名称, '') AS 单位, round(p.库存下限 - coalesce(k.数量, 0), 4) AS 短缺数量, p.商品ID
FROM products p LEFT JOIN GoodsStock k ON k.商品ID = p.商品ID LEFT JOIN ProdAddition a ON a.prod_id = p.商品ID AND a.dwid = p.基本单位ID
WHERE p.bDel = 0 AND p.停用 = 0 AND p.库存下限 > 0 AND coalesce(k.数量, 0) < p.库存下限
 AND (?3 = '' OR p.名称 LIKE '%' || ?3 || '%' OR p.商品编码 LIKE '%' || ?3 || '%') AND p.商品ID IN (SELECT 商品ID FROM ProductAuthorize WHERE UserID = ?4)
ORDER BY p.库存下限 - coalesce(k.数量, 0) DESC, p.商品ID PAGE(?1,?2);

-- bills whose payable (3) / receivable (4) is still owed after their due date (OutTimePay/OutTimeRece show 0, 5, 6, 10 and
-- OutTimeWarnDetail 0-13 by position): ps, pg, keyword, date, uid
-- @3,4
SELECT u.名称 AS 往来单位, u.联系人, u.手机 AS 联系手机, coalesce(e.职员名称, '') AS 业务员, coalesce(e.联系电话, '') AS 业务员电话, b.单据日期,
 b.单据编号, u.应收应付结账期 AS 结账天数, round(r.应结金额, 2) AS 应结金额, round(r.应结金额 - r.欠款, 2) AS 已结金额, round(r.欠款, 2) AS 欠款金额,
 r.到期日期, CAST(julianday(DAY(?4)) - julianday(r.到期日期) AS INTEGER) AS 超期天数, coalesce(e.手机号, '') AS 业务员手机, b.单据ID, u.往来单位ID
FROM Arrears r JOIN Bills b ON b.单据ID = r.单据ID JOIN Units u ON u.往来单位ID = r.往来单位ID LEFT JOIN Employees e ON e.职员ID = b.经手人ID
WHERE r.方向 = CASE ?94 WHEN 3 THEN 2 ELSE 1 END AND r.欠款 > 0 AND r.到期日期 < DAY(?4) AND (?3 = '' OR u.名称 LIKE '%' || ?3 || '%')
 AND u.往来单位ID IN (SELECT 往来单位ID FROM UnitAuthorize WHERE UserID = ?5)
ORDER BY r.到期日期, b.单据ID PAGE(?1,?2);

-- purchase (5) / sales (6) orders due by the date and not fully executed (Purchase_List shows 0, 1, 5, 6; AuditDetail opens
-- 2 单据ID as type 4 单据类型): ps, pg, date, keyword (partner or maker), uid
-- @5,6
SELECT coalesce(u.名称, '') AS 往来单位, round(b.含税金额, 2) AS 金额, b.单据ID, coalesce(e.职员名称, '') AS 经手人, t.单据类型, b.单据日期, b.单据编号,
 b.到货日期, round(o.数量, 4) AS 订单数量, round(o.已执行, 4) AS 已执行数量, coalesce(m.职员名称, '') AS 制单人, b.摘要
FROM Bills b JOIN BillTypes t ON t.单据类型ID = b.单据类型ID
 JOIN (SELECT 单据ID, sum(数量) AS 数量, sum(min(已执行数量, 数量)) AS 已执行 FROM OrderLines GROUP BY 单据ID) o ON o.单据ID = b.单据ID
 LEFT JOIN Units u ON u.往来单位ID = b.往来单位ID LEFT JOIN Employees e ON e.职员ID = b.经手人ID
 LEFT JOIN Employees m ON m.职员ID = (SELECT 职员ID FROM UserList WHERE UserID = b.制单人ID)
WHERE b.单据类型ID = ?94 AND b.单据状态 = 1 AND o.已执行 < o.数量 AND coalesce(nullif(b.到货日期, ''), b.单据日期) <= DAY(?3)
 AND (?4 = '' OR u.名称 LIKE '%' || ?4 || '%' OR m.职员名称 LIKE '%' || ?4 || '%')
ORDER BY b.单据日期, b.单据ID PAGE(?1,?2);

-- batches in stock whose shelf life ends within 30 days or has ended (ShelfLife shows 0, 1, 5; GoodDetail 0-5): ps, pg, date ('' today), uid
-- @7
SELECT h.名称 AS 仓库, p.名称 AS 商品名称, s.批号, s.出厂日期 AS 生产日期, s.保质期截止日期 AS 到期日期,
 CAST(julianday(s.保质期截止日期) - julianday(DAY(?3)) AS INTEGER) AS 剩余天数, round(s.数量, 4) AS 库存数量, coalesce(a.单位名称, '') AS 单位,
 p.商品编码, p.商品ID
FROM StorageInfo s JOIN products p ON p.商品ID = s.商品ID JOIN StorHouses h ON h.仓库ID = s.仓库ID
 LEFT JOIN ProdAddition a ON a.prod_id = p.商品ID AND a.dwid = p.基本单位ID
WHERE s.bDel = 0 AND s.数量 > 0 AND s.保质期截止日期 <> '' AND s.保质期截止日期 <= date(DAY(?3), '+30 days')
 AND h.仓库ID IN (SELECT 仓库ID FROM StorHouseAuthorize WHERE UserID = ?4)
ORDER BY s.保质期截止日期, s.s_ID PAGE(?1,?2);

-- members whose birthday comes within 7 days (MembersBirthday shows 0-2, MemberDetail 0-12 by position): ps, pg, date ('' today), uid
-- @8
SELECT * FROM (SELECT c.会员卡名称, c.持卡人, c.生日, coalesce(u.地址, '') AS 地址, c.手机, c.卡号, c.通用折扣率 AS 折扣率, c.有效积分,
 CAST(julianday(CASE WHEN strftime('%Y', DAY(?3)) || substr(c.生日, 5) >= DAY(?3) THEN strftime('%Y', DAY(?3)) || substr(c.生日, 5)
  ELSE date(strftime('%Y', DAY(?3)) || substr(c.生日, 5), '+1 year') END) - julianday(DAY(?3)) AS INTEGER) AS 距生日天数, c.储值余额,
 round(coalesce((SELECT sum(b.含税金额) FROM Bills b WHERE b.卡ID = c.卡ID AND b.单据状态 = 1 AND substr(b.单据日期, 1, 4) = strftime('%Y', DAY(?3))), 0), 2)
  AS 本年消费金额, c.累计消费次数, c.累计消费金额, c.卡ID
 FROM VipCards c LEFT JOIN Units u ON u.往来单位ID = c.往来单位ID WHERE c.bDel = 0 AND c.生日 LIKE '____-__-__')
WHERE 距生日天数 <= 7 ORDER BY 距生日天数, 卡ID PAGE(?1,?2);

-- negative stock by warehouse and batch (NegativeStore shows 0-3): ps, pg, keyword, uid
-- @9
SELECT p.名称 AS 商品名称, h.名称 AS 仓库, coalesce(a.单位名称, '') AS 单位, round(s.数量, 4) AS 库存数量, p.商品编码, s.批号, p.商品ID
FROM StorageInfo s JOIN products p ON p.商品ID = s.商品ID JOIN StorHouses h ON h.仓库ID = s.仓库ID
 LEFT JOIN ProdAddition a ON a.prod_id = p.商品ID AND a.dwid = p.基本单位ID
WHERE s.bDel = 0 AND s.数量 < 0 AND (?3 = '' OR p.名称 LIKE '%' || ?3 || '%') AND h.仓库ID IN (SELECT 仓库ID FROM StorHouseAuthorize WHERE UserID = ?4)
ORDER BY s.数量, s.s_ID PAGE(?1,?2);

-- ===== daily report, lists and rankings =====
-- one row for the day (SummaryFragment by position: 0 cash, 1 bank, 2 stock value, 3 receipts, 4 payments, 5 sales, 6 purchases): date, uid
-- @15
SELECT round(coalesce(sum(CASE WHEN a.账户类型 = '现金' THEN f.收入 - f.支出 END), 0), 2) AS 现金,
 round(coalesce(sum(CASE WHEN a.账户类型 <> '现金' THEN f.收入 - f.支出 END), 0), 2) AS 银行存款,
 round(coalesce((SELECT sum(金额) FROM GoodsStock), 0), 2) AS 库存金额,
 round(coalesce((SELECT sum(收入) FROM CashFlow WHERE 单据日期 = DAY(?1)), 0), 2) AS 今日收款,
 round(coalesce((SELECT sum(支出) FROM CashFlow WHERE 单据日期 = DAY(?1)), 0), 2) AS 今日付款,
 round(coalesce((SELECT sum(金额) FROM GoodsFlow WHERE 类 = '销售' AND 单据日期 = DAY(?1)), 0), 2) AS 今日销售,
 round(coalesce((SELECT sum(金额) FROM GoodsFlow WHERE 类 = '进货' AND 单据日期 = DAY(?1)), 0), 2) AS 今日采购
FROM CashFlow f JOIN CashBank a ON a.账户ID = f.账户ID
WHERE a.bDel = 0 AND f.单据日期 <= DAY(?1) AND a.账户ID IN (SELECT 账户ID FROM CashBankAuthorize WHERE UserID = ?2);

-- cash (16) / bank (17) accounts over the period (Cash_List: 0 code, 1 name, 2-6 amounts): ps, pg, account keyword, date, period, uid
-- @16,17
SELECT a.账户编码, a.账户名称, round(coalesce(sum(CASE WHEN f.单据日期 < SINCE(?4,?5) THEN f.收入 - f.支出 END), 0), 2) AS 期初余额,
 round(coalesce(sum(CASE WHEN f.单据日期 >= SINCE(?4,?5) THEN f.收入 END), 0), 2) AS 本期收入,
 round(coalesce(sum(CASE WHEN f.单据日期 >= SINCE(?4,?5) THEN f.支出 END), 0), 2) AS 本期支出,
 round(coalesce(sum(CASE WHEN f.单据日期 >= SINCE(?4,?5) THEN f.收入 - f.支出 END), 0), 2) AS 收支差额,
 round(coalesce(sum(f.收入 - f.支出), 0), 2) AS 期末余额, a.账户ID
FROM CashBank a LEFT JOIN CashFlow f ON f.账户ID = a.账户ID AND f.单据日期 <= DAY(?4)
WHERE a.bDel = 0 AND (a.账户类型 = '现金') = (?94 = 16) AND (?3 = '' OR a.账户名称 LIKE '%' || ?3 || '%' OR a.账户编码 LIKE '%' || ?3 || '%')
 AND a.账户ID IN (SELECT 账户ID FROM CashBankAuthorize WHERE UserID = ?6)
GROUP BY a.账户ID ORDER BY a.账户编码 PAGE(?1,?2);

-- stock value by warehouse (Stock_List: 0 warehouse, 1 金额): ps, pg, keyword, uid
-- @18
SELECT h.名称 AS 仓库, round(coalesce(sum(s.数量 * s.成本单价), 0), 2) AS 金额, round(coalesce(sum(s.数量), 0), 4) AS 数量,
 count(DISTINCT s.商品ID) AS 商品种数, h.仓库ID
FROM StorHouses h LEFT JOIN StorageInfo s ON s.仓库ID = h.仓库ID AND s.bDel = 0 AND s.数量 <> 0
WHERE h.bDel = 0 AND (?3 = '' OR h.名称 LIKE '%' || ?3 || '%') AND h.仓库ID IN (SELECT 仓库ID FROM StorHouseAuthorize WHERE UserID = ?4)
GROUP BY h.仓库ID ORDER BY h.仓库ID PAGE(?1,?2);

-- money received (19) / paid (20) in the period by bill (Today_Income: 0 partner, 1 amount): ps, pg, partner keyword, bill no,
-- account name, date, period, uid
-- @19,20
SELECT coalesce(u.名称, '') AS 往来单位, round(CASE ?94 WHEN 19 THEN f.收入 ELSE f.支出 END, 2) AS 金额, f.单据编号, f.单据日期, t.单据类型,
 coalesce(a.账户名称, '') AS 账户, coalesce(e.职员名称, '') AS 经手人, f.单据ID
FROM CashFlow f JOIN BillTypes t ON t.单据类型ID = f.单据类型ID LEFT JOIN Units u ON u.往来单位ID = f.往来单位ID
 LEFT JOIN CashBank a ON a.账户ID = f.账户ID LEFT JOIN Employees e ON e.职员ID = f.经手人ID
WHERE (CASE ?94 WHEN 19 THEN f.收入 ELSE f.支出 END) <> 0 AND f.单据日期 BETWEEN SINCE(?6,?7) AND DAY(?6)
 AND (?3 = '' OR u.名称 LIKE '%' || ?3 || '%' OR u.编码 LIKE '%' || ?3 || '%') AND (?4 = '' OR f.单据编号 LIKE '%' || ?4 || '%')
 AND (?5 = '' OR a.账户名称 LIKE '%' || ?5 || '%')
ORDER BY f.单据日期 DESC, f.单据ID DESC PAGE(?1,?2);

-- sales (21) / purchase (22) bills of the period, returns negative (ReportSummaryAdapter: 0-6, 5 quantity and 6 amount summed):
-- ps, pg, partner, bill no, staff, date, period, uid, bill type (-1 all)
-- @21,22
SELECT g.单据日期, g.单据编号, t.单据类型, coalesce(u.名称, '') AS 往来单位, coalesce(e.职员名称, '') AS 经手人, round(sum(g.数量), 4) AS 数量,
 round(sum(g.金额), 2) AS 金额, g.单据ID
FROM GoodsFlow g JOIN BillTypes t ON t.单据类型ID = g.单据类型ID LEFT JOIN Units u ON u.往来单位ID = g.往来单位ID
 LEFT JOIN Employees e ON e.职员ID = g.经手人ID
WHERE g.类 = CASE ?94 WHEN 21 THEN '销售' ELSE '进货' END AND g.单据日期 BETWEEN SINCE(?6,?7) AND DAY(?6)
 AND (?3 = '' OR u.名称 LIKE '%' || ?3 || '%') AND (?4 = '' OR g.单据编号 LIKE '%' || ?4 || '%') AND (?5 = '' OR e.职员名称 LIKE '%' || ?5 || '%')
 AND (?9 = '' OR CAST(?9 AS INTEGER) < 0 OR g.单据类型ID = ?9)
GROUP BY g.单据ID ORDER BY g.单据日期 DESC, g.单据ID DESC PAGE(?1,?2);

-- top N customers by receivable (23) / suppliers by payable (26) at the date (RankingFragment 6/7: [0] name, [1] amount): top N, date, uid
-- @23,26
SELECT * FROM (SELECT u.名称 AS 客户名称, round(CASE ?94 WHEN 23 THEN u.期初应收 ELSE u.期初应付 END + coalesce((SELECT sum(CASE ?94 WHEN 23
  THEN m.应收发生 - m.应收结算 ELSE m.应付发生 - m.应付结算 END) FROM PartnerMoves m WHERE m.往来单位ID = u.往来单位ID AND m.单据日期 <= DAY(?2)), 0), 2)
  AS 余额, u.往来单位ID AS s_ID
 FROM Units u WHERE u.bDel = 0 AND u.往来单位ID IN (SELECT 往来单位ID FROM UnitAuthorize WHERE UserID = ?3))
WHERE 余额 > 0 ORDER BY 余额 DESC, s_ID LIMIT max(CAST(?1 AS INTEGER), 1);

-- receivables of the day by customer (DailyPayAdapter: 0 name, 1-3 amounts, 4 id for the detail 25): ps, pg, keyword, date, uid
-- @24
SELECT * FROM (SELECT u.名称 AS 客户名称, round(coalesce(sum(CASE WHEN m.单据日期 = DAY(?4) THEN m.应收发生 END), 0), 2) AS 应收金额,
  round(coalesce(sum(CASE WHEN m.单据日期 = DAY(?4) THEN m.应收结算 END), 0), 2) AS 收款金额,
  round(u.期初应收 + coalesce(sum(m.应收发生 - m.应收结算), 0), 2) AS 应收余额, u.往来单位ID
 FROM Units u LEFT JOIN PartnerMoves m ON m.往来单位ID = u.往来单位ID AND m.单据日期 <= DAY(?4)
 WHERE u.bDel = 0 AND (?3 = '' OR u.名称 LIKE '%' || ?3 || '%' OR u.编码 LIKE '%' || ?3 || '%')
  AND u.往来单位ID IN (SELECT 往来单位ID FROM UnitAuthorize WHERE UserID = ?5) GROUP BY u.往来单位ID)
WHERE 应收金额 <> 0 OR 收款金额 <> 0 OR 应收余额 <> 0 ORDER BY 应收余额 DESC, 往来单位ID PAGE(?1,?2);

-- payables of the day by supplier (DailyPayAdapter 7: 0 name, 1-3 amounts, 4 id for the detail 28): ps, pg, keyword, date, uid
-- @27
SELECT * FROM (SELECT u.名称 AS 供应商名称, round(coalesce(sum(CASE WHEN m.单据日期 = DAY(?4) THEN m.应付发生 END), 0), 2) AS 应付金额,
  round(coalesce(sum(CASE WHEN m.单据日期 = DAY(?4) THEN m.应付结算 END), 0), 2) AS 付款金额,
  round(u.期初应付 + coalesce(sum(m.应付发生 - m.应付结算), 0), 2) AS 应付余额, u.往来单位ID
 FROM Units u LEFT JOIN PartnerMoves m ON m.往来单位ID = u.往来单位ID AND m.单据日期 <= DAY(?4)
 WHERE u.bDel = 0 AND (?3 = '' OR u.名称 LIKE '%' || ?3 || '%' OR u.编码 LIKE '%' || ?3 || '%')
  AND u.往来单位ID IN (SELECT 往来单位ID FROM UnitAuthorize WHERE UserID = ?5) GROUP BY u.往来单位ID)
WHERE 应付金额 <> 0 OR 付款金额 <> 0 OR 应付余额 <> 0 ORDER BY 应付余额 DESC, 往来单位ID PAGE(?1,?2);

-- a customer's bills that moved its receivable in the period (OrderItemAdapter 6/16: 0-3 text, 4-6 amounts): ps, pg, partner id,
-- bill no, bill type (-1 all), date, period, uid
-- @25
SELECT m.单据日期, m.单据编号, t.单据类型, coalesce(e.职员名称, '') AS 经手人, round(m.应收发生, 2) AS 单据金额, round(m.应收结算, 2) AS 收款金额,
 round(m.应收发生 - m.应收结算, 2) AS 应收增加, m.单据ID
FROM PartnerMoves m JOIN BillTypes t ON t.单据类型ID = m.单据类型ID LEFT JOIN Employees e ON e.职员ID = m.经手人ID
WHERE m.往来单位ID = ?3 AND (m.应收发生 <> 0 OR m.应收结算 <> 0) AND m.单据日期 BETWEEN SINCE(?6,?7) AND DAY(?6)
 AND (?4 = '' OR m.单据编号 LIKE '%' || ?4 || '%') AND (?5 = '' OR CAST(?5 AS INTEGER) < 0 OR m.单据类型ID = ?5)
ORDER BY m.单据日期, m.单据ID PAGE(?1,?2);

-- a supplier's bills that moved its payable on the day (OrderItemAdapter 7: 0-3 text, 4-6 amounts): ps, pg, partner id, bill no,
-- bill type (-1 all), date, uid
-- @28
SELECT m.单据日期, m.单据编号, t.单据类型, coalesce(e.职员名称, '') AS 经手人, round(m.应付发生, 2) AS 单据金额, round(m.应付结算, 2) AS 付款金额,
 round(m.应付发生 - m.应付结算, 2) AS 应付增加, m.单据ID
FROM PartnerMoves m JOIN BillTypes t ON t.单据类型ID = m.单据类型ID LEFT JOIN Employees e ON e.职员ID = m.经手人ID
WHERE m.往来单位ID = ?3 AND (m.应付发生 <> 0 OR m.应付结算 <> 0) AND m.单据日期 = DAY(?6)
 AND (?4 = '' OR m.单据编号 LIKE '%' || ?4 || '%') AND (?5 = '' OR CAST(?5 AS INTEGER) < 0 OR m.单据类型ID = ?5)
ORDER BY m.单据日期, m.单据ID PAGE(?1,?2);

-- top N of the day's sales by goods (0), goods class (1), customer (2) or salesman (3) (RankingFragment 8: [1] name, [2] amount):
-- top N, date, kind, uid
-- @29
SELECT 维度ID AS s_ID, 维度名称 AS 名称, round(sum(金额), 2) AS 销售金额, round(sum(基本数量), 4) AS 数量, round(sum(折后金额 - 成本), 2) AS 毛利
FROM SalesBy WHERE 种类 = CAST(?3 AS INTEGER) AND 单据日期 = DAY(?2)
GROUP BY 维度ID ORDER BY 3 DESC, 1 LIMIT max(CAST(?1 AS INTEGER), 1);

-- top N of the period's sales by goods (0), goods class (1), customer (2) or salesman (3) (ListItemAdapter: 0 code, 1 name,
-- 2 amount, 5 quantity, 6 id for the detail 31): ps, keyword, date, period, kind, uid
-- @30
SELECT 维度编号 AS 编号, 维度名称 AS 名称, round(sum(金额), 2) AS 金额, round(sum(折后金额 - 成本), 2) AS 毛利, count(DISTINCT 单据ID) AS 单据数,
 round(sum(基本数量), 4) AS 数量, 维度ID AS ID
FROM SalesBy WHERE 种类 = CAST(?5 AS INTEGER) AND 单据日期 BETWEEN SINCE(?3,?4) AND DAY(?3)
 AND (?2 = '' OR 维度名称 LIKE '%' || ?2 || '%' OR 维度编号 LIKE '%' || ?2 || '%')
GROUP BY 维度ID ORDER BY 3 DESC, 7 LIMIT max(CAST(?1 AS INTEGER), 1);

-- goods lines of the period's sales, returns negative (OrderItemAdapter 8/12 and OrderAdapter2 read 0-15 by position): ps, pg,
-- id (0 all; goods, or by kind a goods class, customer or salesman), bill no, date, kind (0 goods, 1 class, 2 customer,
-- 3 salesman), period, bill type (<= 0 all), text (bill no or goods name), uid, bill no of one bill (then its lines, any date or type)
-- @31
SELECT b.单据日期, b.单据编号, t.单据类型, coalesce(u.名称, '') AS 客户名称, coalesce(e.职员名称, '') AS 经手人, coalesce(h.名称, '') AS 仓库,
 p.商品编码, p.名称 AS 商品名称, round(CASE WHEN t.应收系数 < 0 OR l.列表 = 2 THEN -1 ELSE 1 END * l.数量, 4) AS 数量,
 coalesce(a.单位名称, '') AS 单位, round(l.折后单价, 4) AS 单价, p.规格, p.型号, l.批号, l.折扣,
 round(CASE WHEN t.应收系数 < 0 OR l.列表 = 2 THEN -1 ELSE 1 END * l.含税金额, 2) AS 金额, l.商品ID, b.单据ID
FROM Bills b JOIN BillTypes t ON t.单据类型ID = b.单据类型ID JOIN BillLines l ON l.单据ID = b.单据ID JOIN products p ON p.商品ID = l.商品ID
 LEFT JOIN ProdAddition a ON a.prod_id = l.商品ID AND a.dwid = l.单位ID LEFT JOIN Units u ON u.往来单位ID = b.往来单位ID
 LEFT JOIN Employees e ON e.职员ID = b.经手人ID LEFT JOIN StorHouses h ON h.仓库ID = l.仓库ID
WHERE b.单据状态 = 1 AND CASE WHEN ?11 <> '' THEN b.单据编号 = ?11 ELSE t.应收系数 <> 0 AND t.库存方向 <> 0
  AND b.单据日期 BETWEEN SINCE(?5,?7) AND DAY(?5) AND (CAST(?3 AS INTEGER) <= 0
  OR CASE CAST(?6 AS INTEGER) WHEN 1 THEN p.类别ID WHEN 2 THEN b.往来单位ID WHEN 3 THEN b.经手人ID ELSE l.商品ID END = ?3) END
 AND (?4 = '' OR b.单据编号 LIKE '%' || ?4 || '%') AND (?8 = '' OR CAST(?8 AS INTEGER) <= 0 OR b.单据类型ID = ?8)
 AND (?9 = '' OR b.单据编号 LIKE '%' || ?9 || '%' OR p.名称 LIKE '%' || ?9 || '%')
ORDER BY b.单据日期 DESC, b.单据ID DESC, l.列表, l.行号 PAGE(?1,?2);

-- top N suppliers by the day's purchases (RankingFragment 9: [2] name, [3] amount): top N, date, uid
-- @32
SELECT u.往来单位ID AS s_ID, u.编码, u.名称 AS 供应商, round(sum(g.金额), 2) AS 采购金额, round(sum(g.基本数量), 4) AS 数量
FROM GoodsFlow g JOIN Units u ON u.往来单位ID = g.往来单位ID
WHERE g.类 = '进货' AND g.单据日期 = DAY(?2) AND u.往来单位ID IN (SELECT 往来单位ID FROM UnitAuthorize WHERE UserID = ?3)
GROUP BY u.往来单位ID ORDER BY 4 DESC, 1 LIMIT max(CAST(?1 AS INTEGER), 1);

-- top N goods of the period's purchases (PurchaseAdapter: 0 商品ID for the detail 34, 1-4 shown, 3 and 4 summed): ps, supplier
-- keyword, date, period, uid
-- @33
SELECT g.商品ID, p.商品编码, p.名称 AS 商品名称, round(sum(g.基本数量), 4) AS 数量, round(sum(g.金额), 2) AS 金额, coalesce(a.单位名称, '') AS 单位
FROM GoodsFlow g JOIN products p ON p.商品ID = g.商品ID LEFT JOIN ProdAddition a ON a.prod_id = p.商品ID AND a.dwid = p.基本单位ID
 LEFT JOIN Units u ON u.往来单位ID = g.往来单位ID
WHERE g.类 = '进货' AND g.单据日期 BETWEEN SINCE(?3,?4) AND DAY(?3) AND (?2 = '' OR u.名称 LIKE '%' || ?2 || '%' OR u.编码 LIKE '%' || ?2 || '%')
GROUP BY g.商品ID ORDER BY 5 DESC, 1 LIMIT max(CAST(?1 AS INTEGER), 1);

-- goods lines of the period's purchases (OrderItemAdapter 9 reads 1-7, 11, 12 by position): ps, pg, goods id (0 all), text, text
-- (goods name or bill no), bill type (<= 0 all), date, period, uid
-- @34
SELECT g.商品ID, g.单据日期, g.单据编号, p.名称 AS 商品名称, p.规格, p.型号, coalesce(a.单位名称, '') AS 单位, round(g.数量, 4) AS 数量,
 coalesce(u.名称, '') AS 供应商, t.单据类型, coalesce(h.名称, '') AS 仓库, round(l.折后单价, 4) AS 单价, round(g.金额, 2) AS 金额, g.单据ID
FROM GoodsFlow g JOIN BillLines l ON l.ListID = g.ListID JOIN BillTypes t ON t.单据类型ID = g.单据类型ID JOIN products p ON p.商品ID = g.商品ID
 LEFT JOIN ProdAddition a ON a.prod_id = g.商品ID AND a.dwid = g.单位ID LEFT JOIN Units u ON u.往来单位ID = g.往来单位ID
 LEFT JOIN StorHouses h ON h.仓库ID = g.仓库ID
WHERE g.类 = '进货' AND g.单据日期 BETWEEN SINCE(?7,?8) AND DAY(?7) AND (CAST(?3 AS INTEGER) <= 0 OR g.商品ID = ?3)
 AND (?4 = '' OR p.名称 LIKE '%' || ?4 || '%' OR g.单据编号 LIKE '%' || ?4 || '%') AND (?5 = '' OR p.名称 LIKE '%' || ?5 || '%' OR g.单据编号 LIKE '%' || ?5 || '%')
 AND (?6 = '' OR CAST(?6 AS INTEGER) <= 0 OR g.单据类型ID = ?6)
ORDER BY g.单据日期 DESC, g.单据ID DESC, l.行号 PAGE(?1,?2);

-- the day's selling expenses by item (PieChartFragment 5: [2] label, [3] amount; s_ID): date, uid
-- @35
SELECT 项目ID AS s_ID, count(*) AS 单据数, 费用项目, round(sum(金额), 2) AS 金额 FROM Expenses WHERE 单据日期 = DAY(?1) GROUP BY 项目ID ORDER BY 项目ID;

-- selling expenses of the period by bill (SummaryAdapter: 1 item, 2 bill no, 3 amount summed): ps, pg, 0, date, period, uid
-- @36
SELECT x.单据日期, x.费用项目, x.单据编号, round(x.金额, 2) AS 金额, coalesce(u.名称, '') AS 往来单位, coalesce(e.职员名称, '') AS 经手人, x.单据ID
FROM Expenses x LEFT JOIN Units u ON u.往来单位ID = x.往来单位ID LEFT JOIN Employees e ON e.职员ID = x.经手人ID
WHERE x.单据日期 BETWEEN SINCE(?4,?5) AND DAY(?4) ORDER BY x.单据日期 DESC, x.单据ID DESC, x.项目ID PAGE(?1,?2);

-- the day's sales income by goods class (PieChartFragment 3: [2] label, [3] amount; s_ID): date, uid
-- @38
SELECT p.类别ID AS s_ID, coalesce(c.编码, '') AS 编码, coalesce(c.名称, '未分类') AS 商品类别, round(sum(g.金额), 2) AS 销售收入
FROM GoodsFlow g JOIN products p ON p.商品ID = g.商品ID LEFT JOIN GoodsClass c ON c.s_ID = p.类别ID
WHERE g.类 = '销售' AND g.单据日期 = DAY(?1) GROUP BY p.类别ID ORDER BY 4 DESC, 1;

-- sales income of the period by bill (SummaryAdapter: 1 partner, 2 bill no, 3 amount summed): ps, pg, status, date, period, uid
-- @39
SELECT g.单据日期, coalesce(u.名称, '') AS 往来单位, g.单据编号, round(sum(g.金额), 2) AS 金额, t.单据类型, coalesce(e.职员名称, '') AS 经手人, g.单据ID
FROM GoodsFlow g JOIN BillTypes t ON t.单据类型ID = g.单据类型ID LEFT JOIN Units u ON u.往来单位ID = g.往来单位ID
 LEFT JOIN Employees e ON e.职员ID = g.经手人ID
WHERE g.类 = '销售' AND g.单据日期 BETWEEN SINCE(?4,?5) AND DAY(?4)
GROUP BY g.单据ID ORDER BY g.单据日期 DESC, g.单据ID DESC PAGE(?1,?2);

-- the day's indicators in the order of ReportIndexFragment's eight fields (0 name, 1 value; names with 率 or 比 are percentages):
-- uid, date
-- @41
WITH s AS (SELECT coalesce(sum(CASE WHEN 类 = '销售' THEN 金额 END), 0) AS 销售, coalesce(sum(CASE WHEN 类 = '销售' THEN 折后金额 END), 0) AS 净额,
  coalesce(sum(CASE WHEN 类 = '销售' THEN 成本 END), 0) AS 成本, coalesce(sum(CASE WHEN 类 = '进货' THEN 金额 END), 0) AS 采购,
  coalesce(sum(CASE WHEN 类 = '进货' THEN 金额 WHEN 数量 < 0 THEN -成本 END), 0) AS 入库 FROM GoodsFlow WHERE 单据日期 = DAY(?2)),
 c AS (SELECT coalesce(sum(收入), 0) AS 收入, coalesce(sum(支出), 0) AS 支出 FROM CashFlow WHERE 单据日期 = DAY(?2)),
 k AS (SELECT coalesce(sum(金额), 0) AS 库存 FROM GoodsStock)
SELECT '毛利' AS 指标, round(净额 - 成本, 2) AS 数值, 1 AS 序号 FROM s
UNION ALL SELECT '毛利率', round(CASE WHEN 净额 <> 0 THEN (净额 - 成本) * 100 / 净额 ELSE 0 END, 2), 2 FROM s
UNION ALL SELECT '收支差额', round(收入 - 支出, 2), 3 FROM c
UNION ALL SELECT '收支比', round(CASE WHEN 支出 <> 0 THEN 收入 * 100 / 支出 ELSE 0 END, 2), 4 FROM c
UNION ALL SELECT '销售金额', round(销售, 2), 5 FROM s
UNION ALL SELECT '销存比', round(CASE WHEN 库存 <> 0 THEN 成本 * 100 / 库存 ELSE 0 END, 2), 6 FROM s, k
UNION ALL SELECT '采购金额', round(采购, 2), 7 FROM s
UNION ALL SELECT '采购入库比', round(CASE WHEN 入库 <> 0 THEN 采购 * 100 / 入库 ELSE 0 END, 2), 8 FROM s
ORDER BY 序号;

-- goods rankings of today and this month, top N each (0 period, 1 type, 2 code, 3 name, 4 quantity, 5 amount or for 毛利最大
-- the gross profit; 商品ID): top N, date, uid
-- @42
WITH d AS (SELECT '今日' AS 期间, DAY(?2) AS 起 UNION ALL SELECT '本月', date(DAY(?2), 'start of month')),
 s AS (SELECT d.期间, g.商品ID, sum(g.基本数量) AS 数量, sum(g.金额) AS 金额, sum(g.折后金额 - g.成本) AS 毛利
  FROM d JOIN GoodsFlow g ON g.类 = '销售' AND g.单据日期 BETWEEN d.起 AND DAY(?2) GROUP BY d.期间, g.商品ID),
 k AS (SELECT 1 AS 序, '销量最大' AS 类型 UNION ALL SELECT 2, '销售额最大' UNION ALL SELECT 3, '毛利最大'),
 r AS (SELECT s.*, k.*, row_number() OVER (PARTITION BY s.期间, k.序 ORDER BY CASE k.序 WHEN 1 THEN s.数量 WHEN 2 THEN s.金额 ELSE s.毛利 END DESC,
  s.商品ID) AS 名次 FROM s, k)
SELECT r.期间, r.类型 AS 排行类型, p.商品编码, p.名称 AS 商品名称, round(r.数量, 4) AS 数量, round(CASE r.序 WHEN 3 THEN r.毛利 ELSE r.金额 END, 2) AS 金额,
 r.商品ID
FROM r JOIN products p ON p.商品ID = r.商品ID WHERE r.名次 <= max(CAST(?1 AS INTEGER), 1) ORDER BY r.期间 = '本月', r.序, r.名次;

-- customer rankings of today and this month, top N each (0 period, 1 type, 2 name, 3 amount, 4 quantity, 5 what the row opens:
-- 贡献最大 the customer's id, 欠款最多 the number of customers owing): top N, date, uid
-- @43
WITH d AS (SELECT '今日' AS 期间, DAY(?2) AS 起 UNION ALL SELECT '本月', date(DAY(?2), 'start of month')),
 bal AS (SELECT u.往来单位ID, u.名称, u.期初应收 + coalesce((SELECT sum(m.应收发生 - m.应收结算) FROM PartnerMoves m WHERE m.往来单位ID = u.往来单位ID
  AND m.单据日期 <= DAY(?2)), 0) AS 余额 FROM Units u WHERE u.bDel = 0 AND u.往来单位ID IN (SELECT 往来单位ID FROM UnitAuthorize WHERE UserID = ?3)),
 r AS (SELECT d.期间, '贡献最大' AS 类型, u.名称, sum(g.金额) AS 金额, sum(g.基本数量) AS 数量, g.往来单位ID AS 联查 FROM d
   JOIN GoodsFlow g ON g.类 = '销售' AND g.单据日期 BETWEEN d.起 AND DAY(?2) JOIN Units u ON u.往来单位ID = g.往来单位ID GROUP BY d.期间, g.往来单位ID
  UNION ALL SELECT d.期间, '欠款最多', b.名称, b.余额, 0, (SELECT count(*) FROM bal WHERE 余额 > 0) FROM d, bal b WHERE b.余额 > 0
  UNION ALL SELECT d.期间, '新增会员', group_concat(c.持卡人, '、'), sum(c.储值余额), count(*), '' FROM d
   JOIN VipCards c ON c.bDel = 0 AND c.发卡日期 BETWEEN d.起 AND DAY(?2) GROUP BY d.期间)
SELECT 期间, 类型, 名称, round(金额, 2) AS 金额, round(数量, 4) AS 数量, 联查
FROM (SELECT r.*, row_number() OVER (PARTITION BY 期间, 类型 ORDER BY 金额 DESC, 联查) AS 名次 FROM r)
WHERE 名次 <= max(CAST(?1 AS INTEGER), 1) ORDER BY 期间 = '本月', 类型, 名次;

-- salesman rankings of today and this month, top N each (0 name, 1 职员ID, 2 count of bills, 3 amount, 4 period, 5 type):
-- top N, date, uid
-- @44
WITH d AS (SELECT '今日' AS 期间, DAY(?2) AS 起 UNION ALL SELECT '本月', date(DAY(?2), 'start of month')),
 r AS (SELECT d.期间, '成单最多' AS 类型, g.经手人ID AS id, count(DISTINCT g.单据ID) AS 数量, sum(g.金额) AS 金额 FROM d
   JOIN GoodsFlow g ON g.类 = '销售' AND g.单据日期 BETWEEN d.起 AND DAY(?2) GROUP BY d.期间, g.经手人ID
  UNION ALL SELECT d.期间, '签单最多', b.经手人ID, count(*), sum(b.含税金额) FROM d
   JOIN Bills b ON b.单据类型ID = 6 AND b.单据状态 = 1 AND b.单据日期 BETWEEN d.起 AND DAY(?2) GROUP BY d.期间, b.经手人ID
  UNION ALL SELECT d.期间, '回款最多', f.经手人ID, count(*), sum(f.收入) FROM d
   JOIN CashFlow f ON f.收入 <> 0 AND f.单据日期 BETWEEN d.起 AND DAY(?2) GROUP BY d.期间, f.经手人ID)
SELECT e.职员名称 AS 业务员, r.id AS 职员ID, round(r.数量, 4) AS 数量, round(r.金额, 2) AS 金额, r.期间, r.类型
FROM (SELECT r.*, row_number() OVER (PARTITION BY 期间, 类型 ORDER BY CASE WHEN 类型 = '回款最多' THEN 0 ELSE 数量 END DESC, 金额 DESC, id) AS 名次
 FROM r WHERE id > 0) r JOIN Employees e ON e.职员ID = r.id
WHERE r.名次 <= max(CAST(?1 AS INTEGER), 1) ORDER BY r.期间 = '本月', r.类型, r.名次;

-- a customer's bills of the period (SummaryAdapter2: 0-6, 5 quantity and 6 amount summed): ps, pg, partner id, salesman, bill no,
-- bill type (-1 all), date, uid, period
-- @45
SELECT b.单据日期, b.单据编号, t.单据类型, coalesce(e.职员名称, '') AS 经手人, b.摘要, round(b.数量, 4) AS 数量,
 round(CASE WHEN b.含税金额 <> 0 THEN b.含税金额 ELSE b.收付款金额 END, 2) AS 金额, b.单据ID
FROM Bills b JOIN BillTypes t ON t.单据类型ID = b.单据类型ID LEFT JOIN Employees e ON e.职员ID = b.经手人ID
WHERE b.单据状态 = 1 AND b.往来单位ID = ?3 AND b.单据日期 BETWEEN SINCE(?7,?9) AND DAY(?7)
 AND (?4 = '' OR e.职员名称 LIKE '%' || ?4 || '%') AND (?5 = '' OR b.单据编号 LIKE '%' || ?5 || '%') AND (?6 = '' OR CAST(?6 AS INTEGER) < 0 OR b.单据类型ID = ?6)
ORDER BY b.单据日期 DESC, b.单据ID DESC PAGE(?1,?2);

-- receivables by customer (OrderAdapter 16: 0 name, 1 receivable, 2 payable, 3 id for the detail 25; SummaryAdapter2 0-6).
-- RankingMostArrears: ps, pg, N (the N customers owing most), date, uid, period; Sales_Statisic_List: ps, pg, partner id (0 all), date, uid
-- @46
SELECT 客户名称, 应收余额, 应付余额, 往来单位ID, 编码, 本期收款, 本期销售 FROM (SELECT x.*, row_number() OVER (ORDER BY 应收余额 DESC, 往来单位ID) AS 名次
 FROM (SELECT u.名称 AS 客户名称, round(u.期初应收 + coalesce(sum(m.应收发生 - m.应收结算), 0), 2) AS 应收余额,
   round(u.期初应付 + coalesce(sum(m.应付发生 - m.应付结算), 0), 2) AS 应付余额, u.往来单位ID, u.编码,
   round(coalesce((SELECT sum(收入) FROM CashFlow f WHERE f.往来单位ID = u.往来单位ID AND f.单据日期 BETWEEN SINCE(?4,?6) AND DAY(?4)), 0), 2) AS 本期收款,
   round(coalesce((SELECT sum(金额) FROM GoodsFlow g WHERE g.类 = '销售' AND g.往来单位ID = u.往来单位ID
    AND g.单据日期 BETWEEN SINCE(?4,?6) AND DAY(?4)), 0), 2) AS 本期销售
  FROM Units u LEFT JOIN PartnerMoves m ON m.往来单位ID = u.往来单位ID AND m.单据日期 <= DAY(?4)
  WHERE u.bDel = 0 AND u.往来单位ID IN (SELECT 往来单位ID FROM UnitAuthorize WHERE UserID = ?5) AND (?6 <> '' OR CAST(?3 AS INTEGER) <= 0 OR u.往来单位ID = ?3)
  GROUP BY u.往来单位ID) x
 WHERE 应收余额 > 0 OR (?6 = '' AND (应收余额 <> 0 OR 应付余额 <> 0 OR 本期收款 <> 0 OR 本期销售 <> 0)))
WHERE ?6 = '' OR 名次 <= CAST(?3 AS INTEGER) ORDER BY 名次 PAGE(?1,?2);

-- member cards issued in the period (OrderAdapter 17 shows 0-4): ps, pg, date, uid, period
-- @47
SELECT c.卡号, c.持卡人, c.手机, c.会员卡名称, c.发卡日期, round(c.储值余额, 2) AS 储值余额, coalesce(e.职员名称, '') AS 业务员, c.卡ID
FROM VipCards c LEFT JOIN Employees e ON e.职员ID = c.业务员ID
WHERE c.bDel = 0 AND c.发卡日期 BETWEEN SINCE(?3,?5) AND DAY(?3) ORDER BY c.发卡日期 DESC, c.卡ID DESC PAGE(?1,?2);

-- a salesman's sales bills of the period (SalesOrderAdapter 18: 0 date, 1 bill no, 2 type, 3 customer, 4 quantity, 5 amount):
-- ps, pg, 职员ID, bill no, bill type (-1 all), period, date, uid
-- @48
SELECT g.单据日期, g.单据编号, t.单据类型, coalesce(u.名称, '') AS 往来单位, round(sum(g.数量), 4) AS 数量, round(sum(g.金额), 2) AS 金额, g.单据ID
FROM GoodsFlow g JOIN BillTypes t ON t.单据类型ID = g.单据类型ID LEFT JOIN Units u ON u.往来单位ID = g.往来单位ID
WHERE g.类 = '销售' AND g.经手人ID = ?3 AND g.单据日期 BETWEEN SINCE(?7,?6) AND DAY(?7) AND (?4 = '' OR g.单据编号 LIKE '%' || ?4 || '%')
 AND (?5 = '' OR CAST(?5 AS INTEGER) < 0 OR g.单据类型ID = ?5)
GROUP BY g.单据ID ORDER BY g.单据日期 DESC, g.单据ID DESC PAGE(?1,?2);

-- a salesman's sales orders of the period (OrderAdapter 19: 0 bill no, 1 date, 2 customer, 3 quantity, 4 amount): ps, pg, 职员ID,
-- bill no, bill type, period, date, uid
-- @49
SELECT b.单据编号, b.单据日期, coalesce(u.名称, '') AS 往来单位, round(b.数量, 4) AS 数量, round(b.含税金额, 2) AS 金额, b.单据ID
FROM Bills b LEFT JOIN Units u ON u.往来单位ID = b.往来单位ID
WHERE b.单据类型ID = 6 AND b.单据状态 = 1 AND b.经手人ID = ?3 AND b.单据日期 BETWEEN SINCE(?7,?6) AND DAY(?7)
 AND (?4 = '' OR b.单据编号 LIKE '%' || ?4 || '%')
ORDER BY b.单据日期 DESC, b.单据ID DESC PAGE(?1,?2);

-- money a salesman received in the period (OrderAdapter 20 shows 3, 1, 0, 4, 2; 2 summed): ps, pg, 职员ID, bill no,
-- bill type (-1 all), period, date, uid
-- @50
SELECT f.单据编号, coalesce(u.名称, '') AS 往来单位, round(f.收入, 2) AS 金额, f.单据日期, t.单据类型, f.单据ID
FROM CashFlow f JOIN BillTypes t ON t.单据类型ID = f.单据类型ID LEFT JOIN Units u ON u.往来单位ID = f.往来单位ID
WHERE f.收入 <> 0 AND f.经手人ID = ?3 AND f.单据日期 BETWEEN SINCE(?7,?6) AND DAY(?7) AND (?4 = '' OR f.单据编号 LIKE '%' || ?4 || '%')
 AND (?5 = '' OR CAST(?5 AS INTEGER) < 0 OR f.单据类型ID = ?5)
ORDER BY f.单据日期 DESC, f.单据ID DESC PAGE(?1,?2);

-- gross profit by month of this year up to this month (OrderChartFragment: [0] month, [2] value; its list, SimpleReportAdapter,
-- heads the three columns and shows [0] and [2]): uid
-- @51
WITH RECURSIVE m(月份) AS (SELECT 1 UNION ALL SELECT 月份 + 1 FROM m WHERE 月份 < CAST(strftime('%m', 'now', 'localtime') AS INTEGER))
SELECT m.月份, strftime('%Y', 'now', 'localtime') || '-' || printf('%02d', m.月份) AS 年月, round(coalesce(sum(g.折后金额 - g.成本), 0), 2) AS 毛利
FROM m LEFT JOIN GoodsFlow g ON g.类 = '销售' AND substr(g.单据日期, 1, 7) = strftime('%Y', 'now', 'localtime') || '-' || printf('%02d', m.月份)
GROUP BY m.月份 ORDER BY m.月份;

-- stock value by warehouse and its share (PieChartFragment 4: [1] label, [2] amount; SummaryAdapter 4 lists 1-3): uid
-- @52
SELECT h.仓库ID, h.名称 AS 仓库, round(sum(s.数量 * s.成本单价), 2) AS 库存金额,
 round(sum(s.数量 * s.成本单价) * 100 / nullif((SELECT sum(k.数量 * k.成本单价) FROM StorageInfo k WHERE k.bDel = 0
  AND k.仓库ID IN (SELECT 仓库ID FROM StorHouseAuthorize WHERE UserID = ?1)), 0), 2) AS 占比
FROM StorHouses h JOIN StorageInfo s ON s.仓库ID = h.仓库ID AND s.bDel = 0
WHERE h.仓库ID IN (SELECT 仓库ID FROM StorHouseAuthorize WHERE UserID = ?1) GROUP BY h.仓库ID ORDER BY 3 DESC, 1;

-- sales by month of the date's year up to its month (OrderChartFragment: [0] month, [2] value): date, uid
-- @53
WITH RECURSIVE m(月份) AS (SELECT 1 UNION ALL SELECT 月份 + 1 FROM m WHERE 月份 < CAST(strftime('%m', DAY(?1)) AS INTEGER))
SELECT m.月份, strftime('%Y', DAY(?1)) || '-' || printf('%02d', m.月份) AS 年月, round(coalesce(sum(g.金额), 0), 2) AS 销售金额
FROM m LEFT JOIN GoodsFlow g ON g.类 = '销售' AND substr(g.单据日期, 1, 7) = strftime('%Y', DAY(?1)) || '-' || printf('%02d', m.月份)
 AND g.单据日期 <= DAY(?1)
GROUP BY m.月份 ORDER BY m.月份;

-- receivable ledger by customer up to the end date (ReceivableAdapter 13: 0 id for the detail 79, 2 name, 3-6 amounts summed):
-- name, ps, pg, user id, end date
-- @54
SELECT u.往来单位ID, u.编码, u.名称 AS 往来单位, round(u.期初应收, 2) AS 期初应收, round(coalesce(sum(m.应收发生), 0), 2) AS 本期应收,
 round(coalesce(sum(m.应收结算), 0), 2) AS 本期收款, round(u.期初应收 + coalesce(sum(m.应收发生 - m.应收结算), 0), 2) AS 期末应收
FROM Units u LEFT JOIN PartnerMoves m ON m.往来单位ID = u.往来单位ID AND m.单据日期 <= DAY(?5) AND (m.应收发生 <> 0 OR m.应收结算 <> 0)
WHERE u.bDel = 0 AND (u.类型 <> '供应商' OR u.期初应收 <> 0) AND (?1 = '' OR u.名称 LIKE '%' || ?1 || '%' OR u.编码 LIKE '%' || ?1 || '%')
 AND u.往来单位ID IN (SELECT 往来单位ID FROM UnitAuthorize WHERE UserID = ?4)
GROUP BY u.往来单位ID ORDER BY u.往来单位ID PAGE(?2,?3);

-- each account's money in and out on the day and its balance (ReceivableAdapter: 0 name, 1 code, 2-4 amounts summed): ps, pg,
-- date, 职员ID (the accounts its users may use; 0 all)
-- @106
SELECT a.账户名称, a.账户编码, round(coalesce(sum(CASE WHEN f.单据日期 = DAY(?3) THEN f.收入 END), 0), 2) AS 收入,
 round(coalesce(sum(CASE WHEN f.单据日期 = DAY(?3) THEN f.支出 END), 0), 2) AS 支出, round(coalesce(sum(f.收入 - f.支出), 0), 2) AS 余额, a.账户ID
FROM CashBank a LEFT JOIN CashFlow f ON f.账户ID = a.账户ID AND f.单据日期 <= DAY(?3)
WHERE a.bDel = 0 AND (CAST(?4 AS INTEGER) <= 0 OR a.账户ID IN (SELECT c.账户ID FROM CashBankAuthorize c JOIN UserList u ON u.UserID = c.UserID
 WHERE u.职员ID = ?4))
GROUP BY a.账户ID ORDER BY a.账户编码 PAGE(?1,?2);

-- sales order tracking: a row per order, then a row of totals over all matching orders (BasicStatisticFragment reads by name):
-- ps, pg, additional, bill state, may see drafts (true/false), may see cost, status flags (character i+1 '1' keeps status i of
-- R.array.cs_dd_track_status: 0 未审核 1 已审核 2 未执行 3 部分执行 4 全部执行 5 已终止 6 已过期), uid
-- @117
WITH o AS (SELECT b.单据ID, b.单据编号, b.单据日期, b.单据时间, coalesce(u.名称, '') AS 单位名称, coalesce(e.职员名称, '') AS 经手人,
  CASE WHEN b.单据状态 = 0 THEN '草稿' WHEN b.审核状态 = 1 THEN '已审核' ELSE '未审核' END AS 单据状态, CASE WHEN b.审核状态 = 1 THEN 1 ELSE 0 END AS 审,
  sum(l.数量) AS 订单数量, sum(min(l.已执行数量, l.数量)) AS 已执行数量, b.含税金额 AS 合计金额, b.折后金额,
  sum(min(l.已执行数量, l.数量) * l.含税单价) AS 已执行金额, sum(min(l.已执行数量, l.数量) * l.折后单价) AS 执行净额,
  sum(min(l.已执行数量, l.数量) * (l.折后单价 - CASE WHEN l.成本单价 > 0 THEN l.成本单价 ELSE l.换算率 * coalesce((SELECT sum(k.数量 * k.成本单价)
   / sum(k.数量) FROM StorageInfo k WHERE k.商品ID = l.商品ID AND k.数量 > 0), 0) END)) AS 毛利,
  b.收付款金额 + coalesce((SELECT sum(y.收付款金额) FROM Bills y WHERE y.单据状态 = 1 AND y.单据ID IN (SELECT 单据ID FROM BillLines
   WHERE 订单单据ID = b.单据ID)), 0) AS 回款, b.到货日期, b.摘要, b.附加说明
 FROM Bills b JOIN OrderLines l ON l.单据ID = b.单据ID LEFT JOIN Units u ON u.往来单位ID = b.往来单位ID LEFT JOIN Employees e ON e.职员ID = b.经手人ID
 WHERE b.单据类型ID = 6 AND (b.单据状态 = 1 OR (?5 = 'true' AND b.制单人ID = ?8)) AND (?3 = '' OR b.附加说明 LIKE '%' || ?3 || '%')
 GROUP BY b.单据ID),
 r AS (SELECT o.*, min(回款, 已执行金额) AS 已回款 FROM (SELECT o.*, CASE WHEN 已执行数量 >= 订单数量 THEN 4 WHEN 到货日期 <> ''
  AND 到货日期 < date('now', 'localtime') THEN 6 WHEN 已执行数量 > 0 THEN 3 ELSE 2 END AS 执 FROM o) o
  WHERE substr(?7, 审 + 1, 1) = '1' AND substr(?7, 执 + 1, 1) = '1'),
 pg AS (SELECT * FROM r ORDER BY 单据日期 DESC, 单据ID DESC PAGE(?1,?2))
SELECT * FROM (SELECT 0 AS 合计行, 单据ID, 单据编号 AS 单据编码, 单据日期, 单据时间, 单位名称, 经手人, 单据状态,
  CASE 执 WHEN 2 THEN '未执行' WHEN 3 THEN '部分执行' WHEN 4 THEN '全部执行' ELSE '已过期' END AS 执行情况, round(订单数量, 4) AS 订单数量,
  round(已执行数量, 4) AS 已执行数量, round(合计金额, 2) AS 合计金额, round(折后金额, 2) AS 折后金额, round(已执行金额, 2) AS 已执行金额,
  round(已回款, 2) AS 已回款金额, round(已执行金额 - 已回款, 2) AS 未回款金额, round(毛利, 2) AS 已执行金额毛利,
  round(CASE WHEN 执行净额 <> 0 THEN 毛利 * 100 / 执行净额 ELSE 0 END, 2) AS 已执行金额毛利率,
  round(CASE WHEN 订单数量 <> 0 THEN 已执行数量 * 100 / 订单数量 ELSE 0 END, 2) AS 订单成交率, 摘要, 附加说明 AS 备注 FROM pg
 UNION ALL SELECT 1, 0, '合计', '', '', '', '', '', '', round(sum(订单数量), 4), round(sum(已执行数量), 4), round(sum(合计金额), 2), round(sum(折后金额), 2),
  round(sum(已执行金额), 2), round(sum(已回款), 2), round(sum(已执行金额 - 已回款), 2), round(sum(毛利), 2),
  round(CASE WHEN sum(执行净额) <> 0 THEN sum(毛利) * 100 / sum(执行净额) ELSE 0 END, 2),
  round(CASE WHEN sum(订单数量) <> 0 THEN sum(已执行数量) * 100 / sum(订单数量) ELSE 0 END, 2), '', '' FROM r WHERE EXISTS (SELECT 1 FROM pg) HAVING count(*) > 0)
ORDER BY 合计行, 单据日期 DESC, 单据ID DESC;

-- sales by goods in base units, then a row of totals over all matching goods (SalesStatisticsFragment reads by name; 毛利率 is a
-- fraction): ps, pg, start, end, partner, warehouse, goods class, department (0 all), uid, gift cost lowers the profit (1/0),
-- only goods with quantity (1/0), filter kind (0 name, 1 code, 2 barcode), filter text
-- @118
WITH x AS (SELECT g.*, p.名称, p.商品编码, p.规格, p.型号 FROM GoodsFlow g JOIN products p ON p.商品ID = g.商品ID
  WHERE g.类 = '销售' AND (?3 = '' OR g.单据日期 >= ?3) AND (?4 = '' OR g.单据日期 <= ?4) AND (CAST(?5 AS INTEGER) <= 0 OR g.往来单位ID = ?5)
  AND (CAST(?6 AS INTEGER) <= 0 OR g.仓库ID = ?6) AND (CAST(?7 AS INTEGER) <= 0 OR p.类别ID = ?7)
  AND (CAST(?8 AS INTEGER) <= 0 OR g.经手人ID IN (SELECT 职员ID FROM Employees WHERE 部门ID = ?8))
  AND (?13 = '' OR CASE CAST(?12 AS INTEGER) WHEN 1 THEN p.商品编码 LIKE '%' || ?13 || '%'
   WHEN 2 THEN EXISTS (SELECT 1 FROM ProductBarCode c WHERE c.商品ID = p.商品ID AND c.条码 = ?13) ELSE p.名称 LIKE '%' || ?13 || '%' END)),
 s AS (SELECT 商品ID, 名称, 商品编码, 规格, 型号, sum(CASE WHEN 赠品 = 0 THEN 基本数量 ELSE 0 END) AS 数量,
   sum(CASE WHEN 赠品 <> 0 THEN 基本数量 ELSE 0 END) AS 赠送数量, sum(CASE WHEN 赠品 = 0 THEN 金额 ELSE 0 END) AS 金额,
   sum(CASE WHEN 赠品 = 0 THEN 折后金额 ELSE 0 END) AS 净额, sum(CASE WHEN 赠品 = 0 THEN 成本 ELSE 0 END) AS 成本,
   sum(CASE WHEN 赠品 <> 0 THEN 成本 ELSE 0 END) AS 赠送金额
  FROM x GROUP BY 商品ID HAVING CAST(?11 AS INTEGER) <> 1 OR sum(基本数量) <> 0),
 t AS (SELECT s.*, 净额 - 成本 - CASE WHEN CAST(?10 AS INTEGER) = 1 THEN 赠送金额 ELSE 0 END AS 毛利 FROM s),
 pg AS (SELECT * FROM t ORDER BY 金额 DESC, 商品ID PAGE(?1,?2))
SELECT * FROM (SELECT 0 AS 合计行, 商品ID AS ProdId, 名称 AS 商品名称, 商品编码, 规格, 型号, round(数量, 4) AS 数量, round(赠送数量, 4) AS 赠送数量,
  round(CASE WHEN 数量 <> 0 THEN 成本 / 数量 ELSE 0 END, 4) AS 成本均价, round(CASE WHEN 数量 <> 0 THEN 金额 / 数量 ELSE 0 END, 4) AS 平均售价,
  round(金额, 2) AS 金额, round(赠送金额, 2) AS 赠送金额, round(毛利, 2) AS 毛利, round(CASE WHEN 净额 <> 0 THEN 毛利 / 净额 ELSE 0 END, 4) AS 毛利率 FROM pg
 UNION ALL SELECT 1, '', '合计', '', '', '', round(sum(数量), 4), round(sum(赠送数量), 4), round(CASE WHEN sum(数量) <> 0 THEN sum(成本) / sum(数量) ELSE 0 END, 4),
  round(CASE WHEN sum(数量) <> 0 THEN sum(金额) / sum(数量) ELSE 0 END, 4), round(sum(金额), 2), round(sum(赠送金额), 2), round(sum(毛利), 2),
  round(CASE WHEN sum(净额) <> 0 THEN sum(毛利) / sum(净额) ELSE 0 END, 4) FROM t WHERE EXISTS (SELECT 1 FROM pg) HAVING count(*) > 0)
ORDER BY 合计行, 金额 DESC, ProdId;

-- sales order execution by order line, 20 a page (GoodsStatisticFragment reads by name; names it has that the data lacks stay
-- empty): (report type), pg, start, end, goods id (0 all), (view), department (0 all), uid, (offline), gifts only (1/0)
-- @119
SELECT b.单据日期, b.单据编号, b.到货日期 AS 预计收发货日期, coalesce(u.名称, '') AS 往来单位名称, b.附加说明, coalesce(e.职员名称, '') AS 经手人,
 p.名称 AS 商品名称, p.型号, p.规格, round(max(l.数量 - l.已执行数量, 0), 4) AS 未执行数量, round(min(l.已执行数量, l.数量), 4) AS 已执行数量,
 round(max(l.数量 - l.已执行数量, 0) * l.含税单价, 2) AS 未执行金额, round(min(l.已执行数量, l.数量) * l.含税单价, 2) AS 已执行金额,
 round(l.含税金额, 2) AS 金额, round(l.数量, 4) AS 订单数量, round(l.数量 * (l.折后单价 - l.成本), 4) AS 参考利润,
 round(l.折后单价 - l.成本, 4) AS 单品利润, round(l.成本, 4) AS 成本价, b.摘要 AS 单据摘要, round(l.数量, 4) AS 数量, l.换算率 AS 换算比例,
 coalesce(a.单位名称, '') AS 单位, round(b.数量, 4) AS 单据数量, round(l.库存 / l.换算率, 4) AS 可用数量, round(l.库存 / l.换算率, 4) AS 库存数量,
 coalesce(u.电话, '') AS 联系电话, coalesce(u.手机, '') AS 移动电话, coalesce(u.联系人, '') AS 联系人, coalesce(dp.部门名称, '') AS 部门名称,
 coalesce(u.编码, '') AS 往来单位编码, l.备注, l.备注一 AS 备注1, p.商品编码, coalesce(au.职员名称, '') AS 审核人, b.送货地址, l.ListID, b.单据ID
FROM (SELECT o.*, CASE WHEN o.成本单价 > 0 THEN o.成本单价 ELSE o.换算率 * coalesce((SELECT sum(k.数量 * k.成本单价) / sum(k.数量) FROM StorageInfo k
  WHERE k.商品ID = o.商品ID AND k.数量 > 0), 0) END AS 成本, coalesce((SELECT sum(k.数量) FROM StorageInfo k WHERE k.商品ID = o.商品ID), 0) AS 库存
 FROM OrderLines o WHERE o.单据类型ID = 6) l
 JOIN Bills b ON b.单据ID = l.单据ID JOIN products p ON p.商品ID = l.商品ID LEFT JOIN ProdAddition a ON a.prod_id = l.商品ID AND a.dwid = l.单位ID
 LEFT JOIN Units u ON u.往来单位ID = b.往来单位ID LEFT JOIN Employees e ON e.职员ID = b.经手人ID LEFT JOIN Departments dp ON dp.部门ID = e.部门ID
 LEFT JOIN Employees au ON au.职员ID = b.审核人ID
WHERE b.单据状态 = 1 AND (?3 = '' OR b.单据日期 >= ?3) AND (?4 = '' OR b.单据日期 <= ?4) AND (CAST(?5 AS INTEGER) <= 0 OR l.商品ID = ?5)
 AND (CAST(?7 AS INTEGER) <= 0 OR e.部门ID = ?7) AND (CAST(?10 AS INTEGER) <> 1 OR l.赠品 <> 0)
ORDER BY b.单据日期 DESC, b.单据ID DESC, l.行号 LIMIT 20 OFFSET (max(CAST(?2 AS INTEGER), 1) - 1) * 20;

-- ===== feedback service (FeedBack.asmx) =====
-- @AddFeedBack
INSERT INTO Feedback(手机, 内容) VALUES(?1, ?2);
SELECT last_insert_rowid() AS Result;

-- download address of an app version (empty if unknown)
-- @GetAppDownUrl
SELECT CASE WHEN 下载地址 LIKE 'http%' THEN 下载地址 ELSE 'http://' || ?93 || 下载地址 END AS Result FROM AppVersions WHERE 版本 = ?1;
