-- Replaces the database of the app's back-end server (see Server.java).
-- The tables named by the offline download (DbSyncTask, AppUtil.getTableNames) keep those names; their column
-- names carry none of / ' [ ] % & - ( ) | because the client creates its offline tables from them.
-- Incremental tables have the key as first column, editTime (ms) and bDel.

CREATE TABLE ZTlist(帐套标识 TEXT PRIMARY KEY, 帐套名称 TEXT, Version TEXT, 版本 TEXT, 密码 TEXT DEFAULT '', isBS INTEGER,
 httpurl TEXT, 授权手机 TEXT, 识别码 TEXT, PTCODE TEXT, 到期日期 TEXT);

CREATE TABLE UserList(UserID INTEGER PRIMARY KEY AUTOINCREMENT, UserName TEXT, 职员ID INTEGER, Password TEXT, 停用 INTEGER DEFAULT 0,
 editTime INTEGER DEFAULT (CAST(unixepoch('subsec')*1000 AS INTEGER)), bDel INTEGER DEFAULT 0);
CREATE TABLE UserPower(UserID INTEGER, 权限项 TEXT, 权限 INTEGER);
CREATE TABLE UserModule(UserID INTEGER, 单据类型ID INTEGER, 权限项 TEXT, 权限 INTEGER);

CREATE TABLE products(商品ID INTEGER PRIMARY KEY AUTOINCREMENT, 商品编码 TEXT, 名称 TEXT, 拼音 TEXT, 别名 TEXT, 规格 TEXT, 型号 TEXT,
 类别ID INTEGER DEFAULT 0, 基本单位ID INTEGER, 成本算法 INTEGER DEFAULT 1, 保质期 INTEGER DEFAULT 0, 税率 REAL DEFAULT 0,
 库存上限 REAL DEFAULT 0, 库存下限 REAL DEFAULT 0, 停用 INTEGER DEFAULT 0,
 editTime INTEGER DEFAULT (CAST(unixepoch('subsec')*1000 AS INTEGER)), bDel INTEGER DEFAULT 0);
CREATE TABLE ProdAddition(prod_id INTEGER, dwid INTEGER, 单位名称 TEXT, 换算率 REAL, 条码 TEXT, 零售价 REAL DEFAULT 0, 批发价 REAL DEFAULT 0,
 会员价 REAL DEFAULT 0, 最低售价 REAL DEFAULT 0, 进价 REAL DEFAULT 0, 最近进价 REAL DEFAULT 0, 最近售价 REAL DEFAULT 0,
 editTime INTEGER DEFAULT (CAST(unixepoch('subsec')*1000 AS INTEGER)), bDel INTEGER DEFAULT 0, PRIMARY KEY(prod_id, dwid));
CREATE TABLE ProductBarCode(s_ID INTEGER PRIMARY KEY AUTOINCREMENT, 商品ID INTEGER, 单位ID INTEGER, 条码 TEXT);
CREATE TABLE GoodsClass(s_ID INTEGER PRIMARY KEY AUTOINCREMENT, 名称 TEXT, 编码 TEXT, 上级ID INTEGER DEFAULT 0);
CREATE TABLE MeasureUnits(s_ID INTEGER PRIMARY KEY AUTOINCREMENT, u_Name TEXT UNIQUE);
CREATE TABLE GoodsImages(商品ID INTEGER PRIMARY KEY, 图片 BLOB, 上传时间 TEXT);

