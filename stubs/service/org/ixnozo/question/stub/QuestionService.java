/*
 * Stand-in for the app's remote question service, which cannot be had here: a small HTTP server on
 * 127.0.0.1 for runs and tests on this machine, serving the requests HttpManagerImpl makes (POST
 * forms, url-encoded or multipart; answers as UTF-8 XML; an error is a non-200 code with its message
 * Base64-encoded in the "errorMessage" header) and DownloadAsyncTask's GET of the upgrade package.
 *
 * Users, sessions (cookie SESSIONID) and topic owners are kept while it runs. The data folder holds:
 *   topics/<username>/<topic_id>.jpeg   uploaded photos
 *   feedback.txt        appended, one a line: time TAB username TAB memo
 *   messages.txt        read at each /message, one a line: username TAB yyyy-MM-dd TAB text
 *   version.properties  the published version (UTF-8): code, name, publish_time (ms),
 *                       release_notes (separated by '|'), package (a file in the data folder), mandatory
 *
 * Run alone: QuestionService PORT DATA_FOLDER
 */
package org.ixnozo.question.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class QuestionService {

    private static final String COOKIE = "SESSIONID";

    private final HttpServer server;
    private final File dataDir;
    /** username to the registration form's fields */
    private final Map<String, Map<String, String>> users = new HashMap<>();
    /** session id to username */
    private final Map<String, String> sessions = new HashMap<>();
    /** topic id to username */
    private final Map<String, String> topics = new HashMap<>();
    private int nextTopicId = 1;

    /** An answer other than 200, with its message. */
    private static class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private QuestionService(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts it on 127.0.0.1:port (0 takes a free port). */
    public static QuestionService start(int port, File dataDir) throws IOException {
        return new QuestionService(port, dataDir);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        QuestionService service = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Question service stand-in at http://127.0.0.1:" + service.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            if (path.startsWith("/download/")) {
                File file = new File(dataDir, path.substring("/download/".length()));
                if (!file.isFile()) throw new Refusal(404, "没有这个文件");
                body = Files.readAllBytes(file.toPath());
            } else {
                Map<String, String> form = new HashMap<>();
                FileItem content = readForm(exchange, form);
                synchronized (this) {
                    body = answer(path.substring(path.lastIndexOf('/') + 1), exchange, form, content).getBytes(UTF_8);
                }
            }
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        } catch (Refusal refusal) {
            exchange.getResponseHeaders().set("errorMessage", Base64.getEncoder().encodeToString(refusal.getMessage().getBytes(UTF_8)));
            exchange.sendResponseHeaders(refusal.code, -1);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** The XML answer of one POST, "" for none. */
    private String answer(String request, HttpExchange exchange, Map<String, String> form, FileItem content) throws Exception {
        switch (request) {
        case "checkusername":
            if (users.containsKey(form.get("username"))) throw new Refusal(403, "用户名已存在");
            return "";
        case "reguser":
            if (users.containsKey(form.get("username"))) throw new Refusal(403, "用户名已存在");
            users.put(form.get("username"), form);
            return "";
        case "login": {
            Map<String, String> user = users.get(form.get("username"));
            if (user == null || !user.get("passwd").equals(form.get("password"))) throw new Refusal(403, "用户名或密码错误");
            String session = UUID.randomUUID().toString();
            sessions.put(session, form.get("username"));
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
            return "";
        }
        case "usrlogin":
            user(exchange);
            return "";
        case "logout":
            sessions.remove(session(exchange));
            return "";
        case "usrinfo": {
            Map<String, String> user = users.get(user(exchange));
            return "<userinfo>" + element("username", user.get("username")) + element("truename", user.get("truename"))
                    + element("grade", user.get("grade")) + element("class", user.get("class"))
                    + element("mobile", user.get("s_mobile")) + element("favcode", user.get("favcode")) + "</userinfo>";
        }
        case "usrcenter": {
            Map<String, String> user = users.get(user(exchange));
            if (!user.get("passwd").equals(form.get("o_passwd"))) throw new Refusal(403, "原密码错误");
            if (!form.get("passwd").equals(form.get("r_passwd"))) throw new Refusal(400, "两次密码不一致");
            if (!form.get("passwd").isEmpty()) user.put("passwd", form.get("passwd"));
            user.put("grade", form.get("grade"));
            user.put("class", form.get("class"));
            user.put("s_mobile", form.get("mobile"));
            user.put("favcode", form.get("favcode"));
            return "";
        }
        case "upload": {
            String username = user(exchange);
            String id = form.get("topic_id");
            if (!username.equals(topics.get(id))) id = String.valueOf(nextTopicId++);
            File photo = new File(dataDir, "topics/" + username + "/" + id + ".jpeg");
            photo.getParentFile().mkdirs();
            content.write(photo);
            topics.put(id, username);
            exchange.getResponseHeaders().set("topic_id", id);
            return "";
        }
        case "delete": {
            String username = user(exchange), id = form.get("topic_id[]");
            if (!topics.remove(id, username)) throw new Refusal(404, "题目不存在");
            new File(dataDir, "topics/" + username + "/" + id + ".jpeg").delete();
            return "";
        }
        case "feedback":
            if (form.get("memo").trim().isEmpty()) throw new Refusal(400, "反馈内容不能为空");
            Files.writeString(new File(dataDir, "feedback.txt").toPath(),
                    LocalDateTime.now() + "\t" + form.get("username") + "\t" + form.get("memo") + "\n", UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return "";
        case "message":
            return messages(user(exchange), Long.parseLong(form.getOrDefault("timestamp", "0")));
        case "checkversion":
            return upgrade(form.get("version"));
        default:
            throw new Refusal(404, "没有这个请求");
        }
    }

    private String messages(String username, long since) throws IOException {
        StringBuilder xml = new StringBuilder("<messages>");
        File file = new File(dataDir, "messages.txt");
        for (String line : file.exists() ? Files.readAllLines(file.toPath(), UTF_8) : List.<String>of()) {
            String[] message = line.split("\t", 3);
            LocalDate date = LocalDate.parse(message[1]);
            if (message[0].equals(username) && date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() > since) {
                xml.append("<msginfo>").append(element("msgtime", message[1])).append(element("msgcontent", message[2])).append("</msginfo>");
            }
        }
        return xml.append("</messages>").toString();
    }

    /** The published version when its name is not the client's, else no upgrade element. */
    private String upgrade(String clientVersion) throws IOException {
        File file = new File(dataDir, "version.properties");
        if (!file.exists()) return "<none/>";
        Properties version = new Properties();
        try (Reader reader = Files.newBufferedReader(file.toPath(), UTF_8)) {
            version.load(reader);
        }
        if (version.getProperty("name").equals(clientVersion)) return "<none/>";
        StringBuilder xml = new StringBuilder("<upgrade mandatory=\"" + version.getProperty("mandatory", "false") + "\">")
                .append(element("version_code", version.getProperty("code")))
                .append(element("version_name", version.getProperty("name")))
                .append(element("publish_time", version.getProperty("publish_time", "0")))
                .append(element("url", "http://127.0.0.1:" + getPort() + "/download/" + version.getProperty("package", "")));
        for (String note : version.getProperty("release_notes", "").split("\\|")) {
            xml.append(element("release_note", note));
        }
        return xml.append("</upgrade>").toString();
    }

    /** Fills the form's text fields and returns its file, if any. */
    private static FileItem readForm(HttpExchange exchange, Map<String, String> form) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            for (NameValuePair pair : URLEncodedUtils.parse(body, UTF_8)) {
                form.put(pair.getName(), pair.getValue());
            }
            return null;
        }
        FileItem file = null;
        for (List<FileItem> items : new FileUpload(new DiskFileItemFactory()).parseParameterMap(new UploadContext() {
            public String getCharacterEncoding() { return "UTF-8"; }
            public String getContentType() { return type; }
            public long contentLength() { return -1; }
            public int getContentLength() { return -1; }
            public InputStream getInputStream() { return exchange.getRequestBody(); }
        }).values()) {
            for (FileItem item : items) {
                if (item.isFormField()) {
                    form.put(item.getFieldName(), item.getString("UTF-8"));
                } else {
                    file = item;
                }
            }
        }
        return file;
    }

    private String session(HttpExchange exchange) {
        for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : cookies.split(";")) {
                if (cookie.trim().startsWith(COOKIE + "=")) return cookie.trim().substring(COOKIE.length() + 1);
            }
        }
        return null;
    }

    /** The session's user; refuses a request without a logged-in session. */
    private String user(HttpExchange exchange) {
        String username = sessions.get(session(exchange));
        if (username == null) throw new Refusal(403, "请先登录");
        return username;
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + (text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;")) + "</" + name + ">";
    }
}
