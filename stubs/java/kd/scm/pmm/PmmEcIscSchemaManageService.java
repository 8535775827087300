// Stand-in for the pmm application's integration-schema service (an outside, host-side system):
// it records each schema package it is asked to load, in order.
package kd.scm.pmm;

import java.util.ArrayList;
import java.util.List;

public class PmmEcIscSchemaManageService {
    private static final List<String> UPDATED = new ArrayList<>();

    public void updateEcIscSchema(String filePath) {
        UPDATED.add(filePath);
        kd.bos.mvc.SessionManager.getCurrent().getJournal().add("[pmm] schema update asked: " + filePath);
    }

    /** The schema packages asked for so far. */
    public static List<String> getUpdated() {
        return UPDATED;
    }
}
