/*
 * Reads device rows from a Cursor into a SparseArray keyed by the row _id, and fills in an empty
 * model name when the internal model code is recognised.
 */
package galralio;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

public class DeviceMapper {
    public static SparseArray<DeviceData> fromCursor(Cursor cursor) {
        SparseArray<DeviceData> val = new SparseArray();
        // An empty cursor gives an empty array; column indexes are looked up once a row exists,
        // and a missing column throws IllegalArgumentException.
        if (cursor.moveToFirst()) {
            int idPos = cursor.getColumnIndexOrThrow("_id");
            int lastSampleOffsetPos = cursor.getColumnIndexOrThrow("last_sample_offset");
            int uuidPos = cursor.getColumnIndexOrThrow("uuid");
            int modelPos = cursor.getColumnIndexOrThrow("model");
            int typePos = cursor.getColumnIndexOrThrow("type");
            int serialPos = cursor.getColumnIndexOrThrow("serial_number");
            do {
                // A repeated _id overwrites the earlier entry; the cursor ends past its last row
                // and is not closed here.
                val.put(cursor.getInt(idPos), new DeviceData(cursor.getInt(lastSampleOffsetPos), cursor.getString(uuidPos), cursor.getString(modelPos), cursor.getString(typePos), cursor.getString(serialPos)));
            } while (cursor.moveToNext());
        }
        return val;
    }

    public static String normalizeModel(String model, String modelInt) {
        // A non-empty model is returned unchanged; otherwise only the code FBSE, in any case, is
        // accepted and any other code, including null, throws.
        if (TextUtils.isEmpty(model)) {
            if ("FBSE".equalsIgnoreCase(modelInt)) {
                model = "GALRALIO2";
            } else {
                throw new IllegalArgumentException("Unrecognized model string: " + modelInt);
            }
        }
        return model;
    }
}
