/*
 * Reads and writes a per-user settings document (.settings) or device document (.device) kept in a
 * folder titled EXTRA on a remote document service, one REST call per step. Each public get or set
 * records the document name and action, then starts from the current user's root listing. Every
 * callback picks the next request from mCurrentAction and mCurrentDocumentName, so the steps run
 * strictly one after another. A read walks the root listing, folder listing, document metadata and
 * content, then hands a Bundle to EDocumentService. A write creates the folder if needed, deletes
 * any existing document, recreates it and uploads the JSON from EDocumentService. Every failure
 * ends in one error callback chosen by document name; a missing folder or document on a read ends
 * in a not-available callback instead.
 */
package com.velraria.bepatient.bepatientdevice.rest;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.velraria.bepatient.bepatientdevice.service.EDocumentService;
import com.velraria.bepatient.bepatientdevice.service.MainService;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.bepatientdevice.util.FavoriteDeviceManager;
import com.velraria.bepatient.bepatientdevice.util.SPManager;
import com.velraria.bepatient.logger.BPLogger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestEDocument {

    // LOGGER
    private static final String TAG = RestEDocument.class.getSimpleName();

    // DOCUMENT CONSTANTS
    private static final String CREATE_DOCUMENT = "/api/edocs/files";
    /**
     * Paths are passed to the RestManager as they stand. GET_ROOT_FOLDER ends in a query key, so
     * the user's UUID is concatenated straight after it, and the two paths with a trailing slash
     * take a folder or file UUID.
     */
    private static final String CREATE_SETTINGS_FOLDER = "/api/edocs/folders";
    private static final String GET_ROOT_FOLDER = "/api/edocs?owner_uuid=";
    private static final String GET_SETTINGS_FOLDER = "/api/edocs/folders/";
    /**
     * Used for the metadata GET and for the DELETE; with CONTENT appended it is used to read and
     * upload content. For example, uuid abc gives /api/edocs/files/abc/content.
     */
    private static final String GET_SETTINGS_DOCUMENT = "/api/edocs/files/";
    private static final String CONTENT = "/content";
    /**
     * Keys read from and written to the JSON bodies; each listing item carries its title and uuid
     * inside its meta object.
     */
    private static final String META = "meta";
    private static final String UUID = "uuid";
    private static final String TITLE = "title";
    private static final String ITEMS = "items";
    private static final String OWNER_UUID = "owner_uuid";
    private static final String FOLDER_UUID = "folder_uuid";
    /**
     * Titles of the two documents; they also serve as switch labels when choosing which
     * EDocumentService callback to fire.
     */
    private static final String USER_DOCUMENT_NAME = ".settings";
    private static final String DEVICE_DOCUMENT_NAME = ".device";
    /**
     * Title of the folder holding both documents. Any root item whose title equals it ignoring
     * case, such as extra, is taken as that folder.
     */
    private static final String FOLDER_NAME = "EXTRA";

    // VARIABLES
    private enum ACTION {
        /**
         * GET_DOCUMENT only reads, and reports not-available when the folder or document is
         * missing. SET_DOCUMENT creates whatever is missing and replaces the content.
         */
        GET_DOCUMENT,
        SET_DOCUMENT
    }
    private EDocumentService mEDocumentService;
    private MainService mMainService;
    /**
     * Set at the start of each chain and read by every callback to choose between the read and
     * write branches, so only one chain should run at a time.
     */
    private ACTION mCurrentAction;
    /**
     * UUID of the EXTRA folder, stored when it is found or created; the delete step reads it to
     * recreate the document in the same folder.
     */
    private String mCurrentFolderUUID = null;
    /**
     * Selects .settings or .device for the whole chain. It is also the switch key for the success,
     * error and not-available callbacks, so it must be set before queryUserSettings runs.
     */
    private String mCurrentDocumentName = null;

    // INITIALIZATION
    public void init(EDocumentService eDocumentService, MainService mainService) {
        BPLogger.i(TAG, "Initialize RestEDocument - start");
        this.mEDocumentService = eDocumentService;
        this.mMainService = mainService;
        BPLogger.d(TAG, "Initialize RestEDocument - end");
    }

    /**
     * The entry points only set the document name and action; the result arrives later through
     * EDocumentService callbacks rather than as a return value.
     */
    public void getUserSettings(){
        BPLogger.d(TAG, "getUserSettings - Start searching for user data on platform");
        mCurrentDocumentName = USER_DOCUMENT_NAME;
        queryUserSettings(ACTION.GET_DOCUMENT);
    }

    /**
     * A write always replaces the whole document with the current data from EDocumentService; it
     * never edits it in place.
     */
    public void setUserSettings(){
        BPLogger.d(TAG, "setUserSettings - Start updating user data on platform");
        mCurrentDocumentName = USER_DOCUMENT_NAME;
        queryUserSettings(ACTION.SET_DOCUMENT);
    }

    /**
     * Same chain as the user variant; only the document title and the callbacks used differ.
     */
    public void getDeviceSettings(){
        BPLogger.d(TAG, "getDeviceSettings - Start searching for device data on platform");
        mCurrentDocumentName = DEVICE_DOCUMENT_NAME;
        queryUserSettings(ACTION.GET_DOCUMENT);
    }

    public void setDeviceSettings(){
        BPLogger.d(TAG, "setUserSettings - Start updating device data on platform");
        mCurrentDocumentName = DEVICE_DOCUMENT_NAME;
        queryUserSettings(ACTION.SET_DOCUMENT);
    }

    /**
     * First step of every chain: lists the current user's root items and looks for the EXTRA
     * folder.
     */
    private void queryUserSettings(final ACTION action) {
        // Stored in a field because the callbacks below and the later steps read the field, not
        // this parameter.
        mCurrentAction = action;
        BPLogger.d(TAG, "queryUserSettings - Start " + mCurrentAction + " " + mCurrentDocumentName);

        Callback callback = new Callback() {
            // A transport failure with no HTTP reply is reported the same way as a bad status
            // code.
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                BPLogger.w(TAG, "onFailure - Get root folder failed " + call.toString() + " " + e.toString());
                queryUserSettingsError();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    BPLogger.i(TAG, "onResponse - Get root folder, response received");
                    // Any parse error, such as a missing items array or an item without meta or
                    // title, lands in the catch and is reported as a query error.
                    try {
                        String jsonData = response.body().string();

                        JSONArray jsonArray = new JSONObject(jsonData).getJSONArray(ITEMS);
                        boolean found = false;
                        String folderUUID = null;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            JSONObject meta = item.getJSONObject(META);

                            BPLogger.v(TAG, "onResponse - Item:\n" + meta.toString());

                            // The loop stops at the first match, so if several items are titled
                            // EXTRA, the first in listing order is used.
                            if (meta.getString(TITLE).equalsIgnoreCase(FOLDER_NAME)) {
                                folderUUID = meta.getString(UUID);
                                found = true;
                                break;
                            }
                        }

                        if (found) {
                            // Kept for deleteSettingsDocument, which recreates the document in
                            // this folder without being given the UUID.
                            mCurrentFolderUUID = folderUUID;
                            getSettingsFolder(folderUUID);
                        } else {
                            BPLogger.i(TAG, "onResponse - Settings folder not available");
                            // Only a write creates the folder. A read with no folder is reported
                            // as not available, not as an error.
                            if (mCurrentAction.equals(ACTION.SET_DOCUMENT))
                                createSettingsFolder();
                            else {
                                switch (mCurrentDocumentName) {
                                    case USER_DOCUMENT_NAME:
                                        mEDocumentService.onGetUserSettingsDocumentNotAvailable();
                                        break;
                                    case DEVICE_DOCUMENT_NAME:
                                        mEDocumentService.onGetDeviceSettingsDocumentNotAvailable();
                                        break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        BPLogger.e(TAG, "onResponse - Can't get root folder info: " + e.toString());
                        e.printStackTrace();
                        queryUserSettingsError();
                    }
                } else {
                    BPLogger.w(TAG, "onResponse - Negative response " + response.code() + " " + response.message());
                    // Closed here because the body is not read on this path; on the success path,
                    // reading it with string() consumes the body.
                    response.close();
                    queryUserSettingsError();
                }
            }
        };

        // Example: user UUID u1 requests /api/edocs?owner_uuid=u1, and the reply is expected to be
        // an object with an items array.
        mMainService.getRestManager().GET_DOC(GET_ROOT_FOLDER + SPManager.getCurrentUserUUID(mMainService.getApplicationContext()), callback);
    }

    /**
     * Only reached on a write whose root listing had no EXTRA folder.
     */
    private void createSettingsFolder() {
        BPLogger.d(TAG, "createSettingsFolder - Start");

        Callback callback = new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                BPLogger.w(TAG, "onFailure - Create settings folder failed " + call.toString() + " " + e.toString());
                queryUserSettingsError();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                BPLogger.d(TAG, "onResponse - Create settings folder, response received");
                if (response.isSuccessful()) {
                    try {
                        String jsonData = response.body().string();

                        JSONObject jsonObject = new JSONObject(jsonData);
                        JSONObject jsonFile = jsonObject.getJSONObject(META);

                        // The new folder's UUID is read from the meta object of the creation
                        // reply, then the folder is listed exactly as an existing one would be, so
                        // the rest of the chain is shared.
                        mCurrentFolderUUID = jsonFile.getString(UUID);
                        getSettingsFolder(jsonFile.getString(UUID));
                    } catch (Exception e) {
                        BPLogger.e(TAG, "onResponse - Can't get settings folder info: " + e.toString());
                        e.printStackTrace();
                        queryUserSettingsError();
                    }
                } else {
                    BPLogger.w(TAG, "onResponse - Negative response " + response.code() + " " + response.message());
                    response.close();
                    queryUserSettingsError();
                }
            }
        };

        // The body carries the EXTRA title and the current user as owner.
        JSONObject jsonObject = createFolder();
        mMainService.getRestManager().POST_DOC(CREATE_SETTINGS_FOLDER, jsonObject, callback);
    }

    /**
     * Second step: lists the folder's items and looks for the document titled
     * mCurrentDocumentName. The uuid is kept so a new document can be created in this folder.
     */
    private void getSettingsFolder(final String uuid) {
        BPLogger.d(TAG, "getSettingsFolder - Start " + mCurrentAction + " " + mCurrentDocumentName);

        Callback callback = new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                BPLogger.w(TAG, "onFailure - Get settings folder failed " + call.toString() + " " + e.toString());
                queryUserSettingsError();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        BPLogger.d(TAG, "onResponse - Get settings folder, response received");

                        String jsonData = response.body().string();

                        JSONArray jsonArray = new JSONObject(jsonData).getJSONArray(ITEMS);
                        boolean found = false;
                        String documentUUID = null;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            JSONObject meta = item.getJSONObject(META);

                            BPLogger.v(TAG, "onResponse - Item:\n" + meta.toString());

                            // Matched ignoring case, like the folder title; the first matching
                            // title wins.
                            if (meta.getString(TITLE).equalsIgnoreCase(mCurrentDocumentName)) {
                                documentUUID = meta.getString(UUID);
                                found = true;
                                break;
                            }
                        }

                        if (found) {
                            // For an existing document, both a read and a write fetch its metadata
                            // next, so later steps use the UUID returned by the server.
                            getSettingsDocument(documentUUID);
                            BPLogger.d(TAG, "document UUID"+documentUUID);
                        } else {
                            // On a write, a missing document is created directly in this folder,
                            // with no delete step.
                            if (mCurrentAction.equals(ACTION.SET_DOCUMENT)) {
                                BPLogger.i(TAG, "onResponse - Document not available, set new one");
                                createSettingsDocument(uuid);
                            } else {
                                BPLogger.i(TAG, "onResponse - Document not available while we searched it");
                                switch (mCurrentDocumentName) {
                                    case USER_DOCUMENT_NAME:
                                        mEDocumentService.onGetUserSettingsDocumentNotAvailable();
                                        break;
                                    case DEVICE_DOCUMENT_NAME:
                                        mEDocumentService.onGetDeviceSettingsDocumentNotAvailable();
                                        break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        BPLogger.e(TAG, "onResponse - Get settings folder failed: " + e.toString());
                        e.printStackTrace();
                        queryUserSettingsError();
                    }
                } else {
                    BPLogger.w(TAG, "onResponse - Negative response " + response.code() + " " + response.message());
                    response.close();
                    queryUserSettingsError();
                }
            }
        };

        mMainService.getRestManager().GET_DOC(GET_SETTINGS_FOLDER + uuid, callback);
    }

    /**
     * Third step for an existing document: takes the UUID from meta, then either reads the content
     * or replaces the document.
     */
    private void getSettingsDocument(String uuid) {
        BPLogger.d(TAG, "getSettingsDocument - Start " + mCurrentAction + " " + mCurrentDocumentName);

        Callback callback = new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                BPLogger.w(TAG, "onFailure - Get settings document failed " + call.toString() + " " + e.toString());
                queryUserSettingsError();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        BPLogger.d(TAG, "onResponse - Get settings document, response received");

                        String jsonData = response.body().string();

                        JSONObject jsonObject = new JSONObject(jsonData);
                        JSONObject jsonFile = jsonObject.getJSONObject(META);

                        String uuid = jsonFile.getString(UUID);

                        // A write deletes the document, and recreate=true makes the delete
                        // callback create a fresh one, which then gets the new content.
                        if (mCurrentAction.equals(ACTION.GET_DOCUMENT))
                            getContentFromDocument(uuid);
                        else
                            deleteSettingsDocument(uuid, true);
                    } catch (Exception e) {
                        BPLogger.e(TAG, "onResponse - Get settings document failed: " + e.toString());
                        e.printStackTrace();
                        queryUserSettingsError();
                    }
                } else {
                    BPLogger.w(TAG, "onResponse - Negative response " + response.code() + " " + response.message());
                    response.close();
                    queryUserSettingsError();
                }
            }
        };

        mMainService.getRestManager().GET_DOC(GET_SETTINGS_DOCUMENT + uuid, callback);
    }

    /**
     * Creates an empty document titled mCurrentDocumentName in the given folder, then continues
     * with the new document's UUID.
     */
    private void createSettingsDocument(String settingsFolderUUID) {
        BPLogger.d(TAG, "createSettingsDocument - Start " + mCurrentAction + " " + mCurrentDocumentName);

        Callback callback = new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                BPLogger.w(TAG, "onFailure - Create settings document failed " + call.toString() + " " + e.toString());
                queryUserSettingsError();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        BPLogger.d(TAG, "onResponse - Create settings document, response received");

                        String jsonData = response.body().string();

                        JSONObject jsonObject = new JSONObject(jsonData);
                        JSONObject jsonFile = jsonObject.getJSONObject(META);

                        String uuid = jsonFile.getString(UUID);
                        // For the device document, the new UUID is also stored in the shared
                        // Constants.UUID_DOC field.
                        if (DEVICE_DOCUMENT_NAME.equals(mCurrentDocumentName))
                            Constants.UUID_DOC  =uuid;
                        if (mCurrentAction.equals(ACTION.SET_DOCUMENT)) {
                            addContentToDocument(uuid);
                        } else {
                            getContentFromDocument(uuid);
                        }

                    } catch (Exception e) {
                        BPLogger.e(TAG, "onResponse - Create settings document failed: " + e.toString());
                        e.printStackTrace();
                        queryUserSettingsError();
                    }
                } else {
                    BPLogger.w(TAG, "onResponse - Negative response " + response.code() + " " + response.message());
                    response.close();
                    queryUserSettingsError();
                }
            }
        };

        // The body holds the title, the owner and the parent folder UUID.
        JSONObject jsonObject = createDocument(settingsFolderUUID);
        BPLogger.v(TAG, "createSettingsDocument - Posting new doc on folder " + settingsFolderUUID + "\n" + jsonObject);
        mMainService.getRestManager().POST_DOC(CREATE_DOCUMENT, jsonObject, callback);
    }

    /**
     * Public, so it can also be called on its own. With recreate false it only deletes and fires
     * no success callback; errors still go through queryUserSettingsError, so mCurrentDocumentName
     * must be set.
     */
    public void deleteSettingsDocument(String uuid, final boolean recreate) {
        BPLogger.d(TAG, "deleteSettingsDocument - Start deleting document " + uuid);

        Callback callback = new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                BPLogger.w(TAG, "onFailure - Delete settings document failed " + call.toString() + " " + e.toString());
                queryUserSettingsError();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String jsonData = response.body().string();
                        BPLogger.v(TAG, "onResponse - Delete request response body:\n" + jsonData +" uuid : "+mCurrentFolderUUID);
                        // Recreation uses mCurrentFolderUUID rather than a parameter, so it
                        // depends on an earlier root or folder step of the same chain having
                        // stored it.
                        if (recreate)
                            createSettingsDocument(mCurrentFolderUUID);
                    } catch (Exception e) {
                        BPLogger.e(TAG, "onResponse - Delete settings folder failed: " + e.toString());
                        e.printStackTrace();
                        queryUserSettingsError();
                    }
                } else {
                    BPLogger.w(TAG, "onResponse - Negative response " + response.code() + " " + response.message());
                    response.close();
                    queryUserSettingsError();
                }
            }
        };

        mMainService.getRestManager().DELETE_DOC(GET_SETTINGS_DOCUMENT + uuid, callback);
    }

    /**
     * Last step of a write: serialises the current user or device data from EDocumentService and
     * uploads it as the document content.
     */
    private void addContentToDocument(String uuid) {
        BPLogger.d(TAG, "addContentToDocument - Start adding content to document " + uuid);

        Callback callback = new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                BPLogger.w(TAG, "onFailure - Add content to document failed " + call.toString() + " " + e.toString());
                queryUserSettingsError();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        BPLogger.d(TAG, "onResponse - Add content to document with success, response received");
                        // The body is not read here, so the response is closed explicitly before
                        // success is reported.
                        response.close();
                        switch (mCurrentDocumentName) {
                            case USER_DOCUMENT_NAME:
                                mEDocumentService.onQueryUserSettingsSuccess();
                                break;
                            case DEVICE_DOCUMENT_NAME:
                                mEDocumentService.onQueryDeviceSettingsSuccess();
                                break;
                        }
                    } catch (Exception e) {
                        BPLogger.e(TAG, "onResponse - Add content to document failed: " + e.toString());
                        e.printStackTrace();
                        queryUserSettingsError();
                    }
                } else {
                    BPLogger.w(TAG, "onResponse - Negative response " + response.code() + " " + response.message());
                    response.close();
                    queryUserSettingsError();
                }
            }
        };

        // Any name other than .settings (ignoring case) uploads the device data.
        JSONObject jsonObject = mCurrentDocumentName.equalsIgnoreCase(USER_DOCUMENT_NAME) ?
                mEDocumentService.getUserData() : mEDocumentService.getDeviceData();

        byte[] content = createContent(jsonObject);

        // Null means the conversion failed, so no request is sent and the chain ends with an
        // error.
        if (content != null) {
            mMainService.getRestManager().POST_CONTENT_DOC(GET_SETTINGS_DOCUMENT + uuid + CONTENT, content, callback);
        } else {
            BPLogger.w(TAG, "Add content to document failed: can't transform JSON to BYTE");
            queryUserSettingsError();
        }
    }

    /**
     * Last step of a read: downloads the raw content, converts it with saveContent and passes the
     * Bundle to EDocumentService before the success callback.
     */
    private void getContentFromDocument(String uuid) {
        BPLogger.d(TAG, "getContentFromDocument - Start get content from document " + uuid);
        // Set before the request is sent, so Constants.UUID_DOC holds the device document UUID
        // even if the download then fails.
        if (DEVICE_DOCUMENT_NAME.equals(mCurrentDocumentName)) {
            Constants.UUID_DOC = uuid;
        }
        Callback callback = new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                BPLogger.w(TAG, "onFailure - Get content of document failed " + call.toString() + " " + e.toString());
                queryUserSettingsError();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String jsonData = response.body().string();

                        BPLogger.v(TAG, "onResponse - Document content:\n" + jsonData);

                        // saveContent returns null on any missing or mistyped required field,
                        // which is reported as an error rather than passed on as partial data.
                        Bundle bundle = saveContent(jsonData);

                        if (bundle != null) {
                            switch (mCurrentDocumentName) {
                                case USER_DOCUMENT_NAME:
                                    // The data is handed over before the success callback fires,
                                    // so it is already set when success is reported.
                                    mEDocumentService.setUserData(bundle);
                                    mEDocumentService.onQueryUserSettingsSuccess();
                                    break;
                                case DEVICE_DOCUMENT_NAME:
                                    mEDocumentService.setDeviceData(bundle);
                                    mEDocumentService.onQueryDeviceSettingsSuccess();
                                    break;
                            }
                        } else {
                            BPLogger.w(TAG, "onResponse - Data received is not valid or can't be saved on Bundle");
                            queryUserSettingsError();
                        }
                    } catch (Exception e) {
                        BPLogger.e(TAG, "onResponse - Get content of document failed: " + e.toString());
                        e.printStackTrace();
                        queryUserSettingsError();
                    }
                } else {
                    BPLogger.w(TAG, "onResponse - Get content of document failed " + response.code() + " " + response.message());
                    response.close();

                    // A 404 on the content is treated like a missing document and reported as not
                    // available; any other failure code is an error.
                    if (response.code() == 404) {
                        switch (mCurrentDocumentName) {
                            case USER_DOCUMENT_NAME:
                                mEDocumentService.onGetUserSettingsDocumentNotAvailable();
                                break;
                            case DEVICE_DOCUMENT_NAME:
                                mEDocumentService.onGetDeviceSettingsDocumentNotAvailable();
                                break;
                        }
                    } else {
                        queryUserSettingsError();
                    }
                }
            }
        };

        mMainService.getRestManager().GET_DOC(GET_SETTINGS_DOCUMENT + uuid + CONTENT, callback);
    }

    /**
     * Single error sink for every step. It picks the user or device error callback from
     * mCurrentDocumentName and fires nothing for any other name.
     */
    private void queryUserSettingsError() {
        switch (mCurrentDocumentName) {
            case USER_DOCUMENT_NAME:
                mEDocumentService.onQueryUserSettingsError();
                break;
            case DEVICE_DOCUMENT_NAME:
                mEDocumentService.onQueryDeviceSettingsError();
                break;
        }
    }

    /**
     * Returns null if a put throws; callers pass the result on to the request as it is.
     */
    private JSONObject createFolder() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(TITLE, FOLDER_NAME);
            jsonObject.put(OWNER_UUID, SPManager.getCurrentUserUUID(mMainService.getApplicationContext()));

            return jsonObject;
        } catch (JSONException e) {
            BPLogger.e(TAG, "createFolder - Error while creating JSON " + e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * parentUUID links the new document to the EXTRA folder, and the title is what
     * getSettingsFolder matches on later lookups.
     */
    private JSONObject createDocument(String parentUUID) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(TITLE, mCurrentDocumentName);
            jsonObject.put(OWNER_UUID, SPManager.getCurrentUserUUID(mMainService.getApplicationContext()));
            jsonObject.put(FOLDER_UUID, parentUUID);
            return jsonObject;
        } catch (JSONException e) {
            BPLogger.e(TAG, "createDocument - Error while creating JSON " + e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Example: an object with userAge 30 serialises to {"userAge":30}, which is 14 bytes in UTF-8.
     * Any exception yields null, so the caller can report an error.
     */
    private byte[] createContent(JSONObject jsonObject) {
        try {
            return jsonObject.toString().getBytes("UTF-8");
        } catch (Exception e) {
            BPLogger.w(TAG, "createContent - Impossible to transform JSON to byte " + e.toString());
            return null;
        }
    }

    /**
     * Builds the Bundle from the downloaded JSON. The .settings name, ignoring case, takes the
     * user branch, and every other name takes the device branch.
     */
    private Bundle saveContent(String content) {
        Bundle bundle = new Bundle();

        try {
            JSONObject jsonObject = new JSONObject(content);

            if (mCurrentDocumentName.equalsIgnoreCase(USER_DOCUMENT_NAME)) {
                // All four user fields are required ints; if any is missing or not numeric, the
                // whole result is null.
                bundle.putInt("userAge", jsonObject.getInt("userAge"));
                bundle.putInt("userHeight", jsonObject.getInt("userHeight"));
                bundle.putInt("userWeight", jsonObject.getInt("userWeight"));
                bundle.putInt("userGender", jsonObject.getInt("userGender"));
            } else {
                // device and serialNumber are required, while mac is optional for the Bundle.
                bundle.putString("device", jsonObject.getString("device"));
                try {
                    bundle.putString("mac", jsonObject.getString("mac"));
                } catch (Exception e) {
                }
                    // The serial number is stored globally before the Bundle is finished. It keeps
                    // the new value even if the timestamp step below throws and the method returns
                    // null.
                    Constants.FAVORITE_EVLARIA_SERIAL_NUMBER = jsonObject.getString("serialNumber");
                    bundle.putString("serialNumber", Constants.FAVORITE_EVLARIA_SERIAL_NUMBER);
                    BPLogger.d(TAG, "Save favorite device serial number");
                // Example: content without ShineTimestamp but with mac m1 takes the last sync time
                // stored locally for m1. If both keys are absent, getString("mac") throws and the
                // result is null.
                if (jsonObject.has("ShineTimestamp")) {
                    bundle.putLong("ShineTimestamp", jsonObject.getLong("ShineTimestamp"));
                } else {
                    bundle.putLong("ShineTimestamp", FavoriteDeviceManager.loadLastSync(mMainService.getApplicationContext(), jsonObject.getString("mac")));
                }
            }

            return bundle;
        } catch (Exception e) {
            BPLogger.e(TAG, "saveContent - Error while searching data from rawJSON " + e.toString());
            e.printStackTrace();
            return null;
        }
    }
}
