// Stand-in for the app's REST backend: the web service at R.string.data_ws that DataCenter and
// RESTClient call. It answers the same paths and bodies with the same envelope
// {"Message": text, "Code": int, "Data": payload} (Code 1 = done, negative = refused), keeps its
// state in memory (Store), serves the tutorial zip the app downloads at start, and also plays the
// Twitter sign-in service that twitter4j is pointed at (TwitterService, under /twitter/).
// When the build's key exists (target/tls/server.p12), the same routes are also answered over TLS on
// port 443, as https://ws1.example/ (the bandwidth test's upload, BandwidthDetector).
// Paths and parameter names are matched ignoring case, as the app mixes them.
package backend;

import android.graphics.Bitmap;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import tv.allevik.omnideo.DTO.CommentInSocial;
import tv.allevik.omnideo.DTO.ConfigInfo;
import tv.allevik.omnideo.DTO.FileDownloadInfo;
import tv.allevik.omnideo.DTO.Invite;
import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.Playing;
import tv.allevik.omnideo.DTO.Setting;
import tv.allevik.omnideo.DTO.SocialNick;
import tv.allevik.omnideo.DTO.StreamByUrl;
import tv.allevik.omnideo.DTO.StreamErrorInfo;
import tv.allevik.omnideo.DTO.UpdatePublishStreamData;

/**
 * Serves a REST backend from memory over loopback HTTP. It also serves over HTTPS when the key
 * file exists, and both servers share one dispatcher and one pool of eight threads. The
 * constructor fills two route tables, and `start` must come after it, since it only opens the
 * servers. `dispatch` lowercases the path and sends Twitter, tutorial-zip and image requests to
 * their own handlers. Otherwise it looks up an exact method-and-path key, then falls back to the
 * first path-prefix route in insertion order, split into `rest` values. A handler's result becomes
 * the Data of a Code 1 envelope; `Store.Refused` gives its own code, any other exception gives -1,
 * an unknown route gives -404, and a failure outside the handlers gives HTTP 500.
 */
public class RestServer {

    /** Same date layout as RESTClient reads; Bitmap fields (Member.ProfileImageBitmap) are skipped. */
    static final Gson GSON = new GsonBuilder()
            .setDateFormat("MM-dd-yyyy HH:mm:ss Z")
            .disableHtmlEscaping()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return f.getDeclaredClass() == Bitmap.class;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .create();

    /** Media and stream settings handed out by /config/info: everything runs on this machine. */
    static final String MEDIA_HOST = "localhost";
    static final int RTMP_PORT = 1935;
    /** The replay host PlayStreamVP names (hist_stream there); stubs/hosts maps it to this machine. */
    static final String REPLAY_HOST = "replay.media.example";
    static final String STREAM_USER = "publisher", STREAM_PASSWORD = "publisher-secret";
    static final String TWITTER_CONSUMER_KEY = "omnideo-consumer-key", TWITTER_CONSUMER_SECRET = "omnideo-consumer-secret";

    /** Tutorial size buckets (FirstRun.getDownloadResourceFile) and where their zips are served. */
    static final List<String> TUTORIAL_FILES = Arrays.asList("480.zip", "600.zip", "720.zip", "1080.zip", "1200.zip");
    static final String TUTORIAL_DOWNLOAD = "/tutorialfile/download/";

    /** The TLS key the build makes, and the port the https:// addresses use. */
    static final File TLS_KEY = new File("target/tls/server.p12");
    static final int TLS_PORT = 443;

    /** One API call: returns the Data of a Code 1 reply, or throws Store.Refused. */
    interface Api {
        Object call(Request request) throws Exception;
    }

    /** Body of /publishing/add2 (DataCenter.StreamPublishInput). */
    static class StreamInput {
        int MemberID, SocialNickID;
        double Latitude, Longitude;
        boolean IsLandscape;
        String StreamImageBase64;
    }

    /** Body of /publishing/uploadfullimage. */
    static class FullImageInput {
        String StreamID, ImageBase64;
    }