CREATE TABLE Units(往来单位ID INTEGER PRIMARY KEY AUTOINCREMENT, 编码 TEXT, 名称 TEXT, 拼音 TEXT, 类型 TEXT, 类别ID INTEGER DEFAULT 0,
 联系人 TEXT DEFAULT '', 电话 TEXT DEFAULT '', 手机 TEXT DEFAULT '', 地址 TEXT DEFAULT '', 邮编 TEXT DEFAULT '', 信用额度 REAL DEFAULT 0,
 期初应收 REAL DEFAULT 0, 期初应付 REAL DEFAULT 0, 期初预收 REAL DEFAULT 0, 期初预付 REAL DEFAULT 0,
 进价等级 INTEGER DEFAULT 0, 进价比率 REAL DEFAULT 100, 售价等级 INTEGER DEFAULT 0, 售价比率 REAL DEFAULT 100,
 结算单位ID INTEGER DEFAULT 0, 对口联系人ID INTEGER DEFAULT 0, 应收应付结账期 INTEGER DEFAULT 0, 每月结账日 INTEGER DEFAULT 0,
 停用 INTEGER DEFAULT 0, editTime INTEGER DEFAULT (CAST(unixepoch('subsec')*1000 AS INTEGER)), bDel INTEGER DEFAULT 0);
CREATE TABLE UnitAddress(s_ID INTEGER PRIMARY KEY AUTOINCREMENT, 往来单位ID INTEGER, 地址 TEXT, 联系人 TEXT, 手机 TEXT, 联系电话 TEXT, 邮编 TEXT);
CREATE TABLE UnitClass(s_ID INTEGER PRIMARY KEY AUTOINCREMENT, 名称 TEXT, 编码 TEXT, 上级ID INTEGER DEFAULT 0);

CREATE TABLE Employees(职员ID INTEGER PRIMARY KEY AUTOINCREMENT, 职员编码 TEXT, 职员名称 TEXT, 拼音 TEXT, 部门ID INTEGER,
 手机号 TEXT DEFAULT '', 联系电话 TEXT DEFAULT '', 停用 INTEGER DEFAULT 0,
 editTime INTEGER DEFAULT (CAST(unixepoch('subsec')*1000 AS INTEGER)), bDel INTEGER DEFAULT 0);
CREATE TABLE Departments(部门ID INTEGER PRIMARY KEY AUTOINCREMENT, 部门编码 TEXT, 部门名称 TEXT, 上级ID INTEGER DEFAULT 0, 停用 INTEGER DEFAULT 0,
 editTime INTEGER DEFAULT (CAST(unixepoch('subsec')*1000 AS INTEGER)), bDel INTEGER DEFAULT 0);
CREATE TABLE StorHouses(仓库ID INTEGER PRIMARY KEY AUTOINCREMENT, 仓库编码 TEXT, 名称 TEXT, 拼音 TEXT, 上级ID INTEGER DEFAULT 0, 停用 INTEGER DEFAULT 0,
 editTime INTEGER DEFAULT (CAST(unixepoch('subsec')*1000 AS INTEGER)), bDel INTEGER DEFAULT 0);

CREATE TABLE SystemInformation(内容 TEXT PRIMARY KEY, 值 TEXT, 密码 TEXT DEFAULT '');
CREATE TABLE SystemDecimal(序号 INTEGER PRIMARY KEY, 小数项目 TEXT, 小数位数 INTEGER);
CREATE TABLE PirceFieldMap(价格代码 INTEGER PRIMARY KEY, 价格名称 TEXT, 字段 TEXT);
CREATE TABLE StorHouseAuthorize(UserID INTEGER, 仓库ID INTEGER);
CREATE TABLE UnitAuthorize(UserID INTEGER, 往来单位ID INTEGER);
CREATE TABLE DepartmentAuthorize(UserID INTEGER, 部门ID INTEGER);
CREATE TABLE ProductAuthorize(UserID INTEGER, 商品ID INTEGER);
CREATE TABLE CashBankAuthorize(UserID INTEGER, 账户ID INTEGER);

-- cash and bank accounts; RecAccounts / PayAccounts are the ones usable for receipts / payments
CREATE TABLE CashBank(账户ID INTEGER PRIMARY KEY AUTOINCREMENT, 账户编码 TEXT, 账户名称 TEXT, 账户类型 TEXT, 期初余额 REAL DEFAULT 0,
 收款 INTEGER DEFAULT 1, 付款 INTEGER DEFAULT 1, 停用 INTEGER DEFAULT 0,
 editTime INTEGER DEFAULT (CAST(unixepoch('subsec')*1000 AS INTEGER)), bDel INTEGER DEFAULT 0);
