// Stand-in for the app's REST backend: its data, kept in memory. Members, the social accounts
// ("nicks") they sign in with or link, and their settings. A member is reached through a nick
// (social network type + screen name, compared ignoring case); the reply for a member shows the
// member's own fields with the nick's name, type, ids and XMPP account laid over them.
// Tests reach the state through the public methods (blockMember, memberByNick, ...).
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.Setting;
import tv.allevik.omnideo.DTO.SocialNick;

public class Store {

    /** Member ID the app reads as "Account has been blocked by system" (FirstRun). */
    public static final int BLOCKED_ID = -31;

    /** Nick Status values: a removed nick is kept, not deleted. */
    static final int ACTIVE = 1, REMOVED = 0;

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
            member.AllowPublishStream = 1;
            member.InviteAll = 1;
            member.Latitude = in.Latitude;
            member.Longitude = in.Longitude;
            members.put(member.ID, member);
            nick = new SocialNick();
            nick.SocialNetworkType = in.SocialNetworkType;
            nick.ScreenName = in.ScreenName;
            addNick(nick, member.ID);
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

    // ---- helpers

    private Member existing(int memberId) {
        Member member = members.get(memberId);
        if (member == null)
            throw new Refused(-1, "Member " + memberId + " not found");
        return member;
    }

    private void addNick(SocialNick nick, int memberId) {
        nick.ID = nextNickId++;
        nick.AlleVikMemberID = memberId;
        nick.Status = ACTIVE;
        nicks.put(nick.ID, nick);
        xmppPasswords.put(nick.ID, UUID.randomUUID().toString().replace("-", "").substring(0, 16));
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
