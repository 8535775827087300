package kd.scm.mal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.db.Store;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.Shell;
import kd.bos.mvc.form.FormView;

/**
 * Opens forms as the shell does, on a fresh store holding the preset and example data.
 */
public abstract class MalTestCase {
    protected Shell shell;
    protected ByteArrayOutputStream printed;

    @Before
    public void freshSession() throws IOException {
        Store.get().reset();
        Store.get().loadAll(JSON.parseObject(new String(Files.readAllBytes(Paths.get("example/data.json")), StandardCharsets.UTF_8)));
        SessionManager.getCurrent().clear();
        RequestContext.set(1L, 100000L, "admin");
        printed = new ByteArrayOutputStream();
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
        return new String(printed.toByteArray(), StandardCharsets.UTF_8);
    }
}