CREATE VIEW RecAccounts AS SELECT 账户ID, 账户编码, 账户名称, 账户类型, 期初余额, 停用, editTime, bDel FROM CashBank WHERE 收款 = 1;
CREATE VIEW PayAccounts AS SELECT 账户ID, 账户编码, 账户名称, 账户类型, 期初余额, 停用, editTime, bDel FROM CashBank WHERE 付款 = 1;

-- column 9 (密码) is the card password
CREATE TABLE VipCards(卡ID INTEGER PRIMARY KEY AUTOINCREMENT, 卡号 TEXT UNIQUE, 会员卡名称 TEXT, CardType_ID INTEGER, 持卡人 TEXT, 手机 TEXT,
 往来单位ID INTEGER DEFAULT 0, 业务员ID INTEGER DEFAULT 0, 有效日期 TEXT, 密码 TEXT DEFAULT '', 是否使用密码 INTEGER DEFAULT 0,
 状态 INTEGER DEFAULT 1, 通用折扣率 REAL DEFAULT 100, 积分类型 INTEGER DEFAULT 1, 储值类型 INTEGER DEFAULT 1, 储值余额 REAL DEFAULT 0,
 有效积分 REAL DEFAULT 0, 累计消费金额 REAL DEFAULT 0, 累计消费次数 INTEGER DEFAULT 0, 生日 TEXT, 发卡日期 TEXT,
 editTime INTEGER DEFAULT (CAST(unixepoch('subsec')*1000 AS INTEGER)), bDel INTEGER DEFAULT 0);
CREATE TABLE VipCardTypes(CardType_ID INTEGER PRIMARY KEY, 会员卡类型 TEXT, 积分金额 REAL DEFAULT 1, 抵现积分 REAL DEFAULT 100);
CREATE TABLE VIPCardProdJF(s_ID INTEGER PRIMARY KEY AUTOINCREMENT, CardType_ID INTEGER, 商品ID INTEGER, 积分比例 REAL,
 editTime INTEGER DEFAULT (CAST(unixepoch('subsec')*1000 AS INTEGER)), bDel INTEGER DEFAULT 0);
CREATE TABLE VIPCardProddis(s_ID INTEGER PRIMARY KEY AUTOINCREMENT, CardType_ID INTEGER, 商品ID INTEGER, 折扣 REAL);

CREATE TABLE TJSalesAdv(促销ID INTEGER PRIMARY KEY AUTOINCREMENT, 名称 TEXT, 开始日期 TEXT, 结束日期 TEXT, 停用 INTEGER DEFAULT 0);
CREATE TABLE TJSalesAdvList(s_ID INTEGER PRIMARY KEY AUTOINCREMENT, 促销ID INTEGER, 商品ID INTEGER, 单位ID INTEGER, 特价 REAL,
 editTime INTEGER DEFAULT (CAST(unixepoch('subsec')*1000 AS INTEGER)), bDel INTEGER DEFAULT 0);
CREATE TABLE TJSalesAdvUnits(s_ID INTEGER PRIMARY KEY AUTOINCREMENT, 促销ID INTEGER, 往来单位ID INTEGER,
 editTime INTEGER DEFAULT (CAST(unixepoch('subsec')*1000 AS INTEGER)), bDel INTEGER DEFAULT 0);
CREATE TABLE TJStorHouse(s_ID INTEGER PRIMARY KEY AUTOINCREMENT, 促销ID INTEGER, 仓库ID INTEGER,
 editTime INTEGER DEFAULT (CAST(unixepoch('subsec')*1000 AS INTEGER)), bDel INTEGER DEFAULT 0);

-- price sources by code (PriceCalculator getPriceSet): 1 零售价 2 批发价 3 会员价 4 最低售价 5 进价 8 往来单位价 9 最近价
CREATE TABLE SetPriceSystem(s_ID INTEGER PRIMARY KEY AUTOINCREMENT, 出入库 INTEGER, 价格代码 INTEGER, 顺序 INTEGER);
CREATE TABLE ProductStorePrice(s_ID INTEGER PRIMARY KEY AUTOINCREMENT, 仓库ID INTEGER, 商品ID INTEGER, 单位ID INTEGER, 价格代码 INTEGER, 单价 REAL,
 editTime INTEGER DEFAULT (CAST(unixepoch('subsec')*1000 AS INTEGER)), bDel INTEGER DEFAULT 0);
