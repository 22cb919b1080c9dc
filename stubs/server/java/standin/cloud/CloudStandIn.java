/*
 * Stand-in for the app's cloud servers (auth, upgrade, UI, resources, ECU data, file store, logs,
 * mail, VIN and vehicle databases). It is not the real service: a small HTTP server on 127.0.0.1,
 * started by the tests and the start command, with the app's profile pointed at it
 * (getProfileUris). It answers from a folder it holds and stores what the app uploads there:
 *
 *   accounts.properties               accounts that may sign in: <ClientID>.serialNo/.name/.phone/.email
 *   packages/<Lang>/<CodeNo>/<Ver>/*  diagnostic packages (languages, update lists)
 *   ui/<Ver>/*                        UI packages            apps/<VersionCode>/*   app updates
 *   vindb/<Ver>/*, vehicledb/<Ver>/*  databases              resources/<Code>/<Ver>/*  helper apps
 *   manuals/<Code>/<Lang>/*           product manuals        firmware/**            firmware files
 *   docs/**                           maintenance documents
 *   ecudata/**                        ECU data files (list, rate, download, upload)
 *   config/**.json                    content the app fetches as it is (BPIC, decoupling, repair)
 *   uploads/<kind>/**                 everything the app uploads (reports, logs, VIN, feedback,
 *                                     unknown VINs, mails, pictures, ECU files, device info)
 *
 * Every file under the folder is served at /files/<path> with HTTP ranges; a folder there is
 * listed as JSON. Sign-in opens a session for an account it holds; activation, licences, trials,
 * area permission, expert permissions and payment are always refused.
 */
