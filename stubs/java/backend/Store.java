// Stand-in for the app's REST backend: its data, kept in memory. Members, the social accounts
// ("nicks") they sign in with or link, and their settings. A member is reached through a nick
// (social network type + screen name, compared ignoring case); the reply for a member shows the
// member's own fields with the nick's name, type, ids and XMPP account laid over them.
// Streams (with their post, which has the stream's ID), comments and the pictures of streams.
// Every new nick gets an XMPP account through xmppAccountCreator.
// Tests reach the state through the public methods (blockMember, memberByNick, ...).
package backend;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import tv.allevik.omnideo.DTO.CommentInSocial;
import tv.allevik.omnideo.DTO.Invite;
import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.PostMessage;
import tv.allevik.omnideo.DTO.ResponeStreampublish;
import tv.allevik.omnideo.DTO.SearchStreamResult;
import tv.allevik.omnideo.DTO.Setting;
import tv.allevik.omnideo.DTO.SocialNick;
import tv.allevik.omnideo.DTO.StreamByUrl;
import tv.allevik.omnideo.DTO.StreamErrorInfo;
import tv.allevik.omnideo.DTO.StreamPublish;
import tv.allevik.omnideo.DTO.UpdatePublishStreamData;

public class Store {

    /** Member ID the app reads as "Account has been blocked by system" (FirstRun). */
    public static final int BLOCKED_ID = -31;

    /** Nick Status values: a removed nick is kept, not deleted. */
    static final int ACTIVE = 1, REMOVED = 0;

    /** Stream status values (PublishStatus; the app compares them ignoring case). */
    static final String PENDING = "Pending", PUBLISHING = "Publishing", STOPPED = "stopped", ERROR = "Error";

    /** Date layout of replies: RESTClient reads Dates with it, Utils.dateFromStringWithTimezone the strings. */
    static final String DATE_FORMAT = "MM-dd-yyyy HH:mm:ss Z";

    /** XMPP domain of the accounts: the app logs in as XmppUsername@R.string.host_name. */
    static final String XMPP_DOMAIN = "localhost";

    /** Paths under which RestServer serves stream pictures and share links (webBase + WATCH + StreamID). */
    static final String IMAGES = "/images/", WATCH = "/watch/";

    /**
     * Makes the XMPP account {user name, password} of each new nick on the chat server. Does
     * nothing by default; with -Dbackend.xmpp.register=COMMAND (e.g. "prosodyctl", or "prosodyctl
     * --config FILE") it runs "COMMAND register USER localhost PASSWORD". Tests may set their own.
     */
    public static volatile Consumer<String[]> xmppAccountCreator = registerWith(System.getProperty("backend.xmpp.register"));

    /** A stream and its post; the post has the stream's ID (PostInfo.ID, the comments' PostMessageID). */
    static class Stream {
        int id, memberId, nickId;
        String key;                       // StreamID: the RTMP stream name and the chat room
        String status = PENDING;
        boolean deleted, enableChat, publicShare = true, portrait;
        Date start, end;
        long lastAlive;
        double latitude, longitude, videoWidth, videoHeight;
        String message = "", category = "", locationName;
        int bitrate, notifiStatus, pinned, allowReplay = 1, republished;
        List<String> listSocial = new ArrayList<>();
        byte[] image, fullImage;
    }

    /** A member watching a stream: open until end is set. */
    static class Play {
        int id, memberId, streamId;
        Date start, end;
        long lastAlive;
    }

    /** Thrown for a refused call; the server answers it with a negative Code and this message. */
    static class Refused extends RuntimeException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // Member: ID, SocialNickID (the nick of the last sign-in), Username, ProfileImage, Slogan,
    // Status, alleVik_Version, Latitude, Longitude, LocationName, AllowPublishStream, InviteAll.
    private final Map<Integer, Member> members = new LinkedHashMap<>();
    private final Map<Integer, SocialNick> nicks = new LinkedHashMap<>();
    private final Map<Integer, String> xmppPasswords = new HashMap<>();   // by nick ID
    private final Map<Integer, Setting> settings = new HashMap<>();       // by member ID
    private final Map<Integer, Long> lastAlive = new HashMap<>();         // by member ID
    private final Set<Integer> blocked = new HashSet<>();
    private int nextMemberId = 1, nextNickId = 1;

    private final Map<Integer, Stream> streams = new LinkedHashMap<>();
    private final List<CommentInSocial> comments = new ArrayList<>();
    private final Map<Integer, Play> plays = new LinkedHashMap<>();
    private final Set<List<Integer>> likes = new HashSet<>(), streamFlags = new HashSet<>(),
            kicks = new HashSet<>();                                        // (stream, member)
    private final Set<List<Integer>> favourites = new LinkedHashSet<>();   // (stream, member), oldest first
    private final List<List<Integer>> shares = new ArrayList<>();           // (stream, member), one per share
    private final Set<List<Integer>> follows = new LinkedHashSet<>(), blocks = new LinkedHashSet<>(),
            userFlags = new HashSet<>();                                    // (who, whom)
    private final List<StreamErrorInfo> errorReports = new ArrayList<>();
    private final Map<Integer, List<Invite>> notifications = new HashMap<>();   // by the member told
    private int nextStreamId = 1, nextPlayId = 1;

    /** Where RestServer is reached (pictures, share links); it sets its own address. */
    String webBase = "http://localhost:8080";

    // ---- sign-in (POST /member/addorupdate2)

    /**
     * Signs a member in through the nick (SocialNetworkType, ScreenName) of the given Member: the
     * owner of that nick when it is known, else a new member with that nick. Returns the member as
     * seen through the nick, or a Member with ID BLOCKED_ID for a blocked member.
     */
    public synchronized Member signIn(Member in) {
        if (isEmpty(in.SocialNetworkType) || isEmpty(in.ScreenName))
            throw new Refused(-1, "SocialNetworkType and ScreenName are required");
        SocialNick nick = findNick(in.SocialNetworkType, in.ScreenName);
        Member member;
        if (nick == null) {
            member = new Member();
            member.ID = nextMemberId++;
            member.Username = in.Username;
            member.ProfileImage = in.ProfileImage;
            member.Slogan = "";
            member.LocationName = "";
            member.AllowPublishStream = 1;
            member.InviteAll = 1;
            member.Latitude = in.Latitude;
            member.Longitude = in.Longitude;
            nick = new SocialNick();
            nick.SocialNetworkType = in.SocialNetworkType;
            nick.ScreenName = in.ScreenName;
            addNick(nick, member.ID);
            members.put(member.ID, member);
        } else {
            member = members.get(nick.AlleVikMemberID);
        }
        if (blocked.contains(member.ID)) {
            Member refused = new Member();
            refused.ID = BLOCKED_ID;
            return refused;
        }
        nick.DisplayName = in.Username;
        nick.ProfileImage = in.ProfileImage;
        nick.APIAccessToken = in.APIAccessToken;
        nick.APITokenSecret = in.APITokenSecret;
        nick.TwitterID = in.TwitterID;
        member.SocialNickID = nick.ID;
        member.Status = in.Status;
        member.alleVik_Version = in.alleVik_Version;
        return view(member, nick);
    }

