/*
 * A stand-in for the app's remote question service (the real service cannot be had here), for runs and
 * tests on this machine. It serves the requests HttpManagerImpl makes (all POST, urlencoded or multipart
 * forms, answers as UTF-8 XML, errors as a non-200 code with the message Base64-encoded in the
 * "errorMessage" header) and the GET download of the upgrade package DownloadAsyncTask makes. POSTs are
 * routed on the last path segment (/login, /api/login, ...), so BASE_URL may carry a path.
 *
 * Users, sessions (cookie SESSIONID) and topics live in memory while it runs. The data folder holds:
 *   topics/<username>/<topic_id>.<ext>        uploaded content (ext from the part type, e.g. jpeg)
 *   topics/<username>/<topic_id>.properties   the other upload fields (UTF-8)
 *   feedback.txt      appended: yyyy-MM-dd HH:mm:ss TAB username TAB memo (one line each)
 *   messages.txt      read at each /message: username TAB yyyy-MM-dd TAB text (one message a line)
 *   version.properties  read at each /checkversion (UTF-8): code, name, publish_time (ms),
 *                     release_notes (separated by '|'), package (a file name in the data folder), mandatory
 */
package org.ixnozo.question.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

public class QuestionService {
    public static final String COOKIE = "SESSIONID";
    private static final Set<String> GRADES = Set.of("c1", "c2", "c3", "g1", "g2", "g3");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File dataDir;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();   // session id -> username
    private final Map<String, String> topicOwners = new HashMap<>(); // topic id -> username
    private long nextTopicId = 1;

    private static final class User {
        String password, truename, grade, clazz, sMobile, pMobile, favcode;
    }

