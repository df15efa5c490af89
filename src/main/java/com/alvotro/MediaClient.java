package com.alvotro;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Client of the surveillance server. Each call is one POST of a JSON object with the call's
 * parameters to http(s)://host:port/api/<call>, answered by
 * {"error":<int>,"errorString":<text>,"value":<answer>}. login opens a session whose token every
 * later call carries in its body as "session". Each call runs on its own thread and hands its
 * Result to the AsynchResult it returned; a refused connection or any IO failure gives error -1.
 */
public class MediaClient {
  private static final int TEXT = 0, NAMES = 1, ENTITIES = 2, BYTES = 3, LOGIN = 4;

  private final String host;
  private final short port;
  private final boolean secure;
  private final int timeOutMs;
  private volatile String session;

  /** timeOut is the connect and read timeout of each request, in seconds. */
  public MediaClient(String host, short port, boolean secure, long timeOut) {
    this.host = host;
    this.port = port;
    this.secure = secure;
    this.timeOutMs = (int) (timeOut * 1000);
  }

  /** Value: the login answer, with DEFAULT_ROLE when the user has one. */
  public AsynchResult<Map<String, Object>> login(String user, String password) {
    return call("login", params("user", user, "password", password), LOGIN);
  }

  /** Value: role id -> name. */
  public AsynchResult<Map<String, String>> getRoles() {
    return call("getRoles", params(), NAMES);
  }

  /** Value: set id -> name, of the role, or all sets when role is null. */
  public AsynchResult<Map<String, String>> getSets(String role) {
    return call("getSets", params("role", role), NAMES);
  }

  /** Value: object id -> attributes, of the set, or all objects when set is null. */
  public AsynchResult<Map<String, Entity>> getObjects(String set) {
    return call("getObjects", params("set", set), ENTITIES);
  }

  /** Value: event id -> attributes, in the server's order. */
  public AsynchResult<Map<String, Entity>> getEvents(String role, String query) {
    return call("getEvents", params("role", role, "query", query), ENTITIES);
  }

  /** Value: the image bytes at time (epoch seconds, 0 = now). The callers pass 0, false for the last two; they are not sent. */
  public AsynchResult<byte[]> getSnapshot(String obj, long time, int option, boolean flag) {
    return call("getSnapshot", params("obj", obj, "time", time), BYTES);
  }

  public AsynchResult<String> performPTZCommand(String obj, String group, String command) {
    return call("performPTZCommand", params("obj", obj, "group", group, "command", command), TEXT);
  }

  /** Value: object id -> its position as JSON text {"lat":..,"lng":..,"alt":..,"time":..}. */
  public AsynchResult<Map<String, String>> getGEO(String[] objs) {
    return call("getGEO", params("objs", new JSONArray(Arrays.asList(objs))), NAMES);
  }

  /** Value: the URL of the object's video from startTime to endTime (epoch seconds, 0..0 = live). The callers pass null, null, null, 0 for the others; they are not sent. */
  public AsynchResult<String> getMediaURL(String obj, String option1, long startTime, long endTime, String option2, String option3, int option4) {
    return call("getMediaURL", params("obj", obj, "start", startTime, "end", endTime), TEXT);
  }

  /** Value: the id of the device object with this udid, created by the server on first use. */
  public AsynchResult<String> addObject(String udid, String name) {
    return call("addObject", params("udid", udid, "name", name), TEXT);
  }

  public AsynchResult<String> submitAction(int eventId, String action, String role, String parameters) {
    return call("submitAction", params("eventId", eventId, "action", action, "role", role, "params", parameters), TEXT);
  }

  /** Names and values in turn; a null value leaves the name out. */
  private static JSONObject params(Object... namesAndValues) {
    JSONObject o = new JSONObject();
    try {
      for (int i = 0; i < namesAndValues.length; i += 2) {
        o.put((String) namesAndValues[i], namesAndValues[i + 1]);
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return o;
  }

  private <T> AsynchResult<T> call(final String name, final JSONObject params, final int kind) {
    final AsynchResult<T> res = new AsynchResult<T>();
    Thread t = new Thread(new Runnable() {
      public void run() {
        res.set(MediaClient.this.<T>request(name, params, kind));
      }
    }, "MediaClient-" + name);
    t.setDaemon(true);
    t.start();
    return res;
  }

  @SuppressWarnings("unchecked")
  private <T> Result<T> request(String name, JSONObject params, int kind) {
    try {
      if (session != null) {
        params.put("session", session);
      }
      URL url = new URL((secure ? "https://" : "http://") + host + ":" + port + "/api/" + name);
      HttpURLConnection c = (HttpURLConnection) url.openConnection();
      c.setConnectTimeout(timeOutMs);
      c.setReadTimeout(timeOutMs);
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      OutputStream out = c.getOutputStream();
      out.write(params.toString().getBytes("UTF-8"));
      out.close();
      int code = c.getResponseCode();
      InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
      if (in == null) {
        throw new IOException("HTTP " + code);
      }
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] b = new byte[8192];
      for (int n; (n = in.read(b)) > 0; ) {
        buf.write(b, 0, n);
      }
      in.close();
      JSONObject answer = new JSONObject(buf.toString("UTF-8"));
      int error = answer.getInt("error");
      if (error != 0) {
        return new Result<T>(error, answer.optString("errorString", "error " + error), null);
      }
      return new Result<T>(0, "", (T) convert(answer.get("value"), kind));
    } catch (Exception e) {
      return new Result<T>(-1, e.toString(), null);
    }
  }

  private Object convert(Object value, int kind) throws JSONException {
    if (kind == TEXT) {
      return value.toString();
    } else if (kind == BYTES) {
      return Base64.decode((String) value, Base64.DEFAULT);
    } else if (kind == ENTITIES) {
      // [{"id":..,"attrs":{name:value,..}},..], kept in this order
      JSONArray a = (JSONArray) value;
      Map<String, Entity> m = new LinkedHashMap<String, Entity>();
      for (int i = 0; i < a.length(); i++) {
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        JSONObject o = a.getJSONObject(i).getJSONObject("attrs");
        for (Iterator<String> k = o.keys(); k.hasNext(); ) {
          String key = k.next();
          attrs.put(key, o.get(key).toString());
        }
        m.put(a.getJSONObject(i).getString("id"), new Entity(attrs));
      }
      return m;
    }
    JSONObject o = (JSONObject) value;
    Map<String, Object> m = kind == LOGIN ? new HashMap<String, Object>() : new LinkedHashMap<String, Object>();
    for (Iterator<String> k = o.keys(); k.hasNext(); ) {
      String key = k.next();
      m.put(key, kind == LOGIN ? o.get(key) : o.get(key).toString());
    }
    if (kind == LOGIN) {
      session = o.getString("session");
    }
    return m;
  }
}
