-- Seed data of the replacement back-end server (see Server.java); httpurl gets the real port at start.
INSERT INTO ZTlist VALUES('ZT01', '演示商贸', '2.3.1', '专业版', '', 1, '127.0.0.1:32021', '13800138000', '888888', 'PT01', '2024-12-31');

INSERT INTO Departments(部门ID, 部门编码, 部门名称) VALUES(1, 'D01', '销售部'), (2, 'D02', '采购部'), (3, 'D03', '仓储部');
INSERT INTO Employees(职员ID, 职员编码, 职员名称, 拼音, 部门ID, 手机号, 联系电话) VALUES
 (1, 'E01', '张三', 'ZS', 1, '13900000001', '0571-81000001'),
 (2, 'E02', '李四', 'LS', 2, '13900000002', '0571-81000002'),
 (3, 'E03', '王五', 'WW', 3, '13900000003', '');
INSERT INTO UserList(UserID, UserName, 职员ID, Password) VALUES(1, 'admin', 1, '123456'), (2, 'lisi', 2, 'abc123');
INSERT INTO StorHouses(仓库ID, 仓库编码, 名称, 拼音) VALUES(1, 'CK01', '总仓', 'ZC'), (2, 'CK02', '门店仓', 'MDC');

INSERT INTO GoodsClass(s_ID, 名称, 编码) VALUES(1, '饮料', 'L01'), (2, '食品', 'L02');
INSERT INTO MeasureUnits(s_ID, u_Name) VALUES(1, '瓶'), (2, '箱'), (3, '袋'), (4, '包'), (5, '个');
INSERT INTO products(商品ID, 商品编码, 名称, 拼音, 规格, 型号, 类别ID, 基本单位ID, 保质期, 税率, 库存上限, 库存下限) VALUES
 (1, 'SP001', '矿泉水', 'KQS', '550ml', '普通装', 1, 1, 365, 13, 2000, 50),
 (2, 'SP002', '可乐', 'KL', '330ml', '罐装', 1, 1, 360, 13, 1000, 24),
 (3, 'SP003', '薯片', 'SP', '70g', '原味', 2, 3, 270, 13, 500, 20),
 (4, 'SP004', '方便面', 'FBM', '105g', '红烧牛肉', 2, 4, 180, 13, 600, 30);
INSERT INTO ProdAddition(prod_id, dwid, 单位名称, 换算率, 条码, 零售价, 批发价, 会员价, 最低售价, 进价, 最近进价, 最近售价) VALUES
 (1, 1, '瓶', 1, '6901234500011', 2, 1.5, 1.8, 1.2, 0.9, 0.9, 2),
 (1, 2, '箱', 24, '6901234500028', 45, 34, 42, 28, 21.6, 21.6, 45),
 (2, 1, '瓶', 1, '6901234500035', 3, 2.5, 2.8, 2.2, 1.6, 1.6, 3),
 (2, 2, '箱', 24, '6901234500042', 70, 58, 66, 52, 38.4, 38.4, 70),
 (3, 3, '袋', 1, '6901234500059', 6.5, 5, 6, 4.5, 3.8, 3.8, 6.5),
 (3, 2, '箱', 20, '6901234500066', 125, 98, 118, 88, 76, 76, 125),
 (4, 4, '包', 1, '6901234500073', 4.5, 3.5, 4.2, 3.2, 2.6, 2.6, 4.5),
 (4, 2, '箱', 24, '6901234500080', 105, 82, 98, 75, 62.4, 62.4, 105);
INSERT INTO ProductBarCode(商品ID, 单位ID, 条码) SELECT prod_id, dwid, 条码 FROM ProdAddition;

