/*
 * Sends GET, POST and PUT requests to a JSON web service whose replies carry Message, Code and
 * Data fields, and turns each reply into a RestResultValues. Every public method follows the same
 * path: install a JVM-wide uncaught-exception handler, draw a number from the shared identity
 * counter for logging, acquire one of three permits from the static semaphore, build a fresh
 * DefaultHttpClient with 30-second timeouts, and execute. On status 200, the body goes through
 * convertStreamToString and the JSON parser. Data is filled only when Code passes that method's
 * check, and the permit is released in every finally block. Callers get null when the status is
 * not 200, the body entity is absent, or a failure happens before the result object exists.
 */
package tv.allevik.omnideo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.concurrent.Semaphore;

import logger.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * One instance is shared through getInstance, but the semaphore is static, so the three-request
 * limit applies to all callers together.
 */
public class RESTClient {

    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static RESTClient theInstance;
    private final String TAG = "RESTClient";
    /**
     * 30 * 1000 = 30000 milliseconds, used by every method as both the connect timeout and the
     * socket read timeout.
     */
    private final int connectionTimeoutDuration = 30 * 1000;
    /**
     * Three permits with non-fair ordering, so a waiting caller may be overtaken by a later one.
     * Each request method acquires a permit before building its client and releases one in
     * finally, so a fourth caller blocks in acquire until a running request finishes.
     */
    private static Semaphore locker = new Semaphore(3, false);
    /**
     * Upper bound for currentIdentity; getNextIdentity wraps the counter once it is exceeded.
     */
    private final int maxIdentity = 10000000;
    /**
     * Last number handed out by getNextIdentity; getIdentity reads it without taking the lock.
     */
    private int currentIdentity = 0;

    private RESTClient() {

    }

    /**
     * Lazily creates the single instance on first use and returns the same object afterwards.
     */
    public static RESTClient getInstance() {
        if (theInstance == null) {
            theInstance = new RESTClient();
        }

        return theInstance;
    }

    /**
     * Synchronized so that concurrent requests each increment the counter once and get distinct
     * numbers. The check is strictly greater-than, so at 10000000 the call returns 10000001. The
     * next call sees 10000001 > 10000000, resets to 0, and the pre-increment returns 1.
     */
    private synchronized int getNextIdentity() {

        if (currentIdentity > maxIdentity) {
            currentIdentity = 0;
        }

        return ++currentIdentity;
    }

    /**
     * Returns the most recently issued number, not one tied to the caller, so when requests
     * overlap the release log may show another request's number; only doGetData keeps its own
     * number in a local for that log.
     */
    private int getIdentity() {
        return currentIdentity;
    }

    /**
     * Reads the stream line by line and appends "\n" after every line, including the last, so any
     * line ending becomes "\n" and a trailing newline is added. If an exception is thrown part
     * way, the text gathered so far is returned, possibly empty.
     */
    private String convertStreamToString(java.io.InputStream is) {
        // No charset is given to InputStreamReader, so the bytes are decoded with the platform
        // default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            line = reader.readLine();
            while (line != null) {
                sb.append(line + "\n");
                line = reader.readLine();
            }
            reader.close();
        } catch (IOException e) {
            Log.e(TAG, "[convertStreamToString] IOException: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "[convertStreamToString] Exception: " + e.getMessage());
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * Unlike the other request methods, this one declares Exception and lets socket and connect
     * timeouts reach the caller. Other failures are logged and swallowed, so the caller sees null
     * or a partly filled result.
     */
    public <T> RestResultValues<T> doGetData(String uri, Class<T> classType) throws Exception {

        RestResultValues<T> result = null;
        HttpResponse response;

        // Replaces the JVM-wide default handler on every call, and each request method installs
        // its own equivalent. The handler releases one permit whenever any thread dies from an
        // uncaught exception, not only threads running this method.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {

                locker.release();

                Log.d(TAG, "[doGetData] uncaughtException --> thread: " + thread.getId() + ", " + ex.getMessage());
                ex.printStackTrace();
            }
        });

        // Set unique identity to track thread locking.
        int threadIdentity = getNextIdentity();

