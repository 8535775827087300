/*
 * Drives a mall home page's category panel. It reads the enabled goods categories of the
 * mdr_goodsclass entity for a product source (PRODUCTSOURCE_SELF or PRODUCTSOURCE_JD) and sends
 * them as JSON to a custom control. Clicks on tree tags, eight category label buttons and two
 * source tabs each open the mal_search form. The page cache carries state between events: "source"
 * records which tree is shown and picks the search variant, "opentype" comes from the caller's
 * customfilter, and cached button keys drive listener registration and dynamically supplied
 * buttons. Click handling relies on customCategoryTreeChange having cached "source" first.
 */
package kd.scm.mal.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.StyleUtil;
import kd.scm.mal.common.util.MainPageUtils;
import kd.scm.mal.formplugin.info.Category2JsonInfo;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class MalCardCategoryTreePlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(MalCardCategoryTreePlugin.class);
    /**
     * Category id to TreeNode for the first- and second-level categories of the last queried
     * source; getAndBuildAllNodes links children into parents through it.
     */
    private Map<String, TreeNode> allNodeMap = null;
    /**
     * Top-level TreeNodes, headed by the "alltag" node; getFirstAndSecondCategory appends to it,
     * so it must hold a mutable list while that query runs.
     */
    private List<TreeNode> firstCategoryNode = null;
    private static String BUTTONKEYS = "buttonKeys"; // 缓存在页面中的button控件Key
    /**
     * Page-cache key for one extra button key that onGetControl answers with a new Button.
     */
    private static String CURBUTTONKEY = "curbuttonkey";

    /**
     * Builds the self-run category nodes at construction; the field then holds the unmodifiable
     * view returned, until getAndBuildAllNodes replaces it with a fresh list.
     */
    public MalCardCategoryTreePlugin() {
        firstCategoryNode = this.getAndBuildAllNodes(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 获取需要侦听的按钮控件key
        String[] buttonKeys = getButtonKeysFromCache();
        // getButtonKeysFromCache never returns null; with nothing cached it yields a single empty
        // key, and getControl on that key finds nothing, so the null check skips it.
        if (buttonKeys != null) {
            for (String key : buttonKeys) {
                Button button = this.getView().getControl(key);
                if (button != null) {
                    button.addClickListener(this);
                }
            }
        }

        // The two source tabs and the eight category labels must exist on the form, since their
        // controls are used without a null check.
        Button tabself = this.getView().getControl("tabself");
        tabself.addClickListener(this);
        Button tabjd = this.getView().getControl("tabjd");
        tabjd.addClickListener(this);

        // Keys run from category_labelap0 to category_labelap7, matching the model fields
        // category0 to category7 read in click.
        for (int i = 0; i < 8; i++) {
            Button button = this.getControl("category_labelap" + i);
            button.addClickListener(this);
        }
    }

    /**
     * Cached keys are joined with "_"; for example "btnA_btnB" splits into {"btnA", "btnB"}. A key
     * that itself contains "_" would be split apart.
     */
    public String[] getButtonKeysFromCache() {
        String cacheButtonKeys = this.getPageCache().get(BUTTONKEYS);
        String[] buttonKeys = new String[]{""};
        if (cacheButtonKeys != null) {
            buttonKeys = cacheButtonKeys.split("_");
        }
        return buttonKeys;
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        long start = System.currentTimeMillis();

        // 加载页面时，完成树型第一级分类及其下2级分类(按可配置结自定义树下级)
        firstCategoryNode = this.getAndBuildAllNodes(MainPageUtils.getDefaultMal().getVal());
        // The caller may pass a JSON string in the custom parameter "customfilter"; only its
        // "opentype" value is kept, in the page cache, where getShowType reads it back.
        FormShowParameter erpParams = this.getView().getFormShowParameter();
        Map<String, Object> customParams = erpParams.getShowParameter().getCustomParams();
        Object customfilter = customParams.get("customfilter");
        if (customfilter != null) {
            String customFilterJson = String.valueOf(customfilter);
            JSONObject jo = JSONObject.fromObject(customFilterJson);
            if (jo.containsKey("opentype")) {
                this.getPageCache().put("opentype", jo.getString("opentype"));
            }
        }

        // Shows the default source's tree and colours that source's tab with the highlight colours
        // while clearing the other tab's.
        ProductSourceEnum productSourceEnum = MainPageUtils.getDefaultMal();
        customCategoryTreeChange(productSourceEnum.getVal());

        if (ProductSourceEnum.PRODUCTSOURCE_JD == productSourceEnum) {
            StyleUtil.setControlerColor(this.getView(), "tabself", "", "");
            StyleUtil.setControlerColor(this.getView(), "tabjd", "#FFFFFF", "#FC8555");
        } else {
            StyleUtil.setControlerColor(this.getView(), "tabself", "#FFFFFF", "#FC8555");
            StyleUtil.setControlerColor(this.getView(), "tabjd", "", "");
        }

        log.info("-->打开首页耗时1：" + String.valueOf((System.currentTimeMillis() - start)) + "ms");
    }

    /**
     * Returns the level-1 categories of the source's standard as a JSON array, each carrying its
     * nested children. Every enabled category at any level is read in one query; a node is kept
     * only if its chain of parents reaches a level-1 node within the result, so children of a
     * disabled parent are dropped.
     */
    public JSONArray getCategory(String source) {

        List<Category2JsonInfo> fistCategoryList = new ArrayList<>();
        // 查询维度
        String selectFields = "id,number,longnumber,name,parent,parent.number,parent.name,level,isleaf,enable,status";

        // 过滤条件
        QFilter filter = new QFilter("standard", "=", Long.valueOf(EcApiUtil.getStandard(source)));// 标准
        QFilter enableFilter = new QFilter("enable", "=", "1");

        Map<String, Category2JsonInfo> categoryMap = new HashMap<>();

        try (DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mdr_goodsclass", selectFields, new QFilter[]{filter, enableFilter}, null)) {
            for (Row row : rows) {
                Category2JsonInfo node = new Category2JsonInfo();
                String nodeID = row.getString("id");
                node.setLongNumber(row.getString("longnumber"));
                node.setName(row.getString("name"));
                node.setId(nodeID);
                node.setLevel(row.getInteger("level"));
                node.setNumber(row.getString("number"));
                String parentid = row.getString("parent");
                // Level-1 nodes get no parent id, so they stay roots in the linking pass below.
                if (node.getLevel() == 1) {
                    fistCategoryList.add(node);
                } else {
                    node.setParentid(parentid);
                }
                categoryMap.put(nodeID, node);
            }
        }
        // 挂到父级节点下
        for (Map.Entry<String, Category2JsonInfo> entry : categoryMap.entrySet()) {
            Category2JsonInfo node = entry.getValue();
            // For roots getParentid() is null; HashMap.get(null) returns null here, so roots are
            // never attached. Siblings are appended in HashMap iteration order, not in query
            // order.
            Category2JsonInfo parentNode = categoryMap.get(node.getParentid());
            if (parentNode != null) {
                List<Category2JsonInfo> children = parentNode.getChildren();
                if (children == null) {
                    children = new ArrayList<>();
                }
                children.add(node);
                parentNode.setChildren(children);
            }
        }

        // Serializes the root list with its whole child graph; copying into a new array leaves the
        // content unchanged.
        JSONArray categoryArray = JSONArray.fromObject(fistCategoryList);
        JSONArray res = new JSONArray();
        for (Object jo : categoryArray) {
            res.add(jo);
        }
        return res;
    }

    /**
     * The custom control sends a "click" event whose JSON args must contain longnumber, label and
     * number. The cached "source" picks the search: the self-run search uses the long number and
     * the JD-source search uses the category number. Any other source value opens nothing.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // 单击事件，需要在展开的tag任一个上增加事件侦听
        if ("click".equals(e.getEventName())) {
            String clickData = e.getEventArgs();
            JSONObject jo = JSONObject.fromObject(clickData);
            String longNumber = jo.getString("longnumber");
            String labelText = jo.getString("label");
            String number = jo.getString("number");
            // 自营或京东单击标签事件处理
            if (ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(this.getPageCache().get("source"))) {
                jumpToSelfSearch(longNumber, labelText);
            }

            if (ProductSourceEnum.PRODUCTSOURCE_JD.getVal().equals(this.getPageCache().get("source"))) {
                jumpToJdSearch(number, labelText);
            }
        }
    }

    /**
     * Opens mal_search filtered on the catlongnumber field with the clicked long number as text,
     * showing the label as the search caption, for the self-run source.
     */
    public void jumpToSelfSearch(String longNumber, String labelText) {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mal_search");
        ShowType showType = MainPageUtils.getShowType(getPageCache());
        showParameter.getOpenStyle().setShowType(showType);
        // The show type comes from MainPageUtils using the page cache and is also passed on as
        // "opentype", so the search form can open further pages the same way.
        showParameter.setCustomParam("opentype", showType);// 传递参数
        Map<String, Object> searchParamMap = new HashMap<>();
        ArrayList<String> searchFields = new ArrayList<>();
        searchFields.add("catlongnumber");
        searchParamMap.put("searchText", longNumber);
        searchParamMap.put("searchFields", searchFields);

        searchParamMap.put("searchShowName", labelText);
        searchParamMap.put("source", ProductSourceEnum.PRODUCTSOURCE_SELF.getVal());
        showParameter.setCustomParams(searchParamMap);
        this.getView().showForm(showParameter);

    }

    /**
     * Same as jumpToSelfSearch, but for PRODUCTSOURCE_JD. Its search text is the category number,
     * and isSearchByJDCatNum = "1" marks that text as a category number rather than a long number.
     */
    public void jumpToJdSearch(String number, String labelText) {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mal_search");
        ShowType showType = MainPageUtils.getShowType(getPageCache());
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCustomParam("opentype", showType);// 传递参数
        Map<String, Object> searchParamMap = new HashMap<>();
        ArrayList<String> searchFields = new ArrayList<>();
        searchFields.add("catlongnumber");
        searchParamMap.put("searchText", number);
        searchParamMap.put("searchFields", searchFields);
        searchParamMap.put("source", ProductSourceEnum.PRODUCTSOURCE_JD.getVal());
        searchParamMap.put("searchShowName", labelText);
        //是否通过京东类目编码查找
        searchParamMap.put("isSearchByJDCatNum", "1");

        showParameter.setCustomParams(searchParamMap);//传递参数
        this.getView().showForm(showParameter);

    }

    /**
     * Resets firstCategoryNode to a fresh list headed by "alltag". For any source other than "0"
     * it reloads allNodeMap, whose roots are appended to that list. It then links each node under
     * its parent and returns a read-only view.
     */
    protected final List<TreeNode> getAndBuildAllNodes(String source) {

        firstCategoryNode = new ArrayList<>();
        TreeNode allTagNode = new TreeNode();
        allTagNode.setId("alltag");
        allTagNode.setText(ResManager.loadKDString("全部分类", "MalCardCategoryTreePlugin_0", "scm-mal-formplugin", new Object[0]));
        firstCategoryNode.add(allTagNode);
        // For source "0" no query runs, and the linking below works on whatever allNodeMap already
        // holds.
        if (!"0".equals(source)) {
            allNodeMap = getFirstAndSecondCategory(source);
        }
        // 关联成树状，重新定义键值对
        for (Map.Entry<String, TreeNode> entry : allNodeMap.entrySet()) {
            TreeNode node = entry.getValue();
            // Roots have no parent id set, so the lookup finds nothing and they stay only in the
            // top-level list.
            TreeNode parentNode = allNodeMap.get(node.getParentid());
            if (parentNode != null) {
                parentNode.addChild(node);
            }
        }
        return Collections.unmodifiableList(firstCategoryNode);
    }

    /**
     * Queries only levels 1 and 2 of the source's standard. A row whose parent is null or "0"
     * becomes an expanded root appended straight to firstCategoryNode; other rows keep their
     * parent id for linking. Returns every loaded node keyed by id.
     */
    public Map<String, TreeNode> getFirstAndSecondCategory(String source) {

        // 查询维度
        String selectFields = "id,number,longnumber,name,parent,parent.number,parent.name,level,isleaf,enable,status";

        // 过滤条件
        QFilter filter = new QFilter("standard", "=", Long.valueOf(EcApiUtil.getStandard(source)));//标准
        QFilter enableFilter = new QFilter("enable", "=", '1');
        QFilter levelFilter = new QFilter("level", "in", new int[]{1, 2});

        Map<String, TreeNode> firstAndSecondNodeMap = new HashMap<>();

        try (DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "mdr_goodsclass",
                selectFields, new QFilter[]{filter, enableFilter, levelFilter}, null)) {
            for (Row row : rows) {
                TreeNode node = new TreeNode();
                String nodeID = row.getString("id");
                node.setLongNumber(row.getString("longnumber"));
                node.setText(row.getString("name"));
                node.setId(nodeID);

                String parentid = row.getString("parent");
                // Roots are recognised by parent value here, unlike getCategory, which uses the
                // level field.
                if (parentid == null || parentid.equals("0")) {
                    node.setExpend(true);
                    firstCategoryNode.add(node);
                } else {
                    node.setParentid(parentid);
                }
                firstAndSecondNodeMap.put(nodeID, node);
            }
        }

        return firstAndSecondNodeMap;
    }

    /**
     * Handles three kinds of button: the self-run tab, the JD-source tab and the eight category
     * labels. Each tab rebuilds the tree for its source, refreshes the main page content and moves
     * the tab highlight.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = null;
        if (evt.getSource() instanceof Button) {
            button = (Button) evt.getSource();
        } else if (evt.getSource() instanceof Container) {

        }
        // The self-run refresh passes no page cache to showMainPage, while the JD-source refresh
        // passes it.
        if (button != null && "tabself".equals(button.getKey())) {
            customCategoryTreeChange(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal());
            //变更热销商品 = 自营
            MainPageUtils.showMainPage(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal(), this.getView(), this.getModel(), null);
            StyleUtil.setControlerColor(this.getView(), "tabself", "#FFFFFF", "#FC8555");
            StyleUtil.setControlerColor(this.getView(), "tabjd", "", "");
        }
        if (button != null && "tabjd".equals(button.getKey())) {
            customCategoryTreeChange(ProductSourceEnum.PRODUCTSOURCE_JD.getVal());
            //变更热销商品 = 京东
            MainPageUtils.showMainPage(ProductSourceEnum.PRODUCTSOURCE_JD.getVal(), this.getView(), this.getModel(), this.getPageCache());

            StyleUtil.setControlerColor(this.getView(), "tabself", "", "");
            StyleUtil.setControlerColor(this.getView(), "tabjd", "#FFFFFF", "#FC8555");
        }
        //8个品类
        if (null != button && button.getKey().contains("category_labelap")) {
            // The index is the key's suffix: "category_labelap3" gives "3" and reads model field
            // "category3".
            String index = button.getKey().substring("category_labelap".length());
            String categoryMsg = String.valueOf(this.getModel().getValue("category" + index));
            // The field value must be "label;searchText" with at least two parts: for
            // "Office;01.02" the text "01.02" is searched and "Office" shown. A "source" must
            // already be cached or this lookup fails.
            if (this.getPageCache().get("source").equals(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal())) {
                jumpToSelfSearch(categoryMsg.split(";")[1], categoryMsg.split(";")[0]);
            }
            if (this.getPageCache().get("source").equals(ProductSourceEnum.PRODUCTSOURCE_JD.getVal())) {
                jumpToJdSearch(categoryMsg.split(";")[1], categoryMsg.split(";")[0]);
            }
        }
    }

    /**
     * Sends the root caption, the category JSON for the source and the second-level display flag
     * to the control "customcontrolap". The control's data is a JSON string whose "categoryItem"
     * is itself a serialized JSON array.
     */
    public void customCategoryTreeChange(String source) {
        //自定义按钮树，大小类目树
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        if (customcontrol != null) {
            JSONObject customCtrParam = new JSONObject();
            customCtrParam.put("rootName", ResManager.loadKDString("全部商品分类", "MalCardCategoryTreePlugin_1", "scm-mal-formplugin", new Object[0]));
            customCtrParam.put("categoryItem", getCategory(source).toString());
            customCtrParam.put("isShowSecondInMain", getIsShowSecondInMain());
            customcontrol.setData(customCtrParam.toString());
            // "source" is cached only when the control exists, and the click paths depend on it.
            this.getPageCache().put("source", source);
        }
    }

    /**
     * Reads the app parameter "categorystyle" and returns "0" when it is not set.
     */
    public String getIsShowSecondInMain() {
        String appId = "UUPIH+47DAK";
        String isShow = ParamUtil.getParam(appId, "categorystyle");
        return (isShow == null ? "0" : isShow);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
    }

    /**
     * Supplies a Button for any requested key listed in the cached button keys, bound to this view
     * with this plugin as click listener, so clicks on dynamically keyed buttons reach click().
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        //判断是否存在相关的Button，如果不存在则动态创建一个
        String[] buttonKeys = getButtonKeysFromCache();
        for (String key : buttonKeys) {
            if (StringUtils.equals(key, e.getKey())) {
                Button button = new Button();
                button.setKey(key);
                button.setView(this.getView());
                button.addClickListener(this);
                e.setControl(button);
            }
        }
        // The single key cached under CURBUTTONKEY gets a Button too; unlike the loop above, it is
        // not bound to the view.
        String curButtonKey = this.getPageCache().get(CURBUTTONKEY);
        if (StringUtils.equals(curButtonKey, e.getKey())) {
            Button curButton = new Button();
            curButton.setKey(curButtonKey);
            curButton.addClickListener(this);
            e.setControl(curButton);
        }

    }

    /**
     * Parses the cached "opentype" as the integer value of a ShowType and falls back to
     * MainNewTabPage when nothing is cached.
     */
    public ShowType getShowType() {
        if (StringUtils.isNotBlank(this.getPageCache().get("opentype"))) {
            return ShowType.forValue(Integer.parseInt(this.getPageCache().get("opentype")));
        }
        return ShowType.MainNewTabPage;
    }

}
