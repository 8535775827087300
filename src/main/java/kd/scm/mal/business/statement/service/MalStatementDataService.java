package kd.scm.mal.business.statement.service;

import java.util.List;

import kd.scm.mal.business.statement.entity.MalStatementDataEntity;
import kd.scm.mal.business.statement.entity.MalStatementDataFetchParam;

/**
 * 对账数据服务：从电商平台（STANDARD）或自营商城（ZJ）获取对账数据，并保存为对账数据单（mal_statement_data）
 */
public interface MalStatementDataService {
    /**
     * 按参数获取对账数据
     */
    List<MalStatementDataEntity> fetch(MalStatementDataFetchParam param);

    /**
     * 保存对账数据：已获取过的（同平台同订单）更新，其余新增；返回保存的单据 id
     */
    List<Long> saveOrUpdate(List<MalStatementDataEntity> statementDataEntities);
}