INSERT INTO UnitClass(s_ID, 名称, 编码) VALUES(1, '零售客户', 'K01'), (2, '批发客户', 'K02'), (3, '供应商', 'G01');
INSERT INTO Units(往来单位ID, 编码, 名称, 拼音, 类型, 类别ID, 联系人, 电话, 手机, 地址, 邮编, 信用额度, 期初应收, 期初应付, 售价等级, 进价等级,
 对口联系人ID, 应收应付结账期) VALUES
 (1, 'KH001', '华联超市', 'HLCS', '客户', 1, '陈经理', '0571-86000001', '13600000001', '杭州市西湖区文三路1号', '310012', 50000, 1200, 0, 1, 0, 1, 30),
 (2, 'KH002', '好又多便利店', 'HYDBLD', '客户', 2, '周店长', '0571-86000002', '13600000002', '杭州市拱墅区莫干山路8号', '310005', 20000, 0, 0, 2, 0, 1, 0),
 (3, 'GY001', '康师傅食品有限公司', 'KSFSPYXGS', '供应商', 3, '吴经理', '021-66000003', '13600000003', '上海市闵行区春申路9号', '201100', 0, 0, 3000, 0, 5, 2, 60),
 (4, 'GY002', '农夫饮料有限公司', 'NFYLYXGS', '供应商', 3, '郑主管', '0571-66000004', '13600000004', '杭州市余杭区星桥路6号', '311100', 0, 0, 0, 0, 5, 2, 30),
 (5, 'KH003', '城东批发部', 'CDPFB', '两者都是', 2, '孙老板', '0571-86000005', '13600000005', '杭州市上城区城东路5号', '310020', 10000, 300, 150, 2, 5, 1, 15);
INSERT INTO UnitAddress(往来单位ID, 地址, 联系人, 手机, 联系电话, 邮编) VALUES
 (1, '杭州市西湖区文三路1号', '陈经理', '13600000001', '0571-86000001', '310012'),
 (1, '杭州市西湖区古墩路99号仓库', '刘仓管', '13600000011', '', '310030'),
 (2, '杭州市拱墅区莫干山路8号', '周店长', '13600000002', '0571-86000002', '310005');

INSERT INTO CashBank(账户ID, 账户编码, 账户名称, 账户类型, 期初余额) VALUES(1, '1001', '现金', '现金', 5000), (2, '1002', '工商银行', '银行', 100000), (3, '1003', '微信收款', '银行', 0);
INSERT INTO CashBankAuthorize SELECT u.UserID, a.账户ID FROM UserList u, CashBank a;
INSERT INTO StorHouseAuthorize SELECT u.UserID, s.仓库ID FROM UserList u, StorHouses s;
INSERT INTO DepartmentAuthorize SELECT u.UserID, d.部门ID FROM UserList u, Departments d;
INSERT INTO UnitAuthorize SELECT u.UserID, p.往来单位ID FROM UserList u, Units p;
INSERT INTO ProductAuthorize SELECT u.UserID, p.商品ID FROM UserList u, products p;

INSERT INTO VipCardTypes VALUES(1, '普通卡', 1, 100), (2, '金卡', 1, 100);
INSERT INTO VipCards(卡ID, 卡号, 会员卡名称, CardType_ID, 持卡人, 手机, 往来单位ID, 业务员ID, 有效日期, 密码, 是否使用密码, 通用折扣率, 储值余额, 有效积分,
 累计消费金额, 累计消费次数, 生日, 发卡日期) VALUES
 (1, 'VIP0001', '普通卡', 1, '赵六', '13700000001', 1, 1, '2099-12-31', '', 0, 100, 500, 120, 860, 6, '1990-05-20', '2024-01-10'),
 (2, 'VIP0002', '金卡', 2, '钱七', '13700000002', 0, 1, '2099-12-31', '8888', 1, 95, 1000, 800, 5200, 21, '1985-11-02', '2023-06-01');
INSERT INTO VIPCardProdJF(CardType_ID, 商品ID, 积分比例) VALUES(1, 1, 1), (1, 2, 1), (2, 1, 2), (2, 2, 2);
INSERT INTO VIPCardProddis(CardType_ID, 商品ID, 折扣) VALUES(2, 3, 90), (2, 4, 90);