    // ---- members

    /** GET /member/getmembersetting: the owner of the nick, seen through it. */
    public synchronized Member memberByNick(String socialNetworkType, String screenName) {
        SocialNick nick = findNick(socialNetworkType, screenName);
        if (nick == null)
            throw new Refused(-1, "No member signs in as " + screenName + " on " + socialNetworkType);
        return view(members.get(nick.AlleVikMemberID), nick);
    }

    /** A member as seen through the nick of their last sign-in. */
    public synchronized Member member(int memberId) {
        Member member = existing(memberId);
        return view(member, nicks.get(member.SocialNickID));
    }

    /** GET /member/iamalive: the member's heartbeat. */
    public synchronized int alive(int memberId) {
        existing(memberId);
        lastAlive.put(memberId, System.currentTimeMillis());
        return 1;
    }

    /** Time of the member's last heartbeat, 0 if none. */
    public synchronized long lastAlive(int memberId) {
        return lastAlive.getOrDefault(memberId, 0L);
    }

    /** GET /member/UpdateLocation */
    public synchronized int updateLocation(int memberId, double latitude, double longitude) {
        Member member = existing(memberId);
        member.Latitude = latitude;
        member.Longitude = longitude;
        return 1;
    }

    /**
     * GET /member/changeprofile: with a social network type, takes the profile image of the
     * member's nick of that type and returns its URL; without one, sets the slogan.
     */
    public synchronized String changeProfile(int memberId, String slogan, String socialNetworkType) {
        Member member = existing(memberId);
        if (isEmpty(socialNetworkType)) {
            member.Slogan = slogan;
            return "1";
        }
        for (SocialNick nick : nicks.values()) {
            if (nick.AlleVikMemberID == memberId && nick.Status == ACTIVE
                    && nick.SocialNetworkType.equalsIgnoreCase(socialNetworkType) && !isEmpty(nick.ProfileImage)) {
                member.ProfileImage = nick.ProfileImage;
                return member.ProfileImage;
            }
        }
        throw new Refused(-1, "The member has no " + socialNetworkType + " profile image");
    }

    /** Test hook: the member's next sign-ins get ID BLOCKED_ID. */
    public synchronized void blockMember(int memberId) {
        existing(memberId);
        blocked.add(memberId);
    }

    public synchronized void unblockMember(int memberId) {
        blocked.remove(memberId);
    }

    // ---- social nicks

    /** GET /member/GetReferenceAccount: the member's linked accounts, sign-in account included. */
    public synchronized List<SocialNick> activeNicks(int memberId) {
        List<SocialNick> list = new ArrayList<>();
        for (SocialNick nick : nicks.values()) {
            if (nick.AlleVikMemberID == memberId && nick.Status == ACTIVE)
                list.add(publicNick(nick));
        }
        return list;
    }

    /**
     * PUT /member/addsocialnickreturnmember: links the account to member AlleVikMemberID (the ID
     * sent is ignored) and returns the member seen through it.
     */
    public synchronized Member linkNick(SocialNick in) {
        Member member = existing(in.AlleVikMemberID);
        if (isEmpty(in.SocialNetworkType) || isEmpty(in.ScreenName))
            throw new Refused(-1, "SocialNetworkType and ScreenName are required");
        SocialNick nick = findNick(in.SocialNetworkType, in.ScreenName);
        if (nick != null && nick.AlleVikMemberID != member.ID)
            throw new Refused(-1, "The account belongs to another member");
        if (nick == null) {
            nick = new SocialNick();
            nick.SocialNetworkType = in.SocialNetworkType;
            nick.ScreenName = in.ScreenName;
            addNick(nick, member.ID);
        }
        nick.DisplayName = in.DisplayName;
        nick.ProfileImage = in.ProfileImage;
        nick.APIAccessToken = in.APIAccessToken;
        nick.APITokenSecret = in.APITokenSecret;
        nick.TwitterID = in.TwitterID;
        return view(member, nick);
    }

    /** GET /member/removesocialnick: unlinks the account. */
    public synchronized int removeNick(String screenName, String socialNetworkType) {
        SocialNick nick = findNick(socialNetworkType, screenName);
        if (nick == null)
            throw new Refused(-1, "No linked account " + screenName + " on " + socialNetworkType);
        nick.Status = REMOVED;
        return 1;
    }

    /** GET /member/Checkuser: 0 when the account is free to link. */
    public synchronized int checkNick(String screenName, String socialNetworkType) {
        if (findNick(socialNetworkType, screenName) != null)
            throw new Refused(-1, "The account is already linked to a member");
        return 0;
    }

    /** GET /member/UpdateStatus: the member has linked a second network. */
    public synchronized int linkedNetworks(int memberId, String social1, String social2) {
        existing(memberId);
        boolean has1 = false, has2 = false;
        for (SocialNick nick : nicks.values()) {
            if (nick.AlleVikMemberID == memberId && nick.Status == ACTIVE) {
                has1 |= nick.SocialNetworkType.equalsIgnoreCase(social1);
                has2 |= nick.SocialNetworkType.equalsIgnoreCase(social2);
            }
        }
        if (!has1 || !has2)
            throw new Refused(-1, "The member has not linked both " + social1 + " and " + social2);
        return 1;
    }

    // ---- settings

    /** GET /member/setting: the stored settings, or the defaults for a member with none. */
    public synchronized Setting setting(int memberId) {
        Setting stored = settings.get(memberId);
        if (stored != null)
            return stored;
        Setting defaults = new Setting();
        defaults.MemberID = memberId;
        defaults.Notifications = 1;
        defaults.ShareLinkWithAlleVik = 1;
        return defaults;
    }

