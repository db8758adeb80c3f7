/*
 * Runs one HTTP request per Session on a worker thread and reports the outcome through callbacks.
 * initParam stores the method, URL, parameters, result type and timeouts, and must run before
 * sendRequest. sendRequest then starts a thread whose run method checks the network, dispatches to
 * httpGet or httpPost, and finally hands sessionId to the SessionOverCallback. Each response body
 * is buffered whole. It is then either parsed as JSON and judged by its "status" field, or passed
 * on as raw bytes, and failures become AnhaoException kinds. The auth cookie is read from
 * ParameterManager at construction; a POST may capture a new one and save it back. close sets a
 * volatile flag that the worker polls, and seeing it ends the request without any callback.
 */
package com.jalmelin.anhaodoctor.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Process;
import android.text.TextUtils;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.Configuration;
import com.jalmelin.anhaodoctor.ParameterManager;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.exception.ExceptionType;
import com.jalmelin.anhaodoctor.utils.EncryptionUtils;
import com.jalmelin.anhaodoctor.utils.LogUtils;
import com.jalmelin.anhaodoctor.utils.SysUtils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles a single request. Fields set by initParam and sendRequest on the caller's
 * thread are read later by the worker thread started in sendRequest.
 */
class Session implements Runnable {
    private NetworkConnector.ActionType actionType;
    private SessionOverCallback sessionOverCallback;
    private long sessionId;
    /**
     * Volatile because close() writes it from another thread while the worker thread polls it
     * during the request.
     */
    private volatile boolean exitFlag = false;

    private int readTimeout;
    private int connectTimeout;
    private String requestMethod;
    private Map<String, String> params;
    private String serverUrl;
    /**
     * Holds the value of the anhao_user_auth cookie. It may start empty and be filled by initAuth
     * after a POST response.
     */
    private String cookie;
    private SessionCallback requestCallback;
    /**
     * Selects both URL building in initParam and response handling: JSON kinds are parsed and
     * status-checked, BYTE kinds are passed through raw.
     */
    private SessionFactory.RequestType type;
    private ParameterManager paramsManager;
    private AnhaoApplication app;

    public Session(long sessionId, SessionOverCallback callback) {
        this.sessionId = sessionId;
        this.sessionOverCallback = callback;

        app = AnhaoApplication.getApp();
        paramsManager = app.getParamManager();
        // The cookie is read once here, so a value saved by another session after this point is
        // not seen unless initAuth replaces it.
        cookie = paramsManager.getCookie();
    }