-- last prices per partner / warehouse, written when bills are posted
CREATE TABLE UnitPricelogInfo(s_ID INTEGER PRIMARY KEY AUTOINCREMENT, 往来单位ID INTEGER, 商品ID INTEGER, 单位ID INTEGER, 单据类型ID INTEGER,
 单价 REAL, 折扣 REAL, 税率 REAL, 单据日期 TEXT, editTime INTEGER DEFAULT (CAST(unixepoch('subsec')*1000 AS INTEGER)), bDel INTEGER DEFAULT 0,
 UNIQUE(往来单位ID, 商品ID, 单位ID, 单据类型ID));
CREATE TABLE StorPricelogInfo(s_ID INTEGER PRIMARY KEY AUTOINCREMENT, 仓库ID INTEGER, 商品ID INTEGER, 单位ID INTEGER, 出入库 INTEGER,
 单价 REAL, 折扣 REAL, 税率 REAL, 单据日期 TEXT, editTime INTEGER DEFAULT (CAST(unixepoch('subsec')*1000 AS INTEGER)), bDel INTEGER DEFAULT 0,
 UNIQUE(仓库ID, 商品ID, 单位ID, 出入库));
-- stock in base units per warehouse, goods and batch
CREATE TABLE StorageInfo(s_ID INTEGER PRIMARY KEY AUTOINCREMENT, 仓库ID INTEGER, 商品ID INTEGER, 批号 TEXT DEFAULT '', 出厂日期 TEXT DEFAULT '',
 保质期截止日期 TEXT DEFAULT '', 数量 REAL DEFAULT 0, 成本单价 REAL DEFAULT 0,
 editTime INTEGER DEFAULT (CAST(unixepoch('subsec')*1000 AS INTEGER)), bDel INTEGER DEFAULT 0, UNIQUE(仓库ID, 商品ID, 批号));
CREATE TABLE QuotePriceLogInfo(s_ID INTEGER PRIMARY KEY AUTOINCREMENT, 往来单位ID INTEGER, 商品ID INTEGER, 单位ID INTEGER, 开始日期 TEXT,
 结束日期 TEXT, 单价 REAL, 折扣 REAL DEFAULT 100, 税率 REAL DEFAULT 0,
 editTime INTEGER DEFAULT (CAST(unixepoch('subsec')*1000 AS INTEGER)), bDel INTEGER DEFAULT 0);
-- Content / IfAllow rows for printing (row 0 is the print header)
CREATE TABLE companyinfo(Content TEXT, IfAllow TEXT);

-- bills (Bill2.api). 库存1ID is the bill's (in- or only) warehouse, 库存2ID the out-warehouse of transfers and exchanges.
CREATE TABLE BillTypes(单据类型ID INTEGER PRIMARY KEY, 单据类型 TEXT, 前缀 TEXT,
 库存方向 INTEGER, -- -1 out, 1 in, 0 none, 2 transfer 库存2ID -> 库存1ID, 3 list 1 out / list 2 in
 应收系数 INTEGER, 应付系数 INTEGER, 多级审核 INTEGER DEFAULT 0);
