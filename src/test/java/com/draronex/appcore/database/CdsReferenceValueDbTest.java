/*
 * Exercises CdsReferenceValueDb on a plain Application, with rows keyed by path and item.
 * insertOrUpdate replaces the value of an existing pair, select by path returns an item-to-value
 * map, select(bean) fills in the bean's value, and delete removes rows by path and item.
 */
package com.draronex.appcore.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CdsReferenceValueDbTest {

    /**
     * Sets only path, item and value; delete below passes a null value, so its match can't depend
     * on the value.
     */
    private static CdsReferenceValueDb.ReferenceDataBean bean(String path, String item, String value) {
        CdsReferenceValueDb.ReferenceDataBean b = new CdsReferenceValueDb.ReferenceDataBean();
        b.setPath(path);
        b.setItem(item);
        b.setRefValue(value);
        return b;
    }

    @Test
    public void replaceKeepsOneValuePerPathAndItemAndDeleteRemovesIt() {
        CdsReferenceValueDb db = new CdsReferenceValueDb(RuntimeEnvironment.getApplication());
        assertTrue(db.insertOrUpdate(new CdsReferenceValueDb.ReferenceDataBean[]{
                bean("P1->Engine", "rpm(r/min)", "[600, 900]"),
                bean("P1->Engine", "Coolant(C)", "[80, 95]"),
                bean("P2->Body", "rpm(r/min)", "[0, 1]")}));
        // Same path and item as the first row: the count for P1->Engine stays 2 and the value
        // becomes "[700, 950]".
        assertTrue(db.insertOrUpdate(new CdsReferenceValueDb.ReferenceDataBean[]{
                bean("P1->Engine", "rpm(r/min)", "[700, 950]")}));

        HashMap<String, String> engine = db.select("P1->Engine");
        assertEquals(2, engine.size());
        assertEquals("[700, 950]", engine.get("rpm(r/min)"));
        assertEquals(2, db.selectCount("P1->Engine"));

        // "unchanged" would survive if no row matched, so the check shows select overwrote it with
        // the stored value.
        CdsReferenceValueDb.ReferenceDataBean one = bean("P2->Body", "rpm(r/min)", "unchanged");
        db.select(one);
        assertEquals("[0, 1]", one.getRefValue());

        db.delete(new CdsReferenceValueDb.ReferenceDataBean[]{bean("P1->Engine", "Coolant(C)", null)});
        assertEquals(1, db.selectCount("P1->Engine"));
        // With the row gone, select leaves the given value, "kept", untouched.
        CdsReferenceValueDb.ReferenceDataBean gone = bean("P1->Engine", "Coolant(C)", "kept");
        db.select(gone);
        assertEquals("kept", gone.getRefValue());

        // An empty path matches nothing, and an empty array is reported as false.
        assertTrue(db.select("").isEmpty());
        assertFalse(db.insertOrUpdate(new CdsReferenceValueDb.ReferenceDataBean[0]));
    }
}
