/*
 * A base for tests that drive forms through a Shell. The outside servers are started once per
 * class. Before every test the store is reset and reloaded from example/data.json, the platform
 * catalogue is reloaded, the session is cleared and a fixed user context is set. The shell's
 * output goes to a buffer that output() reads, and the helpers read field values, compare decimals
 * and query the store.
 */
package kd.scm.mal;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.Shell;
import kd.bos.mvc.form.FormView;
import stub.chat.ChatServer;
import stub.ecplatform.EcPlatformServer;
import stub.search.SearchServer;

/**
 * Opens forms as the shell does, on a fresh store holding the preset and example data, with the outside servers'
 * stand-ins started (as the shell starts them) and the platforms' catalogue read afresh.
 */
public abstract class MalTestCase {
    protected Shell shell;
    protected ByteArrayOutputStream printed;

    @BeforeClass
    public static void startOutsideServers() throws IOException {
        EcPlatformServer.startIfUnset();
        SearchServer.start();
        ChatServer.start();
    }

    @Before
    public void freshSession() throws IOException {
        // Resetting before loading ensures each test sees only the example data, with nothing left
        // over from earlier tests.
        Store.get().reset();
        loadData("example/data.json");
        // Reloaded after the data load, so the platform catalogue matches the freshly loaded
        // records.
        EcPlatformServer.reload();
        SessionManager.getCurrent().clear();
        // Every test runs under the same request context values.
        RequestContext.set(1L, 100000L, "admin");
        printed = new ByteArrayOutputStream();
        // Autoflush is on and the encoding is UTF-8, so output() can decode the buffer at any time
        // without losing text.
        shell = new Shell(new PrintStream(printed, true, "UTF-8"));
    }

    /** Runs shell commands; returns the form the shell is on afterwards. */
    protected FormView run(String... commands) {
        for (String c : commands) {
            shell.run(c);
        }
        return shell.getCurrent();
    }

    /** What the shell printed so far. */
    protected String output() {
        // The whole buffer since setup is decoded each time, so later calls include earlier
        // output.
        return new String(printed.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Adds the records of a data file ({"entity": [records]}) to the store. */
    protected static void loadData(String file) throws IOException {
        // The whole file is read as UTF-8 and parsed as one JSON object keyed by entity name.
        Store.get().loadAll(JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
    }

    /** A field's value on the head; base data as its key. */
    protected static Object value(FormView view, String field) {
        return value(view, field, -1);
    }

    /** A field's value in an entry row (-1: the head); base data as its key. */
    protected static Object value(FormView view, String field, int row) {
        Object v = view.getModel().getValue(field, row);
        // Base data fields are reduced to their primary key, so tests compare ids instead of
        // objects.
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** A decimal field's value as plain text, without trailing zeros. */
    protected static String decimalText(FormView view, String field) {
        return ((BigDecimal) view.getModel().getValue(field)).stripTrailingZeros().toPlainString();
    }

    /** The decimal equals the expected figure, whatever its scale. */
    protected static void same(String expected, Object actual) {
        // compareTo ignores scale, so "5" equals 5.00; the cast fails if actual is not a
        // BigDecimal.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    /** The rows a query on the store gives. */
    protected static List<Map<String, Object>> rows(String sql) {
        return Store.get().query(sql, Collections.emptyList());
    }

    /** Runs a statement on the store. */
    protected static void sql(String statement) {
        Store.get().update(statement, Collections.emptyList());
    }
}
