/*
 * Exercises CertificateSync against the local size tables. A body maps category names to lists of
 * sizes, and each category it names replaces that table's rows, while categories it leaves out
 * keep theirs. The second test shows that a malformed body throws IllegalArgumentException and
 * leaves every table as the last good sync left it, even when part of that body is valid.
 */
package com.belnofen.my_ai.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.belnofen.my_ai.entity.Resource;
import com.belnofen.my_ai.model.SizeCatalog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CertificateSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds one size entry in the server's JSON shape; the wash fields are fixed at 25 and 35, so
     * a test varies only the title and the pixel sizes.
     */
    private static String size(String title, int x, int y) {
        return "{\"classifyTitle\":\"" + title + "\",\"classifyPixelX\":" + x + ",\"classifyPixelY\":" + y
                + ",\"classifyWashX\":25,\"classifyWashY\":35}";
    }

    @Test
    public void syncBodyReplacesItsCategoriesAndKeepsTheOthers() {
        CertificateSync sync = new CertificateSync(context);
        // The first sync fills the student table and the visa table.
        sync.sync("{\"data\":[{\"学生证件\":[" + size("旧学生证", 300, 400) + "],\"签证证件\":[" + size("日本签证", 531, 531) + "]}]}");
        // data may also come as a string holding the array.
        sync.sync("{\"data\":\"[{\\\"学生证件\\\":[" + size("学籍照", 358, 441).replace("\"", "\\\"") + "]}]\"}");

        // Only the second sync's student entry remains, which shows the rows are replaced rather
        // than appended; the visa table, which that body did not name, keeps 日本签证.
        List<Resource> students = new StudentDao(context).getAll();
        assertEquals(1, students.size());
        assertEquals("学籍照", students.get(0).getTitle());
        assertEquals(441, students.get(0).getH());
        assertEquals(35, students.get(0).getWash_y());
        assertEquals("日本签证", new VisaDao(context).getAll().get(0).getTitle());
        // The common category stays empty, so the catalog shows the built-in sizes there.
        assertEquals(SizeCatalog.basicSizes().size(), SizeCatalog.loadCategories(context).get(0).size());
    }

    @Test
    public void badBodyChangesNothing() {
        CertificateSync sync = new CertificateSync(context);
        sync.sync("{\"data\":[{\"常用尺寸\":[" + size("一寸", 295, 413) + "]}]}");
        String valid = "\"考试证件\":[" + size("公务员考试", 295, 413) + "]";
        // In order: not JSON, no data, a zero width, a missing classifyWashY, one title twice with
        // different sizes, data holding two objects, and a category given as an object instead of
        // an array. Each body after the first two also carries a valid 考试证件 list, so a partial
        // write would show up in the examination table.
        String[] bad = {
                "<html>502</html>",
                "{\"code\":500}",
                "{\"data\":[{" + valid + ",\"常用尺寸\":[" + size("二寸", 0, 579) + "]}]}",
                "{\"data\":[{" + valid + ",\"常用尺寸\":[{\"classifyTitle\":\"二寸\",\"classifyPixelX\":413,\"classifyPixelY\":579,\"classifyWashX\":35}]}]}",
                "{\"data\":[{" + valid + ",\"常用尺寸\":[" + size("二寸", 413, 579) + "," + size("二寸", 413, 626) + "]}]}",
                "{\"data\":[{" + valid + "},{" + valid + "}]}",
                "{\"data\":[{" + valid + ",\"常用尺寸\":" + size("二寸", 413, 579) + "}]}",
        };
        for (String body : bad) {
            assertThrows(body, IllegalArgumentException.class, () -> sync.sync(body));
        }
        // Nothing from the rejected bodies was written: the common table keeps only 一寸, and 考试证件
        // never reached the examination table.
        List<Resource> common = new CommonDao(context).getAll();
        assertEquals(1, common.size());
        assertEquals("一寸", common.get(0).getTitle());
        assertEquals(0, new ExaminationDao(context).getAll().size());
    }
}
