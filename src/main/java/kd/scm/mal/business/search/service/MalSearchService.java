package kd.scm.mal.business.search.service;

import java.util.Map;

import kd.scm.mal.domain.model.search.MalSearchParam;
import kd.scm.mal.domain.model.search.MalSearchResult;

/**
 * 商城商品搜索
 */
public interface MalSearchService {
    /**
     * 按搜索参数查商品；extParams 为附加参数，可为 null
     */
    MalSearchResult search(MalSearchParam param, Map<String, Object> extParams);
}
