/*
 * STAND-IN for the video surveillance server the app connects to: a plain HTTPS server, not the
 * real product. It works on the data of the folder given to it (data.json, optional logo.png,
 * banner-small.htm, banner-large.htm and snapshots/<objId>.jpg|.png): login and sessions, roles,
 * sets, objects, events, snapshots, PTZ commands, positions, media URLs, event actions.
 *
 * Wire form: POST /api/<call> with a JSON object of the call's parameters (and "session", the
 * token login gave), answered by {"error":0,"errorString":"","value":..} or
 * {"error":<nonzero>,"errorString":<text>}. GET /sdi/global/img/logo.png, /usr/banner-small.htm
 * and /usr/banner-large.htm serve those files of the data folder (404 when absent).
 */
package com.alvotro.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {
  /** Every accepted PTZ command as "objId group command", e.g. "101 step move=left" (for tests). */
  public static final List<String> PTZ_COMMANDS = Collections.synchronizedList(new ArrayList<String>());
  private static StubServer last;

  private final File dir;
  private final JSONObject users, roles, sets, objects, positions;
  private final JSONArray events;
  private final Map<String, String> sessions = new HashMap<String, String>();
  private final Map<String, Set<String>> presets = new HashMap<String, Set<String>>();

  /** args: dataDir port [keystore, default target/stub-server.p12, password changeit] */
  public static void main(String[] args) throws Exception {
    File keystore = new File(args.length > 2 ? args[2] : "target/stub-server.p12");
    start(new File(args[0]), Integer.parseInt(args[1]), keystore, "changeit");
    System.out.println("Stand-in server: https port " + args[1] + ", data " + args[0]);
  }

  /** Starts a server on the data folder (read afresh); stop it with stop(0). */
  public static HttpsServer start(File dataDir, int port, File keystore, String password) throws Exception {
    System.setProperty("java.awt.headless", "true");
    java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
    InputStream in = new FileInputStream(keystore);
    ks.load(in, password.toCharArray());
    in.close();
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, password.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    PTZ_COMMANDS.clear();
    last = new StubServer(dataDir);
    server.createContext("/", last);
    server.start();
    return server;
  }

  /** The tags of an event (e.g. "4" after an ack of "3") in the last started server (for tests). */
  public static String eventTags(String eventId) {
    synchronized (last) {
      JSONObject e = last.event(eventId);
      return e == null ? null : e.optString("tagList");
    }
  }

  private StubServer(File dir) throws Exception {
    this.dir = dir;
    JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), "UTF-8"));
    users = data.getJSONObject("users");
    roles = data.getJSONObject("roles");
    sets = data.getJSONObject("sets");
    objects = data.getJSONObject("objects");
    positions = data.optJSONObject("positions") != null ? data.getJSONObject("positions") : new JSONObject();
    events = data.getJSONArray("events");
  }

  public void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    String type = "application/json";
    int code = 200;
    byte[] body;
    if (path.startsWith("/api/")) {
      JSONObject out = new JSONObject();
      try {
        try {
          JSONObject in = new JSONObject(new String(readAll(ex.getRequestBody()), "UTF-8"));
          Object value;
          synchronized (this) {
            value = call(path.substring(5), in, ex);
          }
          out.put("error", 0).put("errorString", "").put("value", value);
        } catch (Fail f) {
          out.put("error", f.code).put("errorString", f.getMessage());
        } catch (Exception e) {
          out.put("error", 1).put("errorString", e.toString());
        }
      } catch (Exception e) {
        throw new IOException(e);
      }
      body = out.toString().getBytes("UTF-8");
    } else {
      String name = path.equals("/sdi/global/img/logo.png") ? "logo.png"
          : path.equals("/usr/banner-small.htm") ? "banner-small.htm"
          : path.equals("/usr/banner-large.htm") ? "banner-large.htm" : null;
      File f = name == null ? null : new File(dir, name);
      if (f != null && f.isFile()) {
        body = Files.readAllBytes(f.toPath());
        type = name.endsWith(".png") ? "image/png" : "text/html; charset=utf-8";
      } else {
        code = 404;
        body = "not found".getBytes("UTF-8");
        type = "text/plain";
      }
    }
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length);
    ex.getResponseBody().write(body);
    ex.close();
  }

  private Object call(String name, JSONObject in, HttpExchange ex) throws Exception {
    if (name.equals("login")) {
      JSONObject u = users.optJSONObject(in.optString("user"));
      if (u == null || !u.optString("password").equals(in.optString("password"))) {
        throw new Fail(1, "wrong user name or password");
      }
      String token = UUID.randomUUID().toString();
      sessions.put(token, in.getString("user"));
      JSONObject v = new JSONObject().put("session", token);
      if (u.has("DEFAULT_ROLE")) {
        v.put("DEFAULT_ROLE", u.getString("DEFAULT_ROLE"));
      }
      return v;
    }
    String user = sessions.get(in.optString("session"));
    if (user == null) {
      throw new Fail(2, "not logged in");
    }
    JSONArray userRoles = users.getJSONObject(user).getJSONArray("roles");
    if (name.equals("getRoles")) {
      JSONObject v = new JSONObject();
      for (int i = 0; i < userRoles.length(); i++) {
        v.put(userRoles.getString(i), known(roles, userRoles.getString(i)).getString("name"));
      }
      return v;
    } else if (name.equals("getSets")) {
      JSONObject v = new JSONObject();
      String role = in.optString("role", null);
      if (role != null && !has(userRoles, role)) {
        throw new Fail(1, "no such role: " + role);
      }
      JSONArray ids = role == null ? sets.names() : known(roles, role).getJSONArray("sets");
      for (int i = 0; ids != null && i < ids.length(); i++) {
        v.put(ids.getString(i), known(sets, ids.getString(i)).getString("name"));
      }
      return v;
    } else if (name.equals("getObjects")) {
      String set = in.optString("set", null);
      JSONArray ids = set == null ? objects.names() : known(sets, set).getJSONArray("objects");
      JSONArray v = new JSONArray();
      for (int i = 0; ids != null && i < ids.length(); i++) {
        v.put(entity(ids.getString(i), known(objects, ids.getString(i))));
      }
      return v;
    } else if (name.equals("getEvents")) {
      return events(new JSONObject(in.getString("query")));
    } else if (name.equals("getSnapshot")) {
      return Base64.getEncoder().encodeToString(snapshot(in.getString("obj")));
    } else if (name.equals("performPTZCommand")) {
      return ptz(in.getString("obj"), in.getString("group"), in.getString("command"));
    } else if (name.equals("getGEO")) {
      JSONArray ids = in.getJSONArray("objs");
      JSONObject v = new JSONObject();
      for (int i = 0; i < ids.length(); i++) {
        JSONObject p = positions.optJSONObject(ids.getString(i));
        if (p != null) {
          v.put(ids.getString(i), p.toString());
        }
      }
      return v;
    } else if (name.equals("getMediaURL")) {
      String obj = in.getString("obj");
      known(objects, obj);
      String host = ex.getRequestHeaders().getFirst("Host");
      host = host == null ? ex.getLocalAddress().getHostString() : host.replaceFirst(":[0-9]+$", "");
      return "https://" + host + ":" + ex.getLocalAddress().getPort() + "/media/" + obj
          + "?start=" + in.getLong("start") + "&end=" + in.getLong("end");
    } else if (name.equals("addObject")) {
      return addObject(in.getString("udid"), in.getString("name"));
    } else if (name.equals("submitAction")) {
      return action(in.getString("eventId"), in.getString("action"));
    }
    throw new Fail(1, "unknown call: " + name);
  }

  private static JSONObject known(JSONObject table, String id) throws Fail {
    JSONObject o = table.optJSONObject(id);
    if (o == null) {
      throw new Fail(1, "unknown id: " + id);
    }
    return o;
  }

  private static JSONObject entity(String id, JSONObject attrs) throws Exception {
    return new JSONObject().put("id", id).put("attrs", attrs);
  }

  private static boolean has(JSONArray a, String s) {
    for (int i = 0; i < a.length(); i++) {
      if (a.optString(i).equals(s)) {
        return true;
      }
    }
    return false;
  }

  private JSONObject event(String eventId) {
    for (int i = 0; i < events.length(); i++) {
      if (events.optJSONObject(i).optString("eventId").equals(eventId)) {
        return events.optJSONObject(i);
      }
    }
    return null;
  }

  /** Query: {"filter":{"objid":[..]},"pagebreak":{"pagesize":n,"page":p,"sort":"EVENTID","sortasc":b}} */
  private JSONArray events(JSONObject query) throws Exception {
    JSONObject filter = query.optJSONObject("filter");
    JSONArray objIds = filter == null ? null : filter.optJSONArray("objid");
    List<JSONObject> list = new ArrayList<JSONObject>();
    for (int i = 0; i < events.length(); i++) {
      JSONObject e = events.getJSONObject(i);
      if (objIds == null || has(objIds, e.optString("objId"))) {
        list.add(e);
      }
    }
    JSONObject page = query.optJSONObject("pagebreak") != null ? query.getJSONObject("pagebreak") : new JSONObject();
    final int order = page.optBoolean("sortasc", true) ? 1 : -1;
    Collections.sort(list, new java.util.Comparator<JSONObject>() {
      public int compare(JSONObject a, JSONObject b) {
        return order * Integer.compare(Integer.parseInt(a.optString("eventId")), Integer.parseInt(b.optString("eventId")));
      }
    });
    int size = page.optInt("pagesize", 0) > 0 ? page.optInt("pagesize") : list.size();
    JSONArray v = new JSONArray();
    for (int i = page.optInt("page", 0) * size; i < list.size() && v.length() < size; i++) {
      v.put(entity(list.get(i).getString("eventId"), list.get(i)));
    }
    return v;
  }

  private byte[] snapshot(String obj) throws Exception {
    known(objects, obj);
    for (String ext : new String[] {".jpg", ".png"}) {
      File f = new File(dir, "snapshots/" + obj + ext);
      if (f.isFile()) {
        return Files.readAllBytes(f.toPath());
      }
    }
    BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(new Color(obj.hashCode() & 0x7f7f7f));
    g.fillRect(0, 0, 320, 240);
    g.setColor(Color.WHITE);
    g.fillRect(20, 20, 280, 20);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  private String ptz(String obj, String group, String command) throws Fail {
    String ctl = known(objects, obj).optString("POSITIONCTL");
    if (ctl.length() == 0 || ctl.equalsIgnoreCase("none")) {
      throw new Fail(1, "not a PTZ camera: " + obj);
    }
    if (!presets.containsKey(obj)) {
      presets.put(obj, new HashSet<String>());
    }
    if (group.equals("preset") && command.startsWith("save=")) {
      presets.get(obj).add(command.substring(5));
    } else if (group.equals("preset") && command.startsWith("goto=")) {
      if (!presets.get(obj).contains(command.substring(5))) {
        throw new Fail(1, "preset not saved: " + command.substring(5));
      }
    } else if (!group.equals("step") || !command.matches("(move|zoom)=[a-z]+")) {
      throw new Fail(1, "unknown PTZ command: " + group + " " + command);
    }
    PTZ_COMMANDS.add(obj + " " + group + " " + command);
    return command;
  }

  private String addObject(String udid, String name) throws Exception {
    int max = 0;
    for (Iterator<String> it = objects.keys(); it.hasNext(); ) {
      String id = it.next();
      if (objects.getJSONObject(id).optString("UDID").equals(udid)) {
        return id;
      }
      max = id.matches("[0-9]+") ? Math.max(max, Integer.parseInt(id)) : max;
    }
    String id = String.valueOf(max + 1);
    objects.put(id, new JSONObject().put("NAME", name).put("UDID", udid).put("subtype", "C")
        .put("credentials", "").put("POSITIONCTL", "none").put("CAM_GEO_CALIBRATION", "dynamic"));
    return id;
  }

  /** ack turns the event's tag 3 into 4, clear turns 7 into 8. */
  private String action(String eventId, String action) throws Exception {
    JSONObject e = event(eventId);
    if (e == null) {
      throw new Fail(1, "unknown event: " + eventId);
    }
    String from = action.equals("ack") ? "3" : action.equals("clear") ? "7" : null;
    String to = action.equals("ack") ? "4" : "8";
    List<String> tags = new ArrayList<String>(java.util.Arrays.asList(e.optString("tagList").split(",")));
    if (from == null || !tags.contains(from)) {
      throw new Fail(1, "action " + action + " not open on event " + eventId);
    }
    tags.set(tags.indexOf(from), to);
    StringBuilder sb = new StringBuilder();
    for (String t : tags) {
      sb.append(sb.length() > 0 ? "," : "").append(t);
    }
    e.put("tagList", sb.toString());
    return e.getString("tagList");
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    for (int n; (n = in.read(b)) > 0; ) {
      out.write(b, 0, n);
    }
    return out.toByteArray();
  }

  private static class Fail extends Exception {
    private static final long serialVersionUID = 1L;
    final int code;

    Fail(int code, String message) {
      super(message);
      this.code = code;
    }
  }
}
