/*
 * Carries the options of one statement fetch into MalStatementDataService.fetch. The standard
 * implementation reads platform, fetch type, dates, basis, the delivered flag and mall order ids.
 * The self-operated one ignores platform and fetch type and uses the rest. Both implementations
 * call getBaseOnEnum().name() and read getMalOrderIds() with no null check, so the basis must be
 * set and the mall order ids must never be set to null.
 */
package kd.scm.mal.business.statement.entity;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.scm.mal.business.statement.enums.MalBaseOnEnum;

/**
 * 对账数据拉取参数：平台、拉取方式、时段、对账依据、是否仅已送达，以及所选平台订单号与关联商城订单
 */
public class MalStatementDataFetchParam {
    private String platform;
    private String fetchType;
    private Date startDate;
    private Date endDate;
    private MalBaseOnEnum baseOnEnum;
    private boolean onlyDeliveredData;
    /**
     * Final LinkedHashSet: callers add through the getter, duplicates collapse and selection order
     * is kept. The standard fetch reads it only when fetching by order id.
     */
    private final Collection<String> ecOrderIds = new LinkedHashSet<>();
    private Set<Long> malOrderIds = new HashSet<>();
    /** 拉取后保存（列表拉取时置为 true） */
    private boolean saveOrUpdate;

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getFetchType() {
        return fetchType;
    }

    public void setFetchType(String fetchType) {
        this.fetchType = fetchType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public MalBaseOnEnum getBaseOnEnum() {
        return baseOnEnum;
    }

    public void setBaseOnEnum(MalBaseOnEnum baseOnEnum) {
        this.baseOnEnum = baseOnEnum;
    }

    public boolean isOnlyDeliveredData() {
        return onlyDeliveredData;
    }

    public void setOnlyDeliveredData(boolean onlyDeliveredData) {
        this.onlyDeliveredData = onlyDeliveredData;
    }

    /**
     * 所选平台订单号，可直接添加
     */
    public Collection<String> getEcOrderIds() {
        return ecOrderIds;
    }

    /**
     * 关联的商城订单 id，为空时不限
     */
    public Set<Long> getMalOrderIds() {
        return malOrderIds;
    }

    public void setMalOrderIds(Set<Long> malOrderIds) {
        this.malOrderIds = malOrderIds;
    }

    public void setSaveOrUpdate(boolean saveOrUpdate) {
        this.saveOrUpdate = saveOrUpdate;
    }
}
