/*
 * Stand-in for the directory server, which can't be had here. A small working server over the
 * bilingual data file beside it (directory.json): each endpoint takes a JSON POST and answers
 * {"Status":1,"result":...} computed from the request, or Status 0 when the token is not its own
 * or nothing matches. It listens on TELEDIR_SERVER (default http://127.0.0.1:18089/), the address
 * native-lib hands the app, and expects the token TELEDIR_TOKEN (default teledir-token).
 */
package directory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DirectoryServer {
    public static final String TOKEN = setting("TELEDIR_TOKEN", "teledir-token");
    public static final URI ADDRESS = URI.create(setting("TELEDIR_SERVER", "http://127.0.0.1:18089/"));

    private final HttpServer server;
    private final String token;
    private final JSONObject data;
    private final String image;
    private final List<JSONObject> feedback = new ArrayList<>();

    private static String setting(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    /** Starts on the address native-lib gives the app, answering only requests that carry token. */
    public static DirectoryServer start(String token) throws IOException, JSONException {
        return new DirectoryServer(ADDRESS, token);
    }

    private DirectoryServer(URI address, String token) throws IOException, JSONException {
        this.token = token;
        this.data = new JSONObject(new String(read(getClass().getResourceAsStream("directory.json")), StandardCharsets.UTF_8));
        this.image = Base64.getEncoder().encodeToString(read(getClass().getResourceAsStream("placeholder.png")));
        server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        String base = address.getPath().endsWith("/") ? address.getPath() : address.getPath() + "/";
        for (String endpoint : new String[]{"District", "Cadre", "DeptDesig", "Office", "Desig", "FeedbackType",
                "FeedbackPost", "AdvHTML", "CadreHTML", "DeptHTML"}) {
            server.createContext(base + endpoint, exchange -> handle(endpoint, exchange));
        }
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The feedback received so far: nm, mobno, CatCode and feedback of each submission. */
    public synchronized List<JSONObject> feedback() {
        return new ArrayList<>(feedback);
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private void handle(String endpoint, HttpExchange exchange) throws IOException {
        String answer;
        try {
            JSONObject request = new JSONObject(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
            boolean own = token.equals(request.optString("TokSe"));
            Object result = own ? answer(endpoint, request) : null;
            answer = new JSONObject().put("Status", result == null ? 0 : 1)
                    .put("result", result != null ? result : own ? "No record found" : "Invalid token").toString();
        } catch (JSONException e) {
            answer = "{\"Status\":0,\"result\":\"Bad request\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The result for one request, or null when nothing matches. */
    private Object answer(String endpoint, JSONObject request) throws JSONException {
        boolean english = "E".equals(request.optString("LangCh"));
        String lang = english ? "en" : "hi";
        String district = request.optString("DistCode");
        JSONArray result = new JSONArray();
        switch (endpoint) {
            case "District":
                result.put(new JSONObject().put("dc", "0").put("dn", "Select District").put("dnh", "जिला चुनिए")
                        .put("condtl", "").put("condtl_h", "").put("ph", "").put("mail", ""));
                for (JSONObject d : list("districts")) {
                    result.put(d);
                }
                return result;
            case "Cadre":
                result.put(new JSONObject().put("cc", "0").put("cn", english ? "Select Cadre" : "कैडर चुनिए"));
                for (JSONObject c : list("cadres")) {
                    result.put(new JSONObject().put("cc", c.getString("cc")).put("cn", c.getString(lang)));
                }
                return result;
            case "FeedbackType":
                result.put(new JSONObject().put("CatCode", "0").put("CatDesc", english ? "Select Category" : "श्रेणी चुनिए"));
                for (JSONObject c : list("feedbackCategories")) {
                    result.put(new JSONObject().put("CatCode", c.getString("code")).put("CatDesc", c.getString(lang)));
                }
                return result;
            case "DeptDesig":
                for (JSONObject d : list("departments")) {
                    if (!offices(district, d.getString("id")).isEmpty()) {
                        result.put(new JSONObject().put("id", d.getString("id")).put("dname", d.getString(lang)));
                    }
                }
                return result.length() == 0 ? null : new JSONObject().put("deptList", result);
            case "Office":
                for (JSONObject o : offices(district, request.optString("DeptCode"))) {
                    result.put(new JSONObject().put("oc", o.getString("oc")).put("on", o.getString(lang)));
                }
                break;
            case "Desig":
                for (JSONObject d : list("designations")) {
                    if (!people(new JSONObject().put("DistCode", district).put("desigCode", d.getString("id"))).isEmpty()) {
                        result.put(new JSONObject().put("id", d.getString("id")).put("dname", d.getString(lang)));
                    }
                }
                break;
            case "FeedbackPost":
                if (find("feedbackCategories", "code", request.optString("CatCode")) == null
                        || request.optString("nm").isEmpty() || request.optString("mobno").isEmpty()
                        || request.optString("feedback").isEmpty()) {
                    return null;
                }
                synchronized (this) {
                    feedback.add(new JSONObject().put("nm", request.getString("nm")).put("mobno", request.getString("mobno"))
                            .put("CatCode", request.getString("CatCode")).put("feedback", request.getString("feedback")));
                }
                return english ? "Feedback saved" : "सुझाव सहेजा गया";
            default:
                Map<String, JSONArray> byOffice = new LinkedHashMap<>();
                for (JSONObject p : people(request)) {
                    byOffice.computeIfAbsent(find("offices", "oc", p.getString("oc")).getString(lang), k -> new JSONArray())
                            .put(new JSONObject().put("img", image)
                                    .put("desg", find("designations", "id", p.getString("desig")).getString(lang))
                                    .put("nm", p.getString(lang)).put("mob", p.getString("mob"))
                                    .put("oph1", p.getString("oph1")).put("faxno", p.getString("faxno"))
                                    .put("rph1", p.getString("rph1")).put("ml1", p.getString("ml1")));
                }
                for (Map.Entry<String, JSONArray> office : byOffice.entrySet()) {
                    result.put(new JSONObject().put("OffName", office.getKey())
                            .put("NoOfRecords", office.getValue().length()).put("OffWiseRec", office.getValue()));
                }
        }
        return result.length() == 0 ? null : result;
    }

    private List<JSONObject> list(String name) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        JSONArray array = data.getJSONArray(name);
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    private JSONObject find(String name, String key, String value) throws JSONException {
        for (JSONObject item : list(name)) {
            if (item.getString(key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    private List<JSONObject> offices(String district, String department) throws JSONException {
        List<JSONObject> offices = new ArrayList<>();
        for (JSONObject o : list("offices")) {
            if (o.getString("dc").equals(district) && o.getString("dept").equals(department)) {
                offices.add(o);
            }
        }
        return offices;
    }

    /** The people of DistCode who match every filter the request gives: office, designation, cadre, name, number. */
    private List<JSONObject> people(JSONObject request) throws JSONException {
        String district = request.optString("DistCode");
        String office = request.optString("OffCode"), desig = request.optString("desigCode");
        String cadre = request.optString("cadre"), tel = request.optString("tel");
        String name = request.optString("nmToSearch").toLowerCase(Locale.ROOT);
        List<JSONObject> people = new ArrayList<>();
        for (JSONObject p : list("people")) {
            if (district.equals(find("offices", "oc", p.getString("oc")).getString("dc")) && (office.isEmpty() || office.equals(p.getString("oc")))
                    && (desig.isEmpty() || desig.equals(p.getString("desig")))
                    && (cadre.isEmpty() || cadre.equals(p.getString("cadre")))
                    && (p.getString("en").toLowerCase(Locale.ROOT).contains(name) || p.getString("hi").contains(name))
                    && (tel.isEmpty() || (p.getString("mob") + " " + p.getString("oph1") + " " + p.getString("rph1")).contains(tel))) {
                people.add(p);
            }
        }
        return people;
    }

    /** Runs the stand-in until the process ends. */
    public static void main(String[] args) throws Exception {
        start(TOKEN);
        System.out.println("Directory stand-in listening; token " + TOKEN);
    }
}
