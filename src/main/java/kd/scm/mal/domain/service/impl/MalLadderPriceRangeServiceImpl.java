/*
 * Renders a goods item's ladder prices as an HTML block. It writes one paragraph per ladder, in
 * the order getLadderPriceInfos returns them, and marks the ladder that contains the given
 * quantity as current.
 */
package kd.scm.mal.domain.service.impl;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.service.MalLadderPriceRangeService;
import kd.scm.malcore.domain.LadderPriceInfo;

/**
 * 每个阶梯一行：“数量区间 单位：币种符号 价格”，数量所在阶梯的一行加 class="current"
 */
public class MalLadderPriceRangeServiceImpl implements MalLadderPriceRangeService {
    @Override
    public String getLadderPriceContent(MalGoods goods, BigDecimal qty, String unitName, String currencySign) {
        StringBuilder html = new StringBuilder("<div class=\"ladderprice\">");
        for (LadderPriceInfo ladder : goods.getLadderPriceInfos()) {
            // A null or zero upper bound is shown as an open range. Otherwise the shown upper
            // bound is qtyTo minus one, so a ladder from 10 with qtyTo 50 reads "10-49".
            String range = ladder.getQtyTo() == null || ladder.getQtyTo().signum() == 0
                    ? String.format(ResManager.loadKDString("%s及以上", "MalLadderPriceRangeServiceImpl_0", "scm-mal-domain"), text(ladder.getQtyFrom()))
                    : text(ladder.getQtyFrom()) + "-" + text(ladder.getQtyTo().subtract(BigDecimal.ONE));
            html.append(ladder.contains(qty) ? "<p class=\"current\">" : "<p>").append(range).append(' ').append(unitName)
                    .append("：").append(currencySign).append(' ').append(text(ladder.getLadprice())).append("</p>");
        }
        return html.append("</div>").toString();
    }

    /**
     * Strips trailing zeros and avoids exponent form, so 10.00 prints as "10" and 100 stays "100"
     * instead of becoming 1E+2.
     */
    private static String text(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }
}