CREATE TABLE BillTypeConf(单据类型ID INTEGER, 权限项 TEXT, 权限 INTEGER, 值 REAL DEFAULT 0);
CREATE TABLE Bills(单据ID INTEGER PRIMARY KEY AUTOINCREMENT, 单据编号 TEXT, 单据类型ID INTEGER, Call TEXT, 单据日期 TEXT, 单据时间 TEXT,
 制单时间 TEXT DEFAULT (datetime('now','localtime')), 往来单位ID INTEGER DEFAULT 0, 库存1ID INTEGER DEFAULT 0, 库存2ID INTEGER DEFAULT 0,
 经手人ID INTEGER DEFAULT 0, 部门ID INTEGER DEFAULT 0, 账户ID INTEGER DEFAULT 0, 审核人ID INTEGER DEFAULT 0, 摘要 TEXT DEFAULT '',
 附加说明 TEXT DEFAULT '', 金额 REAL DEFAULT 0, 折后金额 REAL DEFAULT 0, 含税金额 REAL DEFAULT 0, 整单折让 REAL DEFAULT 0,
 数量 REAL DEFAULT 0, 收付款金额 REAL DEFAULT 0, 卡ID INTEGER DEFAULT 0, 储值卡支付 REAL DEFAULT 0, 积分抵现 REAL DEFAULT 0,
 兑换积分 REAL DEFAULT 0, 送货人 TEXT DEFAULT '', 送货地址 TEXT DEFAULT '', 到货日期 TEXT DEFAULT '', 价格跟踪本单 INTEGER DEFAULT 0,
 制单人ID INTEGER DEFAULT 0, 来源 INTEGER DEFAULT 1, 前缀 TEXT DEFAULT '', UUID TEXT DEFAULT '',
 单据状态 INTEGER DEFAULT 0, -- 0 draft, 1 posted
 审核状态 INTEGER DEFAULT 0, -- 0 not audited, 1 passed, 2 rejected
 审核意见 TEXT DEFAULT '', 验货状态 INTEGER DEFAULT 0, 打印次数 INTEGER DEFAULT 0);
CREATE TABLE BillLines(ListID INTEGER PRIMARY KEY AUTOINCREMENT, 单据ID INTEGER, 行号 INTEGER, 列表 INTEGER DEFAULT 1, 仓库ID INTEGER DEFAULT 0,
 商品ID INTEGER DEFAULT 0, 单位ID INTEGER DEFAULT 0, 批号 TEXT DEFAULT '', 出厂日期 TEXT DEFAULT '', 保质期截止日期 TEXT DEFAULT '',
 数量 REAL DEFAULT 0, 单价 REAL DEFAULT 0, 金额 REAL DEFAULT 0, 换算率 REAL DEFAULT 1, 基本数量 REAL DEFAULT 0, 折扣 REAL DEFAULT 100,
 折后单价 REAL DEFAULT 0, 折后金额 REAL DEFAULT 0, 税率 REAL DEFAULT 0, 含税单价 REAL DEFAULT 0, 含税金额 REAL DEFAULT 0, 税额 REAL DEFAULT 0,
 赠品 INTEGER DEFAULT 0, 备注 TEXT DEFAULT '', 成本单价 REAL DEFAULT 0, 特价 TEXT DEFAULT '', 订单明细ID INTEGER DEFAULT 0,
 订单单据ID INTEGER DEFAULT 0, 备注一 TEXT DEFAULT '', 验货数量 REAL DEFAULT 0);
CREATE INDEX BillLinesBill ON BillLines(单据ID);
-- one row per bill and partner: how each posted bill moves receivable (应收) and payable (应付)
CREATE VIEW BillDues AS SELECT b.单据ID, b.往来单位ID, b.单据日期,
 t.应收系数 * (b.含税金额 - b.收付款金额) AS 应收, t.应付系数 * (b.含税金额 - b.收付款金额) AS 应付
 FROM Bills b JOIN BillTypes t ON t.单据类型ID = b.单据类型ID WHERE b.单据状态 = 1;
CREATE VIEW PartnerBalance AS SELECT u.往来单位ID,
 u.期初应收 + coalesce((SELECT sum(应收) FROM BillDues d WHERE d.往来单位ID = u.往来单位ID), 0) AS 应收余额,
 u.期初应付 + coalesce((SELECT sum(应付) FROM BillDues d WHERE d.往来单位ID = u.往来单位ID), 0) AS 应付余额,
 u.期初预收 AS 预收余额, u.期初预付 AS 预付余额 FROM Units u;
