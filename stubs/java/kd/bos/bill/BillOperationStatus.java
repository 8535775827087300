// Stand-in for the host platform: the state a bill opens in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT;

    /** The form state this bill state opens as. */
    public OperationStatus toOperationStatus() {
        return this == ADDNEW ? OperationStatus.ADDNEW : this == EDIT ? OperationStatus.EDIT : OperationStatus.VIEW;
    }
}
