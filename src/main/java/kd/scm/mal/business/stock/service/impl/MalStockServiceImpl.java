/*
 * Treats null goods as insufficient stock and otherwise leaves the check to the goods' own
 * validateStock.
 */
package kd.scm.mal.business.stock.service.impl;

import java.math.BigDecimal;

import kd.scm.mal.business.stock.service.MalStockService;
import kd.scm.mal.domain.model.goods.MalGoods;

public class MalStockServiceImpl implements MalStockService {
    @Override
    public boolean validGoodsStock(MalGoods goods, BigDecimal qty) {
        return goods != null && goods.validateStock(qty);
    }
}
