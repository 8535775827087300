/*
 * Holds only the id of a delivery administrative division.
 */
package kd.scm.malcore.domain;

/**
 * 收货行政区划
 */
public class MalAdminDivisionInfo {
    private Long adminDivisionId;

    public Long getAdminDivisionId() {
        return adminDivisionId;
    }

    public void setAdminDivisionId(Long adminDivisionId) {
        this.adminDivisionId = adminDivisionId;
    }
}