    /** POST /member/setting: replaces the member's settings. */
    public synchronized int saveSetting(Setting setting) {
        existing(setting.MemberID);
        settings.put(setting.MemberID, setting);
        return 1;
    }

    // ---- publishing (the publisher's side)

    /**
     * POST /publishing/add2: registers a stream of the member, Pending until update2 puts it on
     * air, with a new StreamID and the thumbnail (base64, may be empty).
     */
    public synchronized StreamPublish addStream(int memberId, double latitude, double longitude, int nickId,
                                                boolean landscape, String imageBase64) {
        Member member = existing(memberId);
        Stream stream = new Stream();
        stream.id = nextStreamId++;
        do {
            stream.key = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        } while (streamByKey(stream.key) != null);
        stream.memberId = memberId;
        SocialNick nick = nicks.get(nickId);
        stream.nickId = nick != null && nick.AlleVikMemberID == memberId ? nickId : member.SocialNickID;
        stream.latitude = latitude;
        stream.longitude = longitude;
        stream.locationName = member.LocationName;
        stream.portrait = !landscape;
        stream.start = new Date();
        stream.image = decode(imageBase64);
        streams.put(stream.id, stream);
        return publish(stream, memberId);
    }

    /** POST /publishing/uploadfullimage: the full-size picture of the stream; returns its URL. */
    public synchronized String uploadFullImage(String streamKey, String imageBase64) {
        Stream stream = streamByKey(streamKey);
        if (stream == null)
            throw new Refused(-1, "No stream " + streamKey);
        stream.fullImage = decode(imageBase64);
        return imageUrl(stream, true);
    }

    /** POST /publishing/update2: the publisher is on air; sets the post and the stream's settings. */
    public synchronized StreamPublish updateStream(UpdatePublishStreamData in) {
        Stream stream = ownStream(in.PublishID, in.MemberID);
        stream.message = in.Message == null ? "" : in.Message;
        stream.category = in.Category == null ? "" : in.Category;
        stream.enableChat = in.IsEnableChat;
        stream.listSocial = in.ListSocial == null ? new ArrayList<>() : in.ListSocial;
        stream.notifiStatus = in.NotifiStatus;
        stream.portrait = !in.IsLandscape;
        stream.videoWidth = in.VideoWidth;
        stream.videoHeight = in.VideoHeight;
        stream.bitrate = in.StreamBitrate;
        stream.latitude = in.Latitude;
        stream.longitude = in.Longitude;
        onAir(stream);
        return publish(stream, in.MemberID);
    }

    /**
     * POST /publishing/republish3: puts an older stream of the member (body: the StreamPublish
     * the app resumes) on air again under the same StreamID; returns the StreamID.
     */
    public synchronized String republish(int streamId, int memberId, boolean enableChat, int notifiStatus,
                                         List<String> listSocial, int nickId) {
        Stream stream = ownStream(streamId, memberId);
        if (stream.status.equals(PUBLISHING) || stream.status.equals(PENDING))
            throw new Refused(-1, "Stream " + streamId + " is not over");
        stream.enableChat = enableChat;
        stream.notifiStatus = notifiStatus;
        stream.listSocial = listSocial == null ? new ArrayList<>() : listSocial;
        SocialNick nick = nicks.get(nickId);
        if (nick != null && nick.AlleVikMemberID == memberId)
            stream.nickId = nickId;
        stream.republished++;
        onAir(stream);
        return stream.key;
    }

    /** GET /publishing/streamalive: the publisher's heartbeat. */
    public synchronized int streamAlive(int streamId) {
        Stream stream = stream(streamId);
        if (!stream.status.equals(PUBLISHING))
            throw new Refused(-1, "Stream " + streamId + " is not on air");
        stream.lastAlive = System.currentTimeMillis();
        return 1;
    }

    /** GET /publishing/stop: the stream is over (a replay from now on); its open plays end. */
    public synchronized int stopStream(int memberId, int streamId) {
        Stream stream = ownStream(streamId, memberId);
        if (stream.status.equals(PUBLISHING) || stream.status.equals(PENDING))
            end(stream, STOPPED);
        return 1;
    }

    /** PUT /publishing/seterror/{id}: publishing failed; the stream ends as Error. */
    public synchronized int streamError(int streamId) {
        Stream stream = stream(streamId);
        if (!stream.status.equals(STOPPED))
            end(stream, ERROR);
        return 1;
    }

    /** GET /publishing/getmessageshare: the text to share, with the link /stream/byurl resolves. */
    public synchronized String shareMessage(int streamId) {
        Stream stream = stream(streamId);
        return (stream.message.isEmpty() ? "" : stream.message + " - ") + "watch "
                + members.get(stream.memberId).Username + (stream.status.equals(PUBLISHING) ? " live" : "")
                + " on alleVik: " + shareUrl(stream);
    }

    /** PUT /stream/setshare/{id}/ispublic/{0|1}: a private stream is seen by its publisher only. */
    public synchronized int setPublic(int streamId, boolean isPublic) {
        stream(streamId).publicShare = isPublic;
        return 1;
    }

    /** PUT /stream/del/{id}: the stream is gone from every list and link. */
    public synchronized int deleteStream(int streamId) {
        stream(streamId).deleted = true;
        return 1;
    }

    /** GET /publishing/pinnedstream and Unpinnedstream: pinned streams come first among the own ones. */
    public synchronized int pin(int streamId, boolean pinned) {
        stream(streamId).pinned = pinned ? 1 : 0;
        return 1;
    }

    /** GET /publishing/kickuser and Unkickuser: the member may (not) chat on the stream; -3 if already so. */
    public synchronized int kick(int streamId, int memberId, boolean kicked) {
        stream(streamId);
        existing(memberId);
        List<Integer> kick = pair(streamId, memberId);
        return (kicked ? kicks.add(kick) : kicks.remove(kick)) ? 1 : -3;
    }

    /** PUT /comment/add4: a comment (or chat line) on the post PostMessageID; returns its ID. */
    public synchronized String addComment(CommentInSocial in) {
        Stream stream = stream(in.PostMessageID);
        existing(in.MemberID);
        if (isEmpty(in.Message))
            throw new Refused(-1, "Empty comment");
        CommentInSocial comment = new CommentInSocial();
        comment.PostMessageID = stream.id;
        comment.MemberID = in.MemberID;
        comment.SocialNickID = in.SocialNickID;
        comment.Message = in.Message;
        comments.add(comment);
        return String.valueOf(comments.size());
    }