-- a partner as the partner list (10) and detail (87) give it: CustomerDetail reads it by name, AddnewCustomer edits it by
-- position (0-23), an order started from it (BillOrderFragment) reads s_ID, 名称 and the contact (对口联系人) and settlement fields
CREATE VIEW PartnerCard AS SELECT u.往来单位ID AS s_ID, u.编码, u.名称, u.类型, u.联系人, u.电话, u.手机, u.地址, u.信用额度,
 round(b.应收余额, 2) AS 应收余额, round(b.应付余额, 2) AS 应付余额, coalesce(a.联系人, '') AS "送货地址|联系人", coalesce(a.地址, '') AS "送货地址|地址",
 coalesce(a.联系电话, '') AS "送货地址|电话", coalesce(a.手机, '') AS "送货地址|手机", coalesce(a.邮编, u.邮编) AS "送货地址|邮编", u.类别ID,
 coalesce(c.名称, '') AS 类别, u.拼音, u.停用, u.进价等级 AS "预设售价(入库)", u.售价等级 AS "预设售价(出库)", u.进价比率 AS "预设售价(入库)比率",
 u.售价比率 AS "预设售价(出库)比率", u.对口联系人ID, coalesce(e.职员名称, '') AS 对口联系人, coalesce(e.部门ID, 0) AS 对口联系人部门ID,
 coalesce(d.部门名称, '') AS 对口联系人部门, s.往来单位ID AS 结算单位ID, s.名称 AS 结算单位名称, round(max(sb.应收余额, 0), 2) AS 结算_此前应收,
 round(max(sb.应付余额, 0), 2) AS 结算_此前应付, round(sb.预收余额, 2) AS 结算_此前预收, round(sb.预付余额, 2) AS 结算_此前预付, u.bDel
FROM Units u JOIN PartnerBalance b ON b.往来单位ID = u.往来单位ID
 JOIN Units s ON s.往来单位ID = CASE WHEN u.结算单位ID > 0 THEN u.结算单位ID ELSE u.往来单位ID END JOIN PartnerBalance sb ON sb.往来单位ID = s.往来单位ID
 LEFT JOIN UnitClass c ON c.s_ID = u.类别ID LEFT JOIN UnitAddress a ON a.s_ID = (SELECT min(s_ID) FROM UnitAddress WHERE 往来单位ID = u.往来单位ID)
 LEFT JOIN Employees e ON e.职员ID = u.对口联系人ID LEFT JOIN Departments d ON d.部门ID = e.部门ID;

CREATE TABLE AuditLog(s_ID INTEGER PRIMARY KEY AUTOINCREMENT, 单据ID INTEGER, 审核结果 INTEGER, 审核意见 TEXT, 审核人ID INTEGER,
 审核时间 TEXT DEFAULT (datetime('now','localtime')));
CREATE TABLE PrintStyles(List_ID INTEGER PRIMARY KEY, 打印类型 INTEGER, ShowName TEXT);
CREATE TABLE PrintJobs(s_ID INTEGER PRIMARY KEY AUTOINCREMENT, 帐套 TEXT, 单据ID INTEGER, 单据类型ID INTEGER, 样式ID INTEGER, UserID INTEGER,
 时间 TEXT DEFAULT (datetime('now','localtime')));
CREATE TABLE Feedback(s_ID INTEGER PRIMARY KEY AUTOINCREMENT, 手机 TEXT, 内容 TEXT, 时间 TEXT DEFAULT (datetime('now','localtime')));
CREATE TABLE AppVersions(版本 TEXT PRIMARY KEY, 下载地址 TEXT, 说明 TEXT);

-- views the reports read (calls.sql codes 0 to 54, 106, 117 to 119)
-- stock per goods in base units, valued at cost
CREATE VIEW GoodsStock AS SELECT 商品ID, sum(数量) AS 数量, sum(数量 * 成本单价) AS 金额 FROM StorageInfo WHERE bDel = 0 GROUP BY 商品ID;
-- goods lines of posted sales (类 销售: sales, exchanges, returns) and purchases (类 进货), signed: returns and the in-list of an
-- exchange count negative; 金额 is tax-included, 成本 the line's cost or else the stock's average cost
CREATE VIEW GoodsFlow AS SELECT 单据ID, 单据日期, 单据编号, 单据类型ID, 往来单位ID, 经手人ID, ListID, 商品ID, 单位ID, 仓库ID, 批号, 赠品, 类,
 s * 数量 AS 数量, s * 基本数量 AS 基本数量, s * 含税金额 AS 金额, s * 折后金额 AS 折后金额, s * 成本 AS 成本
