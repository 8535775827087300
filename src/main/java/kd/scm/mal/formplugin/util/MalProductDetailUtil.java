package kd.scm.mal.formplugin.util;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 商品详情工具
 */
public class MalProductDetailUtil {
    /**
     * 购物车界面
     */
    public static final String SHOP_CART = "mal_newshopcart";

    private MalProductDetailUtil() {
    }

    /**
     * 以新窗口打开购物车；每个会话一个购物车页签，已打开时切换到它
     */
    public static void showCat(IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(SHOP_CART);
        parameter.setPageId(SHOP_CART + "_" + RequestContext.get().getGlobalSessionId());
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        parameter.setCustomParam("opentype", ShowType.NewWindow);
        view.showForm(parameter);
    }

    /**
     * 与自营商品的供应商联系人会话。会话服务随详情页的第二部分一起建设，尚未建成：调用时明确失败
     */
    public static void weChat(IFormView view, String goodsId) {
        throw new UnsupportedOperationException("The chat with the supplier is not built yet");
    }
}
