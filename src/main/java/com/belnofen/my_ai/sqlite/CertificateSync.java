/*
 * Validates a JSON response of certificate sizes and replaces each named category's stored rows
 * with it. sync runs parseSnapshot over the whole input first, which either returns the lists
 * keyed by category or throws, and only then calls replaceCategory per entry. replaceCategory
 * opens that category's database through createHelper and swaps the table's contents in one
 * transaction. Categories absent from the input keep their stored rows. Each category commits on
 * its own, so a database error in a later category leaves earlier ones already replaced.
 */
package com.belnofen.my_ai.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.belnofen.my_ai.entity.Resource;
import com.belnofen.my_ai.entity.Size;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 将复合证件规格 JSON 落盘到本地 SQLite。
 * <p>
 * data 为 JSON 字符串或 JSON 数组，每个元素是对象，key 是证件类型，value 为
 * Size 数组（classifyTitle/classifyPixelX/classifyPixelY/classifyWashX/classifyWashY）。
 * <p>
 * 本类只负责校验 + 持久化。
 */
public final class CertificateSync {

    /**
     * Only these keys are read from each row, and other keys are ignored; each needs a matching
     * case in createHelper.
     */
    private static final String[] CATEGORIES = {
            "常用尺寸", "学生证件", "考试证件", "签证证件"
    };

    private final Context context;

    public CertificateSync(Context context) {
        this.context = context;
    }

    /**
     * 解析并写入。任何格式错误抛出 IllegalArgumentException；
     * 任一分类校验失败则整体不写入。
     */
    public void sync(String compositeJson) {
        Map<String, List<Resource>> grouped;
        try {
            grouped = parseSnapshot(compositeJson);
        } catch (JSONException e) {
            // Malformed JSON or a wrongly typed value is a format error like the checks below.
            throw new IllegalArgumentException("证件响应格式错误", e);
        }
        for (Map.Entry<String, List<Resource>> entry : grouped.entrySet()) {
            replaceCategory(entry.getKey(), entry.getValue());
        }
    }

    private Map<String, List<Resource>> parseSnapshot(String compositeJson) {
        JSONObject root = JSON.parseObject(compositeJson);
        if (root == null || root.get("data") == null) {
            throw new IllegalArgumentException("证件响应缺少 data");
        }
        Object raw = root.get("data");
        JSONArray array;
        // data may be an inline array or a string holding array JSON, so {"data":"[{...}]"} is
        // parsed a second time below.
        if (raw instanceof JSONArray) {
            array = (JSONArray) raw;
        } else if (raw instanceof String) {
            array = JSON.parseArray((String) raw);
        } else {
            throw new IllegalArgumentException("证件 data 必须为数组");
        }
        if (array == null) {
            throw new IllegalArgumentException("证件列表不能为空值");
        }

        // Keeps categories in order of first appearance and, through containsKey, rejects a
        // category that shows up in a second row. An empty array leaves it empty, and sync then
        // writes nothing.
        Map<String, List<Resource>> grouped = new LinkedHashMap<>();
        for (Object element : array) {
            if (!(element instanceof JSONObject)) {
                throw new IllegalArgumentException("证件分类格式错误");
            }
            JSONObject row = (JSONObject) element;
            for (String category : CATEGORIES) {
                if (!row.containsKey(category)) {
                    continue;
                }
                Object value = row.get(category);
                if (value == null || grouped.containsKey(category)) {
                    throw new IllegalArgumentException("证件分类为空或重复: " + category);
                }
                // value.toString() turns the category value back into JSON text so parseArray can
                // bind each element to Size.
                List<Size> sizes = JSON.parseArray(value.toString(), Size.class);
                if (sizes == null) {
                    throw new IllegalArgumentException("证件分类列表不能为空值");
                }
                // An empty size list is valid and yields an empty table, so {"学生证件":[]} clears
                // every row in that category's database.
                List<Resource> resources = new ArrayList<>(sizes.size());
                // Titles are compared exactly as given, untrimmed and case-sensitive, so "A" and
                // "A " both pass; rejecting duplicates here keeps inserts into the Title primary
                // key from failing mid-write.
                Set<String> titles = new HashSet<>();
                for (Size s : sizes) {
                    // One bad entry, such as classifyPixelX 0, a null field or a negative
                    // classifyWashY, fails the whole sync before anything is written.
                    if (s == null
                            || s.getClassifyTitle() == null || s.getClassifyTitle().trim().isEmpty()
                            || !positive(s.getClassifyPixelX()) || !positive(s.getClassifyPixelY())
                            || !nonNegative(s.getClassifyWashX()) || !nonNegative(s.getClassifyWashY())
                            || !titles.add(s.getClassifyTitle())) {
                        throw new IllegalArgumentException("证件规格无效或标题重复: " + category);
                    }
                    resources.add(new Resource(
                            s.getClassifyTitle(),
                            s.getClassifyPixelX(),
                            s.getClassifyPixelY(),
                            s.getClassifyWashX(),
                            s.getClassifyWashY()));
                }
                grouped.put(category, resources);
            }
        }
        return grouped;
    }

    private static boolean positive(Integer v) {
        return v != null && v > 0;
    }

    private static boolean nonNegative(Integer v) {
        return v != null && v >= 0;
    }

    /**
     * Each call builds a new helper, one database file per category, which replaceCategory closes.
     * sync never reaches the default case, because parseSnapshot groups only CATEGORIES keys.
     */
    private SQLiteOpenHelper createHelper(String category) {
        switch (category) {
            case "常用尺寸":
                return new CommonDBHelper(context);
            case "学生证件":
                return new StudentDBHelper(context);
            case "考试证件":
                return new ExaminationDBHelper(context);
            case "签证证件":
                return new VisaDBHelper(context);
            default:
                throw new IllegalArgumentException("未知证件分类: " + category);
        }
    }

    private void replaceCategory(String category, List<Resource> resources) {
        try (SQLiteOpenHelper helper = createHelper(category)) {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                // All rows go before the inserts, so the table ends up holding exactly the new
                // list. If an insert throws, setTransactionSuccessful is skipped and
                // endTransaction rolls back to the old rows.
                db.delete("Certificate", null, null);
                for (Resource r : resources) {
                    db.insertOrThrow("Certificate", null, values(r));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /** One Certificate row. */
    static ContentValues values(Resource r) {
        ContentValues values = new ContentValues();
        values.put("Title", r.getTitle());
        values.put("W", r.getW());
        values.put("H", r.getH());
        values.put("WASH_W", r.getWash_w());
        values.put("WASH_H", r.getWash_y());
        return values;
    }
}