FROM (SELECT b.单据ID, b.单据日期, b.单据编号, b.单据类型ID, b.往来单位ID, b.经手人ID, l.ListID, l.商品ID, l.单位ID, l.仓库ID, l.批号, l.赠品,
  l.数量, l.基本数量, l.含税金额, l.折后金额, CASE WHEN t.应收系数 <> 0 THEN '销售' ELSE '进货' END AS 类,
  CASE WHEN t.应收系数 <> 0 THEN t.应收系数 ELSE t.应付系数 END * CASE WHEN l.列表 = 2 THEN -1 ELSE 1 END AS s,
  CASE WHEN l.成本单价 > 0 THEN l.成本单价 * l.数量 ELSE l.基本数量 * coalesce((SELECT sum(数量 * 成本单价) / sum(数量) FROM StorageInfo k
   WHERE k.商品ID = l.商品ID AND k.数量 > 0), 0) END AS 成本
 FROM Bills b JOIN BillTypes t ON t.单据类型ID = b.单据类型ID JOIN BillLines l ON l.单据ID = b.单据ID
 WHERE b.单据状态 = 1 AND t.库存方向 <> 0 AND (t.应收系数 <> 0 OR t.应付系数 <> 0) AND l.商品ID > 0);
-- money in (收入) and out (支出) of the accounts by posted bill, and each account's opening balance as a row dated ''
CREATE VIEW CashFlow AS SELECT b.单据ID, b.单据日期, b.单据编号, b.单据类型ID, b.账户ID, b.往来单位ID, b.经手人ID,
 CASE WHEN t.应付系数 > 0 OR t.应收系数 < 0 THEN 0 ELSE b.收付款金额 END AS 收入,
 CASE WHEN t.应付系数 > 0 OR t.应收系数 < 0 THEN b.收付款金额 ELSE 0 END AS 支出
FROM Bills b JOIN BillTypes t ON t.单据类型ID = b.单据类型ID WHERE b.单据状态 = 1 AND b.收付款金额 <> 0
UNION ALL SELECT 0, '', '期初余额', -1, 账户ID, 0, 0, 期初余额, 0 FROM CashBank;
-- what is still owed on each posted bill (方向 1 receivable, 2 payable): a partner's credits (receipts, returns) settle its
-- opening balance first, then its bills oldest first; 到期日期 = bill date + the partner's settlement days
CREATE VIEW Arrears AS WITH dues AS (SELECT 单据ID, 往来单位ID, 单据日期, 1 AS 方向, 应收 AS 额 FROM BillDues
  UNION ALL SELECT 单据ID, 往来单位ID, 单据日期, 2, 应付 FROM BillDues),
 credit AS (SELECT u.往来单位ID, k.方向, max(0, -coalesce((SELECT sum(额) FROM dues x WHERE x.往来单位ID = u.往来单位ID AND x.方向 = k.方向
   AND x.额 < 0), 0) - CASE k.方向 WHEN 1 THEN u.期初应收 ELSE u.期初应付 END) AS 额 FROM Units u, (SELECT 1 AS 方向 UNION ALL SELECT 2) k),
 run AS (SELECT d.*, sum(额) OVER (PARTITION BY 往来单位ID, 方向 ORDER BY 单据日期, 单据ID) AS 累计 FROM dues d WHERE 额 > 0)
SELECT r.单据ID, r.往来单位ID, r.方向, r.单据日期, r.额 AS 应结金额, min(r.额, max(0, r.累计 - c.额)) AS 欠款,
 date(r.单据日期, '+' || u.应收应付结账期 || ' days') AS 到期日期