    /** The comments on the stream's post, oldest first. */
    public synchronized List<CommentInSocial> comments(int streamId) {
        List<CommentInSocial> list = new ArrayList<>();
        for (CommentInSocial comment : comments) {
            if (comment.PostMessageID == streamId)
                list.add(comment);
        }
        return list;
    }

    // ---- streams as the viewer sees them

    /** GET /publishing/getbyid: the stream with its counters. */
    public synchronized StreamPublish streamPublish(int streamId) {
        return publish(stream(streamId), 0);
    }

    /** GET /publishing/getbyid2: the stream as a list row, with the viewer's flags. */
    public synchronized ResponeStreampublish streamRow(int streamId, int viewerId) {
        return row(stream(streamId), viewerId);
    }

    /** GET /publishing/CheckStreamLive: true while the stream is on air. */
    public synchronized boolean isLive(int streamId) {
        return stream(streamId).status.equals(PUBLISHING);
    }

    /** POST /stream/byurl: the stream (and its publisher) of a share link (…/watch/<StreamID>). */
    public synchronized StreamByUrl streamByUrl(StreamByUrl in) {
        String url = in.shareUrl == null ? "" : in.shareUrl;
        int at = url.indexOf(WATCH);
        String key = at < 0 ? "" : url.substring(at + WATCH.length()).split("[/?#]")[0];
        Stream stream = streamByKey(key);
        if (stream == null || stream.deleted)
            throw new Refused(-1, "No stream at " + url);
        StreamByUrl found = new StreamByUrl(in.id, in.shareUrl);
        found.PublishID = stream.id;
        found.MemberID = stream.memberId;
        return found;
    }

    /** A stream picture (thumbnail or full size) by StreamID, null if none. */
    public synchronized byte[] image(String streamKey, boolean full) {
        Stream stream = streamByKey(streamKey);
        return stream == null ? null : full ? stream.fullImage : stream.image;
    }

    /** GET /searchstream/sharestream: the member's own streams that are over and can be resumed; pinned first. */
    public synchronized SearchStreamResult resumableStreams(int memberId, int page, int record, int maxId) {
        return page(s -> s.memberId == memberId && (s.status.equals(STOPPED) || s.status.equals(ERROR)),
                Comparator.<Stream>comparingInt(s -> -s.pinned).thenComparing(NEWEST), page, record, maxId, memberId);
    }

    // ---- watching (the viewer's side)

    /** POST /playing/add: the member starts watching the stream (live or replay); returns the play's ID. */
    public synchronized int addPlay(int memberId, int streamId) {
        existing(memberId);
        stream(streamId);
        Play play = new Play();
        play.id = nextPlayId++;
        play.memberId = memberId;
        play.streamId = streamId;
        play.start = new Date();
        play.lastAlive = System.currentTimeMillis();
        plays.put(play.id, play);
        return play.id;
    }

    /** GET /playing/playalive: the viewer's heartbeat. */
    public synchronized int playAlive(int playId) {
        Play play = plays.get(playId);
        if (play == null || play.end != null)
            throw new Refused(-1, "Play " + playId + " is not open");
        play.lastAlive = System.currentTimeMillis();
        return 1;
    }

    /** GET /playing/stop: the member's open plays of the stream end. */
    public synchronized int stopPlays(int streamId, int memberId) {
        for (Play play : plays.values()) {
            if (play.streamId == streamId && play.memberId == memberId && play.end == null)
                play.end = new Date();
        }
        return 1;
    }

    /** GET /publishing/getuserviewstream: the members watching the stream now, as the viewer sees them. */
    public synchronized List<Member> watchers(int streamId, int viewerId) {
        stream(streamId);
        Set<Integer> watching = new LinkedHashSet<>();
        for (Play play : plays.values()) {
            if (play.streamId == streamId && play.end == null)
                watching.add(play.memberId);
        }
        List<Member> list = new ArrayList<>();
        for (int memberId : watching)
            list.add(profile(memberId, viewerId));
        return list;
    }

    /** GET /playing/like and unlike: 1, or -3 when it already was so. */
    public synchronized int like(int streamId, int memberId, boolean liked) {
        return toggle(likes, stream(streamId).id, existing(memberId).ID, liked);
    }

    /** GET /playing/favorite and unfavorite (VerifyStream 2, the Favourites page): 1, or -3 when it already was so. */
    public synchronized int favorite(int streamId, int memberId, boolean favorite) {
        return toggle(favourites, stream(streamId).id, existing(memberId).ID, favorite);
    }

    /** GET /playing/flagstream and unflagstream (a report): 1, or -3 when it already was so. */
    public synchronized int flagStream(int streamId, int memberId, boolean flagged) {
        return toggle(streamFlags, stream(streamId).id, existing(memberId).ID, flagged);
    }

    /** GET /playing/Share: the member shared the stream once more. */
    public synchronized int share(int streamId, int memberId) {
        shares.add(pair(stream(streamId).id, existing(memberId).ID));
        return 1;
    }

    /** POST /stream/reportederror: a viewer could not play the stream; returns the report's number. */
    public synchronized int reportError(StreamErrorInfo report) {
        stream(report.StreamID);
        errorReports.add(report);
        return errorReports.size();
    }

    /** The viewers' reports of streams that would not play, oldest first. */
    public synchronized List<StreamErrorInfo> errorReports() {
        return new ArrayList<>(errorReports);
    }

    /** POST /stream/inviteall: a notification for each follower of PublisherID; returns how many. */
    public synchronized int inviteAll(Invite invite) {
        stream(invite.StreamID);
        return notifyFollowers(existing(invite.PublisherID).ID, invite.StreamID, invite.Message);
    }

    /** The notifications sent to the member (invitations, followed members going live), oldest first. */
    public synchronized List<Invite> notifications(int memberId) {
        return new ArrayList<>(notifications.getOrDefault(memberId, new ArrayList<>()));
    }

    private int notifyFollowers(int memberId, int streamId, String message) {
        int sent = 0;
        for (List<Integer> follow : follows) {
            if (follow.get(1) == memberId) {
                Invite notification = new Invite();
                notification.StreamID = streamId;
                notification.PublisherID = memberId;
                notification.Message = message;
                notifications.computeIfAbsent(follow.get(0), id -> new ArrayList<>()).add(notification);
                sent++;
            }
        }
        return sent;
    }

