/*
 * Extends the standard list data provider so that list pages whose rows carry an entry id show
 * receipt, return, refund, payable, invoice and in-stock figures taken from purchase orders.
 * getData loads the page through the superclass, adds nine zero-defaulted BigDecimal columns to
 * the row type, and runs one batch query on pur_order material entries whose srcentryid matches a
 * page entry id. The results become a map from source entry id to field values, which is then
 * copied onto the page rows. Rows with no matching entry, or whose entry is all zeros, keep the
 * zero defaults.
 */
package kd.scm.mal.formplugin.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class MalOrderListDataProvider extends ListDataProvider {

  private static final Log log = LogFactory.getLog(MalOrderListDataProvider.class);


  @Override
  public DynamicObjectCollection getData(int start, int limit) {
    // The superclass does the real paging and filtering; everything below only decorates the
    // returned rows in place.
    DynamicObjectCollection dynamicObjects = super.getData(start, limit);
    //不是父单列表则直接返回
    if (!dynamicObjects.isEmpty() && dynamicObjects.getDynamicObjectType().getProperties()
        .containsKey("entryentity.id")) {
      DataEntityPropertyCollection properties = dynamicObjects.getDynamicObjectType()
          .getProperties();

      // Each missing column is added to the row type with a zero default, so that the row.set
      // calls below have a target and rows left unmatched display 0.
      if (!properties.containsKey("entryentity.sumreceiptqty")) {
        dynamicObjects.getDynamicObjectType().addProperty(
            new DynamicSimpleProperty("entryentity.sumreceiptqty", BigDecimal.class,
                BigDecimal.ZERO));
      }
      if (!properties.containsKey("entryentity.sumrecretqty")) {
        dynamicObjects.getDynamicObjectType().addProperty(
            new DynamicSimpleProperty("entryentity.sumrecretqty", BigDecimal.class,
                BigDecimal.ZERO));
      }
      if (!properties.containsKey("entryentity.suminstockretqty")) {
        dynamicObjects.getDynamicObjectType().addProperty(
            new DynamicSimpleProperty("entryentity.suminstockretqty", BigDecimal.class,
                BigDecimal.ZERO));
      }
      if (!properties.containsKey("entryentity.sumrefundqty")) {
        dynamicObjects.getDynamicObjectType().addProperty(
            new DynamicSimpleProperty("entryentity.sumrefundqty", BigDecimal.class,
                BigDecimal.ZERO));
      }

      if (!properties.containsKey("entryentity.payableqty")) {
        dynamicObjects.getDynamicObjectType().addProperty(
            new DynamicSimpleProperty("entryentity.payableqty", BigDecimal.class,
                BigDecimal.ZERO));
      }

      if (!properties.containsKey("entryentity.payableamt")) {
        dynamicObjects.getDynamicObjectType().addProperty(
            new DynamicSimpleProperty("entryentity.payableamt", BigDecimal.class,
                BigDecimal.ZERO));
      }

      if (!properties.containsKey("entryentity.invoiceqty")) {
        dynamicObjects.getDynamicObjectType().addProperty(
            new DynamicSimpleProperty("entryentity.invoiceqty", BigDecimal.class,
                BigDecimal.ZERO));
      }
      // The list column is named suminvamt while the order field it is filled from is invoiceamt.
      if (!properties.containsKey("entryentity.suminvamt")) {
        dynamicObjects.getDynamicObjectType().addProperty(
            new DynamicSimpleProperty("entryentity.suminvamt", BigDecimal.class, BigDecimal.ZERO));
      }

      // This column gets the order's suminstockqty; the new suffix keeps it distinct from any
      // existing column of that name.
      if (!properties.containsKey("entryentity.suminstockqtynew")) {
        dynamicObjects.getDynamicObjectType().addProperty(
            new DynamicSimpleProperty("entryentity.suminstockqtynew", BigDecimal.class,
                BigDecimal.ZERO));
      }
      // Entry ids of the current page only, so the query below is bounded by the page size.
      List<String> entryIDList = new ArrayList<>(50);
      //分录id为key的字段值镜像
      Map<String, Map<String, BigDecimal>> entryIDmatFieldMapping = new HashMap<>(16);

      for (DynamicObject dynamicObject : dynamicObjects) {
        String child_entryid = dynamicObject.getString("entryentity.id");
        entryIDList.add(child_entryid);
      }
      // srcentryid links a purchase order material entry back to the list row's entry id; the
      // other nine fields are the values to copy.
      String selector =
          "materialentry.srcentryid,materialentry.sumreceiptqty,materialentry.sumrecretqty,"
              + "materialentry.suminstockretqty,materialentry.sumrefundqty,"
              + "materialentry.payableqty,materialentry.payableamt,materialentry.invoiceqty,"
              + "materialentry.invoiceamt,materialentry.suminstockqty";
      // A single in filter over all page entry ids replaces one query per row.
      QFilter qFilter = new QFilter("materialentry.srcentryid", "in", entryIDList);
      DynamicObjectCollection objects = QueryServiceHelper.query("pur_order", selector,
          qFilter.toArray());
      //填充所有明细表需要展示的字段值
      for (DynamicObject object : objects) {
        //总的至少一个不为0 才有必要镜像，节约循环
        BigDecimal sumreceiptqty = (BigDecimal) object.get("materialentry.sumreceiptqty");
        BigDecimal sumrecretqty = (BigDecimal) object.get("materialentry.sumrecretqty");
        BigDecimal suminstockretqty = (BigDecimal) object.get("materialentry.suminstockretqty");
        BigDecimal sumrefundqty = (BigDecimal) object.get("materialentry.sumrefundqty");
        BigDecimal payableqty = (BigDecimal) object.get("materialentry.payableqty");
        BigDecimal payableamt = (BigDecimal) object.get("materialentry.payableamt");
        BigDecimal invoiceqty = (BigDecimal) object.get("materialentry.invoiceqty");
        BigDecimal invoiceamt = (BigDecimal) object.get("materialentry.invoiceamt");
        BigDecimal suminstockqty = (BigDecimal) object.get("materialentry.suminstockqty");

        // Skipping an all-zero entry gives the same display as mapping it, because the row columns
        // already default to zero.
        if (sumreceiptqty.compareTo(BigDecimal.ZERO) == 0
            && sumrecretqty.compareTo(BigDecimal.ZERO) == 0
            && suminstockretqty.compareTo(BigDecimal.ZERO) == 0
            && sumrefundqty.compareTo(BigDecimal.ZERO) == 0
            && payableqty.compareTo(BigDecimal.ZERO) == 0
            && payableamt.compareTo(BigDecimal.ZERO) == 0
            && invoiceqty.compareTo(BigDecimal.ZERO) == 0
            && invoiceamt.compareTo(BigDecimal.ZERO) == 0
            && suminstockqty.compareTo(BigDecimal.ZERO) == 0) {
          continue;
        }
        Map<String, BigDecimal> fieldMap = new HashMap<>();
        fieldMap.put("sumreceiptqty", sumreceiptqty);
        fieldMap.put("sumrecretqty", sumrecretqty);
        fieldMap.put("suminstockretqty", suminstockretqty);
        fieldMap.put("sumrefundqty", sumrefundqty);
        fieldMap.put("payableqty", payableqty);
        fieldMap.put("payableamt", payableamt);
        fieldMap.put("invoiceqty", invoiceqty);
        fieldMap.put("invoiceamt", invoiceamt);
        fieldMap.put("suminstockqty", suminstockqty);
        // If two order entries share one srcentryid, the later one in the query result overwrites
        // the earlier in this map. For example, an entry with srcentryid 1001 and sumreceiptqty 5,
        // all else 0, is stored under 1001.
        entryIDmatFieldMapping.put(object.getString("materialentry.srcentryid"), fieldMap);
      }
      log.info(entryIDmatFieldMapping.toString());
      //填充当前返回页面的对应物料
      for (DynamicObject row : dynamicObjects) {//遍历母单下面子单
        String child_entryid = row.getString("entryentity.id");
        // Rows without a mapped entry keep the zero defaults added above.
        Map<String, BigDecimal> map = entryIDmatFieldMapping.get(child_entryid);
        if (map == null) {
          continue;
        }
        // Continuing the example, the row with entry id 1001 receives 5 in sumreceiptqty and 0 in
        // the other eight columns.
        row.set("entryentity.sumreceiptqty", map.get("sumreceiptqty"));
        row.set("entryentity.sumrecretqty", map.get("sumrecretqty"));
        row.set("entryentity.suminstockretqty", map.get("suminstockretqty"));
        row.set("entryentity.sumrefundqty", map.get("sumrefundqty"));
        row.set("entryentity.payableqty", map.get("payableqty"));
        row.set("entryentity.payableamt", map.get("payableamt"));
        row.set("entryentity.invoiceqty", map.get("invoiceqty"));
        row.set("entryentity.suminvamt", map.get("invoiceamt"));
        row.set("entryentity.suminstockqtynew", map.get("suminstockqty"));
      }
      return dynamicObjects;
    }
    return dynamicObjects;

  }

}