INSERT INTO TJSalesAdv(促销ID, 名称, 开始日期, 结束日期) VALUES(1, '薯片特价', '2024-01-01', '2099-12-31');
INSERT INTO TJSalesAdvList(促销ID, 商品ID, 单位ID, 特价) VALUES(1, 3, 3, 5.5);
INSERT INTO TJSalesAdvUnits(促销ID, 往来单位ID) VALUES(1, 1), (1, 2);
INSERT INTO TJStorHouse(促销ID, 仓库ID) VALUES(1, 1), (1, 2);

INSERT INTO SetPriceSystem(出入库, 价格代码, 顺序) VALUES(1, 9, 1), (1, 1, 2), (0, 9, 1), (0, 5, 2);
INSERT INTO ProductStorePrice(仓库ID, 商品ID, 单位ID, 价格代码, 单价) VALUES(2, 1, 1, 1, 2.2), (2, 2, 1, 1, 3.2);
INSERT INTO QuotePriceLogInfo(往来单位ID, 商品ID, 单位ID, 开始日期, 结束日期, 单价) VALUES(1, 1, 2, '2024-01-01', '2099-12-31', 40);
INSERT INTO StorageInfo(仓库ID, 商品ID, 批号, 出厂日期, 保质期截止日期, 数量, 成本单价) VALUES
 (1, 1, '', '', '', 960, 0.9), (1, 2, '', '', '', 480, 1.6), (1, 3, 'B20250101', '2025-01-01', '2025-09-28', 200, 3.8),
 (1, 4, 'B20250301', '2025-03-01', '2025-08-28', 240, 2.6), (2, 1, '', '', '', 48, 0.9), (2, 2, '', '', '', 12, 1.6);

INSERT INTO PirceFieldMap VALUES(1, '零售价', '零售价'), (2, '批发价', '批发价'), (3, '会员价', '会员价'), (4, '最低售价', '最低售价'), (5, '进价', '进价');
INSERT INTO SystemDecimal VALUES(1, '数量小数位', 2), (2, '单价小数位', 2), (3, '金额小数位', 2), (4, '折扣小数位', 2), (5, '换算率小数位', 4);
INSERT INTO SystemInformation(内容, 值, 密码) VALUES
 ('启用打印次数限制', '0', ''), ('单据重复打印', '1', ''), ('商品条码不允许重复', '1', ''), ('必须审核后才能过账', '0', ''),
 ('选赠品时将单价和金额清零', '1', ''), ('保质期不为空的商品入库时必须录入生产日期', '0', ''), ('必须使用订单进货', '0', ''),
 ('必须使用订单销售', '0', ''), ('修改草稿，收（付）款金额自动重新计算(单账户支付有效)', '1', ''), ('低于最低售价销售', '1', '666');
INSERT INTO companyinfo VALUES('演示商贸有限公司', '演示商贸有限公司'), ('公司电话', '0571-88888888'), ('公司地址', '杭州市西湖区文三路100号'),
 ('打印底部', '谢谢惠顾');

-- menu (85) and module (81) permissions: admin has all, lisi fewer
INSERT INTO UserPower(UserID, 权限项, 权限) SELECT 1, value, 1 FROM json_each('["sh","yj","ph","bb","kh","sp","dd","rb","yw","kc","xs","vip","sz","clk","往来单位编辑","进货订单","销售订单","进货单","销售单","销售退货单","销售换货单","同价调拨单","收款单","盘点采集单","销售验货单","超期应付款","超期应收款","商品保质期报警","库存上限报警","库存下限报警","过生日会员查询","负库存报警","往来单位查看","商品信息查看","商品信息编辑","jhdd","xsdd","jhd","xsd","xsthd","xshhd","tjddd","skd","pdcjd"]');
INSERT INTO UserPower(UserID, 权限项, 权限) SELECT 2, value, CASE WHEN value IN ('sz','bb','往来单位编辑','商品信息编辑') THEN 0 ELSE 1 END FROM json_each('["sh","yj","ph","bb","kh","sp","dd","rb","yw","kc","xs","vip","sz","往来单位编辑","进货订单","销售订单","进货单","销售单","销售退货单","收款单","往来单位查看","商品信息查看","商品信息编辑","jhdd","xsdd","jhd","xsd","xsthd","skd"]');
-- sub-report permissions of Daily_Report, Report and Ranking (lisi may not see Report)
INSERT INTO UserPower(UserID, 权限项, 权限) SELECT u.value, k.value, CASE WHEN u.value = 2 AND k.value LIKE 'bb%' THEN 0 ELSE 1 END
 FROM json_each('[1,2]') u, json_each('["rbzj","rbys","rbyf","rbxx","rbcg","rbfy","rbsr","rbzb","brsx","bblr","bbkc","bbqs","bbzz","phsp","phkh","phyw"]') k;