    // ---- stream lists (pages are 1-based; maxid: see page())

    /** GET /searchstream/searchdefault: streams on air, newest first. */
    public synchronized SearchStreamResult liveStreams(int viewerId, int page, int record, int maxId) {
        return page(s -> isLive(s) && visible(s, viewerId), NEWEST, page, record, maxId, viewerId);
    }

    /** GET /searchstream/searchreplay: public streams that are over and may be replayed, newest first. */
    public synchronized SearchStreamResult replays(int viewerId, int page, int record, int maxId) {
        return page(Store::isReplay, NEWEST, page, record, maxId, viewerId);
    }

    /** GET /searchstream/searchtext and searchinternalreplay: live streams or replays by text and category (empty: any). */
    public synchronized SearchStreamResult searchStreams(int viewerId, String condition, String category, boolean replay,
                                                         int page, int record, int maxId) {
        String text = condition.toLowerCase(Locale.ROOT);
        return page(s -> (replay ? isReplay(s) : isLive(s) && visible(s, viewerId))
                        && (category.isEmpty() || category.equalsIgnoreCase(s.category))
                        && (s.message.toLowerCase(Locale.ROOT).contains(text)
                        || contains(members.get(s.memberId).Username, text)
                        || contains(nicks.get(s.nickId).ScreenName, text)),
                NEWEST, page, record, maxId, viewerId);
    }

    /** GET /searchstream/SearchFavorite: the viewer's favourites, newest favourite first. */
    public synchronized SearchStreamResult favourites(int viewerId, int page, int record) {
        List<Integer> order = new ArrayList<>();
        for (List<Integer> favourite : favourites) {
            if (favourite.get(1) == viewerId)
                order.add(0, favourite.get(0));
        }
        return page(s -> order.contains(s.id) && visible(s, viewerId),
                Comparator.comparingInt(s -> order.indexOf(s.id)), page, record, 0, viewerId);
    }

    /** GET /searchstream/searchhistory: the streams the viewer watched, last watched first. */
    public synchronized SearchStreamResult watched(int viewerId, int page, int record) {
        List<Integer> order = new ArrayList<>();
        for (Play play : plays.values()) {
            if (play.memberId == viewerId) {
                order.remove((Integer) play.streamId);
                order.add(0, play.streamId);
            }
        }
        return page(s -> order.contains(s.id) && visible(s, viewerId),
                Comparator.comparingInt(s -> order.indexOf(s.id)), page, record, 0, viewerId);
    }

    /** GET /searchstream/hotstream: live streams and replays, most watched now first, then newest. */
    public synchronized SearchStreamResult hotStreams(int viewerId, int page, int record) {
        return page(s -> (isLive(s) && visible(s, viewerId)) || isReplay(s),
                Comparator.<Stream>comparingInt(s -> -currentPlays(s)).thenComparing(NEWEST), page, record, 0, viewerId);
    }

    /**
     * GET /searchstream/hotpeople: one row per member with public streams, the most liked first
     * (then the most followed): their stream on air, else their latest one, with their own
     * LocationName and total likes.
     */
    public synchronized SearchStreamResult hotPeople(int viewerId, int page, int record) {
        Comparator<Stream> liveFirst = Comparator.<Stream, Boolean>comparing(s -> !isLive(s)).thenComparing(NEWEST);
        Map<Integer, Stream> latest = new LinkedHashMap<>();
        for (Stream stream : streams.values()) {
            if (!stream.deleted && !stream.status.equals(PENDING) && stream.publicShare
                    && (!latest.containsKey(stream.memberId) || liveFirst.compare(stream, latest.get(stream.memberId)) < 0))
                latest.put(stream.memberId, stream);
        }
        List<Member> people = new ArrayList<>();
        for (int memberId : latest.keySet())
            people.add(profile(memberId, viewerId));
        people.sort(Comparator.<Member>comparingInt(m -> -m.Likes).thenComparingInt(m -> -m.Followers));
        SearchStreamResult result = new SearchStreamResult();
        result.TotalRows = people.size();
        result.ListStream = new ArrayList<>();
        int from = Math.max(page - 1, 0) * record;
        for (int i = from; i < people.size() && i < from + record; i++) {
            ResponeStreampublish row = row(latest.get(people.get(i).ID), viewerId);
            row.LocationName = people.get(i).LocationName;
            row.TotalLike = people.get(i).Likes;
            result.ListStream.add(row);
        }
        return result;
    }

    /** GET /searchstream/SearchNearby: streams on air within NEARBY_KM of the place (0, 0: anywhere), newest first. */
    public synchronized SearchStreamResult nearby(int viewerId, double latitude, double longitude, int page, int record,
                                                  int maxId) {
        return page(s -> isLive(s) && visible(s, viewerId)
                        && (latitude == 0 && longitude == 0 || km(latitude, longitude, s.latitude, s.longitude) <= NEARBY_KM),
                NEWEST, page, record, maxId, viewerId);
    }

    /** GET /member/allstreams/{id}/page/{n}/rec/{n}: the member's streams on air and public ones, newest first. */
    public synchronized SearchStreamResult memberStreams(int memberId, int page, int record) {
        return page(s -> s.memberId == memberId && !s.status.equals(PENDING) && (isLive(s) || s.publicShare),
                NEWEST, page, record, 0, 0);
    }

    /** GET /member/allstreams/{id}/page/{n}/rec/{n}/owner/1/xid/{maxid}: all own streams, private ones too. */
    public synchronized SearchStreamResult ownStreams(int memberId, int page, int record, int maxId) {
        return page(s -> s.memberId == memberId && !s.status.equals(PENDING), NEWEST, page, record, maxId, memberId);
    }

    /** How far (km) a stream counts as nearby. */
    static final double NEARBY_KM = 50;

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static boolean isLive(Stream stream) {
        return stream.status.equals(PUBLISHING);
    }

    private static boolean isReplay(Stream stream) {
        return stream.status.equals(STOPPED) && stream.publicShare && stream.allowReplay == 1;
    }

    /** A private stream is seen by its publisher only. */
    private static boolean visible(Stream stream, int viewerId) {
        return stream.publicShare || stream.memberId == viewerId;
    }

    private int currentPlays(Stream stream) {
        int n = 0;
        for (Play play : plays.values()) {
            if (play.streamId == stream.id && play.end == null)
                n++;
        }
        return n;
    }

