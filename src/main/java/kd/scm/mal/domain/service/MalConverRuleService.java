package kd.scm.mal.domain.service;

import java.util.List;

import kd.scm.mal.domain.model.recommend.RecommendRule;
import kd.scm.mal.domain.model.recommend.SearchParam;

/**
 * 推荐规则转为搜索条件
 */
public interface MalConverRuleService {
    /**
     * 推荐同分类、同来源的其它商品
     */
    SearchParam converRuleToSearchParam(List<RecommendRule> rules);
}