INSERT INTO UserModule(UserID, 单据类型ID, 权限项, 权限) SELECT 1, 0, value, 1 FROM json_each('["查看金额权限","查看成本权限","订单查询","移动端盘点采集记录","商品销售排行榜","商品最近进价","销售订单执行情况","销售订单全程跟踪表","移动端盘点采集单打印","移动端盘点采集单复制","移动端盘点采集单删除","移动端盘点采集单修改","单据复制","删除草稿","草稿单据修改","审核中心单据修改","过账","打印未过账","打印已过账","业务草稿","经营历程","dd","yw","audit1","audit2","audit3","audit6","audit7","audit8","audit9","audit11","audit21"]');
INSERT INTO UserModule(UserID, 单据类型ID, 权限项, 权限) SELECT 2, 0, value, CASE WHEN value IN ('查看成本权限','经营历程','删除草稿') THEN 0 ELSE 1 END FROM json_each('["查看金额权限","查看成本权限","订单查询","商品销售排行榜","商品最近进价","单据复制","删除草稿","草稿单据修改","过账","打印未过账","打印已过账","业务草稿","经营历程","dd","yw","audit1","audit2","audit3","audit6","audit7","audit11"]');

-- warning items (Warnning, MemberShipResult; 进货订单/销售订单 are checked as 订单报警) and goods prices (GoodsDescription) are module (81)
-- permissions too
INSERT INTO UserModule(UserID, 单据类型ID, 权限项, 权限) SELECT 1, 0, value, 1 FROM json_each('["超期应付款","超期应收款","商品保质期报警","库存上限报警","库存下限报警","过生日会员查询","负库存报警","订单报警","商品最近售价","商品会员价","商品零售价","商品最低售价"]');
INSERT INTO BillTypes VALUES(0, '进货单', 'JH', 1, 0, 1, 0), (1, '销售单', 'XS', -1, 1, 0, 0), (4, '销售退货单', 'XT', 1, -1, 0, 0),
 (5, '进货订单', 'JD', 0, 0, 0, 0), (6, '销售订单', 'XD', 0, 0, 0, 0), (7, '同价调拨单', 'DB', 2, 0, 0, 0),
 (14, '销售换货单', 'HH', 3, 1, 0, 0), (101, '收款单', 'SK', 0, 1, 0, 0), (950, '盘点采集单', 'PD', 0, 0, 0, 0);
INSERT INTO BillTypeConf(单据类型ID, 权限项, 权限, 值) SELECT 0, value, 1, 0 FROM json_each('["录入","查看","修改","删除","打印","允许修改单据单价","允许修改折扣","允许修改折后金额","允许选择价格类型","赠品"]');
INSERT INTO BillTypeConf(单据类型ID, 权限项, 权限, 值) VALUES(1, '最大折扣', 1, 80);

INSERT INTO PrintStyles VALUES(1, 1, '销售单(标准)'), (2, 1, '销售单(含金额)'), (3, 0, '进货单(标准)'), (4, 14, '换货单(标准)'), (5, 950, '盘点单(标准)');
INSERT INTO AppVersions VALUES('2.3.1', '/download/app-2.3.1.apk', '当前版本');