    private static boolean contains(String s, String lowerCaseText) {
        return s != null && s.toLowerCase(Locale.ROOT).contains(lowerCaseText);
    }

    private static int toggle(Set<List<Integer>> set, int first, int second, boolean on) {
        List<Integer> pair = pair(first, second);
        return (on ? set.add(pair) : set.remove(pair)) ? 1 : -3;
    }

    // ---- members as others see them, and between members

    /** GET /member/getbyid: the member with counts and the viewer's flags (IsFollow, IsBlock, IsFlagUser). */
    public synchronized Member profile(int memberId, int viewerId) {
        Member member = existing(memberId);
        return memberFor(memberId, nicks.get(member.SocialNickID), viewerId);
    }

    /** GET /member/getbystreamid: as profile, with IsKick on that stream. */
    public synchronized Member profileOnStream(int streamId, int memberId, int viewerId) {
        Member view = profile(memberId, viewerId);
        view.IsKick = kicks.contains(pair(stream(streamId).id, memberId)) ? 1 : 0;
        return view;
    }

    /** GET /member/getbyxmppusername: the owner of the chat name (ignoring case), seen through that nick by the viewer. */
    public synchronized Member memberByXmppUsername(String xmppUsername, int viewerId) {
        for (SocialNick nick : nicks.values()) {
            if (xmppUsername(nick).equalsIgnoreCase(xmppUsername))
                return memberFor(nick.AlleVikMemberID, nick, viewerId);
        }
        throw new Refused(-1, "No member chats as " + xmppUsername);
    }

    /** GET /member/getallsocialnick: every account the member has had, removed ones too. */
    public synchronized List<SocialNick> allNicks(int memberId) {
        List<SocialNick> list = new ArrayList<>();
        for (SocialNick nick : nicks.values()) {
            if (nick.AlleVikMemberID == memberId)
                list.add(publicNick(nick));
        }
        return list;
    }

    /** GET /member/search: members other than the searcher whose name or account name holds the text. */
    public synchronized List<Member> searchMembers(String condition, int viewerId, int page, int record) {
        String text = condition.toLowerCase(Locale.ROOT);
        List<Member> found = new ArrayList<>();
        for (Member member : members.values()) {
            boolean match = contains(member.Username, text);
            for (SocialNick nick : nicks.values()) {
                if (nick.AlleVikMemberID == member.ID && nick.Status == ACTIVE)
                    match |= contains(nick.ScreenName, text) || contains(nick.DisplayName, text);
            }
            if (match && member.ID != viewerId)
                found.add(profile(member.ID, viewerId));
        }
        int from = Math.max(page - 1, 0) * record;
        return new ArrayList<>(found.subList(Math.min(from, found.size()), Math.min(from + record, found.size())));
    }

    /** GET /member/getlistfollowers: who follows the member, as the member sees them. */
    public synchronized List<Member> followers(int memberId) {
        return related(follows, memberId, false);
    }

    /** GET /member/getlistfollowing: whom the member follows. */
    public synchronized List<Member> following(int memberId) {
        return related(follows, memberId, true);
    }

    /** GET /member/getlistblocked: whom the member blocked. */
    public synchronized List<Member> blocked(int memberId) {
        return related(blocks, memberId, true);
    }

    /** GET /member/follow and unfollow: the member follows the user (or not); 1, or -3 when it already was so. */
    public synchronized int follow(int memberId, int userId, boolean following) {
        return toggle(follows, existing(memberId).ID, existing(userId).ID, following);
    }

    /** GET /member/block: the member blocks the user, and their follows both ways end; 1, or -3 if already. */
    public synchronized int block(int memberId, int userId) {
        int done = toggle(blocks, existing(memberId).ID, existing(userId).ID, true);
        follows.remove(pair(memberId, userId));
        follows.remove(pair(userId, memberId));
        return done;
    }

    /** GET /member/unblock2: 1; -3 if there was no block; -10 when the user still blocks the member. */
    public synchronized int unblock(int memberId, int userId) {
        if (toggle(blocks, existing(memberId).ID, existing(userId).ID, false) < 0)
            return -3;
        return blocks.contains(pair(userId, memberId)) ? -10 : 1;
    }

    /** GET /member/flaggeduser and unflaggeduser (a report of the user): 1, or -3 when it already was so. */
    public synchronized int flagUser(int memberId, int userId, boolean flagged) {
        return toggle(userFlags, existing(memberId).ID, existing(userId).ID, flagged);
    }

    /**
     * GET /member/getlistblock: "user ids@member ids", each the comma-separated member ids of
     * that person (one member per person here): the two sides of a block the chat passes on.
     */
    public synchronized String blockIds(int userId, int memberId) {
        return existing(userId).ID + "@" + existing(memberId).ID;
    }

    /** The members on the other side of the member's pairs (who: whom they follow or block; else who follows them). */
    private List<Member> related(Set<List<Integer>> pairs, int memberId, boolean who) {
        existing(memberId);
        List<Member> list = new ArrayList<>();
        for (List<Integer> pair : pairs) {
            if (pair.get(who ? 0 : 1) == memberId)
                list.add(profile(pair.get(who ? 1 : 0), memberId));
        }
        return list;
    }

    // ---- stream helpers

    /** Newest first: by StartDate, then by ID. */
    static final Comparator<Stream> NEWEST = Comparator.<Stream, Date>comparing(s -> s.start).reversed()
            .thenComparing(Comparator.<Stream>comparingInt(s -> s.id).reversed());

    /**
     * One page (1-based, record rows) of the streams that are not deleted and match, in that
     * order, as rows for the viewer. With maxId (the ID of the top row the app holds) only the
     * streams ordered at or after that row count, so later streams don't shift the pages.
     */
    private SearchStreamResult page(Predicate<Stream> match, Comparator<Stream> order, int page, int record,
                                    int maxId, int viewerId) {
        List<Stream> found = new ArrayList<>();
        for (Stream stream : streams.values()) {
            if (!stream.deleted && match.test(stream))
                found.add(stream);
        }
        found.sort(order);
        Stream anchor = streams.get(maxId);
        if (maxId > 0 && order != null && found.contains(anchor))
            found.removeIf(s -> order.compare(s, anchor) < 0);
        SearchStreamResult result = new SearchStreamResult();
        result.TotalRows = found.size();
        result.ListStream = new ArrayList<>();
        int from = Math.max(page - 1, 0) * record;
        for (int i = from; i < found.size() && i < from + record; i++)
            result.ListStream.add(row(found.get(i), viewerId));
        return result;
    }

