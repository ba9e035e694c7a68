/*
 * Stand-in for the office (OA) server that the app talks to, which can't be had here: a small
 * working replacement on plain JDK (com.sun.net.httpserver). Every answer is computed from the
 * data folder (users.txt, items.txt, version.txt, MobileOffice.apk, attachments/<UserID>/) and from
 * what the app sends. Password changes, sessions and uploaded photos live while the server runs.
 *
 *   java stubs/oa-server/oaserver/OfficeServer.java stubs/oa-server/data 8080
 */
package oaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class OfficeServer {

    static final String HANDLER = "/Foundation/Mobile/Handler/DataOperateHandler.ashx";
    static final String VERSION = "/Foundation/Mobile/AndroidAPK/CheckAndroidAPKVersion.ashx";
    static final String APK = "/Foundation/Mobile/AndroidAPK/MobileOffice.apk";
    static final String BACKLOG = "/Foundation/Mobile/Handler/BacklogHandler.ashx";
    static final String HOME = "/Foundation/Mobile/Default.aspx";
    static final String FILE_DOWNLOAD = "/Foundation/easyFile/FileDownload.aspx";
    static final String UPLOAD = "/Foundation/Mobile/Handler/UploadHandler.ashx";
    static final String ATTACHMENTS = "/UploadFiles/mail/";
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    private final File data;
    private final HttpServer server;
    /** name -> {password, UserID, display name} */
    private final Map<String, String[]> users = new ConcurrentHashMap<>();
    /** session id -> UserID */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** UserID -> names of the uploaded photos */
    private final Map<String, List<String>> uploads = new ConcurrentHashMap<>();
    private final File uploadDir;

    public OfficeServer(File data, int port) throws IOException {
        this.data = data;
        for (String[] user : rows("users.txt")) {
            users.put(user[0], new String[]{user[1], user[2], user[3]});
        }
        uploadDir = Files.createTempDirectory("oa-uploads").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // All paths share one context, so `handle` does the routing. Any exception it throws
        // becomes a 500 reply carrying the exception text, and the exchange is closed either way.
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", ("error: " + e).getBytes(UTF8));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        OfficeServer server = new OfficeServer(new File(args.length > 0 ? args[0] : "stubs/oa-server/data"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("office server on http://127.0.0.1:" + server.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Query values are URL-decoded as UTF-8 here. The upload route decodes the same raw query
        // again as GB2312, so only that route reads GB2312-encoded values such as the folder name
        // correctly.
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery(), "UTF-8");
        if (path.equals(HANDLER) && "LogIn".equals(query.get("RequestAction"))) {
            logIn(exchange, query);
        } else if (path.equals(HANDLER) && "UpdatePwd".equals(query.get("RequestAction"))) {
            send(exchange, 200, "text/plain; charset=utf-8", updatePassword(query).getBytes(UTF8));
        } else if (path.equals(VERSION)) {
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<AndroidAPK versionCode=\"" + rows("version.txt").get(0)[0] + "\" />";
            send(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(UTF8));
        } else if (path.equals(APK)) {
            sendFile(exchange, new File(data, "MobileOffice.apk"));
        } else if (path.equals(BACKLOG) && "SumCount".equals(query.get("fName"))) {
            int count = 0;
            for (String[] item : rows("items.txt")) {
                // A missing uid matches no row, so the count is 0.
                if (item[0].equals(query.get("uid"))) {
                    count++;
                }
            }
            send(exchange, 200, "text/plain", String.valueOf(count).getBytes(UTF8));
        } else if (path.equals(HOME)) {
            send(exchange, 200, "text/html; charset=utf-8", homePage(sessions.get(sessionId(exchange))).getBytes(UTF8));
        } else if (path.equals(FILE_DOWNLOAD)) {
            sendFile(exchange, attachmentById(query.get("fileid")));
        } else if (path.startsWith(ATTACHMENTS)) {
            // /UploadFiles/mail/{UserID}/{fileId}/{id}{name}{.ext}
            String[] parts = path.substring(ATTACHMENTS.length()).split("/");
            // For example, `/UploadFiles/mail/7/42/{42}{Report}{.pdf}` splits into three parts.
            // Only the UserID (parts[0]) and the file name (parts[2]) pick the file, and the
            // fileId segment is not checked. Any other number of segments gives 404.
            sendFile(exchange, parts.length == 3 ? new File(new File(data, "attachments/" + parts[0]), parts[2]) : null);
        } else if (path.equals(UPLOAD) && "POST".equals(exchange.getRequestMethod())) {
            String answer = upload(query(exchange.getRequestURI().getRawQuery(), "GB2312"), exchange);
            send(exchange, 200, "text/plain; charset=utf-8", answer.getBytes(UTF8));
        } else if (path.equals("/")) {
            send(exchange, 200, "text/plain; charset=utf-8", "office server".getBytes(UTF8));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(UTF8));
        }
    }

    private void logIn(HttpExchange exchange, Map<String, String> query) throws IOException {
        String[] user = users.get(String.valueOf(query.get("UserName")));
        // An empty error means success. Only then is a fresh session id mapped to the UserID and
        // sent as the `ASP.NET_SessionId` cookie.
        String error = user == null ? "用户名不存在" : !user[0].equals(query.get("PassWord")) ? "密码错误" : "";
        if (error.isEmpty()) {
            String sessionId = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sessionId, user[1]);
            exchange.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=" + sessionId + "; path=/");
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<RetData UserID=\"" + (error.isEmpty() ? user[1] : "")
                + "\" UserName=\"" + (error.isEmpty() ? escape(user[2]) : "") + "\" ErrorMessage=\"" + error + "\" />";
        send(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(UTF8));
    }

    private String updatePassword(Map<String, String> query) {
        String[] user = users.get(String.valueOf(query.get("UserName")));
        String newPwd = query.get("NewPwd");
        if (user == null) {
            return "用户名不存在";
        } else if (!user[0].equals(query.get("OldPwd"))) {
            return "原密码错误";
        } else if (newPwd == null || newPwd.isEmpty()) {
            return "新密码不能为空";
        } else if (!newPwd.equals(query.get("ConfirmPwd"))) {
            return "两次输入的新密码不一致";
        }
        user[0] = newPwd;
        return "ok";
    }

    private String homePage(String userId) throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>移动办公</title>"
                + "<script>function GetNativeImagePath(path) { location.reload(); }</script></head><body>");
        String[] user = null;
        for (String[] u : users.values()) {
            if (u[1].equals(userId)) {
                user = u;
            }
        }
        // No cookie gives session id "", which maps to no UserID, so the login prompt is shown.
        if (user == null) {
            return html.append("<p>请先登录</p></body></html>").toString();
        }
        html.append("<h3>").append(escape(user[2])).append("</h3><ul>");
        File[] files = new File(data, "attachments/" + userId).listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            // Attachment names have the form `{fileId}{name}{.ext}`. For `{42}{Report}{.pdf}`, the
            // fileId is `42` and the shown name is `Report` plus `.pdf`, giving `Report.pdf`.
            String fileId = name.substring(1, name.indexOf('}'));
            String shown = name.substring(name.indexOf("}{") + 2, name.lastIndexOf("}{")) + name.substring(name.lastIndexOf('.'), name.lastIndexOf('}'));
            html.append("<li><a href=\"").append(ATTACHMENTS).append(userId).append('/').append(fileId).append('/')
                    .append(URLEncoder.encode(name, "UTF-8").replace("+", "%20")).append("?IsAttachFile=true\">")
                    .append(escape(shown)).append("</a> <button onclick=\"myObj.downloadAttachment('").append(escape(shown))
                    .append("', '").append(fileId).append("')\">下载</button></li>");
        }
        html.append("</ul><p>已上传照片：").append(uploads.containsKey(userId) ? uploads.get(userId).size() : 0).append("</p>")
                .append("<button onclick=\"myObj.fun1FromAndroid('").append(UPLOAD).append("?uid=").append(userId)
                .append("&folder=现场照片')\">上传照片</button>")
                .append("<button onclick=\"alert(myObj.getGeTuiClientId('").append(userId).append("'))\">推送ID</button>")
                .append("<button onclick=\"myObj.openSystemSettingsPage()\">设置</button>")
                .append("<button onclick=\"myObj.exitApp()\">退出</button></body></html>");
        return html.toString();
    }

    private File attachmentById(String fileId) {
        File[] folders = new File(data, "attachments").listFiles();
        for (File folder : folders == null ? new File[0] : folders) {
            File[] files = folder.listFiles();
            for (File file : files == null ? new File[0] : files) {
                // The match is by the `{fileId}` prefix across every user's folder, and the first
                // hit in listing order wins.
                if (file.getName().startsWith("{" + fileId + "}")) {
                    return file;
                }
            }
        }
        return null;
    }

    /** Stores the multipart field uploadFile under the user's folder; no such field is an error. */
    private String upload(Map<String, String> query, HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return "error: not a multipart upload";
        }
        // ISO-8859-1 maps each byte to one char, so `getBytes(LATIN1)` below restores the exact
        // uploaded bytes.
        String body = new String(readAll(exchange.getRequestBody()), LATIN1);
        for (String part : body.split("--" + contentType.substring(at + 9).replace("\"", ""))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"uploadFile\"")) {
                continue;
            }
            List<String> photos = uploads.computeIfAbsent(query.get("uid"), k -> Collections.synchronizedList(new ArrayList<>()));
            // The content runs from after the blank line to the last CRLF before the next
            // boundary.
            byte[] content = part.substring(headerEnd + 4, part.lastIndexOf("\r\n")).getBytes(LATIN1);
            String fileName;
            // Photo numbers count per uid from photo1.jpg. The lock stops two concurrent uploads
            // from taking the same number.
            synchronized (photos) {
                fileName = "photo" + (photos.size() + 1) + ".jpg";
                File folder = new File(uploadDir, query.get("uid") + "/" + query.get("folder"));
                folder.mkdirs();
                Files.write(new File(folder, fileName).toPath(), content);
                photos.add(fileName);
            }
            return "上传成功：" + query.get("folder") + "/" + fileName + " (" + content.length + " bytes)";
        }
        return "error: no uploadFile in the request";
    }

    private static String sessionId(HttpExchange exchange) {
        for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String cookie : cookies.split(";")) {
                if (cookie.trim().startsWith("ASP.NET_SessionId=")) {
                    return cookie.trim().substring("ASP.NET_SessionId=".length());
                }
            }
        }
        return "";
    }

    private List<String[]> rows(String fileName) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, fileName).toPath(), UTF8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                rows.add(line.trim().split("\t"));
            }
        }
        return rows;
    }

    private static Map<String, String> query(String rawQuery, String charset) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), charset));
            }
        }
        return query;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(UTF8));
        } else {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
