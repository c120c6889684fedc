/*
 * Entity describing an activity model. One constructor parses it from a JSON object with
 * snake_case keys. The static builders serialize lists of models into a differently shaped JSON
 * with camelCase keys. Parsing fills the key list with ModelKey objects and always attaches a Data
 * object. Serialization delegates the keys to ModelKey.buildModelKeyJson and the data to
 * Data.buildDataJson.
 */
package com.velraria.bepatient.bepatientdevice.entities;

import com.velraria.bepatient.logger.BPLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityModel {

    private static final String TAG = ActivityModel.class.getSimpleName();

    /**
     * These keys apply only to parsing input. The output written by buildActivityModelJson uses
     * camelCase names such as "modelAbspath" instead.
     */
    private static final String MODEL_ABSPATH = "model_abspath";
    private static final String MANUFACTURER_NAME = "manufacturer_name";
    private static final String DEVICE_NAME = "device_name";
    private static final String MODEL_KEYS = "model_keys";

    // Tag Order
    private static final String ORDER = "order";

    // Tag Data
    private static final String DATA = "data";
    // Tag SDS Guid
    private static final String SDS_GUID = "sds_guid";
    private static final String VALUE = "value";

    // Attribute modelAbspath for the ActivityModel entity
    private String modelAbspath;
    // Attribute manufacturer name for the ActivityModel entity
    private String manufacturerName;
    // Attribute device name for the ActivityModel entity
    private String deviceName;
    // The list of keys for the model
    private List<ModelKey> modelKeyList;
    // Attribute order for the ActivityModel entity
    private long order;
    // Attribute account for the ActivityModel entity
    private Account account;

    // Attribute data for the ActivityModel entity
    private Data data = null;

    /**
     * Empty constructor: every field is left unset (data null, order 0) until the setters are
     * called.
     */
    public ActivityModel() {
    }

    /**
     * The JSON must contain manufacturer_name, model_abspath, device_name, model_keys and order.
     * Any missing key makes the getters throw JSONException, which propagates out of the
     * constructor. The account is supplied by the caller, not read from the JSON.
     */
    public ActivityModel(JSONObject jsonObject, Account account) throws JSONException {
        BPLogger.v(TAG, "ActivityModel constructor - start");

        String manufacturerName = jsonObject.getString(MANUFACTURER_NAME);
        setManufacturerName(manufacturerName);
        String modelAbsPath = jsonObject.getString(MODEL_ABSPATH);
        setModelAbspath(modelAbsPath);
        String deviceName = jsonObject.getString(DEVICE_NAME);
        setDeviceName(deviceName);

        BPLogger.d(TAG, "ActivityModel basic information extracted (" +
                modelAbsPath + " - " + deviceName + " - " + manufacturerName + ")");

        // Obtains the collection of key values
        JSONArray values = jsonObject.getJSONArray(MODEL_KEYS);

        List<ModelKey> modelKeyList = new ArrayList<>();
        StringBuilder logV = new StringBuilder();
        if (values != null) {
            for (int i = 0; i < values.length(); i++) {
                // Build a ModelKey entity
                String key_value = values.getJSONObject(i).getString(VALUE);
                modelKeyList.add(new ModelKey(key_value));
                // The log string keeps a trailing ", " after the last key. It is used only for
                // logging.
                logV.append(key_value).append(", ");
            }

        }
        // Set the object entity
        setModelKeyList(modelKeyList);
        BPLogger.v(TAG, "ActivityModel models keys - " + modelKeyList.size() + " keys found (" +
                logV.toString() + ")");

        // The order is read as an int and widened into the long field.
        setOrder(jsonObject.getInt(ORDER));
        setAccount(account);

        // Only a device name exactly equal to this literal (case-sensitive) requires a "data"
        // object and reads its sds_guid. In that case a missing data object or GUID throws.
        if ("vcpatch".equals(deviceName)) {
            // Retrieve Data Object from JSON
            JSONObject data = jsonObject.getJSONObject(DATA);
            Data dataObj = new Data();
            String sdsGuid = data.getString(SDS_GUID);
            dataObj.setSdsGuid(sdsGuid);
            setData(dataObj);

            BPLogger.v(TAG, "ActivityModel manufacturer is " + manufacturerName +
                    " - extract SDS GUID (" + sdsGuid + ")");
        } else {
            // Every other device gets a Data object with an empty GUID. Every parsed model
            // therefore carries non-null Data, which serializes as {"sdsGuid":""}.
            Data dataObj = new Data();
            dataObj.setSdsGuid("");
            setData(dataObj);

            BPLogger.v(TAG, "ActivityModel manufacturer is " + manufacturerName +
                    " - but SDS GUID is empty");
        }

        BPLogger.v(TAG, "ActivityModel constructor - end");
    }


    public String getModelAbspath() {
        return modelAbspath;
    }

    public void setModelAbspath(String modelAbspath) {
        this.modelAbspath = modelAbspath;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    public List<ModelKey> getModelKeyList() {
        return modelKeyList;
    }

    public void setModelKeyList(List<ModelKey> modelKeyList) {
        this.modelKeyList = modelKeyList;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public long getOrder() {
        return order;
    }

    public void setOrder(long order) {
        this.order = order;
    }

    public Account getAccount() {
        return this.account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public Data getData() {
        return this.data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Builds the array in list order. A model whose JSON construction fails is appended as a null
     * entry rather than skipped.
     */
    public static JSONArray buildActivityModelListJson(List<ActivityModel> activityModels) {
        BPLogger.v(TAG, "Build JSON for activity model list - start");
        BPLogger.v(TAG, "ActivityModel list: " + activityModels.toString());
        // List Object that will contain the activity models list which is passed from the method arguments
        JSONArray activityModelArray = new JSONArray();
        // For each activity model in the array, build the JSON
        for (ActivityModel activityModel : activityModels) {
            activityModelArray.put(buildActivityModelJson(activityModel));
        }
        BPLogger.v(TAG, "JSON: " + activityModelArray.toString());
        BPLogger.v(TAG, "Build JSON for activity model list - end");
        return activityModelArray;
    }

    /**
     * The account must be non-null. If data is null, Data.buildDataJson returns null and the put
     * drops the "data" key entirely.
     */
    private static JSONObject buildActivityModelJson(ActivityModel activityModel) {
        BPLogger.v(TAG, "Build JSON for activity model - start");
        BPLogger.v(TAG, "ActivityModel: " + activityModel.toString());
        JSONObject mainObj = new JSONObject();
        try {
            // Put in the JSON object basic information (mostly Strings)
            mainObj.put("accountId", activityModel.getAccount().getAccountId());
            mainObj.put("modelKeyList", buildModelKeyListJson(activityModel));
            mainObj.put("deviceName", activityModel.getDeviceName());
            mainObj.put("manufacturerName", activityModel.getManufacturerName());
            mainObj.put("modelAbspath", activityModel.getModelAbspath());
            mainObj.put("order", activityModel.getOrder());
            mainObj.put("data", Data.buildDataJson(activityModel.getData()));
        } catch (JSONException e) {
            // Unlike Activity.buildActivityJson, the failure is not logged here. The caller just
            // receives null.
            return null;
        }
        BPLogger.v(TAG, "JSON: " + mainObj.toString());
        BPLogger.v(TAG, "Build JSON for activity model - end");
        return mainObj;
    }

    /**
     * Builds a JSONArray in key-list order. ModelKey.buildModelKeyListJson produces the same array
     * but returns it as a String.
     */
    private static JSONArray buildModelKeyListJson(ActivityModel activityModel) {
        BPLogger.v(TAG, "Build JSON for model key list - start");
        BPLogger.v(TAG, "ActivityModel given: " + activityModel.toString());
        List<ModelKey> modelKeyList = activityModel.getModelKeyList();
        // Declare a JSONArray
        JSONArray modelKeyArray = new JSONArray();
        // For each key in the model key list, build the JSON
        for (ModelKey modelKey: modelKeyList) {
            modelKeyArray.put(ModelKey.buildModelKeyJson(modelKey));
        }
        BPLogger.v(TAG, "JSON: " + modelKeyArray.toString());
        BPLogger.v(TAG, "Build JSON for model key list - end");
        return modelKeyArray;
    }

}