    private Stream stream(int streamId) {
        Stream stream = streams.get(streamId);
        if (stream == null || stream.deleted)
            throw new Refused(-1, "Stream " + streamId + " not found");
        return stream;
    }

    private Stream ownStream(int streamId, int memberId) {
        Stream stream = stream(streamId);
        if (stream.memberId != memberId)
            throw new Refused(-1, "Stream " + streamId + " is not member " + memberId + "'s");
        return stream;
    }

    private Stream streamByKey(String key) {
        for (Stream stream : streams.values()) {
            if (stream.key.equalsIgnoreCase(key))
                return stream;
        }
        return null;
    }

    /** The stream is on air; with NotifiStatus 0 the publisher's followers are told. */
    private void onAir(Stream stream) {
        stream.status = PUBLISHING;
        stream.start = new Date();
        stream.end = null;
        stream.lastAlive = System.currentTimeMillis();
        if (stream.notifiStatus == 0)
            notifyFollowers(stream.memberId, stream.id, members.get(stream.memberId).Username + " is live: " + stream.message);
    }

    /** The stream is over: its open plays end too. */
    private void end(Stream stream, String status) {
        stream.status = status;
        stream.end = new Date();
        for (Play play : plays.values()) {
            if (play.streamId == stream.id && play.end == null)
                play.end = stream.end;
        }
    }

    private String shareUrl(Stream stream) {
        return webBase + WATCH + stream.key;
    }

    private String imageUrl(Stream stream, boolean full) {
        if ((full ? stream.fullImage : stream.image) == null)
            return null;
        return webBase + IMAGES + stream.key + (full ? "_full" : "") + ".jpg";
    }

    /** rtmp address of the stream: a replay (stopped) from hist_stream, else live from rslive (PlayStreamVP.playVideo). */
    private static String rtmpUrl(Stream stream) {
        return stream.status.equals(STOPPED)
                ? "rtmp://" + RestServer.REPLAY_HOST + ":" + RestServer.RTMP_PORT + "/hist_stream/" + stream.key
                : "rtmp://" + RestServer.MEDIA_HOST + ":" + RestServer.RTMP_PORT + "/rslive/" + stream.key;
    }

