/*
 * Converts a SyncPayload, with its nested data sets, data streams and device summary, into
 * org.json objects. toJson writes the fixed fields, adds each numeric total only when non-zero and
 * adds the detail and summary sections only when present. dataSetsToJson nests each set's streams
 * through dataStreamsToJson, and deviceConfigToJson, componentToJson and deviceToJson build the
 * device section. Each method builds a new object and passes on any JSONException from the
 * library, such as one for a non-finite double.
 */
package galralio;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SummaryJsonWriter {
    public static JSONObject toJson(SyncPayload summary) throws JSONException {
        JSONObject jsonSummary = new JSONObject();
        jsonSummary.put("type", summary.syncType);
        // The zone is written as formatted offset strings plus a zone id looked up from the start
        // time and both offsets.
        jsonSummary.put("timeZone", TimeFormat.formatOffset(summary.timezoneOffset));
        jsonSummary.put("dstOffset", TimeFormat.formatOffsetMinutes(summary.dstOffset));
        jsonSummary.put("timeZoneId", TimeZones.findTimeZoneId(summary.startTime, summary.timezoneOffset, summary.dstOffset));
        jsonSummary.put("startTime", summary.startTime);
        jsonSummary.put("duration", summary.duration);
        // The payload fields map onto other JSON keys: index becomes calories, sampleCount fuel,
        // rate steps and weight distance; zero means absent, so a real total of zero is left out.
        if (summary.index != 0) {
            jsonSummary.put("calories", summary.index);
        }
        if (summary.sampleCount != 0) {
            jsonSummary.put("fuel", summary.sampleCount);
        }
        if (summary.rate != 0) {
            jsonSummary.put("steps", summary.rate);
        }
        if (summary.weight != 0.0d) {
            jsonSummary.put("distance", summary.weight);
        }
        if (summary.details != null) {
            jsonSummary.put("detail", dataSetsToJson(summary.details));
        }
        if (summary.summary != null) {
            jsonSummary.put("summary", deviceConfigToJson(summary.summary));
        }
        return jsonSummary;
    }

    static JSONArray dataSetsToJson(List<DataSet> dataSets) throws JSONException {
        JSONArray jsonDataSets = new JSONArray();
        for (DataSet dataSet : dataSets) {
            JSONObject jsonDataSet = new JSONObject();
            jsonDataSet.put("name", dataSet.name);
            jsonDataSet.put("dataSeries", dataStreamsToJson(dataSet.dataSeries));
            jsonDataSets.put(jsonDataSet);
        }
        return jsonDataSets;
    }

    static JSONArray dataStreamsToJson(List<DataStream> dataStreams) throws JSONException {
        JSONArray jsonDataStreams = new JSONArray();
        for (DataStream dataStream : dataStreams) {
            JSONObject jsonDataStream = new JSONObject();
            jsonDataStream.put("objType", dataStream.objType);
            jsonDataStream.put("startTime", dataStream.startTime);
            jsonDataStream.put("intervalType", dataStream.intervalType);
            jsonDataStream.put("intervalMetric", dataStream.intervalMetric);
            jsonDataStream.put("intervalUnit", dataStream.intervalUnit);
            JSONArray jsonMetrics = new JSONArray();
            for (String metric : dataStream.metrics) {
                jsonMetrics.put(metric);
            }
            jsonDataStream.put("metrics", jsonMetrics);
            JSONArray jsonValues = new JSONArray();
            // Each row becomes its own inner array in metric order, so the j-th entry of each row
            // belongs to the j-th metric.
            for (Object[] values : dataStream.values) {
                JSONArray jsonValueArray = new JSONArray();
                int length = values.length;
                for (int i = 0; i < length; i++) {
                    jsonValueArray.put(values[i]);
                }
                jsonValues.put(jsonValueArray);
            }
            // The rows go under the singular key "value".
            jsonDataStream.put("value", jsonValues);
            jsonDataStreams.put(jsonDataStream);
        }
        return jsonDataStreams;
    }

    public static JSONObject deviceConfigToJson(DeviceSummary deviceConfig) throws JSONException {
        JSONObject jsonDeviceConfig = new JSONObject();
        // Offsets and timestamps of zero or below are left out, while the component array is
        // written even when empty.
        if (deviceConfig.lastOffset > 0) {
            jsonDeviceConfig.put("lastOffset", deviceConfig.lastOffset);
        }
        if (deviceConfig.lastTimeStamp > 0) {
            jsonDeviceConfig.put("lastTimeStamp", deviceConfig.lastTimeStamp);
        }
        if (deviceConfig.deviceGroupConfigId != null) {
            jsonDeviceConfig.put("deviceGroupConfigId", deviceConfig.deviceGroupConfigId);
        }
        JSONArray jsonComponents = new JSONArray();
        for (DeviceComponent component : deviceConfig.components) {
            jsonComponents.put(componentToJson(component));
        }
        jsonDeviceConfig.put("deviceConfig", jsonComponents);
        return jsonDeviceConfig;
    }

    static JSONObject componentToJson(DeviceComponent component) throws JSONException {
        JSONObject jsonComponent = new JSONObject();
        jsonComponent.put("component", deviceToJson(component.component));
        return jsonComponent;
    }

    static JSONObject deviceToJson(DeviceConfig device) throws JSONException {
        JSONObject jsonDevice = new JSONObject();
        // id is written only when non-empty; type and serial are always put, and JSONObject.put
        // drops the key when the value is null.
        if (!TextUtils.isEmpty(device.id)) {
            jsonDevice.put("id", device.id);
        }
        jsonDevice.put("type", device.type);
        jsonDevice.put("serial", device.serial);
        return jsonDevice;
    }
}