FROM run r JOIN credit c ON c.往来单位ID = r.往来单位ID AND c.方向 = r.方向 JOIN Units u ON u.往来单位ID = r.往来单位ID;
-- lines of purchase (5) and sales (6) orders with the quantity posted bills have executed (their 订单明细ID)
CREATE VIEW OrderLines AS SELECT l.*, b.单据类型ID, coalesce((SELECT sum(x.数量) FROM BillLines x JOIN Bills y ON y.单据ID = x.单据ID
 WHERE x.订单明细ID = l.ListID AND y.单据状态 = 1 AND y.单据ID <> l.单据ID), 0) AS 已执行数量
FROM BillLines l JOIN Bills b ON b.单据ID = l.单据ID WHERE b.单据类型ID IN (5, 6);
-- selling expenses by posted bill (there are no expense bills): 1 cost of gifts, 2 bill discounts, 3 points redeemed
CREATE VIEW Expenses AS SELECT 单据ID, 单据日期, 单据编号, 往来单位ID, 经手人ID, 1 AS 项目ID, '赠品成本' AS 费用项目, sum(成本) AS 金额
 FROM GoodsFlow WHERE 类 = '销售' AND 赠品 <> 0 GROUP BY 单据ID
UNION ALL SELECT b.单据ID, b.单据日期, b.单据编号, b.往来单位ID, b.经手人ID, 2, '整单折让', t.应收系数 * b.整单折让
 FROM Bills b JOIN BillTypes t ON t.单据类型ID = b.单据类型ID WHERE b.单据状态 = 1 AND t.应收系数 <> 0 AND b.整单折让 <> 0
UNION ALL SELECT b.单据ID, b.单据日期, b.单据编号, b.往来单位ID, b.经手人ID, 3, '积分抵现', t.应收系数 * b.积分抵现
 FROM Bills b JOIN BillTypes t ON t.单据类型ID = b.单据类型ID WHERE b.单据状态 = 1 AND t.应收系数 <> 0 AND b.积分抵现 <> 0;
-- what each posted bill adds to a partner's receivable (应收发生) and payable (应付发生) and what it settles (结算, money paid)
CREATE VIEW PartnerMoves AS SELECT b.单据ID, b.往来单位ID, b.单据日期, b.单据编号, b.单据类型ID, b.经手人ID, b.摘要,
 t.应收系数 * b.含税金额 AS 应收发生, t.应收系数 * b.收付款金额 AS 应收结算, t.应付系数 * b.含税金额 AS 应付发生, t.应付系数 * b.收付款金额 AS 应付结算
FROM Bills b JOIN BillTypes t ON t.单据类型ID = b.单据类型ID WHERE b.单据状态 = 1 AND (t.应收系数 <> 0 OR t.应付系数 <> 0);
-- sales lines once per way of grouping them (种类 0 goods, 1 goods class, 2 customer, 3 salesman) with that group's id, code and name
CREATE VIEW SalesBy AS SELECT k.种类, g.*, CASE k.种类 WHEN 1 THEN p.类别ID WHEN 2 THEN g.往来单位ID WHEN 3 THEN g.经手人ID ELSE g.商品ID END AS 维度ID,
 CASE k.种类 WHEN 1 THEN coalesce(c.编码, '') WHEN 2 THEN coalesce(u.编码, '') WHEN 3 THEN coalesce(e.职员编码, '') ELSE p.商品编码 END AS 维度编号,
 CASE k.种类 WHEN 1 THEN coalesce(c.名称, '未分类') WHEN 2 THEN coalesce(u.名称, '') WHEN 3 THEN coalesce(e.职员名称, '') ELSE p.名称 END AS 维度名称
FROM GoodsFlow g JOIN products p ON p.商品ID = g.商品ID LEFT JOIN GoodsClass c ON c.s_ID = p.类别ID LEFT JOIN Units u ON u.往来单位ID = g.往来单位ID
 LEFT JOIN Employees e ON e.职员ID = g.经手人ID, (SELECT 0 AS 种类 UNION ALL SELECT 1 UNION ALL SELECT 2 UNION ALL SELECT 3) k
WHERE g.类 = '销售';