    private static byte[] decode(String base64) {
        if (isEmpty(base64))
            return null;
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new Refused(-1, "The picture is not base64");
        }
    }

    static String date(Date date) {
        return date == null ? null : new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    private PostMessage post(Stream stream) {
        PostMessage post = new PostMessage();
        post.ID = stream.id;
        post.MemberID = stream.memberId;
        post.StreamPublishID = stream.id;
        post.Message = stream.message;
        post.Title = stream.message;
        return post;
    }

    /** The stream in full (add2, update2, getbyid), with the viewer's own actions. */
    private StreamPublish publish(Stream stream, int viewerId) {
        StreamPublish p = new StreamPublish();
        p.UserInfo = memberFor(stream.memberId, nicks.get(stream.nickId), viewerId);
        p.ID = stream.id;
        p.StreamID = stream.key;
        p.PostInfo = post(stream);
        p.SocialNickID = stream.nickId;
        p.PublishStatus = stream.status;
        p.StartDate = stream.start;
        p.EndDate = stream.end;
        p.Latitude = stream.latitude;
        p.Longitude = stream.longitude;
        p.LocationName = stream.locationName;
        p.VideoWidth = stream.videoWidth;
        p.VideoHeight = stream.videoHeight;
        p.StreamBitrate = stream.bitrate;
        p.IsEnableChat = stream.enableChat;
        p.ListSocialNetWork = stream.listSocial;
        p.ListSocial = stream.listSocial;
        p.NotifiStatus = stream.notifiStatus;
        p.Category = stream.category;
        p.Pinned = stream.pinned;
        p.IsVideoPortrait = stream.portrait ? 1 : 0;
        p.IsPublicShare = stream.publicShare;
        p.AllowReplay = stream.allowReplay;
        p.StreamURL = rtmpUrl(stream);
        p.ShareStreamURL = shareUrl(stream);
        p.StreamImageUrl = imageUrl(stream, false);
        p.ThumbImageUrl = p.StreamImageUrl;
        p.StreamFullImageUrl = imageUrl(stream, true);
        p.TotalReStreams = stream.republished;
        p.TotalComment = comments(stream.id).size();
        for (Play play : plays.values()) {
            if (play.streamId == stream.id) {
                p.TotalPlay++;
                if (play.end == null)
                    p.CurrentPlay++;
            }
        }
        p.TotalLike = count(likes, stream.id);
        p.UserLike = likes.contains(pair(stream.id, viewerId)) ? 1 : 0;
        p.TotalShare = count(shares, stream.id);
        p.UserShare = shares.contains(pair(stream.id, viewerId)) ? 1 : 0;
        p.TotalFlag = count(streamFlags, stream.id);
        p.UserFlag = streamFlags.contains(pair(stream.id, viewerId)) ? 1 : 0;
        p.VerifyStream = favourites.contains(pair(stream.id, viewerId)) ? 2 : 0;
        p.UserFollow = p.UserInfo.IsFollow;
        p.IsBlock = p.UserInfo.IsBlock;
        return p;
    }

    /** The stream as a list row (ResponeStreampublish), with the viewer's flags. */
    private ResponeStreampublish row(Stream stream, int viewerId) {
        StreamPublish p = publish(stream, viewerId);
        ResponeStreampublish r = new ResponeStreampublish();
        r.PublishID = p.ID;
        r.StreamID = p.StreamID;
        r.MemberID = stream.memberId;
        r.ScreenName = p.UserInfo.ScreenName;
        r.Username = p.UserInfo.Username;
        r.ProfileImage = p.UserInfo.ProfileImage;
        r.SocialNetworkType = p.UserInfo.SocialNetworkType;
        r.MemberStatus = p.UserInfo.Status;
        r.IsFollow = p.UserInfo.IsFollow;
        r.IsKick = kicks.contains(pair(stream.id, viewerId)) ? 1 : 0;
        r.IsBlock = p.IsBlock;
        r.PostID = p.PostInfo.ID;
        r.Message = p.PostInfo.Message;
        r.Title = p.PostInfo.Title;
        r.AccessComment = stream.enableChat ? 1 : 0;
        r.Category = p.Category;
        r.LocationName = p.LocationName;
        r.PublishStatus = p.PublishStatus;
        r.StartDate = date(p.StartDate);
        r.EndDate = date(p.EndDate);
        r.StreamURL = p.StreamURL;
        r.StreamImageUrl = p.StreamImageUrl;
        r.ThumbImageUrl = p.ThumbImageUrl;
        r.StreamFullImageUrl = p.StreamFullImageUrl;
        r.ShareStreamURL = p.ShareStreamURL;
        r.MessageShare = shareMessage(stream.id);
        r.Pinned = p.Pinned;
        r.AllowReplay = p.AllowReplay;
        r.VideoWidth = p.VideoWidth;
        r.VideoHeight = p.VideoHeight;
        r.IsPublicShare = p.IsPublicShare;
        r.IsVideoPortrait = stream.portrait;
        r.TotalPlay = p.TotalPlay;
        r.CurrentPlay = p.CurrentPlay;
        r.TotalLike = p.TotalLike;
        r.UserLike = p.UserLike;
        r.TotalShare = p.TotalShare;
        r.UserShare = p.UserShare;
        r.TotalFlag = p.TotalFlag;
        r.UserFlag = p.UserFlag;
        r.TotalComment = p.TotalComment;
        r.TotalReStreams = p.TotalReStreams;
        r.VerifyStream = p.VerifyStream;
        r.UserFollow = p.UserFollow;
        return r;
    }

    /** A member as seen by the viewer through the nick (their own XMPP password for themselves only). */
    private Member memberFor(int memberId, SocialNick nick, int viewerId) {
        Member view = view(members.get(memberId), nick);
        if (memberId != viewerId)
            view.XmppPassword = null;
        view.IsFollow = follows.contains(pair(viewerId, memberId)) ? 1 : 0;
        view.IsBlock = blockState(viewerId, memberId);
        view.IsFlagUser = userFlags.contains(pair(viewerId, memberId)) ? 1 : 0;
        return view;
    }

    /** IsBlock: 1 if the viewer blocked the member, -3 if only the member blocked the viewer, else 0. */
    private int blockState(int viewerId, int memberId) {
        if (blocks.contains(pair(viewerId, memberId)))
            return 1;
        return blocks.contains(pair(memberId, viewerId)) ? -3 : 0;
    }

    private static List<Integer> pair(int first, int second) {
        return Arrays.asList(first, second);
    }

    /** How many of the pairs have this first member (e.g. likes of a stream). */
    private static int count(Collection<List<Integer>> pairs, int first) {
        int n = 0;
        for (List<Integer> pair : pairs) {
            if (pair.get(0) == first)
                n++;
        }
        return n;
    }

    // ---- helpers

    private Member existing(int memberId) {
        Member member = members.get(memberId);
        if (member == null)
            throw new Refused(-1, "Member " + memberId + " not found");
        return member;
    }

    /** Adds the nick and its XMPP account (made first, so a failure leaves no nick without one). */
    private void addNick(SocialNick nick, int memberId) {
        String xmppPassword = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        xmppAccountCreator.accept(new String[]{xmppUsername(nick), xmppPassword});
        nick.ID = nextNickId++;
        nick.AlleVikMemberID = memberId;
        nick.Status = ACTIVE;
        nicks.put(nick.ID, nick);
        xmppPasswords.put(nick.ID, xmppPassword);
    }

    /** The XMPP account maker for -Dbackend.xmpp.register (null or empty: none). */
    static Consumer<String[]> registerWith(String command) {
        if (isEmpty(command))
            return account -> { };
        return account -> {
            List<String> args = new ArrayList<>(Arrays.asList(command.trim().split("\\s+")));
            args.addAll(Arrays.asList("register", account[0], XMPP_DOMAIN, account[1]));
            try {
                Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
                String output;
                try (InputStream in = process.getInputStream()) {
                    output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                if (process.waitFor() != 0)
                    throw new IllegalStateException("XMPP account " + account[0] + " not made: " + output.trim());
            } catch (IOException e) {
                throw new IllegalStateException("XMPP account " + account[0] + " not made: " + e, e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("XMPP account " + account[0] + " not made: interrupted", e);
            }
        };
    }

    private SocialNick findNick(String socialNetworkType, String screenName) {
        for (SocialNick nick : nicks.values()) {
            if (nick.Status == ACTIVE && nick.SocialNetworkType.equalsIgnoreCase(socialNetworkType)
                    && nick.ScreenName.equalsIgnoreCase(screenName))
                return nick;
        }
        return null;
    }

    /** XMPP user name of a nick: the kick code builds it the same way (PublishStream). */
    static String xmppUsername(SocialNick nick) {
        return nick.ScreenName + "_" + nick.SocialNetworkType.toLowerCase();
    }

    /** A copy of the member with the nick's name, type, ids and XMPP account. */
    private Member view(Member member, SocialNick nick) {
        Member view = RestServer.GSON.fromJson(RestServer.GSON.toJsonTree(member), Member.class);
        if (nick != null) {
            view.SocialNickID = nick.ID;
            view.ScreenName = nick.ScreenName;
            view.SocialNetworkType = nick.SocialNetworkType;
            view.TwitterID = nick.TwitterID;
            view.XmppUsername = xmppUsername(nick);
            view.XmppPassword = xmppPasswords.get(nick.ID);
        }
        for (List<Integer> follow : follows) {
            view.Followers += follow.get(1) == member.ID ? 1 : 0;
            view.Following += follow.get(0) == member.ID ? 1 : 0;
        }
        view.Blocked = count(blocks, member.ID);
        for (Stream stream : streams.values()) {
            if (stream.memberId == member.ID && !stream.deleted && !stream.status.equals(PENDING)) {
                view.PublishStreamCount++;
                view.Likes += count(likes, stream.id);
            }
        }
        for (List<Integer> favourite : favourites)
            view.FavoriteCount += favourite.get(1) == member.ID ? 1 : 0;
        return view;
    }

    /** A nick as listed to anyone: without its access tokens. */
    private static SocialNick publicNick(SocialNick nick) {
        SocialNick copy = RestServer.GSON.fromJson(RestServer.GSON.toJsonTree(nick), SocialNick.class);
        copy.APIAccessToken = null;
        copy.APITokenSecret = null;
        return copy;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
