// Stand-in for the host platform: an open form. It builds the model from the form's metadata,
// creates the plug-ins, fires the host's events in order and keeps what the form shows
// (notifications, messages, confirms, opened forms, control states) so it can be printed or asserted.
package kd.bos.mvc.form;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelListener;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView, IDataModelListener {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
        "kd.bos.form.field.", "kd.bos.form.cardentry.", "kd.bos.ext.form.control.", "kd.bos.list."};

    private static final String CLOSE_CONFIRM = "bos_closeconfirm";

    protected final FormShowParameter parameter;
    protected final MainEntityType meta;
    protected AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Object> controlState = new LinkedHashMap<>();
    private final List<String> records = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private Consumer<Object> onClosed;
    private FormView opener;
    private Object returnData;
    private boolean closed;
    private boolean binding;
    private String pendingConfirm;
    private MessageBoxOptions pendingOptions;
    private ConfirmCallBackListener pendingListener;

    protected FormView(FormShowParameter parameter, MainEntityType meta) {
        this.parameter = parameter;
        this.meta = meta;
    }

    /** Opens a form as the host does: the view fitting the form's kind, then its events. */
    public static FormView open(FormShowParameter parameter) {
        FormView view = create(parameter);
        view.start();
        return view;
    }

    private static FormView create(FormShowParameter parameter) {
        if (parameter instanceof ListShowParameter) {
            return new ListView((ListShowParameter) parameter);
        }
        MainEntityType meta = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        String kind = meta.getKind();
        return "bill".equals(kind) || "base".equals(kind) ? new BillView(parameter, meta) : new FormView(parameter, meta);
    }

    protected AbstractFormDataModel createModel() {
        return "bill".equals(meta.getKind()) || "base".equals(meta.getKind()) ? new BillModel(meta, this)
                : new AbstractFormDataModel(meta, this);
    }

    protected List<String> pluginClassNames() {
        List<String> names = new ArrayList<>();
        JSONArray list = meta.getMeta().getJSONArray("plugins");
        if (list != null) {
            for (Object n : list) {
                names.add(n.toString());
            }
        }
        return names;
    }

    protected void start() {
        model = createModel();
        SessionManager.getCurrent().put(this);
        List<String> names = pluginClassNames();
        names.addAll(parameter.getCustPlugins());
        for (String name : names) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ClassNotFoundException e) {
                if (!parameter.getCustPlugins().contains(name)) {
                    throw new IllegalStateException("Cannot create plug-in " + name, e);
                }
                // another application's plug-in added for this opening, which this build does not hold
                record("plug-in " + name + " is not in this build: not loaded");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + name, e);
            }
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins()) {
            p.initialize();
        }
        for (AbstractFormPlugin p : plugins()) {
            p.registerListener(e);
        }
        loadData();
        bindData();
    }

    /** Loads the stored object the parameter names, or makes a new one. */
    protected void loadData() {
        EventObject e = new EventObject(this);
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null && meta.getAlias() != null && Store.get().loadOne(meta, pk) != null) {
            model.load(pk);
            for (AbstractFormPlugin p : plugins()) {
                p.afterLoadData(e);
            }
            return;
        }
        if ("param".equals(meta.getKind())) {
            List<kd.bos.dataentity.entity.DynamicObject> saved = Store.get().loadAll(meta);
            if (!saved.isEmpty()) {
                model.setDataEntity(saved.get(0));
            }
        }
        // values set while the new data is made are its initial values: they fire no propertyChanged
        model.beginInit();
        try {
            for (AbstractFormPlugin p : plugins()) {
                p.afterCreateNewData(e);
            }
        } finally {
            model.endInit();
        }
        model.setDataChanged(false);
    }

    protected void bindData() {
        fireBindData();
        runClientCallBacks();
    }

    /** The bind events, once: a plug-in that refreshes the view while it binds binds nothing again. */
    private void fireBindData() {
        if (binding) {
            return;
        }
        binding = true;
        try {
            EventObject e = new EventObject(this);
            for (AbstractFormPlugin p : plugins()) {
                p.beforeBindData(e);
            }
            for (AbstractFormPlugin p : plugins()) {
                p.afterBindData(e);
            }
        } finally {
            binding = false;
        }
    }

    /** A new request of the client: the host makes the plug-ins anew for it, so they register their listeners again. */
    public void newRequest() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins()) {
            p.registerListener(e);
        }
    }

    protected List<AbstractFormPlugin> plugins() {
        return new ArrayList<>(plugins);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins();
    }

    // ------------------------------------------------------------ identity and data

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.getName();
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public MainEntityType getMeta() {
        return meta;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parameter.getParentPageId() == null ? null : SessionManager.getCurrent().getView(parameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    // ------------------------------------------------------------ controls

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            if (c == null) {
                OnGetControlArgs args = new OnGetControlArgs(this, key);
                for (AbstractFormPlugin p : plugins()) {
                    p.onGetControl(args);
                }
                c = args.getControl();
            } else {
                c.setView(this);
                c.setKey(key);
            }
            if (c != null) {
                controls.put(key, c);
            }
        }
        return (T) c;
    }

    /** The control the metadata declares for a key, or the editor of a field or entry. */
    protected Control createControl(String key) {
        JSONObject declared = meta.getMeta().getJSONObject("controls");
        String spec = declared == null ? null : declared.getString(key);
        if (spec != null) {
            String className = spec.trim().split("\\s+")[0];
            for (String pkg : CONTROL_PACKAGES) {
                try {
                    Constructor<?> ctor = Class.forName(pkg + className).getDeclaredConstructor();
                    return (Control) ctor.newInstance();
                } catch (ClassNotFoundException e) {
                    // look in the next package
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            throw new IllegalStateException("Unknown control class " + className + " of " + key);
        }
        IDataEntityProperty p = meta.getProperty(key);
        if (p == null && model.entryOf(key) != null) {
            p = model.entryOf(key).getProperty(key);
        }
        if (p instanceof EntryProp || p == null && findEntry(key)) {
            return new EntryGrid();
        } else if (p instanceof MulBasedataProp) {
            return new MulBasedataEdit();
        } else if (p instanceof BasedataProp) {
            return new BasedataEdit();
        } else if (p != null) {
            return new FieldEdit();
        }
        return null;
    }

    private boolean findEntry(String key) {
        for (IDataEntityProperty p : meta.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(key) instanceof EntryProp) {
                return true;
            }
        }
        return false;
    }

    /** Keeps a state of a control (its text, source, data, visibility...), and journals it. */
    public void setControlState(String key, String property, Object value) {
        controlState.put(key + "." + property, value);
        record(key + "." + property + " = " + value);
    }

    public Object getControlState(String key, String property) {
        return controlState.get(key + "." + property);
    }

    public Map<String, Object> getControlStates() {
        return controlState;
    }

    /** Whether a control is shown; controls are shown unless hidden. */
    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(controlState.get(key + ".visible"));
    }

    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(controlState.get(key + ".enable"));
    }

    /**
     * Only stores the flag under key.visible for isVisible to read, without journalling it as
     * setControlState does; the platform's setVisible also sends the change to the client, which
     * this stub never does.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            controlState.put(k + ".visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            controlState.put(k + ".enable", enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            controlState.put(k + "[" + row + "].enable", enable);
        }
    }

    @Override
    public void updateView() {
        // the whole view is shown again: the model as it is, and the plug-ins' bind events once more
        fireBindData();
    }

    /**
     * This stub leaves the body empty, whereas the platform's updateView(key) sends the control's
     * current model value to the client.
     */
    @Override
    public void updateView(String key) {
        // the stand-in's view always shows the model as it is
    }

    /**
     * Also an empty body in this stub, whereas the platform refreshes that one row's cell on the
     * client.
     */
    @Override
    public void updateView(String key, int row) {
        // the stand-in's view always shows the model as it is
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        setControlState(key, "metadata", metadata);
    }

    /**
     * Any service type other than IClientViewProxy throws in this stub, while the platform view
     * hands out its other services too; the proxy here only journals each action and queues
     * addClientCallBack names.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (name, param) -> {
                record("client action " + name + ": " + param);
                if ("addClientCallBack".equals(name) && param instanceof Map) {
                    clientCallBacks.add(String.valueOf(((Map<?, ?>) param).get("name")));
                }
            };
        }
        throw new UnsupportedOperationException("No service " + type.getName() + " in the stand-in view");
    }

    /** The client answers the call backs asked for with addClientCallBack. */
    public void runClientCallBacks() {
        while (!clientCallBacks.isEmpty() && !closed) {
            ClientCallBackEvent e = new ClientCallBackEvent(this, clientCallBacks.remove(0));
            for (AbstractFormPlugin p : plugins()) {
                p.clientCallBack(e);
            }
        }
    }

    // ------------------------------------------------------------ what the form shows

    protected void record(String line) {
        // Every show, tip, confirm and open method of this stub only appends a line here and to
        // the session journal, where the platform sends a client action that puts something on
        // screen.
        records.add(line);
        SessionManager.getCurrent().getJournal().add("[" + getFormId() + "] " + line);
    }

    /** Every line this view showed, in order. */
    public List<String> getRecords() {
        return records;
    }

    /** The lines this view showed that start with the kind ("tip", "error", "message", "open"...). */
    public List<String> getRecords(String kind) {
        List<String> found = new ArrayList<>();
        for (String r : records) {
            if (r.startsWith(kind + ": ")) {
                found.add(r.substring(kind.length() + 2));
            }
        }
        return found;
    }

    @Override
    public void showMessage(String message) {
        record("message: " + message);
    }

    /**
     * The MessageTypes argument is ignored in this stub, whereas the platform uses it to pick the
     * style of the message box.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        record("message: " + message + (detail == null ? "" : " | " + detail));
    }

    @Override
    public void showTipNotification(String message) {
        record("tip: " + message);
    }

    /**
     * The duration is dropped in this stub, whereas the platform uses it for how long the tip
     * stays on screen.
     */
    @Override
    public void showTipNotification(String message, int duration) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success: " + message);
    }

    /**
     * The duration is dropped here as well, whereas the platform uses it for how long the success
     * notification stays up.
     */
    @Override
    public void showSuccessNotification(String message, int duration) {
        showSuccessNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error: " + message);
    }

    @Override
    public void showLoading(LocaleString text) {
        record("loading: " + text);
    }

    @Override
    public void hideLoading() {
        record("loading done");
    }

    @Override
    public void openUrl(String url) {
        record("url: " + url);
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        record("client " + command + ": " + java.util.Arrays.toString(args));
    }

    /**
     * This stub only journals the target's form id, whereas the platform pushes the other view's
     * pending actions to the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
        record("form action sent to " + (view == null ? null : view.getFormId()));
    }

    // ------------------------------------------------------------ confirms

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, type, listener, null);
    }

    /**
     * The confirm type and custom button names are dropped in this stub, whereas the platform uses
     * them to style the box and label its buttons.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        pendingConfirm = message;
        pendingOptions = options;
        pendingListener = listener;
        record("confirm: " + message + (detail == null ? "" : " | " + detail) + " [" + options + "]");
    }

    /** The confirm box waiting for an answer, or null. */
    public String getPendingConfirm() {
        return pendingConfirm;
    }

    /** Answers the waiting confirm box; an OK answers as Yes, a Cancel as No. */
    public void answerConfirm(boolean yes) {
        if (pendingConfirm == null) {
            throw new IllegalStateException("No confirm is waiting on " + getFormId());
        }
        ConfirmCallBackListener listener = pendingListener;
        MessageBoxResult result = yes ? MessageBoxResult.Yes
                : pendingOptions == MessageBoxOptions.OKCancel ? MessageBoxResult.Cancel : MessageBoxResult.No;
        pendingConfirm = null;
        pendingListener = null;
        record("answered " + result);
        if (listener != null && CLOSE_CONFIRM.equals(listener.getCallBackId())) {
            if (yes) {
                release();
            }
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener == null ? null : listener.getCallBackId(), result);
        if (listener != null && listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(e);
        } else {
            for (AbstractFormPlugin p : plugins()) {
                p.confirmCallBack(e);
            }
        }
    }

    // ------------------------------------------------------------ child forms

    @Override
    public void showForm(FormShowParameter child) {
        showForm(child, null);
    }

    /** Opens a child form; when it closes, the callback (if any) gets its returned data. */
    public FormView showForm(FormShowParameter child, Consumer<Object> onClosed) {
        FormView open = (FormView) SessionManager.getCurrent().getView(child.getPageId());
        if (open != null) {
            // a page that is open already is brought to the front
            record("activate: " + open.getFormId());
            return open;
        }
        child.setParentPageId(getPageId());
        ShowType type = child.getOpenStyle().getShowType();
        String target = child.getOpenStyle().getTargetKey();
        String formId = child instanceof ListShowParameter ? "list " + ((ListShowParameter) child).getBillFormId() : child.getFormId();
        StyleCss css = child.getOpenStyle().getInlineStyleCss();
        record("open: " + formId + " (" + type + (target == null ? "" : " in " + target)
                + (css == null ? "" : ", " + css.getWidth() + " x " + css.getHeight()) + ")");
        FormView view = create(child);
        view.onClosed = onClosed;
        view.opener = this;
        children.add(view);
        view.start();
        return view;
    }

    /** The view that opened this one (kept after it closed), or null for a page opened from the shell. */
    public FormView getOpener() {
        return opener;
    }

    /** The forms this view opened, oldest first. */
    public List<FormView> getChildren() {
        return children;
    }

    /** The form this view opened last, or null. */
    public FormView getLastChild() {
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        record("returned: " + (data instanceof Collection ? JSON.toJSONString(data) : data));
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : plugins()) {
            p.beforeClosed(before);
        }
        if (before.isCancel()) {
            return;
        }
        if (before.isCheckDataChange() && model instanceof BillModel && model.getDataChanged()) {
            // the host asks before it drops unsaved changes; Yes closes without saving
            showConfirm("数据已修改，确认不保存直接关闭吗？", null, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener(CLOSE_CONFIRM), null);
            return;
        }
        release();
    }

    private void release() {
        // pages shown inside this one go with it
        for (FormView child : new ArrayList<>(children)) {
            if (child.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer) {
                child.close();
            }
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins()) {
            p.pageRelease(e);
        }
        closed = true;
        record("closed");
        SessionManager.getCurrent().remove(getPageId());
        if (onClosed != null) {
            onClosed.accept(returnData);
        }
        CloseCallBack callBack = parameter.getCloseCallBack();
        IFormView parent = getParentView();
        if (callBack != null && parent instanceof FormView) {
            ((FormView) parent).closedCallBack(callBack, returnData, this);
        }
    }

    private void closedCallBack(CloseCallBack callBack, Object data, FormView child) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(child, callBack.getActionId(), data);
        Object target = callBack.getPlugin();
        for (AbstractFormPlugin p : plugins()) {
            // the host keeps the plug-in's class, so a call back given a new instance reaches the page's own
            if (p == target || target != null && p.getClass().getName().equals(target instanceof String ? target : target.getClass().getName())) {
                p.closedCallBack(e);
            }
        }
        runClientCallBacks();
    }

    // ------------------------------------------------------------ operations

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** The metadata whose operations this view runs. */
    protected MainEntityType operationMeta() {
        return meta;
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = OperationServiceHelper.operationType(operationMeta(), operateKey);
        FormOperate operate = new FormOperate(operateKey, type, option, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : plugins()) {
            p.beforeDoOperation(before);
        }
        OperationResult result;
        if (before.isCancel()) {
            result = new OperationResult();
            result.setSuccess(false);
            return result;
        }
        result = doOperation(operateKey, type, operate.getOption());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin p : plugins()) {
            p.afterDoOperation(after);
        }
        if (!result.isSuccess() && result.isShowMessage() && result.getMessage() != null) {
            showErrorNotification(result.getMessage());
        }
        runClientCallBacks();
        return result;
    }

    /** The work of an operation on this form's data. */
    protected OperationResult doOperation(String operateKey, String type, OperateOption option) {
        switch (type) {
            case "close":
                close();
                return new OperationResult();
            case "new":
                model.createNewData();
                EventObject e = new EventObject(this);
                model.beginInit();
                try {
                    for (AbstractFormPlugin p : plugins()) {
                        p.afterCreateNewData(e);
                    }
                } finally {
                    model.endInit();
                }
                bindData();
                return new OperationResult();
            case "deleteentry":
                // the selected rows of the entry the operation names ("entry") are deleted; they leave the selection first
                EntryGrid grid = getControl(meta.getMeta().getJSONObject("operations").getJSONObject(operateKey).getString("entry"));
                int[] rows = grid.getSelectRows();
                grid.selectRows(new int[0]);
                model.deleteEntryRows(grid.getKey(), rows);
                return new OperationResult();
            case "refresh":
                if (meta.getAlias() != null && model.isDataLoaded()) {
                    model.load(model.getPKValue());
                    EventObject loaded = new EventObject(this);
                    for (AbstractFormPlugin p : plugins()) {
                        p.afterLoadData(loaded);
                    }
                    bindData();
                }
                return new OperationResult();
            default:
                OperationResult result = OperationServiceHelper.executeOperate(operateKey, meta.getName(),
                        new kd.bos.dataentity.entity.DynamicObject[] {model.getDataEntity()}, option);
                if (result.isSuccess() && meta.getAlias() != null && !"donothing".equals(type)) {
                    model.setDataChanged(false);
                    if ("save".equals(type) || "submit".equals(type)) {
                        showSuccessNotification(("save".equals(type) ? "保存" : "提交") + "成功");
                    }
                }
                return result;
        }
    }

    // ------------------------------------------------------------ model events

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        for (AbstractFormPlugin p : plugins()) {
            p.propertyChanged(e);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        for (AbstractFormPlugin p : plugins()) {
            p.afterDeleteRow(e);
        }
    }

    @Override
    public String toString() {
        return getFormId() + " (" + getPageId() + ")";
    }
}