    /** An answer other than 200: its code and message. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    /** A parsed request form: text fields and uploaded files. */
    private static final class Form {
        final Map<String, List<String>> fields = new HashMap<>();
        final Map<String, FileItem> files = new HashMap<>();
        String get(String name) { List<String> v = fields.get(name); return v == null ? null : v.get(0); }
        String trimmed(String name) { String v = get(name); return v == null ? "" : v.trim(); }
        void add(String name, String value) { fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value); }
    }

    private QuestionService(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the service on 127.0.0.1:port (0 = a free port) with the given data folder. */
    public static QuestionService start(int port, File dataDir) {
        try { return new QuestionService(port, dataDir); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public int getPort() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File data = new File(args.length > 1 ? args[1] : "service-data");
        QuestionService service = start(port, data);
        System.out.println("Question service stand-in at http://127.0.0.1:" + service.getPort()
                + " (data folder " + data.getAbsolutePath() + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        Form form = null;
        try {
            String path = ex.getRequestURI().getPath();
            int d = path.indexOf("/download/");
            if ("GET".equals(ex.getRequestMethod()) && d >= 0) {
                download(ex, path.substring(d + "/download/".length()));
                return;
            }
            String op = path.substring(path.lastIndexOf('/') + 1);
            if (!"POST".equals(ex.getRequestMethod())) throw new Fail(404, "Not found: " + ex.getRequestMethod() + " " + path);
            form = readForm(ex);
            String xml;
            synchronized (this) {
                xml = dispatch(op, ex, form);
            }
            send(ex, 200, xml == null ? null : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml,
                    "application/xml; charset=UTF-8");
        } catch (Fail f) {
            sendError(ex, f.code, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            sendError(ex, 500, "服务器错误: " + e);
        } finally {
            if (form != null) form.files.values().forEach(FileItem::delete);
            ex.close();
        }
    }

    /** Runs one POST request; returns the XML answer or null for an empty 200. */
    private String dispatch(String op, HttpExchange ex, Form form) throws Exception {
        switch (op) {
            case "checkusername": {
                String name = form.trimmed("username");
                if (name.isEmpty()) throw new Fail(400, "用户名不能为空");
                if (users.containsKey(name)) throw new Fail(403, "用户名已存在");
                return null;
            }
            case "reguser": {
                String name = form.trimmed("username");
                User u = new User();
                u.password = form.trimmed("passwd");
                u.truename = form.trimmed("truename");
                u.grade = form.trimmed("grade").toLowerCase(Locale.ROOT);
                u.clazz = form.trimmed("class");
                u.sMobile = form.trimmed("s_mobile");
                u.pMobile = form.trimmed("p_mobile");
                u.favcode = form.trimmed("favcode");
                if (name.isEmpty()) throw new Fail(400, "用户名不能为空");
                if (u.password.isEmpty()) throw new Fail(400, "密码不能为空");
                if (!GRADES.contains(u.grade)) throw new Fail(400, "年级不正确: " + u.grade);
                if (users.containsKey(name)) throw new Fail(403, "用户名已存在");
                users.put(name, u);
                return null;
            }
            case "login": {
                String name = form.trimmed("username");
                User u = users.get(name);
                if (u == null || !u.password.equals(form.trimmed("password"))) throw new Fail(403, "用户名或密码错误");
                String id = UUID.randomUUID().toString();
                sessions.put(id, name);
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
                return null;
            }
            case "usrlogin":
                if (sessionId(ex) == null) throw new Fail(403, "未登录");
                return null;
            case "logout": {
                String id = sessionId(ex);
                if (id != null) sessions.remove(id);
                return null;
            }
            case "usrinfo": {
                String name = requireUser(ex);
                User u = users.get(name);
                return "<userinfo><username>" + esc(name) + "</username><truename>" + esc(u.truename)
                        + "</truename><grade>" + esc(u.grade) + "</grade><class>" + esc(u.clazz)
                        + "</class><mobile>" + esc(u.sMobile) + "</mobile><favcode>" + esc(u.favcode)
                        + "</favcode></userinfo>";
            }
            case "usrcenter": {
                User u = users.get(requireUser(ex));
                if (!u.password.equals(form.trimmed("o_passwd"))) throw new Fail(403, "原密码错误");
                String passwd = form.trimmed("passwd");
                if (!passwd.equals(form.trimmed("r_passwd"))) throw new Fail(400, "两次输入的密码不一致");
                String grade = form.trimmed("grade").toLowerCase(Locale.ROOT);
                if (!grade.isEmpty() && !GRADES.contains(grade)) throw new Fail(400, "年级不正确: " + grade);
                if (!passwd.isEmpty()) u.password = passwd;
                if (!grade.isEmpty()) u.grade = grade;
                if (form.get("class") != null) u.clazz = form.trimmed("class");
                if (form.get("mobile") != null) u.sMobile = form.trimmed("mobile");
                if (form.get("favcode") != null) u.favcode = form.trimmed("favcode");
                return null;
            }
            case "upload":
                ex.getResponseHeaders().set("topic_id", upload(requireUser(ex), form));
                return null;
            case "delete": {
                String name = requireUser(ex);
                List<String> ids = form.fields.getOrDefault("topic_id[]", List.of());
                if (ids.isEmpty()) throw new Fail(400, "缺少题目编号");
                for (String id : ids) {
                    if (!name.equals(topicOwners.get(id.trim()))) throw new Fail(404, "题目不存在: " + id);
                }
                for (String id : ids) {
                    topicOwners.remove(id.trim());
                    deleteTopicFiles(userDir(name), id.trim());
                }
                return null;
            }
            case "feedback": {
                String memo = form.trimmed("memo").replaceAll("[\\r\\n\\t]+", " ");
                if (memo.isEmpty()) throw new Fail(400, "反馈内容不能为空");
                String line = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                        + "\t" + form.trimmed("username").replaceAll("[\\r\\n\\t]+", " ") + "\t" + memo + "\n";
                Files.writeString(new File(dataDir, "feedback.txt").toPath(), line, UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return null;
            }
            case "message":
                return messages(requireUser(ex), form.trimmed("timestamp"));
            case "checkversion":
                return checkVersion(ex, form.trimmed("version"));
            default:
                throw new Fail(404, "Not found: POST " + ex.getRequestURI().getPath());
        }
    }

    private String upload(String name, Form form) throws Exception {
        FileItem content = form.files.get("content");
        if (content == null || content.getSize() == 0) throw new Fail(400, "请上传题目内容");
        if (!form.trimmed("xueke").matches("[1-5]")) throw new Fail(400, "学科不正确: " + form.trimmed("xueke"));
        String id = form.trimmed("topic_id");
        if (!name.equals(topicOwners.get(id))) id = String.valueOf(nextTopicId++);
        File dir = userDir(name);
        dir.mkdirs();
        deleteTopicFiles(dir, id);
        String type = content.getContentType() == null ? "" : content.getContentType();
        String ext = type.replaceFirst("^[^/]*/", "").replaceFirst(";.*", "").replaceAll("[^A-Za-z0-9]", "");
        content.write(new File(dir, id + "." + (ext.isEmpty() ? "jpeg" : ext.toLowerCase(Locale.ROOT))));
        Properties meta = new Properties();
        for (String key : List.of("title", "xueke", "mimetype", "memo", "tag", "difficulty")) {
            meta.setProperty(key, form.trimmed(key));
        }
        try (Writer w = Files.newBufferedWriter(new File(dir, id + ".properties").toPath(), UTF_8)) {
            meta.store(w, null);
        }
        topicOwners.put(id, name);
        return id;
    }

    private String messages(String name, String timestamp) throws IOException {
        long since;
        try {
            since = timestamp.isEmpty() ? Long.MIN_VALUE : Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            throw new Fail(400, "timestamp 不正确: " + timestamp);
        }
        StringBuilder xml = new StringBuilder("<messages>");
        File file = new File(dataDir, "messages.txt");
        List<String> lines = file.isFile() ? Files.readAllLines(file.toPath(), UTF_8) : List.of();
        for (String line : lines) {
            String[] p = line.replace("\uFEFF", "").split("\t", 3);
            if (p.length < 3 || !p[0].trim().equals(name)) continue;
            LocalDate date;
            try {
                date = LocalDate.parse(p[1].trim());
            } catch (DateTimeParseException e) {
                continue;
            }
            if (date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() <= since) continue;
            xml.append("<msginfo><msgtime>").append(date).append("</msgtime><msgcontent>")
                    .append(esc(p[2].trim())).append("</msgcontent></msginfo>");
        }
        return xml.append("</messages>").toString();
    }

    private String checkVersion(HttpExchange ex, String clientVersion) throws IOException {
        Properties v = version();
        String name = v == null ? "" : v.getProperty("name", "").trim();
        if (name.isEmpty() || name.equals(clientVersion)) return "<none/>";
        String pkg = v.getProperty("package", "").trim();
        long publish;
        try {
            publish = Long.parseLong(v.getProperty("publish_time", "").trim());
        } catch (NumberFormatException e) {
            publish = pkg.isEmpty() ? 0 : new File(dataDir, pkg).lastModified();
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || !host.matches("[A-Za-z0-9.\\-:\\[\\]]+")) host = "127.0.0.1:" + getPort();
        String url = pkg.isEmpty() ? "" : "http://" + host + "/download/" + URLEncoder.encode(pkg, UTF_8).replace("+", "%20");
        StringBuilder xml = new StringBuilder("<upgrade mandatory=\"")
                .append(Boolean.parseBoolean(v.getProperty("mandatory", "").trim())).append("\">")
                .append("<version_code>").append(esc(v.getProperty("code", "").trim())).append("</version_code>")
                .append("<version_name>").append(esc(name)).append("</version_name>")
                .append("<publish_time>").append(publish).append("</publish_time>")
                .append("<url>").append(esc(url)).append("</url>");
        for (String note : v.getProperty("release_notes", "").split("\\|")) {
            if (!note.isBlank()) xml.append("<release_note>").append(esc(note.trim())).append("</release_note>");
        }
        return xml.append("</upgrade>").toString();
    }

    /** GET /download/<name>: the package published in version.properties, with Content-Length. */
    private void download(HttpExchange ex, String name) throws IOException {
        Properties v = version();
        File file = new File(dataDir, name);
        if (v == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")
                || !name.equals(v.getProperty("package", "").trim()) || !file.isFile()) {
            throw new Fail(404, "Not found: " + name);
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private Properties version() throws IOException {
        File file = new File(dataDir, "version.properties");
        if (!file.isFile()) return null;
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file.toPath(), UTF_8)) {
            p.load(r);
        }
        return p;
    }

    private Form readForm(HttpExchange ex) throws Exception {
        Form form = new Form();
        String type = Optional.ofNullable(ex.getRequestHeaders().getFirst("Content-Type")).orElse("");
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            DiskFileItemFactory factory = new DiskFileItemFactory();
            factory.setDefaultCharset("UTF-8");
            FileUpload upload = new FileUpload(factory);
            upload.setHeaderEncoding("UTF-8");
            String length = ex.getRequestHeaders().getFirst("Content-Length");
            UploadContext context = new UploadContext() {
                public String getCharacterEncoding() { return "UTF-8"; }
                public String getContentType() { return type; }
                public long contentLength() { return length == null ? -1 : Long.parseLong(length.trim()); }
                @Deprecated public int getContentLength() { return (int) contentLength(); }
                public InputStream getInputStream() { return ex.getRequestBody(); }
            };
            // parseParameterMap, not parseRequest: the latter's servlet overload needs the servlet API to compile
            for (List<FileItem> items : upload.parseParameterMap(context).values()) {
                for (FileItem item : items) {
                    if (item.isFormField()) form.add(item.getFieldName(), item.getString());
                    else form.files.put(item.getFieldName(), item);
                }
            }
            return form;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)charset=\"?([^\";]+)").matcher(type);
        Charset charset = m.find() ? Charset.forName(m.group(1).trim()) : UTF_8;
        String body = new String(ex.getRequestBody().readAllBytes(), charset);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            form.add(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
        }
        return form;
    }

    /** The id of the request's logged-in session, or null. */
    private String sessionId(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split("[;,]")) {
                String c = cookie.trim();
                if (c.startsWith(COOKIE + "=")) {
                    String id = c.substring(COOKIE.length() + 1).replace("\"", "");
                    if (sessions.containsKey(id)) return id;
                }
            }
        }
        return null;
    }

    private String requireUser(HttpExchange ex) {
        String id = sessionId(ex);
        if (id == null) throw new Fail(403, "请先登录");
        return sessions.get(id);
    }

    private File userDir(String name) {
        return new File(new File(dataDir, "topics"), name.replaceAll("[^\\p{L}\\p{N}_.\\-]", "_").replaceFirst("^\\.", "_"));
    }

    private static void deleteTopicFiles(File dir, String id) {
        File[] files = dir.listFiles((d, n) -> n.startsWith(id + "."));
        if (files != null) for (File f : files) f.delete();
    }

    private static String esc(String s) {
        if (s == null) return "";
        return s.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "").replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static void send(HttpExchange ex, int code, String body, String type) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(UTF_8);
        if (bytes.length > 0) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    private static void sendError(HttpExchange ex, int code, String message) throws IOException {
        ex.getResponseHeaders().set("errorMessage", Base64.getEncoder().encodeToString(message.getBytes(UTF_8)));
        send(ex, code, message, "text/plain; charset=UTF-8");
    }
}
