// Stand-in for the host platform: a console in place of the host's web client. It reads one
// command a line (typed, or a script piped in), fires the events the host fires, and prints what
// the forms showed after each command.
package kd.bos.mvc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Keeps the form that commands act on and the number of journal lines already printed, so each
 * command prints only the lines it added.
 */
public class Shell {
    private final PrintStream out;
    private FormView current;
    private int printed;

    public Shell(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        Shell shell = new Shell(new PrintStream(System.out, true, "UTF-8"));
        Store.get();
        stub.search.SearchServer.start();
        stub.chat.ChatServer.start();
        stub.ecplatform.EcPlatformServer.startIfUnset();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            shell.run(line);
        }
    }

    public FormView getCurrent() {
        return current;
    }

    /** Runs one command line and prints what it showed. */
    public void run(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        out.println("> " + trimmed);
        // The views open before the command are kept so that follow can tell which views this
        // command opened.
        List<FormView> before = SessionManager.getCurrent().getViews();
        try {
            for (FormView v : before) {
                v.newRequest();
            }
            execute(trimmed);
            // the client answers the call backs the forms asked for during the command
            for (FormView v : SessionManager.getCurrent().getViews()) {
                v.runClientCallBacks();
            }
        } catch (RuntimeException e) {
            Throwable t = e;
            // Unwraps causes while the outer exception has no message, so the line shows the first
            // message found, or the class name when there is none.
            while (t.getCause() != null && t.getMessage() == null) {
                t = t.getCause();
            }
            out.println("  error: " + (t.getMessage() == null ? t.getClass().getName() : t.getMessage()));
            if (Boolean.getBoolean("mal.trace")) {
                e.printStackTrace(out);
            }
        }
        kd.bos.threads.ThreadPools.awaitIdle();
        follow(before);
        List<String> journal = SessionManager.getCurrent().getJournal();
        for (; printed < journal.size(); printed++) {
            out.println("  " + journal.get(printed));
        }
    }

    /** A form opened in a window becomes the current one; a closed one hands back to its parent. */
    private void follow(List<FormView> before) {
        for (FormView v : SessionManager.getCurrent().getViews()) {
            // Of the views opened by this command, the last one not shown in a container becomes
            // current, so an embedded page leaves the user on the form.
            if (!before.contains(v) && v.getFormShowParameter().getOpenStyle().getShowType() != ShowType.InContainer) {
                current = v;
            }
        }
        // A closed current form hands over to its nearest open opener; with none, to the newest
        // open view, or to null when no view is open.
        while (current != null && current.isClosed() && current.getOpener() != null) {
            current = current.getOpener();
        }
        if (current != null && current.isClosed()) {
            List<FormView> open = SessionManager.getCurrent().getViews();
            current = open.isEmpty() ? null : open.get(open.size() - 1);
        }
        if (current != null && !before.contains(current)) {
            out.println("  now on " + current.getFormId());
        }
    }

    private FormView view() {
        if (current == null) {
            throw new IllegalStateException("No form is open: use open <formId>");
        }
        return current;
    }

    private void execute(String line) {
        String[] t = line.split("\\s+");
        String cmd = t[0];
        switch (cmd) {
            case "open":
                FormShowParameter p;
                // base data opens by a base show parameter: a stored record to edit, else a new one
                boolean base = EntityMetadataCache.exists(t[1]) && "base".equals(EntityMetadataCache.getDataEntityType(t[1]).getKind());
                // A third word without = is a record key, so open <formId> 100 or open <formId>
                // last edits that record; otherwise a new record opens, marked ADDNEW only for
                // base data.
                if (t.length > 2 && !t[2].contains("=")) {
                    BillShowParameter bill = base ? new BaseShowParameter() : new BillShowParameter();
                    // "last" is the newest stored record (the one a script's previous step saved)
                    bill.setPkId("last".equals(t[2]) ? newest(t[1]) : t[2]);
                    bill.setBillStatus(BillOperationStatus.EDIT);
                    p = bill;
                } else {
                    p = base ? new BaseShowParameter() : new BillShowParameter();
                    if (base) {
                        ((BillShowParameter) p).setBillStatus(BillOperationStatus.ADDNEW);
                    }
                }
                p.setFormId(t[1]);
                // key=value words are the opener's custom parameters; showtype=<ShowType> is how it opens
                for (int i = 2; i < t.length; i++) {
                    // Words without = have no key and are skipped; open f showtype=InContainer
                    // a:=[1,2] b=x sets the show type, then a to the list [1L, 2L] and b to the
                    // text x.
                    String key = t[i].contains("=") ? t[i].substring(0, t[i].indexOf('=')) : null;
                    if ("showtype".equals(key)) {
                        p.getOpenStyle().setShowType(ShowType.valueOf(t[i].substring(key.length() + 1)));
                    } else if (key != null && key.endsWith(":")) {
                        // key:=<json> hands the value in as data (lists, maps, numbers), not as text
                        p.setCustomParam(key.substring(0, key.length() - 1), data(t[i].substring(key.length() + 1)));
                    } else if (key != null) {
                        p.setCustomParam(key, t[i].substring(key.length() + 1));
                    }
                }
                current = FormView.open(p);
                break;
            case "list":
                ListShowParameter list = new ListShowParameter();
                list.setBillFormId(t[1]);
                // list <formId> f7: the entity's picker list, as a base data field opens it
                list.setLookUp(t.length > 2 && "f7".equals(t[2]));
                current = FormView.open(list);
                break;
            case "go":
                for (FormView v : SessionManager.getCurrent().getViews()) {
                    // The last matching view in session order wins; with no match the current form
                    // stays.
                    if (v.getFormId().equals(rest(t, 1)) || v.getPageId().equals(t[1])) {
                        current = v;
                    }
                }
                out.println("  now on " + view().getFormId());
                break;
            case "set":
                set(t);
                break;
            case "click":
                control(t[1]).click();
                break;
            case "item":
                boolean clicked = false;
                // The operation runs when any declared toolbar took the click, or when the form
                // declares no toolbar.
                for (String key : declaredControls("Toolbar")) {
                    clicked = ((Toolbar) view().getControl(key)).itemClick(t[1], t[1]) || clicked;
                }
                if (clicked || declaredControls("Toolbar").isEmpty()) {
                    view().invokeOperation(t[1]);
                }
                break;
            case "op":
                view().invokeOperation(t[1]);
                break;
            case "link":
                int linkRow = t.length > 2 ? Integer.parseInt(t[2]) : 0;
                if (view() instanceof ListView) {
                    ((ListView) view()).hyperLinkClick(t[1], linkRow);
                } else {
                    AbstractFormDataModel model = (AbstractFormDataModel) view().getModel();
                    // <entry>.<key>: a link of the entry's rows that is not a field
                    int dot = t[1].indexOf('.');
                    // link <entry>.<key> names the grid; link <field> finds the grid of the
                    // field's entry. With no dot, substring(0) keeps the whole word; the row
                    // defaults to 0.
                    EntryGrid grid = view().getControl(dot > 0 ? t[1].substring(0, dot) : model.entryOf(t[1]).getName());
                    grid.hyperLinkClick(t[1].substring(dot + 1), linkRow);
                }
                break;
            case "row":
                ((EntryGrid) control(t[1])).rowClick(Integer.parseInt(t[2]));
                break;
            case "select":
                int[] rows = ints(t, 2);
                if (view() instanceof ListView && ("list".equals(t[1]) || "billlistap".equals(t[1]))) {
                    ((ListView) view()).getBillList().selectRows(rows);
                } else if (control(t[1]) instanceof CardEntry) {
                    ((CardEntry) control(t[1])).userSelect(rows);
                } else {
                    ((EntryGrid) control(t[1])).selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
                }
                break;
            case "tab":
                tab(t);
                break;
            case "search":
                ((Search) control(t[1])).enter(rest(t, 2));
                break;
            case "custom":
                control(t[1]).post(t[2], rest(t, 3));
                CustomEventArgs args = new CustomEventArgs(control(t[1]), t[1], t[2], rest(t, 3));
                for (AbstractFormPlugin plugin : view().getPlugins()) {
                    plugin.customEvent(args);
                }
                view().runClientCallBacks();
                break;
            case "f7":
                ((BasedataEdit) control(t[1])).f7(t.length > 2 ? Integer.parseInt(t[2]) : -1);
                break;
            case "return":
                if (!(view() instanceof ListView)) {
                    // a page that is no list picker hands back the value the user chose in it (a number is an id)
                    Object value = t.length < 2 ? null : t[1].matches("\\d+") ? (Object) Long.valueOf(t[1]) : rest(t, 1);
                    if (t.length > 1 && t[1].matches("\\w+=.*")) {
                        // key=value words hand back a map (a number is a Long)
                        Map<String, Object> map = new java.util.LinkedHashMap<>();
                        for (int i = 1; i < t.length; i++) {
                            String v = t[i].substring(t[i].indexOf('=') + 1);
                            map.put(t[i].substring(0, t[i].indexOf('=')), v.matches("\\d+") ? (Object) Long.valueOf(v) : v);
                        }
                        value = map;
                    }
                    view().returnDataToParent(value);
                    view().close();
                    break;
                }
                pick(t);
                break;
            case "pick":
                pick(t);
                break;
            case "confirm":
                FormView waiting = view();
                for (FormView v : SessionManager.getCurrent().getViews()) {
                    // The answer goes to the last view with a pending confirm, else to the current
                    // form; only yes or ok, in any case, count as yes.
                    if (v.getPendingConfirm() != null) {
                        waiting = v;
                    }
                }
                waiting.answerConfirm("yes".equalsIgnoreCase(t[1]) || "ok".equalsIgnoreCase(t[1]));
                break;
            case "close":
                view().close();
                break;
            case "show":
                if (t.length > 1) {
                    showFields(view(), Arrays.copyOfRange(t, 1, t.length));
                } else {
                    show(view());
                }
                break;
            case "as":
                RequestContext.set(Long.parseLong(t[1]), Long.parseLong(t[2]), t.length > 3 ? t[3] : "user" + t[1]);
                out.println("  working as user " + t[1] + " in org " + t[2]);
                break;
            case "load":
                try {
                    Store.get().loadAll(JSON.parseObject(new String(Files.readAllBytes(Paths.get(t[1])), StandardCharsets.UTF_8)));
                } catch (java.io.IOException e) {
                    throw new IllegalArgumentException("Cannot read " + t[1] + ": " + e.getMessage());
                }
                out.println("  loaded " + t[1]);
                break;
            case "sql":
                sql(rest(t, 1));
                break;
            default:
                throw new IllegalArgumentException("Unknown command " + cmd);
        }
    }

    private static Object newest(String entity) {
        long newest = 0L;
        for (DynamicObject obj : Store.get().loadAll(EntityMetadataCache.getDataEntityType(entity))) {
            // The newest record is the one with the largest id; with no stored records the key is
            // 0.
            newest = Math.max(newest, obj.getLong("id"));
        }
        return newest;
    }

    private Control control(String key) {
        Control c = view().getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("No control " + key + " on " + view().getFormId());
        }
        return c;
    }

    private List<String> declaredControls(String className) {
        List<String> keys = new ArrayList<>();
        JSONObject controls = view().getMeta().getMeta().getJSONObject("controls");
        if (controls != null) {
            for (Map.Entry<String, Object> c : controls.entrySet()) {
                if (c.getValue().toString().trim().split("\\s+")[0].equals(className)) {
                    keys.add(c.getKey());
                }
            }
        }
        return keys;
    }

    private void set(String[] t) {
        if (declaredControls("CodeEdit").contains(t[1])) {
            ((CodeEdit) control(t[1])).setText(rest(t, 2));
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) view().getModel();
        int row = -1;
        int end = t.length;
        // set qty 3 2 puts 3 in row 2 of the entry of qty; set qty 5 has only three words, so 5 is
        // the value and row stays -1.
        if (model.entryOf(t[1]) != null && t.length > 3 && t[t.length - 1].matches("\\d+")) {
            row = Integer.parseInt(t[t.length - 1]);
            end--;
            // as in the client, the edited cell's row becomes the entry's current row before the change events
            model.setEntryCurrentRowIndex(model.entryOf(t[1]).getName(), row);
        }
        String value = String.join(" ", Arrays.copyOfRange(t, 2, end));
        model.setValue(t[1], "null".equals(value) ? null : value, row);
    }

    private void tab(String[] t) {
        String tabKey = t.length > 2 ? t[1] : null;
        String pageKey = t[t.length - 1];
        if (tabKey == null) {
            JSONObject controls = view().getMeta().getMeta().getJSONObject("controls");
            String spec = controls == null ? null : controls.getString(pageKey);
            String[] parts = spec == null ? new String[0] : spec.trim().split("\\s+");
            // With no tab named, the tab is the second word of the page's declared spec, else the
            // first declared Tab.
            tabKey = parts.length > 1 ? parts[1] : declaredControls("Tab").stream().findFirst().orElse(null);
        }
        ((Tab) control(tabKey)).activeTab(pageKey);
    }

    private void pick(String[] t) {
        if (!(view() instanceof ListView)) {
            throw new IllegalStateException(view().getFormId() + " is not a list picker");
        }
        ListView list = (ListView) view();
        List<Integer> indexes = new ArrayList<>();
        DynamicObjectCollection rows = list.getRows();
        for (int i = 1; i < t.length; i++) {
            for (int r = 0; r < rows.size(); r++) {
                // Takes record ids, not row indexes; an id given twice or matching no row adds
                // nothing.
                if (String.valueOf(rows.get(r).get("id")).equals(t[i]) && !indexes.contains(r)) {
                    indexes.add(r);
                }
            }
        }
        list.getBillList().selectRows(indexes.stream().mapToInt(Integer::intValue).toArray());
        list.returnSelection();
    }

    /** JSON (no spaces) as the lists and maps of Long and BigDecimal values a Java opener hands in. */
    private static Object data(String json) {
        return com.alibaba.fastjson2.JSON.parse(json, com.alibaba.fastjson2.JSONReader.Feature.UseLongForInts,
                com.alibaba.fastjson2.JSONReader.Feature.UseBigDecimalForDoubles);
    }

    private static int[] ints(String[] t, int from) {
        List<Integer> list = new ArrayList<>();
        for (int i = from; i < t.length; i++) {
            for (String s : t[i].split(",")) {
                // select e 0,2 3 selects rows 0, 2 and 3; empty parts from doubled commas are
                // skipped.
                if (!s.isEmpty()) {
                    list.add(Integer.parseInt(s));
                }
            }
        }
        return list.stream().mapToInt(Integer::intValue).toArray();
    }

    private static String rest(String[] t, int from) {
        return from >= t.length ? "" : String.join(" ", Arrays.copyOfRange(t, from, t.length));
    }

    private void sql(String statement) {
        if (statement.trim().toLowerCase().startsWith("select")) {
            for (Map<String, Object> row : Store.get().query(statement, new ArrayList<>())) {
                out.println("  " + row);
            }
        } else {
            out.println("  " + Store.get().update(statement, new ArrayList<>()) + " row(s)");
        }
    }

    /** Prints the form: its non-empty fields, entry rows, list rows and what its controls show. */
    public void show(FormView view) {
        out.println("  form " + view.getFormId() + " (" + view.getPageId() + ")");
        if (!view.getFormShowParameter().getCustomParams().isEmpty()) {
            out.println("  params " + view.getFormShowParameter().getCustomParams());
        }
        if (view instanceof ListView) {
            DynamicObjectCollection rows = ((ListView) view).getRows();
            for (int i = 0; i < rows.size(); i++) {
                out.println("  row " + i + ": " + describe(rows.get(i)));
            }
        } else {
            DynamicObject data = view.getModel().getDataEntity();
            out.println("  " + describe(data));
            for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
                if (p instanceof DynamicCollectionProperty && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                    DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                    for (int i = 0; i < rows.size(); i++) {
                        out.println("  " + p.getName() + "[" + i + "]: " + describe(rows.get(i)));
                    }
                }
            }
        }
        for (Map.Entry<String, Object> s : view.getControlStates().entrySet()) {
            out.println("  " + s.getKey() + " = " + s.getValue());
        }
    }

    /** Prints the named fields: a head field once, an entry field for every row. */
    private void showFields(FormView view, String[] fields) {
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        for (String f : fields) {
            if (model.entryOf(f) == null) {
                out.println("  " + f + " = " + text(model.getValue(f)));
            } else {
                int rows = model.getEntryRowCount(model.entryOf(f).getName());
                for (int i = 0; i < rows; i++) {
                    out.println("  " + f + "[" + i + "] = " + text(model.getValue(f, i)));
                }
            }
        }
    }

    private static String describe(DynamicObject obj) {
        StringBuilder sb = new StringBuilder();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                continue;
            }
            Object v = obj.get(p);
            String text = text(v);
            // Empty, zero and false values are left out, so a field set to 0 does not show.
            if (text.isEmpty() || "0".equals(text) || "false".equals(text)) {
                continue;
            }
            sb.append(sb.length() == 0 ? "" : ", ").append(p.getName()).append('=').append(text);
        }
        return sb.toString();
    }

    private static String text(Object v) {
        if (v == null) {
            return "";
        } else if (v instanceof BigDecimal) {
            // 12.500 prints as 12.5, and 100.00 prints as 100.
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        } else if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            String name = ref.getDataEntityType().getProperty("name") != null ? ref.getString("name") : "";
            return ref.getPkValue() + (name == null || name.isEmpty() ? "" : " (" + name + ")");
        } else if (v instanceof DynamicObjectCollection) {
            List<String> ids = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) v) {
                ids.add(text(r.get("fbasedataid")));
            }
            return ids.isEmpty() ? "" : ids.toString();
        }
        return v.toString();
    }
}
