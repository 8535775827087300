/*
 * Serves as the list plugin for e-commerce statement data. It narrows the platform filter to
 * platforms whose admission records are open. It turns the "fetch" operation into a modal dialog
 * whose returned parameters drive a platform-specific fetch and save. It refreshes the list after
 * updates and successful confirm or autoinvoice runs. Hyperlink clicks on order, receipt and
 * purchase document columns open the linked bill read-only. A system parameter decides whether the
 * auto-invoice button is shown.
 */
package kd.scm.mal.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.statement.entity.MalStatementDataEntity;
import kd.scm.mal.business.statement.entity.MalStatementDataFetchParam;
import kd.scm.mal.business.statement.service.MalStatementDataService;
import kd.scm.malcore.util.MalSysParamUtil;

public class MalStatementDataListPlugin extends AbstractListPlugin implements ListRowClickListener {

	/**
	 * Action id for the fetch dialog; closedCallBack reads the dialog's return data only under
	 * this id.
	 */
	private static final String CCB_FETCH = "ccb_fetch";
	/**
	 * When a form closed under this id returns, closedCallBack runs updateinvoice and then
	 * refresh, in that order.
	 */
	private static final String CCB_TO_INVOICEREQ = "ccb_to_invoicereq";
	private static final String OP_UPDATE_DATA = "update_data";
	/**
	 * Service key used when the chosen platform equals the self-operated platform value; every
	 * other platform uses "STANDARD".
	 */
	private static final String KEY_ZJ = "ZJ";

