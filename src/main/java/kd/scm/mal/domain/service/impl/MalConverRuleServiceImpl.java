/*
 * Turns recommendation rules into one search filter: goods in any rule's category and any rule's
 * source, leaving out the rule goods themselves. The page size is fixed at PAGE_SIZE.
 */
package kd.scm.mal.domain.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.scm.common.es.storage.EsFilterField;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.recommend.RecommendRule;
import kd.scm.mal.domain.model.recommend.SearchParam;
import kd.scm.mal.domain.service.MalConverRuleService;

public class MalConverRuleServiceImpl implements MalConverRuleService {
    private static final int PAGE_SIZE = 10;

    @Override
    public SearchParam converRuleToSearchParam(List<RecommendRule> rules) {
        // LinkedHashSet drops repeated categories and sources while keeping first-seen order.
        Set<String> categories = new LinkedHashSet<>();
        Set<String> sources = new LinkedHashSet<>();
        List<Long> goodsIds = new ArrayList<>();
        for (RecommendRule rule : rules) {
            // Each rule must carry goods; a null goods throws NullPointerException here.
            MalGoods goods = rule.getMalGoods();
            categories.add(goods.getCategoryName());
            sources.add(goods.getPlatform());
            goodsIds.add(goods.getId());
        }
        SearchParam param = new SearchParam();
        // The three conditions are joined with and. A goods matches when it shares a category with
        // any rule and a source with any rule, so categories and sources are not paired per rule.
        EsFilterField filter = new EsFilterField("categoryname", "in", categories.toArray());
        filter.and(new EsFilterField("source", "in", sources.toArray()));
        // Rules for the same goods add its id twice; the repeat only makes the not in list longer.
        filter.and(new EsFilterField("goodsid", "not in", goodsIds.toArray()));
        param.getEsFilterFields().add(filter);
        param.setPageSize(PAGE_SIZE);
        return param;
    }
}