    /**
     * sending the request to server
     * 
     * @param callback
     *            a callback for getting by processing result
     */
    public void sendRequest(SessionCallback callback) {
        // Stored before the thread starts because run and the HTTP methods read it on the worker
        // thread. Each call starts a separate thread running run().
        this.requestCallback = callback;

        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * <p>
     * Overwrite the run of thread, generating a real request.
     */
    @Override
    public void run() {
        // With no network, no request is made and only noNetworkError is reported; the
        // session-over callback below still runs.
        if (SysUtils.isNetworkAvailable(app)) {
            // Lowers only the worker thread's priority so the request does not compete with the UI
            // thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // The timeouts are also sent as request headers under these names; the client's actual
            // timeouts are set separately in httpGet and httpPost. For example, connectTimeout
            // 15000 yields the header "http.connection.timeout: 15000".
            HashMap<String, String> headerParams = new HashMap<String, String>();
            headerParams.put("http.connection.timeout", connectTimeout + "");
            headerParams.put("http.socket.timeout", readTimeout + "");
            // The comparison is exact and case-sensitive, so any other method string, including
            // "get", goes to httpPost. requestMethod is null until initParam runs.
            if (requestMethod.equals("GET")) {
                // Only GET requests with a progress callback get onStart; httpPost never calls the
                // progress hooks.
                if (requestCallback instanceof SessionProgressCallback) {
                    ((SessionProgressCallback) requestCallback).onStart();
                }
                httpGet(headerParams);
            }
            else {
                httpPost(headerParams);
            }
        }
        else {
            requestCallback.noNetworkError();
        }
        // Reached after httpGet or httpPost return, including after a cancellation they swallow,
        // so the owner learns that this id is finished.
        sessionOverCallback.callback(sessionId);
    }

    /**
     * HTTP GET
     * 
     * @param headerParams
     *            request header parameters
     */
    protected void httpGet(HashMap<String, String> headerParams) {
        // A fresh client per request; its connection manager is shut down in the finally block
        // whatever the outcome.
        DefaultHttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), connectTimeout);
        HttpConnectionParams.setSoTimeout(client.getParams(), readTimeout);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // With null or empty params the query is empty and the URL ends in a bare "?".
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        // Form-encodes the pairs as UTF-8. For example, {q: "a b", n: "1"} becomes "q=a+b&n=1",
        // although map iteration order decides the pair order.
        String encodeValue = URLEncodedUtils.format(nvps, "utf-8");
        StringBuffer urlBuf = new StringBuffer();
        urlBuf.append(serverUrl);
        urlBuf.append("?");
        urlBuf.append(encodeValue);
        LogUtils.printLog(urlBuf.toString());
        HttpGet httpGet = new HttpGet(urlBuf.toString());
        if (headerParams != null) {
            for (Map.Entry<String, String> entry : headerParams.entrySet()) {
                httpGet.addHeader(entry.getKey(), entry.getValue());
            }
        }
        // Set unconditionally here, whereas httpPost adds the cookie only when it is non-empty.
        httpGet.setHeader("Cookie", "anhao_user_auth=" + cookie);