	/**
	 * Collects the platform codes of admission records whose openstatus is '2' and drops other
	 * items from the platform filter, e.g. opened {A, B} with items A, B, C leaves A, B.
	 */
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		QFilter filter = new QFilter("openstatus", "=", Character.valueOf('2'));
		Map<Object, DynamicObject> admitDyns = BusinessDataServiceHelper.loadFromCache("pmm_ecadmit", "platform",
				new QFilter[] { filter }, "platform");
		List<DynamicObject> admitDynList = new ArrayList<>(admitDyns.values());
		// With no open admission records the filter is left as it is, so all platforms stay listed
		// rather than none.
		if (!admitDynList.isEmpty()) {
			Set<String> openedPlatforms = new HashSet<>(admitDynList.size());
			for (DynamicObject admitDyn : admitDynList)
				openedPlatforms.add(admitDyn.getString("platform"));
			for (FilterColumn commonFilterColumn : commonFilterColumns) {
				String fieldName = commonFilterColumn.getFieldName();
				// A platform column that already has default values keeps its full item list.
				if ("platform".equals(fieldName) && commonFilterColumn.getDefaultValues().isEmpty()) {
					// The cast requires the platform column to be a CommonFilterColumn, or a
					// ClassCastException is thrown.
					List<ComboItem> comboItems = ((CommonFilterColumn) commonFilterColumn).getComboItems();
					comboItems.removeIf(comboItem -> 
					!openedPlatforms.contains(comboItem.getValue()));
				}
			}
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// Only opens the parameter dialog; the actual fetch and save happen in closedCallBack once
		// the dialog returns under CCB_FETCH.
		if ("fetch".equals(afterDoOperationEventArgs.getOperateKey())) {
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("mal_statement_fetch");
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setCloseCallBack(new CloseCallBack(this, CCB_FETCH));
			getView().showForm(fsp);
		}
		if (OP_UPDATE_DATA.equals(afterDoOperationEventArgs.getOperateKey()))
			getView().updateView("billlistap");
		// A null or failed result skips this block, so the selection, notification and list stay
		// unchanged after a failed confirm or autoinvoice.
		if (("confirm".equals(afterDoOperationEventArgs.getOperateKey())
				|| "autoinvoice".equals(afterDoOperationEventArgs.getOperateKey())) && afterDoOperationEventArgs
				.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			BillList billlistap = getView().getControl("billlistap");
			// Selection is cleared before the refresh so processed rows do not remain selected.
			billlistap.clearSelection();
			getView().showSuccessNotification(afterDoOperationEventArgs.getOperationResult().getMessage());
			getView().updateView("billlistap");
		}
	}

	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// The notification comes from the item click itself, not from an operation result.
		if ("updateinvoice".equals(evt.getOperationKey()))
			getView()
					.showSuccessNotification(ResManager.loadKDString("更新开票状态成功。", "MalStatementDataListPlugin_0",
							"scm-mal-formplugin", new Object[0]));
	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if (CCB_FETCH.equals(closedCallBackEvent.getActionId())) {
			MalStatementDataFetchParam fetchParam = (MalStatementDataFetchParam) closedCallBackEvent.getReturnData();
			// Null return data, as when the dialog is closed without returning parameters, does
			// nothing.
			if (fetchParam != null) {
				// The flag is set on the parameter before fetch runs.
				fetchParam.setSaveOrUpdate(true);
				String platform = fetchParam.getPlatform();
				if (StringUtils.isBlank(platform)) {
					getView()
							.showTipNotification(ResManager.loadKDString("电商平台不能为空。", "MalStatementDataListPlugin_2",
									"scm-mal-formplugin", new Object[0]));
					return;
				}
				// The service implementation is looked up by key: self-operated platform maps to
				// KEY_ZJ, anything else to "STANDARD".
				MalStatementDataService statementDataService = MalBusinessFactory.getServiceThrowable(
						MalStatementDataService.class, EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)
								? KEY_ZJ : "STANDARD");
				List<MalStatementDataEntity> statementDataEntities = statementDataService.fetch(fetchParam);
				// Fetched entities are persisted before the success message and list refresh.
				statementDataService.saveOrUpdate(statementDataEntities);
				getView()
						.showSuccessNotification(ResManager.loadKDString("对账数据获取完成。", "MalStatementDataListPlugin_1",
								"scm-mal-formplugin", new Object[0]));
				getView().invokeOperation("refresh");
			}
		}
		if (CCB_TO_INVOICEREQ.equals(closedCallBackEvent.getActionId())) {
			getView().invokeOperation("updateinvoice");
			getView().invokeOperation("refresh");
		}
	}

	/**
	 * Dispatches by clicked field; setCancel stops the list's default hyperlink handling. For the
	 * purchase fields it is cancelled even when nothing opens, for the other fields only when the
	 * clicked row was found.
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		if ("malorderbillno".equals(args.getFieldName())) {
			BillList billList = getControl("billlistap");
			ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
			ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
			listSelectedRows.add(currentSelectedRowInfo);
			// Re-queries the clicked row so fields not held in the row info can be read.
			QueryResult queryResult = billList.queryDataBySelectedRows(listSelectedRows);
			if (!queryResult.getCollection().isEmpty()) {
				OpenFormUtil.openBillPage(getView(), "mal_order",
						queryResult.getCollection().get(0).getLong("malorderid"),
						BillOperationStatus.VIEW, ShowType.Modal, null, null);
				args.setCancel(true);
			}
		}
		if ("sumqty".equals(args.getFieldName()) || "sumtaxamount".equals(args.getFieldName())) {
			BillList billList = getControl("billlistap");
			ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
			ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
			listSelectedRows.add(currentSelectedRowInfo);
			QueryResult queryResult = billList.queryDataBySelectedRows(listSelectedRows);
			if (!queryResult.getCollection().isEmpty()) {
				// Quantity and tax amount links open the receipt entity keyed by this row's own
				// id, not by a bill number.
				OpenFormUtil.openBillPage(getView(), "mal_statement_recinstock",
						queryResult.getCollection().get(0).getLong("id"),
						BillOperationStatus.VIEW, ShowType.Modal, null, null);
				args.setCancel(true);
			}
		}
		if ("purcheckno".equals(args.getFieldName())) {
			openBillByBillNo(args.getFieldName(), "pur_check");
			args.setCancel(true);
		}
		if ("purinvoiceno".equals(args.getFieldName())) {
			openBillByBillNo(args.getFieldName(), "pur_invoice");
			args.setCancel(true);
		}
		if ("purorderbillno".equals(args.getFieldName())) {
			openBillByBillNo(args.getFieldName(), "pur_order");
			args.setCancel(true);
		}
	}

	/**
	 * Reads the bill number stored under fieldKey in the clicked row, looks up the id of the
	 * entityKey bill with that billno, and opens it read-only in a modal. A missing row, a blank
	 * number or no matching bill opens nothing.
	 */
	private void openBillByBillNo(String fieldKey, String entityKey) {
		BillList billList = getControl("billlistap");
		ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
		ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
		listSelectedRows.add(currentSelectedRowInfo);
		QueryResult queryResult = billList.queryDataBySelectedRows(listSelectedRows);
		if (!queryResult.getCollection().isEmpty()) {
			String billNo = queryResult.getCollection().get(0)
					.getString(fieldKey);
			if (StringUtils.isNotBlank(billNo)) {
				DynamicObject billDyn = QueryServiceHelper.queryOne(entityKey, "id",
						new QFilter("billno", "=", billNo).toArray());
				if (billDyn != null)
					OpenFormUtil.openBillPage(getView(), entityKey, billDyn.getLong("id"),
							BillOperationStatus.VIEW, ShowType.Modal, null, null);
			}
		}
	}

	/**
	 * Hides the auto-invoice button when the automatic e-commerce invoice parameter is off;
	 * otherwise its visibility is left unchanged.
	 */
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		if (!MalSysParamUtil.enableAutoEcInvoice())
			getView().setVisible(Boolean.FALSE, new String[] { "bt_autoinvoice" });
	}
}
