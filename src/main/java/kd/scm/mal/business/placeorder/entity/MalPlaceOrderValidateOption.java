/*
 * Plain flags read by the validation step; they are primitives, so they can never be null and a
 * fresh object keeps its defaults.
 */
package kd.scm.mal.business.placeorder.entity;

/**
 * 下单商品校验的选项：默认不校验最小起订量与库存，不限供应商数
 */
public class MalPlaceOrderValidateOption {
    private boolean validateMinOrderQty;
    private boolean validateStock;
    /**
     * 一次结算的供应商数上限，0 为不限
     */
    private int maxSupplierCount;

    public boolean isValidateMinOrderQty() {
        return validateMinOrderQty;
    }

    public void setValidateMinOrderQty(boolean validateMinOrderQty) {
        this.validateMinOrderQty = validateMinOrderQty;
    }

    public boolean isValidateStock() {
        return validateStock;
    }

    public void setValidateStock(boolean validateStock) {
        this.validateStock = validateStock;
    }

    public int getMaxSupplierCount() {
        return maxSupplierCount;
    }

    public void setMaxSupplierCount(int maxSupplierCount) {
        this.maxSupplierCount = maxSupplierCount;
    }
}
