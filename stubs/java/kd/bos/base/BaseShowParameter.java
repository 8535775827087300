// Stand-in for the host platform: opens a base data record: new, or a stored one by its key.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