package standin.cloud;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CloudStandIn {

    /** Operations that activate, license or pay: always refused. */
    private static final Set<String> REFUSED = Set.of("ActivateAccount", "ThirdActivateAccount", "BindPart",
            "GetBindPart", "QueryPinPrice", "GetPinQrcode", "GetTradeStateByQrcode", "BeginTrade", "EndTrade",
            "GetVWPin", "GetVWPinOrder", "GetVWPinState", "GetVPIN", "Emulate", "GetEmulateState");

    private final File root;
    private final HttpServer server;
    private final ExecutorService executor;
    private final String base;
    private final Properties accounts = new Properties();
    /** session ID to ClientID */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** ECU data key to {downloads, score sum, ratings} */
    private final Map<String, long[]> fileStats = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();

    private CloudStandIn(File root) throws IOException {
        this.root = root.getCanonicalFile();
        this.root.mkdirs();
        File accountFile = new File(this.root, "accounts.properties");
        if (accountFile.isFile()) {
            try (InputStream in = new FileInputStream(accountFile)) {
                accounts.load(in);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Starts a stand-in on 127.0.0.1 at a free port, holding the given folder (created when
     * missing). Call stop() when done.
     */
    public static CloudStandIn start(File root) throws IOException {
        CloudStandIn standIn = new CloudStandIn(root);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** e.g. "http://127.0.0.1:40123/" */
    public String getBaseUrl() {
        return base;
    }

    public File getRoot() {
        return root;
    }

    /**
     * Value of each server address of the app's profile (ModelProfile property name to URI);
     * VinDatabaseUri and EcuDataUri are ModelProfile's static ones.
     */
    public Map<String, String> getProfileUris() {
        Map<String, String> uris = new LinkedHashMap<>();
        uris.put("CloudPadServiceUri", base + "AuthService.asmx/");
        uris.put("CloudUpgradeServiceUri", base + "UpgradeService.asmx/");
        uris.put("CloudCheckUIUri", base);
        uris.put("CloudResRequestUri", base);
        uris.put("CloudOSSServiceUri", base + "oss/");
        uris.put("CloudOSSUploadBaseUri", base + "files/uploads/oss/");
        uris.put("CloudLogServiceUri", base + "log/");
        uris.put("CloudEcuDataBaseUri", base + "vinpic/upload");
        uris.put("EmailSendUri", base + "mail/");
        uris.put("VinDatabaseUri", base + "vsearch/");
        uris.put("EcuDataUri", base + "ECUData/");
        uris.put("DtcOnlineServiceUri", base + "malCode/findCode");
        uris.put("StaticResourceBaseUri", base + "files/");
        uris.put("CloudAppUpgradeUri", base + "files/apps/");
        uris.put("VciCheckingVerUri", base + "vci");
        return uris;
    }

    /** Adds (or replaces) an account that may sign in, and keeps it in accounts.properties. */
    public synchronized void addAccount(String clientId, String serialNo, String accountName) throws IOException {
        accounts.setProperty(clientId + ".serialNo", serialNo);
        accounts.setProperty(clientId + ".name", accountName);
        saveAccounts();
    }

    private synchronized void saveAccounts() throws IOException {
        try (OutputStream out = new FileOutputStream(new File(root, "accounts.properties"))) {
            accounts.store(out, "cloud stand-in accounts");
        }
    }

    /** Runs a stand-in: args [folder]; prints its address and the profile values. */
    public static void main(String[] args) throws IOException {
        CloudStandIn standIn = start(new File(args.length > 0 ? args[0] : "cloud-root"));
        System.out.println("cloud stand-in at " + standIn.getBaseUrl() + " holding " + standIn.getRoot());
        standIn.getProfileUris().forEach((k, v) -> System.out.println(k + "=" + v));
    }

    // region dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            Request req = Request.read(ex);
            Object answer = answer(path, req);
            if (answer == null) {
                sendJson(ex, 404, state(404, "not found: " + path, null));
            } else {
                sendJson(ex, 200, answer);
            }
        } catch (Exception e) {
            sendJson(ex, 500, state(500, String.valueOf(e), null));
        } finally {
            ex.close();
        }
    }

    private Object answer(String path, Request req) throws IOException {
        if (path.startsWith("/AuthService.asmx/")) return auth(path.substring(18), req);
        if (path.startsWith("/UpgradeService.asmx/")) return upgrade(path.substring(21), req);
        if (path.startsWith("/ECUData/")) return ecuData(path.substring(9), req);
        switch (path) {
            case "/vsearch/checkNewVersion":
                return newestDownload("vindb");
            case "/vsearch/checkVehicleDBVersion":
                return newestDownload("vehicledb");
            case "/oss/upload":
                return ossUpload(req);
            case "/vinpic/upload":
                return vinPicture(req);
            case "/log/upload":
                store("logs", req.fields);
                return state(0, "", true);
            case "/mail/send":
                return mail(req);
            case "/checkUI": {
                Map<String, Object> ui = newest("ui");
                return ui == null ? state(1, "no ui package", null) : state(0, "", ui);
            }
            case "/checkLatestResource": {
                Map<String, Object> res = newest("resources/" + req.str("code"));
                return res == null ? state(404, "no such resource", null) : state(0, "", res.get("url"));
            }
            case "/activateAccount":
                return state(403, "refused: activation is not available", "");
            default:
                return null;
        }
    }

    // endregion

    // region auth service

    private Object auth(String op, Request req) throws IOException {
        if (REFUSED.contains(op)) {
            // no part is ever bound here, so the bound-part query says so
            return result(op.equals("GetBindPart") ? 404 : 403, "refused: not activated", null);
        }
        switch (op) {
            case "Login":
                return login(req);
            case "PermissionLogin":
                return map("data", "false", "msg", "refused");
            case "SaveDeviceExtend":
                store("device", req.fields);
                return result(0, "", null);
            case "CallService":
            case "OnlineSCallService":
                return callService(req);
            default:
                break;
        }
        String clientId = session(req);
        if (clientId == null) return result(5, "session expired", null);
        switch (op) {
            case "CheckVersion":
                return checkVersion(req);
            case "ReportVIN":
                store("vin", req.fields);
                return result(0, "", map("IsOK", true));
            case "ReportDiagnoseRecord":
                store("reports", req.fields);
                return result(0, "", map("IsOK", true));
            case "ReportLocation":
                store("location", req.fields);
                return result(0, "", map("IsOK", true));
            case "AddCustomerFeedback":
                store("feedback", req.fields);
                return result(0, "", map("IsOK", true));
            case "SendPhoneCheckCode":
            case "SendEmailCheckCode":
                store("contact", req.fields);
                return result(0, "", map());
            case "ValidateContactWay":
                synchronized (this) {
                    if (req.str("Phone") != null) accounts.setProperty(clientId + ".phone", req.str("Phone"));
                    if (req.str("Email") != null) accounts.setProperty(clientId + ".email", req.str("Email"));
                    saveAccounts();
                }
                return result(0, "", map());
            case "GetAuthFile": {
                String key = req.str("Key");
                File f = resolve("ecudata/" + key);
                if (key == null || f == null || !f.isFile()) return result(101, "file lost", null);
                return result(0, "", map("Data", map("url", fileUrl("ecudata/" + key))));
            }
            case "GetEcuFileList":
                return ecuFileList(req);
            case "GetDaidaLibUrl": {
                File docs = resolve("docs");
                return docs == null || !docs.isDirectory() ? result(404, "nothing held", null)
                        : result(0, "", map("String", fileUrl("docs") + "/"));
            }
            default:
                return result(404, "no such operation: " + op, null);
        }
    }

    private Object login(Request req) {
        String clientId = req.str("ClientID");
        String serialNo = clientId == null ? null : accounts.getProperty(clientId + ".serialNo");
        if (serialNo == null) return result(2, "account not found", null);
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, clientId);
        long now = System.currentTimeMillis();
        String name = accounts.getProperty(clientId + ".name");
        // no ServiceSet: the account holds no licence or trial
        return result(0, "", map("SessionID", sessionId, "Status", 0, "SerialNo", serialNo, "AccountName", name,
                "NickName", name, "Phone", accounts.getProperty(clientId + ".phone"),
                "Email", accounts.getProperty(clientId + ".email"), "Timestamp", now, "LastLogin", now,
                "UpgradeServer", ""));
    }

    /** ClientID of the request's session (SessionID, Ticket or token), or null. */
    private String session(Request req) {
        for (String name : new String[]{"SessionID", "Ticket", "token"}) {
            String id = req.str(name);
            if (id != null && sessions.containsKey(id)) return sessions.get(id);
        }
        return null;
    }

    private Object callService(Request req) throws IOException {
        if (!Boolean.FALSE.equals(req.fields.get("CheckSession")) && session(req) == null) {
            return result(5, "session expired", null);
        }
        String service = req.str("ServiceName") + req.str("Invoke");
        switch (service) {
            case "draronex.net.zonerule/zone_rule/ifallow":
                return result(0, "", map("code", 0, "data", map("state", false, "serverNow", System.currentTimeMillis())));
            case "draronex.net.wx_diesel/commonDiagsourcebind/diagsource":
                return result(0, "", map("code", 0, "data", held("config/bpic.json", Collections.emptyList())));
            case "draronex-profile/appQuery/getConfigOper":
                return result(0, "", map("code", 0, "data", held("config/diagconfig.json", Collections.emptyList())));
            case "draronex.net.unknownvin/unknownvin/report":
                store("unknownvin", Request.form(req.str("Content")));
                return result(0, "", map("code", 0, "msg", ""));
            default:
                return result(404, "no such service: " + service, null);
        }
    }

    private Object checkVersion(Request req) {
        long current = req.num("CurrentVersion", 0);
        Map<String, Object> app = newest("apps");
        if (app == null || compareVersions((String) app.get("ver"), String.valueOf(current)) <= 0) {
            return result(0, "", map("NeedUpgrade", false));
        }
        return result(0, "", map("NeedUpgrade", true, "NewVersion", app.get("ver"), "URL", app.get("url"),
                "Description", ""));
    }

    private Object ecuFileList(Request req) {
        String filter = req.str("FileName") == null ? "" : req.str("FileName");
        int size = (int) req.num("PageSize", 20);
        int index = (int) Math.max(1, req.num("PageIndex", 1));
        List<File> all = new ArrayList<>();
        walk(new File(root, "ecudata"), all);
        List<Object> page = new ArrayList<>();
        int n = 0;
        for (File f : all) {
            if (!f.getName().contains(filter)) continue;
            if (n++ / size != index - 1) continue;
            String rel = relative(f);
            page.add(map("FileName", f.getName(), "FileUrl", fileUrl(rel), "FileSize", f.length()));
        }
        return result(0, "", map("ecuFiles", page));
    }

    // endregion

    // region upgrade service

    private Object upgrade(String op, Request req) throws IOException {
        switch (op) {
            case "GetLoginInfo":
                return map("code", "1", "msg", "refused");
            case "GetDiagnosticDecouplingConfig":
                return heldResult("config/decoupling/" + req.str("productModelCode") + ".json");
            case "GetUIControlInfo":
                return heldResult("config/ecn/uicontrol.json");
            case "GetPlanModelInfo":
                return heldResult("config/ecn/planmodel/" + req.str("language") + "/" + req.str("brand_id") + "/"
                        + req.str("platform_id") + ".json");
            default:
                break;
        }
        if (session(req) == null) return result(5, "session expired", null);
        switch (op) {
            case "GetLanguageInfo": {
                List<Object> languages = new ArrayList<>();
                for (File dir : dirs(new File(root, "packages"))) languages.add(map("Code", dir.getName()));
                return result(0, "", languages);
            }
            case "GetUpdateListEx":
                return updateList(req);
            case "GetLatestProductPdf": {
                File f = firstFile(resolve("manuals/" + req.str("Code") + "/" + req.str("LanguageCode")));
                return f == null ? result(404, "no manual", null) : result(0, "", map("downloadUrl", fileUrl(relative(f))));
            }
            default:
                return result(404, "no such operation: " + op, null);
        }
    }

    private Object updateList(Request req) {
        String language = req.str("LanguageCode");
        long perCode = req.num("NumPerCode", 1);
        List<Object> list = new ArrayList<>();
        File languageDir = resolve("packages/" + language);
        for (File codeDir : dirs(languageDir)) {
            List<File> versions = dirs(codeDir);
            versions.sort((a, b) -> compareVersions(b.getName(), a.getName()));
            for (int i = 0; i < versions.size() && i < perCode; i++) {
                File file = firstFile(versions.get(i));
                if (file == null) continue;
                list.add(map("CodeNo", codeDir.getName(), "Version", versions.get(i).getName(), "LanguageCode", language,
                        "ProductSN", req.str("ProductSN"), "FilePath", fileUrl(relative(versions.get(i))) + "/",
                        "FileName", encodeSegment(file.getName()), "AddTime", file.lastModified()));
            }
        }
        return result(0, "", list);
    }

    // endregion

    // region state services

    private Object ecuData(String op, Request req) throws IOException {
        switch (op) {
            case "filelist": {
                String parent = req.str("parent_abs_path") == null ? "" : req.str("parent_abs_path");
                File dir = resolve("ecudata/" + parent);
                if (dir == null || !dir.isDirectory()) return state(101, "no such folder", null);
                List<Object> prefixes = new ArrayList<>();
                List<Object> summaries = new ArrayList<>();
                for (File f : sorted(dir)) {
                    String key = relative(f).substring("ecudata/".length());
                    if (f.isDirectory()) prefixes.add(key + "/");
                    else summaries.add(map("key", key, "size", f.length(), "lastModified", f.lastModified()));
                }
                return state(0, "", map("parent_abs_path", parent, "commonPrefixes", prefixes,
                        "objectSummaries", summaries, "maxKeys", prefixes.size() + summaries.size()));
            }
            case "userScore": {
                String key = req.str("url");
                File f = resolve("ecudata/" + key);
                if (key == null || f == null || !f.isFile()) return state(101, "file lost", null);
                long[] stats = stats(key);
                synchronized (stats) {
                    stats[1] += req.num("score", 0);
                    stats[2]++;
                }
                return state(0, "", fileStatistics(key, f));
            }
            case "downfile": {
                String key = req.str("key");
                File f = resolve("ecudata/" + key);
                if (key == null || f == null || !f.isFile()) return state(101, "file lost", null);
                long[] stats = stats(key);
                synchronized (stats) {
                    stats[0]++;
                }
                return state(0, "", key);
            }
            case "getUploadUrl": {
                String url = req.str("url");
                if (url == null || url.isEmpty()) return state(401, "no path", null);
                return state(0, "", map("bucketName", "ecudata", "region", "local", "key", "upload/" + url));
            }
            case "submit": {
                String key = req.str("url");
                File uploaded = resolve("uploads/oss/" + key);
                File target = resolve("ecudata/" + key);
                if (key == null || uploaded == null || target == null || !uploaded.isFile()) {
                    return state(101, "file lost", null);
                }
                String md5 = req.str("md5");
                if (md5 != null && !md5.isEmpty() && !md5.equalsIgnoreCase(md5(uploaded))) {
                    return state(401, "md5 differs", null);
                }
                target.getParentFile().mkdirs();
                Files.copy(uploaded.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                store("ecufiles", req.fields);
                return state(0, "", key);
            }
            default:
                return state(404, "no such operation: " + op, null);
        }
    }

    private long[] stats(String key) {
        return fileStats.computeIfAbsent(key, k -> new long[3]);
    }

    private Map<String, Object> fileStatistics(String key, File f) throws IOException {
        long[] stats = stats(key);
        synchronized (stats) {
            return map("url", key, "size", f.length(), "lastModified", f.lastModified(), "md5", md5(f),
                    "download_count", stats[0], "use_count", stats[2],
                    "score", stats[2] == 0 ? 0.0 : (double) stats[1] / stats[2]);
        }
    }

    private Object ossUpload(Request req) throws IOException {
        String key = req.str("key");
        Part file = req.files.get("file");
        File target = resolve("uploads/oss/" + key);
        if (key == null || key.isEmpty() || file == null || target == null) return state(401, "key and file needed", null);
        write(target, file.data);
        String baseUrl = req.str("baseUrl");
        return state(0, "", baseUrl == null ? fileUrl(relative(target)) : baseUrl + key);
    }

    private Object vinPicture(Request req) throws IOException {
        if (session(req) == null) return state(5, "session expired", null);
        Part file = req.files.get("file");
        if (file == null) return state(401, "file needed", null);
        File target = new File(root, "uploads/vinpic/" + uniqueName() + "-" + new File(file.name).getName());
        write(target, file.data);
        return state(0, "", fileUrl(relative(target)));
    }

    private Object mail(Request req) throws IOException {
        String sign = md5Hex(("send@" + req.str("productId") + req.str("model") + req.str("sno") + req.str("timestamp"))
                .getBytes(StandardCharsets.UTF_8));
        if (!sign.equalsIgnoreCase(String.valueOf(req.str("sign")))) return state(401, "bad sign", null);
        File dir = new File(root, "uploads/mail/" + uniqueName());
        Map<String, Object> mail = new LinkedHashMap<>(req.fields);
        List<String> attachments = new ArrayList<>();
        for (Map.Entry<String, Part> part : req.files.entrySet()) {
            String name = new File(part.getValue().name).getName();
            write(new File(dir, name), part.getValue().data);
            attachments.add(name);
        }
        mail.put("attachments", attachments);
        write(new File(dir, "mail.json"), JSON.toJSONString(mail).getBytes(StandardCharsets.UTF_8));
        return state(0, "", "sent");
    }

    /** {code:0,data:{ver,url}} for the newest version under a folder, or code 404. */
    private Object newestDownload(String folder) {
        Map<String, Object> newest = newest(folder);
        return newest == null ? state(404, "nothing held", null) : state(0, "", newest);
    }

    // endregion

    // region files

    private void serveFile(HttpExchange ex, String rel) throws IOException {
        File f = resolve(rel);
        if (f == null || !f.exists()) {
            sendJson(ex, 404, state(404, "not found: " + rel, null));
            return;
        }
        if (f.isDirectory()) {
            List<Object> list = new ArrayList<>();
            for (File c : sorted(f)) {
                list.add(map("name", c.getName(), "dir", c.isDirectory(), "size", c.length(),
                        "lastModified", c.lastModified(), "url", fileUrl(relative(c)) + (c.isDirectory() ? "/" : "")));
            }
            sendJson(ex, 200, list);
            return;
        }
        long length = f.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split(",")[0].split("-", 2);
            if (bounds[0].trim().isEmpty()) {
                start = Math.max(0, length - Long.parseLong(bounds[1].trim()));
            } else {
                start = Long.parseLong(bounds[0].trim());
                if (bounds.length > 1 && !bounds[1].trim().isEmpty()) {
                    // a range end past the file (some clients send the total) stops at its last byte
                    end = Math.min(Long.parseLong(bounds[1].trim()), length - 1);
                }
            }
            if (start >= length || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = length == 0 ? 0 : end - start + 1;
        ex.sendResponseHeaders(status, count == 0 ? -1 : count);
        if (count == 0 || "HEAD".equals(ex.getRequestMethod())) return;
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[16 * 1024];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) break;
                out.write(buffer, 0, n);
                count -= n;
            }
        }
    }

    /** A path inside the folder, or null when it would leave it. */
    private File resolve(String rel) {
        try {
            File f = new File(root, rel == null ? "" : rel).getCanonicalFile();
            return f.toPath().startsWith(root.toPath()) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    private String relative(File f) {
        return root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    private String fileUrl(String rel) {
        StringBuilder sb = new StringBuilder(base).append("files");
        for (String segment : rel.split("/")) {
            if (segment.isEmpty()) continue;
            sb.append('/').append(encodeSegment(segment));
        }
        return sb.toString();
    }

    /** A path segment as a URL holds it, e.g. "a b.zip" gives "a%20b.zip". */
    private static String encodeSegment(String segment) {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** {ver, url} of the first file in the newest version folder under a folder, or null. */
    private Map<String, Object> newest(String folder) {
        List<File> versions = dirs(resolve(folder));
        versions.sort((a, b) -> compareVersions(b.getName(), a.getName()));
        for (File version : versions) {
            File file = firstFile(version);
            if (file != null) return map("ver", version.getName(), "url", fileUrl(relative(file)));
        }
        return null;
    }

    private static List<File> sorted(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    private static List<File> dirs(File dir) {
        List<File> list = sorted(dir);
        list.removeIf(f -> !f.isDirectory());
        return list;
    }

    private static File firstFile(File dir) {
        for (File f : sorted(dir)) {
            if (f.isFile()) return f;
        }
        return null;
    }

    private static void walk(File dir, List<File> out) {
        for (File f : sorted(dir)) {
            if (f.isDirectory()) walk(f, out);
            else out.add(f);
        }
    }

    /** Compares versions by their numbers, e.g. "V1.10" > "V1.9"; then as text. */
    static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("[^0-9]+", " ").trim().split(" ");
        String[] y = b.replaceAll("[^0-9]+", " ").trim().split(" ");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return a.compareTo(b);
    }

    /** The JSON held in a file of the folder, or the fallback. */
    private Object held(String rel, Object fallback) throws IOException {
        File f = resolve(rel);
        if (f == null || !f.isFile()) return fallback;
        return JSON.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    private Object heldResult(String rel) throws IOException {
        Object value = held(rel, null);
        return value == null ? result(404, "nothing held", null) : result(0, "", value);
    }

    /** Keeps an upload as JSON under uploads/<kind>/. */
    private File store(String kind, Map<String, ?> fields) throws IOException {
        File f = new File(root, "uploads/" + kind + "/" + uniqueName() + ".json");
        write(f, JSON.toJSONString(fields).getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private String uniqueName() {
        return System.currentTimeMillis() + "-" + sequence.incrementAndGet();
    }

    private static void write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    private static String md5(File f) throws IOException {
        return md5Hex(Files.readAllBytes(f.toPath()));
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // endregion

    // region answers

    /** Answer of the auth and upgrade services. */
    private static Map<String, Object> result(int errorCode, String message, Object result) {
        return map("ErrorCode", errorCode, "Message", message, "Result", result);
    }

    /** Answer of the state services. */
    private static Map<String, Object> state(int code, String msg, Object data) {
        return map("code", code, "msg", msg, "data", data);
    }

    private static Map<String, Object> map(Object... namesAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) m.put((String) namesAndValues[i], namesAndValues[i + 1]);
        return m;
    }

    private static void sendJson(HttpExchange ex, int status, Object value) throws IOException {
        byte[] body = JSON.toJSONString(value).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // endregion

    /** An uploaded file of a multipart form. */
    private static final class Part {
        final String name;
        final byte[] data;

        Part(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    /** A request's fields (from JSON, a form or a multipart form) and files. */
    private static final class Request {
        private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
        private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

        final Map<String, Object> fields = new LinkedHashMap<>();
        final Map<String, Part> files = new HashMap<>();

        static Request read(HttpExchange ex) throws IOException {
            Request req = new Request();
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
            String text = new String(body, StandardCharsets.UTF_8);
            if (type.startsWith("multipart/")) {
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
                if (m.find()) req.multipart(body, m.group(1));
            } else if (text.trim().startsWith("{")) {
                req.fields.putAll(JSON.parseObject(text));
            } else {
                req.fields.putAll(form(text));
            }
            if (ex.getRequestURI().getRawQuery() != null) req.fields.putAll(form(ex.getRequestURI().getRawQuery()));
            return req;
        }

        static Map<String, Object> form(String text) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (text == null) return m;
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                m.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            return m;
        }

        private void multipart(byte[] body, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2;
                int next = indexOf(body, delimiter, start);
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headerEnd < 0 || headerEnd > next) break;
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
                Matcher name = NAME.matcher(headers);
                Matcher filename = FILENAME.matcher(headers);
                if (name.find()) {
                    if (filename.find()) files.put(name.group(1), new Part(filename.group(1), content));
                    else fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }

        String str(String name) {
            Object value = fields.get(name);
            return value == null ? null : String.valueOf(value);
        }

        long num(String name, long fallback) {
            try {
                return fields.get(name) == null ? fallback : (long) Double.parseDouble(str(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }
}