        try {

            // Logged before acquire, so a caller stuck waiting for a permit still shows up in the
            // log with its number and URI.
            Log.d(TAG, String.format("[doGetData] %d - acquiring locker. %s", threadIdentity, uri));
            // Blocks until one of the three permits is free; the matching release is in the
            // finally block below.
            locker.acquire();

            Log.d(TAG, "[doGetData] acquired locker");
            // Sets the JVM-wide http.keepAlive system property to false on every call; it is
            // process-wide state, not a setting of the client built on the next line.
            System.setProperty("http.keepAlive", "false");
            // A new client per request, so no connections or settings carry over between calls.
            HttpClient httpClient = new DefaultHttpClient();
            HttpParams params = httpClient.getParams();
            // Both the connect timeout and the read timeout are 30000 ms; exceeding the read
            // timeout raises SocketTimeoutException, which this method rethrows.
            HttpConnectionParams.setConnectionTimeout(params, connectionTimeoutDuration);
            HttpConnectionParams.setSoTimeout(params, connectionTimeoutDuration);
            HttpGet httpGet = new HttpGet(uri);
            response = httpClient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            // Only exactly 200 is parsed; any other status, including other 2xx codes, leaves
            // result null.
            if (statusCode == 200) {

                HttpEntity entity = response.getEntity();

                if (entity != null) {

                    // The whole body is buffered into a string before parsing, and the stream is
                    // closed once it has been read.
                    InputStream content = entity.getContent();
                    String responseData = convertStreamToString(content);
                    content.close();
                    JsonParser parser = new JsonParser();
                    // getAsJsonObject below throws IllegalStateException if the top-level JSON is
                    // not an object; the generic catch logs it and null is returned.
                    JsonElement resultJson = parser.parse(responseData);
                    // Result is assigned before Message and Code are read. If either key is
                    // missing, get returns null and the following getAs call throws, so the caller
                    // receives this object with only the fields set before the failure.
                    result = new RestResultValues<>();
                    result.Message = resultJson.getAsJsonObject().get("Message").getAsString();
                    result.Code = resultJson.getAsJsonObject().get("Code").getAsInt();

                    // When Code is 0 or greater than 0, the web service means passing.
                    if (result.Code >= 0) {

                        // A JSON null Data is skipped. A missing Data key makes get return Java
                        // null, which is not a JsonNull instance, so it passes this check; Gson
                        // returns null for a null element, and Data stays null either way.
                        if (!(resultJson.getAsJsonObject().get("Data") instanceof com.google.gson.JsonNull)) {
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            // The pattern applies to every Date field in the payload:
                            // month-day-year, 24-hour time, then a numeric zone offset for Z.
                            // Strings in any other layout make fromJson throw, and the generic
                            // catch swallows that.
                            gsonBuilder.setDateFormat("MM-dd-yyyy HH:mm:ss Z");
                            Gson gson = gsonBuilder.create();
                            // Deserializes into the concrete Class<T>, so generic payloads such as
                            // lists lose their element type here; the Type-based methods handle
                            // those.
                            result.Data = gson.fromJson(resultJson.getAsJsonObject().get("Data"),
                                    classType);
                        }
                    }

                }
            }
        } catch (SocketTimeoutException ex) {
            // Logged and rethrown; the finally block still runs first, so the permit is released
            // before the exception reaches the caller.
            Log.e(TAG, "[doGetData] SocketTimeoutException:: " + ex.getMessage());
            throw ex;
        } catch (org.apache.http.conn.ConnectTimeoutException ex) {
            Log.e(TAG, "[doGetData] SocketTimeoutException:: " + ex.getMessage());
            throw ex;
        } catch (ClientProtocolException cpe) {
            // Protocol errors are swallowed, and result stays null unless it was already built.
            Log.e(TAG, "[doGetData] ClientProtocolException:: " + cpe.toString());
            cpe.printStackTrace();
        } catch (IOException io) {
            Log.e(TAG, "[doGetData] IOException:: " + io.toString());
            io.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "[doGetData] Exception:: " + e.toString());
            e.printStackTrace();
        } finally {
            // Runs on every exit path, including rethrown timeouts, so each acquire is paired with
            // a release.
            locker.release();
            Log.d(TAG, String.format("[doGetData] %d - release locker.", threadIdentity));
        }

        return result;
    }

    /**
     * Takes a reflective Type, so callers can pass a generic type such as a parameterized list;
     * Gson's result is assigned to T without a runtime check. The request body is sent as UTF-8
     * JSON.
     */
    public <T> RestResultValues<T> doPostDataWithType(String uri, String postString, Type classType) {

        RestResultValues<T> result = null;

        HttpResponse response;

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {

                locker.release();

                Log.d(TAG, "[doGetDataWithType] uncaughtException --> thread: " + thread.getId() + ", " + ex.getMessage());
                ex.printStackTrace();
            }
        });

        try {

            // The number from getNextIdentity is used only in this log line and is not kept, so
            // the release log reads the shared counter instead.
            Log.d(TAG, String.format("[doGetDataWithType] %d - acquiring locker. %s", getNextIdentity(), uri));
            locker.acquire();

            Log.d(TAG, "[doGetDataWithType] acquired locker");
            System.setProperty("http.keepAlive", "false");
            HttpClient client = new DefaultHttpClient();
            HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, connectionTimeoutDuration); //Timeout Limit
            HttpConnectionParams.setSoTimeout(params, connectionTimeoutDuration);
            HttpPost httpPost = new HttpPost(uri);
            // The body string is encoded as UTF-8 regardless of the platform default.
            StringEntity entity = new StringEntity(postString, HTTP.UTF_8);
            // Accept-Encoding identity asks the server not to compress the reply, so
            // convertStreamToString can read the raw stream as text.
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json; charset=utf-8");
            httpPost.setHeader("Accept-Encoding", "identity");
            // Content type is set both as a request header and on the entity.
            entity.setContentType("application/json");

            httpPost.setEntity(entity);

            response = client.execute(httpPost);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            if (statusCode == 200) {

                HttpEntity resEntity = response.getEntity();

                if (resEntity != null) {

                    InputStream content = resEntity.getContent();
                    String responseData = convertStreamToString(content);
                    content.close();
                    JsonParser parser = new JsonParser();
                    JsonElement resultJson = parser.parse(responseData);
                    result = new RestResultValues<>();
                    result.Message = resultJson.getAsJsonObject().get("Message").getAsString();
                    result.Code = resultJson.getAsJsonObject().get("Code").getAsInt();

                    // When Code is 0 or greater than 0, the web service means passing.
                    if (result.Code >= 0) {
                        if (!(resultJson.getAsJsonObject().get("Data") instanceof com.google.gson.JsonNull)) {
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            gsonBuilder.setDateFormat("MM-dd-yyyy HH:mm:ss Z");
                            Gson gson = gsonBuilder.create();
                            // The Type overload of fromJson lets a generic type argument survive
                            // deserialization, unlike the Class-based overload in doGetData.
                            result.Data = gson.fromJson(resultJson.getAsJsonObject().get("Data"),
                                    classType);
                        }
                    }

                }
            }
        } catch (ClientProtocolException cpe) {
            Log.e(TAG, "[doGetData] ClientProtocolException:: " + cpe.toString());
            cpe.printStackTrace();
        } catch (IOException io) {
            Log.e(TAG, "[doGetData] IOException:: " + io.toString());
            io.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "[doGetData] Exception:: " + e.toString());
            e.printStackTrace();
        } finally {
            locker.release();
            Log.d(TAG, String.format("[doGetDataWithType] %d - release locker.", getIdentity()));
        }

        return result;
    }

    /**
     * Same flow as doGetData, but with a reflective Type for generic payloads. It does not rethrow
     * timeouts: they fall into the IOException clause and are logged, and the caller gets null or
     * a partial result.
     */
    public <T> RestResultValues<T> doGetDataWithType(String uri, Type classType) {

        RestResultValues<T> result = null;

        HttpResponse response;

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {

                locker.release();

                Log.d(TAG, "[doGetDataWithType] uncaughtException --> thread: " + thread.getId() + ", " + ex.getMessage());
                ex.printStackTrace();
            }
        });

        try {

            Log.d(TAG, String.format("[doGetDataWithType] %d - acquiring locker. %s", getNextIdentity(), uri));
            locker.acquire();

            Log.d(TAG, "[doGetDataWithType] acquired locker");
            System.setProperty("http.keepAlive", "false");
            HttpClient httpClient = new DefaultHttpClient();
            HttpParams params = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, connectionTimeoutDuration); //Timeout Limit
            HttpConnectionParams.setSoTimeout(params, connectionTimeoutDuration);
            HttpGet httpGet = new HttpGet(uri);
            response = httpClient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            if (statusCode == 200) {

                HttpEntity entity = response.getEntity();

                if (entity != null) {

                    InputStream content = entity.getContent();
                    String responseData = convertStreamToString(content);
                    content.close();
                    JsonParser parser = new JsonParser();
                    JsonElement resultJson = parser.parse(responseData);
                    result = new RestResultValues<>();
                    result.Message = resultJson.getAsJsonObject().get("Message").getAsString();
                    result.Code = resultJson.getAsJsonObject().get("Code").getAsInt();

                    // When Code is 0 or greater than 0, the web service means passing.
                    if (result.Code >= 0) {
                        if (!(resultJson.getAsJsonObject().get("Data") instanceof com.google.gson.JsonNull)) {
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            gsonBuilder.setDateFormat("MM-dd-yyyy HH:mm:ss Z");
                            Gson gson = gsonBuilder.create();
                            result.Data = gson.fromJson(resultJson.getAsJsonObject().get("Data"),
                                    classType);
                        }
                    }

                }
            }
        } catch (ClientProtocolException cpe) {
            Log.e(TAG, "[doGetData] ClientProtocolException:: " + cpe.toString());
            cpe.printStackTrace();
        } catch (IOException io) {
            Log.e(TAG, "[doGetData] IOException:: " + io.toString());
            io.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "[doGetData] Exception:: " + e.toString());
            e.printStackTrace();
        } finally {
            locker.release();
            Log.d(TAG, String.format("[doGetDataWithType] %d - release locker.", getIdentity()));
        }

        return result;
    }

    /**
     * Returns Data as a raw string instead of deserializing it. A JSON number or boolean comes
     * back as its text form; an object or array makes getAsString throw, which is caught, so the
     * caller gets Message and Code with Data left null.
     */
    public RestResultValues<String> doGetStringData(String uri) {

        RestResultValues<String> result = null;

        HttpResponse response;

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {

                locker.release();

                Log.d(TAG, "[doGetStringData] uncaughtException --> thread: " + thread.getId() + ", " + ex.getMessage());
                ex.printStackTrace();
            }
        });

        try {

            // As in the other methods, the identity appears only in this log line.
            Log.d(TAG, String.format("[doGetStringData] %d - acquiring locker. %s", getNextIdentity(), uri));
            locker.acquire();

            Log.d(TAG, "[doGetStringData] acquired locker");
            System.setProperty("http.keepAlive", "false");
            HttpClient httpClient = new DefaultHttpClient();
            HttpParams params = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, connectionTimeoutDuration); //Timeout Limit
            HttpConnectionParams.setSoTimeout(params, connectionTimeoutDuration);
            HttpGet httpGet = new HttpGet(uri);
            response = httpClient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            if (statusCode == 200) {

                HttpEntity entity = response.getEntity();

                if (entity != null) {

                    InputStream content = entity.getContent();
                    String responseData = convertStreamToString(content);
                    content.close();
                    JsonParser parser = new JsonParser();
                    JsonElement resultJson = parser.parse(responseData);
                    result = new RestResultValues<>();
                    result.Message = resultJson.getAsJsonObject().get("Message").getAsString();
                    result.Code = resultJson.getAsJsonObject().get("Code").getAsInt();

                    // When Code is 0 or greater than 0, the web service means passing.
                    if (result.Code >= 0) {

                        if (!(resultJson.getAsJsonObject().get("Data") instanceof com.google.gson.JsonNull)) {
                            // Read directly from the parsed element; no Gson instance or date
                            // format is involved.
                            result.Data = resultJson.getAsJsonObject().get("Data").getAsString();
                        }
                    }

                }
            }
        } catch (ClientProtocolException cpe) {
            Log.e(TAG, "[doGetStringData] ClientProtocolException:: " + cpe.toString());
            cpe.printStackTrace();
        } catch (IOException io) {
            Log.e(TAG, "[doGetStringData] IOException:: " + io.toString());
            io.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "[doGetStringData] Exception:: " + e.toString());
            e.printStackTrace();
        } finally {
            locker.release();
            Log.d(TAG, String.format("[doGetStringData] %d - release locker.", getIdentity()));
        }

        return result;
    }

    /**
     * POST counterpart of doGetData with a concrete Class<T>. A single catch clause handles every
     * failure, so timeouts are swallowed here too.
     */
    public <T> RestResultValues<T> doPostData(String uri, String postString, Class<T> classType) {

        RestResultValues<T> result = null;

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {

                locker.release();

                Log.d(TAG, "[doPostData] uncaughtException --> thread: " + thread.getId() + ", " + ex.getMessage());
                ex.printStackTrace();
            }
        });

        try {

            // The identity is drawn before acquire, so the log shows the order of arrival, not the
            // order of service.
            Log.d(TAG, String.format("[doPostData] %d - acquiring locker. %s", getNextIdentity(), uri));
            locker.acquire();

            Log.d(TAG, "[doPostData] acquired locker");
            System.setProperty("http.keepAlive", "false");
            HttpClient client = new DefaultHttpClient();
            HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, connectionTimeoutDuration); //Timeout Limit
            HttpConnectionParams.setSoTimeout(params, connectionTimeoutDuration);
            HttpPost httpPost = new HttpPost(uri);
            // Encodes the body as UTF-8 and sends the same JSON headers as doPostDataWithType.
            StringEntity entity = new StringEntity(postString, HTTP.UTF_8);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json; charset=utf-8");
            httpPost.setHeader("Accept-Encoding", "identity");
            entity.setContentType("application/json");

            httpPost.setEntity(entity);

            HttpResponse response = client.execute(httpPost);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            if (statusCode == 200) {

                HttpEntity resEntity = response.getEntity();

                if (resEntity != null) {

                    InputStream content = resEntity.getContent();
                    String responseData = convertStreamToString(content);
                    content.close();
                    // The complete reply body is written to the info log before parsing.
                    Log.i(TAG, "[doPostData] Result: " + responseData);
                    JsonParser parser = new JsonParser();
                    JsonElement resultJson = parser.parse(responseData);
                    result = new RestResultValues<>();
                    result.Message = resultJson.getAsJsonObject().get("Message").getAsString();
                    result.Code = resultJson.getAsJsonObject().get("Code").getAsInt();

                    // When Code is 0 or greater than 0, the web service means passing.
                    if (result.Code >= 0) {
                        if (!(resultJson.getAsJsonObject().get("Data") instanceof com.google.gson.JsonNull)) {
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            gsonBuilder.setDateFormat("MM-dd-yyyy HH:mm:ss Z");
                            Gson gson = gsonBuilder.create();
                            result.Data = gson.fromJson(resultJson.getAsJsonObject().get("Data"),
                                    classType);
                        }
                    }

                }
            }
        } catch (Exception e) {
            Log.e(TAG, "[doPostData] Exception:: " + e.toString());
            e.printStackTrace();
        } finally {
            locker.release();
            Log.d(TAG, String.format("[doPostData] %d - release locker.", getIdentity()));
        }

        return result;
    }

    /**
     * Stricter than the other methods: Data is filled only when Code is exactly 0. For example,
     * Code 1 returns Message and Code with Data null, where doGetStringData would also fill Data.
     */
    public RestResultValues<String> doPostDataReturnString(String uri, String postString) {

        RestResultValues<String> result = null;

        HttpResponse response;

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {

                locker.release();

                Log.d(TAG, "[doPostDataReturnString] uncaughtException --> thread: " + thread.getId() + ", " + ex.getMessage());
                ex.printStackTrace();
            }
        });

        try {

            Log.d(TAG, String.format("[doPostDataReturnString] %d - acquiring locker. %s", getNextIdentity(), uri));
            locker.acquire();

            Log.d(TAG, "[doPostDataReturnString] acquired locker");
            System.setProperty("http.keepAlive", "false");
            HttpClient client = new DefaultHttpClient();
            HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, connectionTimeoutDuration); //Timeout Limit
            HttpConnectionParams.setSoTimeout(params, connectionTimeoutDuration);
            HttpPost httpPost = new HttpPost(uri);
            StringEntity entity = new StringEntity(postString, HTTP.UTF_8);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json; charset=utf-8");
            httpPost.setHeader("Accept-Encoding", "identity");
            entity.setContentType("application/json");

            httpPost.setEntity(entity);

            // Executes under the permit acquired above; everything through parsing stays inside
            // the permit until finally.
            response = client.execute(httpPost);

            StatusLine statusLine = response.getStatusLine();

            int statusCode = statusLine.getStatusCode();

            if (statusCode == 200) {

                HttpEntity resEntity = response.getEntity();

                if (resEntity != null) {

                    InputStream content = resEntity.getContent();
                    String responseData = convertStreamToString(content);
                    content.close();
                    JsonParser parser = new JsonParser();
                    JsonElement resultJson = parser.parse(responseData);
                    result = new RestResultValues<>();
                    result.Message = resultJson.getAsJsonObject().get("Message").getAsString();
                    result.Code = resultJson.getAsJsonObject().get("Code").getAsInt();

                    // Data is only read when Code is exactly 0.
                    if (result.Code == 0) {
                        if (!(resultJson.getAsJsonObject().get("Data") instanceof com.google.gson.JsonNull)) {
                            // A non-primitive Data value makes getAsString throw; the catch below
                            // logs it and the partly filled result is returned.
                            result.Data = resultJson.getAsJsonObject().get("Data").getAsString();
                        }
                    }

                }
            }
        } catch (Exception e) {
            Log.e(TAG, "[doPostDataReturnString] Exception:: " + e.toString());
            e.printStackTrace();
        } finally {
            locker.release();
            Log.d(TAG, String.format("[doPostDataReturnString] %d - release locker.", getIdentity()));
        }

        return result;
    }

    /**
     * Sends a PUT with no request body, so the Content-Type header describes no payload; the reply
     * is handled exactly as in doGetData, without rethrowing timeouts.
     */
    public <T> RestResultValues<T> doPutData(String uri, Class<T> classType) {

        RestResultValues<T> result = null;

        HttpResponse response;

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {

                locker.release();

                Log.d(TAG, "[doPutData] uncaughtException --> thread: " + thread.getId() + ", " + ex.getMessage());
                ex.printStackTrace();
            }
        });

        try {

            Log.d(TAG, String.format("[doPutData] %d - acquiring locker. %s", getNextIdentity(), uri));
            locker.acquire();

            Log.d(TAG, "[doPutData] acquired locker");
            System.setProperty("http.keepAlive", "false");
            HttpClient httpClient = new DefaultHttpClient();
            HttpParams params = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, connectionTimeoutDuration); //Timeout Limit
            HttpConnectionParams.setSoTimeout(params, connectionTimeoutDuration);
            HttpPut httpPut = new HttpPut(uri);
            // addHeader appends rather than replaces, so each call adds one Accept header.
            httpPut.addHeader("Accept", "*/*");
            // This overload sends a Content-Type header even though no entity is attached.
            httpPut.addHeader("Content-Type", "application/json");
            response = httpClient.execute(httpPut);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            if (statusCode == 200) {

                HttpEntity entity = response.getEntity();

                if (entity != null) {

                    InputStream content = entity.getContent();
                    String responseData = convertStreamToString(content);
                    content.close();
                    JsonParser parser = new JsonParser();
                    JsonElement resultJson = parser.parse(responseData);
                    result = new RestResultValues<>();
                    result.Message = resultJson.getAsJsonObject().get("Message").getAsString();
                    result.Code = resultJson.getAsJsonObject().get("Code").getAsInt();

                    // When Code is 0 or greater than 0, the web service means passing.
                    if (result.Code >= 0) {

                        if (!(resultJson.getAsJsonObject().get("Data") instanceof com.google.gson.JsonNull)) {
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            gsonBuilder.setDateFormat("MM-dd-yyyy HH:mm:ss Z");
                            Gson gson = gsonBuilder.create();
                            result.Data = gson.fromJson(resultJson.getAsJsonObject().get("Data"),
                                    classType);
                        }
                    }

                }
            }
        } catch (ClientProtocolException cpe) {
            Log.e(TAG, "[doPutData] ClientProtocolException:: " + cpe.toString());
            cpe.printStackTrace();
        } catch (IOException io) {
            Log.e(TAG, "[doPutData] IOException:: " + io.toString());
            io.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "[doPutData] Exception:: " + e.toString());
            e.printStackTrace();
        } finally {
            locker.release();
            Log.d(TAG, String.format("[doPutData] %d - release locker.", getIdentity()));
        }

        return result;
    }

    /**
     * PUT with a JSON body. Unlike the POST methods, it sets Content-Type through a header only,
     * with no charset parameter and no Accept-Encoding header, and the entity keeps its own
     * default content type. The body itself is still encoded as UTF-8.
     */
    public <T> RestResultValues<T> doPutData(String uri, String postString, Class<T> classType) {

        RestResultValues<T> result = null;

        HttpResponse response;

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {

                locker.release();

                Log.d(TAG, "[doPutData] uncaughtException --> thread: " + thread.getId() + ", " + ex.getMessage());
                ex.printStackTrace();
            }
        });

        try {

            Log.d(TAG, String.format("[doPutData] %d - acquiring locker. %s", getNextIdentity(), uri));
            locker.acquire();

            Log.d(TAG, "[doPutData] acquired locker");
            System.setProperty("http.keepAlive", "false");
            HttpClient client = new DefaultHttpClient();
            HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, connectionTimeoutDuration); //Timeout Limit
            HttpConnectionParams.setSoTimeout(params, connectionTimeoutDuration);
            HttpPut httpPut = new HttpPut(uri);
            StringEntity entity = new StringEntity(postString, HTTP.UTF_8);
            httpPut.addHeader("Accept", "*/*");
            httpPut.addHeader("Content-Type", "application/json");

            // Attaching the entity is the only step that separates this overload from the bodiless
            // doPutData.
            httpPut.setEntity(entity);

            response = client.execute(httpPut);

            StatusLine statusLine = response.getStatusLine();

            int statusCode = statusLine.getStatusCode();

            if (statusCode == 200) {

                HttpEntity resEntity = response.getEntity();

                if (resEntity != null) {

                    InputStream content = resEntity.getContent();
                    String responseData = convertStreamToString(content);
                    content.close();
                    // Like doPostData, logs the full reply body at info level before parsing.
                    Log.i(TAG, "[doPutData] Result: " + responseData);
                    JsonParser parser = new JsonParser();
                    JsonElement resultJson = parser.parse(responseData);
                    result = new RestResultValues<>();
                    result.Message = resultJson.getAsJsonObject().get("Message").getAsString();
                    result.Code = resultJson.getAsJsonObject().get("Code").getAsInt();

                    // When Code is 0 or greater than 0, the web service means passing.
                    if (result.Code >= 0) {

                        if (!(resultJson.getAsJsonObject().get("Data") instanceof com.google.gson.JsonNull)) {
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            gsonBuilder.setDateFormat("MM-dd-yyyy HH:mm:ss Z");
                            Gson gson = gsonBuilder.create();
                            result.Data = gson.fromJson(resultJson.getAsJsonObject().get("Data"),
                                    classType);
                        }
                    }

                }
            }
        } catch (Exception e) {
            Log.e(TAG, "[doPutData] Exception:: " + e.toString());
            e.printStackTrace();
        } finally {
            // The release log uses getIdentity, so under concurrency it may print a later
            // request's number.
            locker.release();
            Log.d(TAG, String.format("[doPutData] %d - release locker.", getIdentity()));
        }

        return result;
    }


}
