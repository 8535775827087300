package kd.scm.mal.domain.service;

import java.util.List;

import kd.scm.common.es.storage.EsSuggestParam;

/**
 * 商城搜索服务（搜索服务器）
 */
public interface MalEsSearchService {
    /**
     * 按搜索配置联想输入的文本
     */
    List<String> suggest(EsSuggestParam param, long esConfigId);
}
