/*
 * Static builder of list filters; the scheme filter keeps only the rows created by the current
 * request user.
 */
package kd.scm.mal.business.shopcart.service;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;

/**
 * 商城列表的数据范围过滤
 */
public class MalFilterService {
    private MalFilterService() {
    }

    /**
     * 采购方案（mal_purscheme）：当前用户创建的方案
     */
    public static QFilter buildPurSchemeFilter() {
        return new QFilter("creator", "=", RequestContext.get().getCurrUserId());
    }
}