        BufferedInputStream in = null;
        BufferedWriter bout = null;
        boolean isBout = false;
        try {
            // Blocks until the response headers arrive or a timeout fires, so close() cannot
            // interrupt this call; the flag is checked only afterwards.
            HttpResponse response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();
            // skip throws IllegalStateException, which the last catch block swallows, so a
            // cancelled request delivers no data or error callback.
            if (exitFlag) {
                skip();
            }
            int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200 is turned into an IOException below, so the caller sees
            // IO_IO_ERROR rather than a status-specific error.
            if (statusCode == 200) {
                if (exitFlag) {
                    skip();
                }
                in = new BufferedInputStream(entity.getContent());
                // Reads in 1 KB chunks into memory, so the whole body is held at once, and
                // cancellation is checked after each chunk.
                byte[] buffer = new byte[1024];
                int LEN = 0;
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                while ((LEN = in.read(buffer)) != -1) {
                    bo.write(buffer, 0, LEN);
                    if (exitFlag) {
                        skip();
                    }
                }
                RequestResult requestResult = new RequestResult();
                byte[] bytes = bo.toByteArray();
                if (exitFlag) {
                    skip();
                }
                switch (type) {
                case JSON:
                case DIRECT_JSON:
                    // Decodes with the platform default charset, not the UTF-8 used for the query.
                    String json = new String(bytes);
                    LogUtils.printLog(json);
                    JSONObject object = new JSONObject(json);
                    // A missing or non-integer "status" throws JSONException, reported as
                    // NET_RESPONSE_DATA_ERROR.
                    int status = object.getInt("status");
                    // For GET only status 1 is success; every other value is an error unless an
                    // exception below applies.
                    if (status == 1) {
                        requestResult.json = object;
                    }
                    else if (status == 0) {
                        // Statuses 0 and 2 from the certification-view endpoint are handed to the
                        // caller as data, so that screen can inspect the status itself; on other
                        // URLs they become business errors carrying the server's "msg".
                        if (!serverUrl.endsWith("/docuser/updatecertificationview/")) {
                            String msg = object.getString("msg");
                            throw new AnhaoException(app, ExceptionType.NET_BUINESS_ERROR, msg);
                        }
                        else {
                            requestResult.json = object;
                        }
                    }
                    else if (status == 2) {
                        if (!serverUrl.endsWith("/docuser/updatecertificationview/")) {
                            String msg = object.getString("msg");
                            throw new AnhaoException(app, ExceptionType.NET_BUINESS_ERROR, msg);
                        }
                        else {
                            requestResult.json = object;
                        }
                    }
                    else {
                        // Any other status also uses "msg"; if that key is absent, getString
                        // throws JSONException and the error kind becomes NET_RESPONSE_DATA_ERROR
                        // instead.
                        String msg = object.getString("msg");
                        throw new AnhaoException(app, ExceptionType.NET_BUINESS_ERROR, msg);
                    }
                    break;
                // Byte requests skip all status checks; requestResult.json stays unset and the raw
                // body goes to the caller.
                case BYTE:
                case DIRECT_BYTE:
                    requestResult.bytes = bytes;
                    break;
                }
                if (exitFlag) {
                    skip();
                }
                // Progress callbacks receive onEnd in place of responseData, and onError in place
                // of responseError in the handlers below.
                if (requestCallback instanceof SessionProgressCallback) {
                    ((SessionProgressCallback) requestCallback).onEnd(requestResult);
                }
                else {
                    requestCallback.responseData(serverUrl, requestResult);
                }
            }
            else {
                throw new IOException("HTTP status " + statusCode);
            }
        }
        catch (ClientProtocolException e) {
            e.printStackTrace();
            AnhaoException exception = new AnhaoException(app, ExceptionType.NET_URL_ERROR);
            if (requestCallback instanceof SessionProgressCallback) {
                ((SessionProgressCallback) requestCallback).onError(exception);
            }
            else {
                requestCallback.responseError(exception);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            AnhaoException exception = new AnhaoException(app, ExceptionType.IO_IO_ERROR);
            if (requestCallback instanceof SessionProgressCallback) {
                ((SessionProgressCallback) requestCallback).onError(exception);
            }
            else {
                requestCallback.responseError(exception);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            AnhaoException exception = new AnhaoException(app, ExceptionType.NET_RESPONSE_DATA_ERROR);
            if (requestCallback instanceof SessionProgressCallback) {
                ((SessionProgressCallback) requestCallback).onError(exception);
            }
            else {
                requestCallback.responseError(exception);
            }
        }
        catch (AnhaoException e1) {
            e1.printStackTrace();
            // Rebuilds the exception with the same id and message, so business errors reach the
            // caller with the server's text.
            AnhaoException exception = new AnhaoException(app, e1.getExceptionId(), e1.getMessage());
            if (requestCallback instanceof SessionProgressCallback) {
                ((SessionProgressCallback) requestCallback).onError(exception);
            }
            else {
                requestCallback.responseError(exception);
            }
        }
        catch (IllegalStateException e) {
            // Thread should be closed
        }
        finally {
            // Runs on success, error and cancellation alike, releasing the connection before the
            // stream is closed.
            client.getConnectionManager().shutdown();
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (isBout) {
                try {
                    bout.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * HTTP POST
     * 
     * @param headerParams
     *            request header parameters
     */
    @SuppressWarnings("resource")
    protected void httpPost(HashMap<String, String> headerParams) {
        // Same per-request client and timeout setup as httpGet.
        DefaultHttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), connectTimeout);
        HttpConnectionParams.setSoTimeout(client.getParams(), readTimeout);
        HttpPost post = new HttpPost(serverUrl);
        if (headerParams != null) {
            for (Map.Entry<String, String> entry : headerParams.entrySet()) {
                // setHeader replaces any header of the same name, unlike the addHeader used in
                // httpGet.
                post.setHeader(entry.getKey(), entry.getValue());
            }
        }
        post.setHeader("charset", "UTF-8");
        post.setHeader("Connection", "keep-alive");
        
        // The cookie header is omitted until a cookie is known, which lets the response below
        // supply one.
        if(!TextUtils.isEmpty(cookie)) {
            post.setHeader("Cookie", "anhao_user_auth=" + cookie);
        }
        BufferedInputStream in = null;
        BufferedWriter bout = null;
        boolean isBout = false;
        try {
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            if (params != null && !params.isEmpty()) {
                // actionType decides the body layout. Null or empty params skip this switch,
                // leaving only the platform and version parts.
                switch (actionType) {
                case Common:
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        // In Common requests the "image" value is a file path. That file,
                        // recompressed if large, is sent as a part named "file". Every other value
                        // is URL-encoded text, so {name: "a b"} sends the part name="a+b".
                        if (entry.getKey().equals("image")) {
                            FileBody fb = new FileBody(new File(compressUploadImage(entry.getValue())), "binary/octet-stream");
                            entity.addPart("file", fb);
                        }
                        else {
                            StringBody result = new StringBody(URLEncoder.encode(entry.getValue(), "UTF-8"));
                            entity.addPart(entry.getKey(), result);
                        }
                    }
                    break;
                case PublishPost:
                    // These three action types send all params as a single JSON payload from
                    // createParameter, under a part named by the action's own field.
                    StringBody publish = new StringBody(createParameter(params));
                    entity.addPart(NetworkConnector.ActionType.PublishPost.action, publish);
                    break;
                case ReplyPost:
                    StringBody reply = new StringBody(createParameter(params));
                    entity.addPart(NetworkConnector.ActionType.ReplyPost.action, reply);
                    break;
                case RegisteOrLogin:
                    StringBody registeOrLogin = new StringBody(createParameter(params));
                    entity.addPart(NetworkConnector.ActionType.RegisteOrLogin.action, registeOrLogin);
                    break;
                // Information adds no part from params here, so only platform and version are
                // sent.
                case Information:
                    
                    break;
                }
            }
            // Added to every POST after the action-specific parts, whatever the action type.
            StringBody platform = new StringBody("android");
            entity.addPart("platform", platform);
            StringBody version = new StringBody(SysUtils.getAppVersion());
            entity.addPart("version", version);
            post.setEntity(entity);

            HttpResponse response = client.execute(post);
            HttpEntity httpEntity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();
            if (exitFlag) {
                skip();
            }
            if (statusCode == 200) {
                in = new BufferedInputStream(httpEntity.getContent());
                byte[] buffer = new byte[1024];
                int LEN = 0;
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                while ((LEN = in.read(buffer)) != -1) {
                    bo.write(buffer, 0, LEN);
                    if (exitFlag) {
                        skip();
                    }
                }
                RequestResult requestResult = new RequestResult();
                byte[] bytes = bo.toByteArray();
                switch (type) {
                case JSON:
                case DIRECT_JSON:
                    // Only while no cookie is known, the first Set-Cookie header mentioning
                    // anhao_user_auth is parsed and saved. This happens before the status check,
                    // so even an error response can set the cookie.
                    if(TextUtils.isEmpty(cookie)) {
                        Header[] headers = response.getHeaders("Set-Cookie");
                        for (Header header : headers) {
                            String val = header.getValue();
                            if (val.contains("anhao_user_auth")) {
                                initAuth(val);

                                break;
                            }
                        }
                    }
                    String json = new String(bytes);
                    JSONObject object = new JSONObject(json);
                    int status = object.getInt("status");
                    // POST status rules differ from GET: 0 is an error except from the
                    // review-status endpoint, -1 is always an error, -10 triggers validateError,
                    // and any other value counts as success.
                    if (status == 0) {
                        if (!serverUrl.endsWith("/docuser/reviewstatus/")) {
                            String msg = object.getString("msg");
                            throw new AnhaoException(app, ExceptionType.NET_BUINESS_ERROR, msg);
                        }
                        else {
                            requestResult.json = object;
                        }
                    }
                    else if(status == -1) {
                        String msg = object.getString("msg");
                        throw new AnhaoException(app, ExceptionType.NET_BUINESS_ERROR, msg);
                    }
                    else if(status == -10) {
                        // Returns without calling responseData; the finally block still shuts down
                        // the client and closes the stream.
                        requestCallback.validateError();
                        return;
                    }
                    else {
                        requestResult.json = object;
                    }
                    
                    // Reached only for statuses that did not throw or return above.
                    LogUtils.printLog(object.toString());
                    break;
                case BYTE:
                case DIRECT_BYTE:
                    requestResult.bytes = bytes;
                    break;
                }

                if (exitFlag) {
                    skip();
                }
                // Unlike httpGet, progress callbacks get no special handling here; responseData is
                // used for every successful POST.
                requestCallback.responseData(serverUrl, requestResult);
            }
            else {
                throw new IOException("HTTP status " + statusCode);
            }
        }
        catch (ClientProtocolException e) {
            e.printStackTrace();
            // Same error mapping as httpGet, but always through responseError.
            requestCallback.responseError(new AnhaoException(app, ExceptionType.NET_URL_ERROR));
        }
        catch (IOException e) {
            e.printStackTrace();
            requestCallback.responseError(new AnhaoException(app, ExceptionType.IO_IO_ERROR));
        }
        catch (JSONException e) {
            e.printStackTrace();
            requestCallback.responseError(new AnhaoException(app, ExceptionType.NET_RESPONSE_DATA_ERROR));
        }
        catch (AnhaoException e1) {
            e1.printStackTrace();
            AnhaoException exception = new AnhaoException(app, e1.getExceptionId(), e1.getMessage());
            requestCallback.responseError(exception);
        }
        catch (IllegalStateException e) {
            // Thread should be closed
            e.printStackTrace();
        }
        finally {
            client.getConnectionManager().shutdown();
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (isBout) {
                try {
                    bout.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Unwinds from any point in the reading code by throwing an unchecked exception, which the
     * IllegalStateException handlers in httpGet and httpPost catch without reporting.
     */
    private void skip() throws IllegalStateException {
        throw new IllegalStateException();
    }

    private void initAuth(String value) {
        // For example, "anhao_user_auth=abc; path=/; HttpOnly" splits into three segments. The
        // first matches, so cookie becomes "abc" and is saved for sessions created later. A
        // segment without '=' gives indexOf -1, so the whole segment is kept.
        String[] strings = value.split("; ");
        for (String string : strings) {
            if(string.startsWith("anhao_user_auth")) {
                cookie = string.substring(string.indexOf('=') + 1);
                paramsManager.saveCookie(cookie);
                break;
            }
        }
    }

    /**
     * Create the real parameter when doing HTTP POST
     * 
     * @param params
     *            back side getting parameter
     * @return Real data of HTTP POST
     * @throws java.io.UnsupportedEncodingException
     *             returning wrong when make parameter
     * @throws JSONException
     *             handling json exception
     */
    private String createParameter(Map<String, String> params) throws UnsupportedEncodingException, JSONException {
        // Each value is URL-encoded before being put into the JSON, so {title: "a b"} becomes
        // {"title":"a+b"}. Key order follows the JSONObject, not the map.
        Set<Map.Entry<String, String>> set = params.entrySet();
        JSONObject object = new JSONObject();
        for (Map.Entry<String, String> entry : set) {
            object.put(entry.getKey(), URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        String result = object.toString();
        LogUtils.printLog(serverUrl);
        LogUtils.printLog(result);
        // All four listed action types get the same 3DES encoding; any other type would return the
        // plain JSON. The payload is logged both before and after encoding.
        if (actionType == NetworkConnector.ActionType.PublishPost) {
            result = EncryptionUtils.threeDESEncode(result);
        }
        else if (actionType == NetworkConnector.ActionType.ReplyPost) {
            result = EncryptionUtils.threeDESEncode(result);
        }
        else if (actionType == NetworkConnector.ActionType.RegisteOrLogin) {
            result = EncryptionUtils.threeDESEncode(result);
        }
        else if (actionType == NetworkConnector.ActionType.Information) {
            result = EncryptionUtils.threeDESEncode(result);
        }
        LogUtils.printLog(result);
        return result;
    }

    /**
     * The session id
     * 
     * @return session id
     */
    public long getSessionId() {
        return sessionId;
    }

    /**
     * Setting session id.
     * 
     * @param sessionId
     *            The session id
     */
    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Must run before sendRequest, because run and the HTTP methods read these fields.
     */
    public void initParam(NetworkConnector.ActionType actionType, Configuration config, String method, String url, Map<String, String> params,
            SessionFactory.RequestType type) {
        this.actionType = actionType;
        switch (type) {
        case DIRECT_JSON:
        case DIRECT_BYTE:
            // Direct types take url as the complete address.
            this.serverUrl = url;
            break;
        default:
            this.serverUrl = config.serverUrl + ":" + config.port + url;
            break;
        }

        this.requestMethod = method;
        // The map is kept by reference and is read later on the worker thread.
        this.params = params;
        this.type = type;
        this.connectTimeout = config.connectTimeout;
        this.readTimeout = config.readTimeout;
    }

    /**
     * Notifying the thread that it should be closed
     */
    public void close() {
        // Only sets the flag, which takes effect at the worker's next check; a blocking execute or
        // read continues until it returns or times out.
        exitFlag = true;
    }

    /**
     * Returns the path of the file to upload. That is the original path when the file is at most
     * 500 KB or recompression fails, and otherwise a new JPEG in the app cache directory.
     */
    public String compressUploadImage(String path) {
        File tempFile = new File(path);
        // Integer division: a 512999-byte file gives 500 and is left unchanged, while 513024 bytes
        // gives 501 and is recompressed.
        long size = tempFile.length() / 1024;

        // Only files larger than 500 KB are downscaled and recompressed
        if (size > 500) {
            ByteArrayOutputStream baos = null;
            FileOutputStream fos = null;
            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // A bounds-only decode fills outHeight and outWidth without allocating pixel
                // memory.
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opt);
                int srcHeight = opt.outHeight;
                int srcWidth = opt.outWidth;
                int inSampleSize = 1;
                // The sample size is the smaller of the rounded height/800 and width/480 ratios.
                // For example, 3264x2448 gives round(4.08)=4 and round(5.1)=5, so 4. For 900x200
                // it gives 1 and round(0.42)=0, so 0, which BitmapFactory treats like 1.
                if (srcHeight > 800 || srcWidth > 480) {
                    float hh = (float) srcHeight / 800;
                    float ww = (float) srcWidth / 480;
                    int hSize = Math.round(hh);
                    int wSize = Math.round(ww);
                    inSampleSize = hSize < wSize ? hSize : wSize;
                }
                opt.inSampleSize = inSampleSize;
                opt.inJustDecodeBounds = false;

                Bitmap bitmap = BitmapFactory.decodeFile(path, opt);
                baos = new ByteArrayOutputStream();
                // Starts at quality 90 and drops by 10 until the output is at most 500 KB. After
                // the attempt at quality 0 the loop stops even if the output is still larger.
                int quality = 90;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                while (baos.toByteArray().length / 1024 > 500 && quality > 0) {
                    baos.reset();
                    quality -= 10;
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                }
                // The name uses the current time in milliseconds, so each call writes a new file
                // directly under the cache directory.
                File file = new File(app.getCacheDir().getPath() + File.separator + "upload" + System.currentTimeMillis());
                tempFile = file;
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                if (!file.exists()) {
                    file.createNewFile();
                }
                fos = new FileOutputStream(file);
                fos.write(baos.toByteArray());
                fos.flush();
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                tempFile = new File(path);
            }
            catch (IOException e) {
                e.printStackTrace();
                tempFile = new File(path);
            }
            finally {
                try {
                    if (baos != null) {
                        baos.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return tempFile.getPath();
    }
}