    /** The fields of /publishing/republish3's body (the app's StreamPublish) that resuming takes. */
    static class ResumeInput {
        int ID, NotifiStatus;
        boolean IsEnableChat;
        List<String> ListSocial;
        Member UserInfo;
    }

    private final HttpServer server;
    private HttpsServer tlsServer;
    private final AtomicLong bandwidthBytes = new AtomicLong();
    private final ExecutorService executor = Executors.newFixedThreadPool(8);
    private final Store store = new Store();
    private final TwitterService twitter = new TwitterService();
    private final Map<String, Api> routes = new HashMap<>();
    private final Map<String, Api> pathRoutes = new LinkedHashMap<>();
    private final Map<String, byte[]> tutorialZips = new ConcurrentHashMap<>();

    private RestServer(int port) throws IOException {
        route("GET", "/config/info", q -> configInfo());
        route("GET", "/tutorialfile/getbyname", q -> tutorialFileInfo(q.text("filename"), q.host));

        route("POST", "/member/addorupdate2", q -> store.signIn(q.body(Member.class)));
        route("GET", "/member/getmembersetting", q -> store.memberByNick(q.text("socialname"), q.text("screenname")));
        route("GET", "/member/setting", q -> store.setting(q.number("memberid")));
        route("POST", "/member/setting", q -> store.saveSetting(q.body(Setting.class)));
        route("GET", "/member/getreferenceaccount", q -> store.activeNicks(q.number("memberid")));
        route("GET", "/member/iamalive", q -> store.alive(q.number("id")));
        route("GET", "/member/updatelocation", q -> store.updateLocation(q.number("memberid"),
                Double.parseDouble(q.text("latitude")), Double.parseDouble(q.text("longitude"))));
        route("GET", "/member/changeprofile", q -> store.changeProfile(q.number("memberid"), q.text("slogan"),
                q.text("socialnetworktype")));
        route("PUT", "/member/addsocialnickreturnmember", q -> store.linkNick(q.body(SocialNick.class)));
        route("GET", "/member/removesocialnick", q -> store.removeNick(q.text("screenname"), q.text("socialtype")));
        route("GET", "/member/checkuser", q -> store.checkNick(q.text("screenname"), q.text("socialtype")));
        route("GET", "/member/updatestatus", q -> store.linkedNetworks(q.number("memberid"), q.text("social1"),
                q.text("social2")));

        route("POST", "/publishing/add2", q -> {
            StreamInput in = q.body(StreamInput.class);
            return store.addStream(in.MemberID, in.Latitude, in.Longitude, in.SocialNickID, in.IsLandscape,
                    in.StreamImageBase64);
        });
        route("POST", "/publishing/uploadfullimage", q -> {
            FullImageInput in = q.body(FullImageInput.class);
            return store.uploadFullImage(in.StreamID, in.ImageBase64);
        });
        route("POST", "/publishing/update2", q -> store.updateStream(q.body(UpdatePublishStreamData.class)));
        route("POST", "/publishing/republish3", q -> {
            ResumeInput in = q.body(ResumeInput.class);
            if (in.UserInfo == null)
                throw new Store.Refused(-1, "Missing UserInfo");
            return store.republish(in.ID, in.UserInfo.ID, in.IsEnableChat, in.NotifiStatus, in.ListSocial,
                    in.UserInfo.SocialNickID);
        });
        route("GET", "/publishing/streamalive", q -> store.streamAlive(q.number("streamid")));
        route("GET", "/publishing/stop", q -> store.stopStream(q.number("myid"), q.number("streamid")));
        pathRoute("PUT", "/publishing/seterror/", q -> store.streamError(q.rest(0)));
        route("GET", "/publishing/getmessageshare", q -> store.shareMessage(q.number("streamid")));
        pathRoute("PUT", "/stream/setshare/", q -> store.setPublic(q.rest(0), q.rest(2) != 0));
        pathRoute("PUT", "/stream/del/", q -> store.deleteStream(q.rest(0)));
        route("GET", "/publishing/pinnedstream", q -> store.pin(q.number("streamid"), true));
        route("GET", "/publishing/unpinnedstream", q -> store.pin(q.number("streamid"), false));
        route("GET", "/publishing/kickuser", q -> store.kick(q.number("streamid"), q.number("memberid"), true));
        route("GET", "/publishing/unkickuser", q -> store.kick(q.number("streamid"), q.number("memberid"), false));
        route("PUT", "/comment/add4", q -> store.addComment(q.body(CommentInSocial.class)));
        route("GET", "/publishing/getbyid", q -> store.streamPublish(q.number("id")));
        route("GET", "/publishing/getbyid2", q -> store.streamRow(q.number("streamid"), q.number("memberid")));
        route("GET", "/publishing/checkstreamlive", q -> store.isLive(q.number("streamid")));
        route("POST", "/stream/byurl", q -> store.streamByUrl(q.body(StreamByUrl.class)));
        route("GET", "/searchstream/sharestream", q -> store.resumableStreams(q.number("memberid"),
                q.number("numpage"), q.number("record"), q.number("maxid")));

        route("POST", "/playing/add", q -> {
            Playing in = q.body(Playing.class);
            return store.addPlay(in.MemberID, in.StreamPublishID);
        });
        route("GET", "/playing/playalive", q -> store.playAlive(q.number("playid")));
        route("GET", "/playing/stop", q -> store.stopPlays(q.number("streamid"), q.number("memberid")));
        route("GET", "/publishing/getuserviewstream", q -> store.watchers(q.number("streamid"), q.number("memberid")));
        route("GET", "/playing/like", q -> store.like(q.number("streamid"), q.number("memberid"), true));
        route("GET", "/playing/unlike", q -> store.like(q.number("streamid"), q.number("memberid"), false));
        route("GET", "/playing/favorite", q -> store.favorite(q.number("streamid"), q.number("memberid"), true));
        route("GET", "/playing/unfavorite", q -> store.favorite(q.number("streamid"), q.number("memberid"), false));
        route("GET", "/playing/flagstream", q -> store.flagStream(q.number("streamid"), q.number("memberid"), true));
        route("GET", "/playing/unflagstream", q -> store.flagStream(q.number("streamid"), q.number("memberid"), false));
        route("GET", "/playing/share", q -> store.share(q.number("streamid"), q.number("memberid")));
        route("POST", "/stream/reportederror", q -> store.reportError(q.body(StreamErrorInfo.class)));
        route("POST", "/stream/inviteall", q -> store.inviteAll(q.body(Invite.class)));

        route("GET", "/searchstream/searchdefault", q -> store.liveStreams(q.number("id"), q.number("numpage"),
                q.number("record"), q.number("maxid")));
        route("GET", "/searchstream/searchreplay", q -> store.replays(q.number("memberid"), q.number("numpage"),
                q.number("record"), q.number("maxid")));
        route("GET", "/searchstream/searchtext", q -> store.searchStreams(q.number("memberid"), q.text("condition"),
                q.text("category"), false, q.number("numpage"), q.number("record"), q.number("maxid")));
        route("GET", "/searchstream/searchinternalreplay", q -> store.searchStreams(q.number("memberid"),
                q.text("condition"), q.text("category"), true, q.number("numpage"), q.number("record"), q.number("maxid")));
        route("GET", "/searchstream/searchfavorite", q -> store.favourites(q.number("id"), q.number("numpage"),
                q.number("record")));
        route("GET", "/searchstream/searchhistory", q -> store.watched(q.number("id"), q.number("numpage"),
                q.number("record")));
        route("GET", "/searchstream/hotstream", q -> store.hotStreams(q.number("id"), q.number("numpage"),
                q.number("record")));
        route("GET", "/searchstream/hotpeople", q -> store.hotPeople(q.number("memberid"), q.number("numpage"),
                q.number("record")));
        // the app formats the place with %f in the default locale: a decimal comma is read as a point
        route("GET", "/searchstream/searchnearby", q -> store.nearby(q.number("memberid"),
                Double.parseDouble(q.text("latitude").replace(',', '.')),
                Double.parseDouble(q.text("longitude").replace(',', '.')),
                q.number("page"), q.number("records"), q.number("maxid")));
        // {id}/page/{n}/rec/{n}, or {id}/page/{n}/rec/{n}/owner/1/xid/{maxid} for the member's own list
        pathRoute("GET", "/member/allstreams/", q -> q.rest.length > 5 && q.rest[5].equals("owner")
                ? store.ownStreams(q.rest(0), q.rest(2), q.rest(4), q.rest(8))
                : store.memberStreams(q.rest(0), q.rest(2), q.rest(4)));

        route("GET", "/member/getbyid", q -> store.profile(q.number("userid"), q.number("memberid")));
        route("GET", "/member/getbystreamid", q -> store.profileOnStream(q.number("streamid"), q.number("userid"),
                q.number("memberid")));
        route("GET", "/member/getbyxmppusername", q -> store.memberByXmppUsername(q.text("username"),
                q.params.containsKey("memberid") ? q.number("memberid") : 0));
        route("GET", "/member/getallsocialnick", q -> store.allNicks(q.number("memberid")));
        route("GET", "/member/search", q -> store.searchMembers(q.text("condition"), q.number("id"),
                q.number("pagenum"), q.number("record")));
        route("GET", "/member/getlistfollowers", q -> store.followers(q.number("memberid")));
        route("GET", "/member/getlistfollowing", q -> store.following(q.number("memberid")));
        route("GET", "/member/getlistblocked", q -> store.blocked(q.number("memberid")));
        route("GET", "/member/getlistblock", q -> store.blockIds(q.number("userid"), q.number("memberid")));
        route("GET", "/member/follow", q -> store.follow(q.number("memberid"), q.number("userid"), true));
        route("GET", "/member/unfollow", q -> store.follow(q.number("memberid"), q.number("userid"), false));
        route("GET", "/member/block", q -> store.block(q.number("memberid"), q.number("userid")));
        route("GET", "/member/unblock2", q -> store.unblock(q.number("memberid"), q.number("userid")));
        route("GET", "/member/flaggeduser", q -> store.flagUser(q.number("memberid"), q.number("userid"), true));
        route("GET", "/member/unflaggeduser", q -> store.flagUser(q.number("memberid"), q.number("userid"), false));

        // The bandwidth test: the body is thrown away, its size counted
        route("POST", "/bw/bandwidth/upload", q -> bandwidthBytes.addAndGet(q.body.length()));

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::dispatch);
        server.setExecutor(executor);
        store.webBase = "http://localhost:" + server.getAddress().getPort();
    }

    public static RestServer start(int port) {
        try {
            RestServer restServer = new RestServer(port);
            restServer.server.start();
            if (TLS_KEY.exists())
                restServer.startTls();
            return restServer;
        } catch (IOException e) {
            throw new IllegalStateException("REST stand-in cannot listen on port " + port, e);
        }
    }

    private void startTls() throws IOException {
        try (FileInputStream in = new FileInputStream(TLS_KEY)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, "changeit".toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "changeit".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), TLS_PORT), 0);
            tlsServer.setHttpsConfigurator(new HttpsConfigurator(context));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS key " + TLS_KEY, e);
        }
        tlsServer.createContext("/", this::dispatch);
        tlsServer.setExecutor(executor);
        tlsServer.start();
    }

    public void stop() {
        server.stop(0);
        if (tlsServer != null)
            tlsServer.stop(0);
        executor.shutdownNow();
    }

    /** The in-memory state, for tests (e.g. blockMember). */
    public Store store() {
        return store;
    }

    /** Bytes the bandwidth test has uploaded so far, for tests. */
    public long bandwidthBytes() {
        return bandwidthBytes.get();
    }

    /** The Twitter stand-in, for tests (e.g. signIn). */
    public TwitterService twitter() {
        return twitter;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("REST stand-in listening on http://localhost:" + port);
    }

    private void route(String method, String path, Api api) {
        routes.put(method + " " + path, api);
    }

    /** A route whose path goes on with values (/stream/del/{id}); the handler reads them with rest(i). */
    private void pathRoute(String method, String prefix, Api api) {
        pathRoutes.put(method + " " + prefix, api);
    }

    // ---- HTTP

    /** One request as the handlers see it: query parameters by lower-case name, the body, the Host header. */
    static class Request {
        final String method, path, body, host;
        final Map<String, String> params = new HashMap<>();
        String[] rest = {};

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            host = exchange.getRequestHeaders().getFirst("Host");
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            putParams(params, exchange.getRequestURI().getRawQuery());
        }

        String text(String name) {
            String value = params.get(name);
            if (value == null)
                throw new Store.Refused(-1, "Missing parameter " + name);
            return value;
        }

        int number(String name) {
            try {
                return Integer.parseInt(text(name).trim());
            } catch (NumberFormatException e) {
                throw new Store.Refused(-1, "Parameter " + name + " is not a number");
            }
        }

        /** The i-th number after a path route's prefix. */
        int rest(int i) {
            try {
                return Integer.parseInt(rest[i]);
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                throw new Store.Refused(-1, "Path " + path + " lacks a number at " + i);
            }
        }

        <T> T body(Class<T> type) {
            T value = GSON.fromJson(body, type);
            if (value == null)
                throw new Store.Refused(-1, "Missing body");
            return value;
        }
    }

    /** Adds the name=value pairs of a query or form body, URL-decoded, names in lower case. */
    static void putParams(Map<String, String> params, String encoded) {
        if (encoded == null || encoded.isEmpty())
            return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().toLowerCase(Locale.ROOT);
            if (path.startsWith(TwitterService.PREFIX)) {
                twitter.handle(exchange);
                return;
            }
            if (path.startsWith(TUTORIAL_DOWNLOAD) && exchange.getRequestMethod().equals("GET")) {
                byte[] zip = tutorialZip(exchange.getRequestURI().getPath().substring(TUTORIAL_DOWNLOAD.length()));
                if (zip == null)
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                else
                    send(exchange, 200, "application/zip", zip);
                return;
            }
            if (path.startsWith(Store.IMAGES) && exchange.getRequestMethod().equals("GET")) {
                String name = exchange.getRequestURI().getPath().substring(Store.IMAGES.length()).replace(".jpg", "");
                boolean full = name.endsWith("_full");
                byte[] image = store.image(full ? name.substring(0, name.length() - "_full".length()) : name, full);
                if (image == null)
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                else
                    send(exchange, 200, "image/jpeg", image);
                return;
            }
            Request request = new Request(exchange);
            Api api = routes.get(request.method + " " + path);
            for (Map.Entry<String, Api> pathRoute : pathRoutes.entrySet()) {
                String key = pathRoute.getKey(), prefix = key.substring(key.indexOf(' ') + 1);
                if (api == null && key.startsWith(request.method + " ") && path.startsWith(prefix)) {
                    api = pathRoute.getValue();
                    request.rest = path.substring(prefix.length()).split("/");
                }
            }
            if (api == null) {
                reply(exchange, "No route " + request.method + " " + request.path, -404, null);
                return;
            }
            Object data;
            try {
                data = api.call(request);
            } catch (Store.Refused refused) {
                reply(exchange, refused.getMessage(), refused.code, null);
                return;
            } catch (Exception e) {
                reply(exchange, e.toString(), -1, null);
                return;
            }
            reply(exchange, "OK", 1, data);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** Writes the envelope, non-ASCII characters escaped (RESTClient reads with the platform charset). */
    private static void reply(HttpExchange exchange, String message, int code, Object data) throws IOException {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("Message", message);
        envelope.put("Code", code);
        envelope.put("Data", data);
        String json = GSON.toJson(envelope);
        StringBuilder ascii = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 0x80)
                ascii.append(c);
            else
                ascii.append(String.format("\\u%04x", (int) c));
        }
        send(exchange, 200, "application/json; charset=utf-8", ascii.toString().getBytes(StandardCharsets.US_ASCII));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null)
            exchange.getResponseHeaders().set("Content-Type", contentType);
        // RESTClient opens a new client per call and never closes it
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            exchange.getResponseBody().write(body);
    }

    // ---- config and tutorial

    private static ConfigInfo configInfo() {
        ConfigInfo info = new ConfigInfo();
        info.PublishServerAddress = MEDIA_HOST;
        info.PlayServerAddress = MEDIA_HOST;
        info.MediaPort = RTMP_PORT;
        info.MediaPort2nd = RTMP_PORT;
        info.StreamUser = STREAM_USER;
        info.StreamPassword = STREAM_PASSWORD;
        info.Twitter_ConsummerKey = TWITTER_CONSUMER_KEY;
        info.Twitter_ConsummerSecret = TWITTER_CONSUMER_SECRET;
        info.GcmSender = "";
        info.ClientKey = "";
        info.Parsecom_AppID = "";
        info.Facebook_AppID = "";
        return info;
    }

    private FileDownloadInfo tutorialFileInfo(String fileName, String host) {
        byte[] zip = tutorialZip(fileName);
        if (zip == null)
            throw new Store.Refused(-1, "No tutorial file " + fileName);
        CRC32 crc = new CRC32();
        crc.update(zip);
        FileDownloadInfo info = new FileDownloadInfo();
        info.FileName = fileName;
        info.FileLength = zip.length;
        info.FileCRC = Long.toHexString(crc.getValue());
        info.DownloadFileUrl = "http://" + host + TUTORIAL_DOWNLOAD + fileName;
        return info;
    }

    /** The zip for a bucket ("720.zip"), made once: folder "720/" with the overlay pictures Home reads. */
    private byte[] tutorialZip(String fileName) {
        if (!TUTORIAL_FILES.contains(fileName))
            return null;
        return tutorialZips.computeIfAbsent(fileName, name -> {
            String bucket = name.substring(0, name.length() - ".zip".length());
            int width = Integer.parseInt(bucket), height = width * 16 / 9;
            String[] pictures = {"prepublish_tutorial.jpg", "watch_tutorial.jpg", "hot_people_tutorial.jpg",
                    "hot_stream_tutorial.jpg", "saved_tutorial.jpg", "check_tutorial.png", "uncheck_tutorial.png"};
            int[] colours = {0xC62828, 0x2E7D32, 0x1565C0, 0xEF6C00, 0x6A1B9A, 0x00BFA5, 0x9E9E9E};
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    // Fixed times keep the bytes, and so the CRC the app compares, the same on every run
                    ZipEntry folder = new ZipEntry(bucket + "/");
                    folder.setTime(0);
                    zip.putNextEntry(folder);
                    zip.closeEntry();
                    for (int i = 0; i < pictures.length; i++) {
                        // the overlays fill the screen; the check boxes are small
                        boolean checkBox = pictures[i].endsWith(".png");
                        ZipEntry entry = new ZipEntry(bucket + "/" + pictures[i]);
                        entry.setTime(0);
                        zip.putNextEntry(entry);
                        zip.write(image(checkBox ? width / 10 : width, checkBox ? width / 10 : height, colours[i],
                                checkBox ? "png" : "jpg"));
                        zip.closeEntry();
                    }
                }
                return bytes.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** A picture of one colour (0xRRGGBB), encoded as "jpg" or "png". */
    static byte[] image(int width, int height, int rgb, String format) throws IOException {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, rgb);
        picture.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, format, out);
        return out.toByteArray();
    }
}
