/*
 * Wraps a remote web-service API as blocking Java calls. Each public method appends a path and
 * query to the base URL given at construction, often serializes a DTO to JSON with Gson, and calls
 * the RESTClient singleton with GET, POST or PUT. It then reads the returned RestResultValues:
 * Code, compared against zero, decides success, and Data is cast to the expected type. Failures
 * are reported through return values such as null, "", -1, -2, -3, -1000 or -2000, not by
 * throwing, and each method has its own scheme. State shared across calls is the base URL,
 * lastException (set by two search methods), and a list caching members by XMPP user name. A few
 * calls also read the WorkingSession singleton: the logged member's location and the current live
 * stream.
 */
package tv.allevik.omnideo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import logger.Log;

import org.apache.http.conn.ConnectTimeoutException;

import tv.allevik.omnideo.DTO.CommentInSocial;
import tv.allevik.omnideo.DTO.ConfigInfo;
import tv.allevik.omnideo.DTO.DoActionEnum;
import tv.allevik.omnideo.DTO.FileDownloadInfo;
import tv.allevik.omnideo.DTO.GetMemberEnum;
import tv.allevik.omnideo.DTO.GetStreamEnum;
import tv.allevik.omnideo.DTO.Invite;
import tv.allevik.omnideo.DTO.Member;
import tv.allevik.omnideo.DTO.MemberDevice;
import tv.allevik.omnideo.DTO.Playing;
import tv.allevik.omnideo.DTO.ResponeStreampublish;
import tv.allevik.omnideo.DTO.SearchStreamResult;
import tv.allevik.omnideo.DTO.Setting;
import tv.allevik.omnideo.DTO.SocialNick;
import tv.allevik.omnideo.DTO.StreamByUrl;
import tv.allevik.omnideo.DTO.StreamErrorInfo;
import tv.allevik.omnideo.DTO.StreamPublish;
import tv.allevik.omnideo.DTO.UpdatePublishStreamData;

/**
 * Every method fetches RESTClient.getInstance() at call time rather than holding a client in a
 * field. Apart from that shared instance, an object keeps only the fields below.
 */
public class DataCenter
{
    /**
     * Every log line uses this tag and adds the method name in brackets, so one filter catches all
     * traffic from this class.
     */
    private String TAG = "DataCenter";
    /**
     * Every endpoint path starts with "/" and is joined to this value by plain concatenation. A
     * base URL ending in "/" would therefore yield "//" in every request.
     */
    private String mBaseUrlWebserviceApi = "";

    /**
     * Entries are only ever appended in this class, never removed or replaced. Lookups scan the
     * list linearly and return the first match, so for a given name the entry stored first is the
     * one read back.
     */
    private List<XMPPMemberCached> XmppUserCached = new ArrayList<>();

    // Member online status
    public enum AlleVikType
    {
        /**
         * The int inside each constant is its wire value. getValue and fromValue convert between
         * the constant and that int.
         */
        Offline(0),
        Online(1);

        private final int value;

        private AlleVikType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }

        /**
         * Scans values() linearly and returns the first constant whose int matches. For example,
         * fromValue(1) gives Online and fromValue(5) gives null. Callers must handle null for any
         * int outside 0..1.
         */
        static AlleVikType fromValue(int i)
        {
            for (AlleVikType b : values())
            {
                if (b.value == i) return b;
            }
            return null;
        }
    }

    // Social Network Type
    public enum SocialType
    {
        /**
         * GetIdMember sends getValue() as the "network" query parameter, so Facebook is sent as
         * network=1 and GooglePlus as network=3.
         */
        None(0),
        Facebook(1),
        Twitter(2),
        GooglePlus(3);

        private final int value;

        private SocialType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }

        /**
         * Same lookup rule as AlleVikType.fromValue: an unknown int gives null.
         */
        static SocialType fromValue(int i)
        {
            // Scans the four constants in declaration order, so the lookup costs at most four
            // comparisons.
            for (SocialType b : values())
            {
                if (b.value == i) return b;
            }
            return null;
        }
    }

    /**
     * Only the catch blocks of GetStreamCategory and SearchStreamwithcondition write this field,
     * and nothing clears it. It can therefore still hold an exception from an earlier call after
     * later calls have succeeded.
     */
    private Exception lastException;

    /**
     * The server address is stored as given, with no checks. Every request built by this object is
     * prefixed with it.
     */
    public DataCenter(String linkServer)
    {
        this.mBaseUrlWebserviceApi = linkServer;
    }

    /**
     * Returns null until one of the two search methods has caught an exception. After that it
     * returns the most recent one.
     */
    public Exception getLastException()
    {
        return this.lastException;
    }

    // Add of update member information
    public int AddUpdateMember(Member member)
    {
        // Return scheme: the server's Data as an int when Code is zero or more, -1000 when Code is
        // negative, and -2000 when anything throws. A Code of 0 counts as success here, whereas
        // GetIdMember treats 0 as failure.
        int memberID = -1000;

        try
        {
            RESTClient restClient = RESTClient.getInstance();
            // A new Gson is built per call. With Gson's default settings, null fields of the
            // Member are left out of the JSON body.
            Gson gson = new GsonBuilder().create();
            String jsonInput = gson.toJson(member);
            // The class argument tells RESTClient what Data should hold, and it matches the cast
            // applied a few lines below.
            RestResultValues resultRestApi = restClient.doPostData(mBaseUrlWebserviceApi + "/member/addorupdate", jsonInput, Integer.class);
            if (resultRestApi == null || resultRestApi.Code < 0)
            {
                Log.e(TAG, "[AddUpdateMember] Result: " + resultRestApi.Message);
                return memberID;
            }
            // Unboxing requires Data to be a non-null Integer. A null or wrongly typed Data
            // throws, and the catch then returns -2000.
            memberID = (int) resultRestApi.Data;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return -2000;
        }

        return memberID;
    }

    /**
     * Same request shape as AddUpdateMember, but posts to addorupdate2 and returns the full Member
     * from Data instead of an id. Returns null when Code is negative or a call throws. After an
     * exception, control falls through to the final return while memberInfo is still null.
     */
    public Member AddUpdateMember2(Member member)
    {
        Member memberInfo = null;

        try
        {
            RESTClient restClient = RESTClient.getInstance();
            Gson gson = new GsonBuilder().create();
            String jsonInput = gson.toJson(member);
            RestResultValues resultRestApi = restClient.doPostData(mBaseUrlWebserviceApi + "/member/addorupdate2", jsonInput, Member.class);

            if (resultRestApi == null || resultRestApi.Code < 0)
            {
                Log.e(TAG, "[AddUpdateMember2] Unable to get member information");
                return null;
            }
            memberInfo = (Member) resultRestApi.Data;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "[AddUpdateMember2] " + ex.getMessage());
            ex.printStackTrace();
        }

        return memberInfo;
    }

    // Add of update member information
    public Member AddUpdateMember3(Member member)
    {
        // Posts to addorupdate3 with the same contract as AddUpdateMember2: the Member from Data,
        // or null when Code is negative or an exception is caught.
        Member memberInfo = null;

        try
        {
            RESTClient restClient = RESTClient.getInstance();
            Gson gson = new GsonBuilder().create();
            String jsonInput = gson.toJson(member);
            RestResultValues resultRestApi = restClient.doPostData(mBaseUrlWebserviceApi + "/member/addorupdate3", jsonInput, Member.class);
            if (resultRestApi == null || resultRestApi.Code < 0)
            {
                Log.e(TAG, "[AddUpdateMember3] Result: " + resultRestApi.Message);
                return memberInfo;
            }
            memberInfo = (Member) resultRestApi.Data;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }

        return memberInfo;
    }

    // Get member
    public Member GetMemberByID(String screenName, String socialType)
    {
        // Both strings go into the query through %s without URL encoding, so they must already be
        // safe to place in a query string.
        Member memberInfo;
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String funcURL = mBaseUrlWebserviceApi + String.format("/member/getbyid3?screenname=%s&socialname=%s", screenName, socialType);
            RestResultValues resultRestApi = restClient.doGetData(funcURL, Member.class);
            // Only a null response counts as failure here, because Code is not checked. When Code
            // is zero or negative, whatever Data holds is still cast and returned.
            if (resultRestApi == null)
            {
                Log.e(TAG, "[GetMemberByID] Result: " + resultRestApi.Message);
                return null;
            }
            memberInfo = (Member) resultRestApi.Data;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }

        return memberInfo;
    }

    //Get setting
    public Member GetMemberSetting(String screenName, String socialType)
    {
        // Despite its name, this returns a Member built from the getmembersetting endpoint. The
        // GetMemberSetting(int) overload returns a Setting from a different endpoint.
        Member memberSetting;
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String funcURL = mBaseUrlWebserviceApi + String.format("/member/getmembersetting?screenname=%s&socialname=%s", screenName, socialType);
            RestResultValues resultRestApi = restClient.doGetData(funcURL, Member.class);
            if (resultRestApi == null)
            {
                Log.e(TAG, "[GetMemberByID] Result: " + resultRestApi.Message);
                return null;
            }
            memberSetting = (Member) resultRestApi.Data;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }

        return memberSetting;
    }

    // Get member
    public Member GetMemberByID(int userID, int memberID)
    {
        // The format string lists memberid before userid, the reverse of the parameter order. For
        // example, GetMemberByID(7, 42) requests "/member/getbyid?memberid=42&userid=7".
        Member memberInfo;
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            // The %d specifiers format both ints as plain decimals, so no encoding is needed here.
            String funcURL = mBaseUrlWebserviceApi + String.format("/member/getbyid?memberid=%d&userid=%d", memberID, userID);
            RestResultValues resultRestApi = restClient.doGetData(funcURL, Member.class);
            if (resultRestApi == null)
            {
                Log.e(TAG, "[GetMemberByID] Result: " + resultRestApi.Message);
                return null;
            }
            memberInfo = (Member) resultRestApi.Data;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }

        return memberInfo;
    }

    // Get member
    public Member GetMemberByStreamID(int streamID, int memberID, int userID)
    {
        // The query order (streamid, UserId, memberid) differs from the parameter order (streamID,
        // memberID, userID). For example, GetMemberByStreamID(5, 9, 3) sends
        // "?streamid=5&UserId=3&memberid=9".
        Member memberInfo;
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String funcURL = mBaseUrlWebserviceApi + String.format("/member/getbystreamid?streamid=%d&UserId=%d&memberid=%d",
                                            streamID, userID, memberID);
            RestResultValues resultRestApi = restClient.doGetData(funcURL, Member.class);
            if (resultRestApi == null)
            {
                Log.e(TAG, "[GetMemberByID] Result: " + resultRestApi.Message);
                return null;
            }
            memberInfo = (Member) resultRestApi.Data;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }

        return memberInfo;
    }

    /**
     * Pairs the lookup name with the Member the server returned for it. MemberInfo can be whatever
     * Data held, including null, and findXmppCached then reports null, which callers treat as a
     * cache miss.
     */
    private class XMPPMemberCached
    {
        public Member MemberInfo;
        public String XmppUserName;
    }

    /**
     * Returns null at once for a null or empty name. Otherwise it compares names with
     * compareToIgnoreCase, so "Alice" and "alice" hit the same entry. The first matching entry
     * wins.
     */
    private Member findXmppCached(String xmppUserName)
    {
        if (xmppUserName == null || xmppUserName.isEmpty())
        {
            return null;
        }
        for (XMPPMemberCached xmppMem : XmppUserCached)
        {
            if (xmppMem.XmppUserName != null && xmppMem.XmppUserName.compareToIgnoreCase(xmppUserName) == 0)
            {
                return xmppMem.MemberInfo;
            }
        }
        return null;
    }

    /**
     * Changes the cached Member objects in place and makes no server call. Any caller already
     * holding one of these objects sees IsBlock switch between 1 and 0. Every entry whose member
     * ID matches is updated, so duplicate entries stay consistent.
     */
    public void UpdateBlockUser_XmppCached(int memberBlocked, boolean isBlocked)
    {
        for (int index = 0; index < XmppUserCached.size(); index++)
        {
            if (XmppUserCached.get(index).MemberInfo != null && XmppUserCached.get(index).MemberInfo.ID == memberBlocked)
            {
                if(isBlocked)
                {
                    XmppUserCached.get(index).MemberInfo.IsBlock = 1;
                }
                else
                {
                    XmppUserCached.get(index).MemberInfo.IsBlock = 0;
                }
            }
        }
    }

    /**
     * This overload never reads the cache. It always queries the server and appends a new entry.
     * Because findXmppCached returns the earliest entry, an entry appended for a name that is
     * already cached is not the one later lookups see.
     */
    public Member GetMemberByXMPPUserName(String xmppUserName)
    {
        Member memberInfo;
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            // The name is appended without URL encoding and with no memberID parameter, unlike the
            // two-argument overload.
            String funcURL = mBaseUrlWebserviceApi + "/member/getbyxmppusername?username=" + xmppUserName;
            RestResultValues resultRestApi = restClient.doGetData(funcURL, Member.class);
            if (resultRestApi == null)
            {
                Log.e(TAG, "[GetMemberByXMPPUserName] Unable to get information of " + xmppUserName);
                return null;
            }

            // Those codes helping reduce RESTClient calling and boost the speed
            XMPPMemberCached xmppMemberCached = new XMPPMemberCached();
            // The same Member reference is cached and returned, so later changes the caller makes
            // to it also show up in later cache hits.
            xmppMemberCached.MemberInfo = (Member) resultRestApi.Data;
            xmppMemberCached.XmppUserName = xmppUserName;
            XmppUserCached.add(xmppMemberCached);

            memberInfo = (Member) resultRestApi.Data;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "[GetMemberByXMPPUserName] " + ex.getMessage());
            ex.printStackTrace();
            return null;
        }

        return memberInfo;
    }

    /**
     * Checks the cache first. The cache key is the XMPP name alone, so a hit is returned whatever
     * myId is. The server is queried only on a miss, and its answer is then appended to the cache.
     */
    public Member GetMemberByXMPPUserName(String xmppUserName, int myId)
    {
        Member memberInfo;
        try
        {
            memberInfo = findXmppCached(xmppUserName);
            if (memberInfo != null)
            {
                Log.d(TAG, "[GetMemberByXMPPUserName] use cached: " + xmppUserName);
                return memberInfo;
            }

            RESTClient restClient = RESTClient.getInstance();
            // Adds the caller's own id as memberID, which the one-argument overload does not send.
            String funcURL = mBaseUrlWebserviceApi + "/member/getbyxmppusername?username=" + xmppUserName + "&memberID=" + myId;
            RestResultValues resultRestApi = restClient.doGetData(funcURL, Member.class);
            if (resultRestApi == null)
            {
                Log.e(TAG, "[GetMemberByXMPPUserName] Unable to get information of " + xmppUserName);
                return null;
            }

            // Those codes helping reduce RESTClient calling and boost the speed
            XMPPMemberCached xmppMemberCached = new XMPPMemberCached();
            // Caches the answer before returning it. Later calls for the same name, in any letter
            // case, skip the network.
            xmppMemberCached.MemberInfo = (Member) resultRestApi.Data;
            xmppMemberCached.XmppUserName = xmppUserName;
            XmppUserCached.add(xmppMemberCached);

            memberInfo = (Member) resultRestApi.Data;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "[GetMemberByXMPPUserName] " + ex.getMessage());
            ex.printStackTrace();
            return null;
        }

        return memberInfo;
    }

    // Get member ID
    public int GetIdMember(String screen_name,  SocialType socialType)
    {
        // For example, ("bob", Facebook) requests "/member/getidmember?username=bob&network=1".
        // Returns -1000 when the response is null or Code is zero or less, and -2000 on any
        // exception, including a null socialType.
        int id_member = -1000;
        try
        {
            RESTClient restClient = RESTClient.getInstance();

            String funcURL = mBaseUrlWebserviceApi + "/member/getidmember?username=" + screen_name + "&network=" + socialType.getValue();
            RestResultValues resultRestApi = restClient.doGetData(funcURL, Integer.class);
            if (resultRestApi == null || resultRestApi.Code <= 0)
            {
                id_member = -1000;
                return id_member;
            }
            id_member = (int) resultRestApi.Data;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return -2000;
        }

        return id_member;
    }

    // Heart Beat
    public int IamALive(int myMemberID)
    {
        // Return scheme shared by several methods below: -1 when no response arrives, the server's
        // Code when Code is zero or less, Data when Code is positive, and -2 on an exception. A
        // server Code of -1 or -2 cannot be told apart from these local failures.
        int result = -1;
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String functionUrl = mBaseUrlWebserviceApi + "/member/iamalive?id=" + myMemberID;
            Log.d(TAG, "[IamALive] " + functionUrl);
            RestResultValues resultRestApi = restClient.doGetData(functionUrl, Integer.class);
            if (resultRestApi == null)
            {
                return result;
            }
            if (resultRestApi.Code > 0)
            {
                // For example, a response with Code 1 and Data 3 returns 3, while Code -5 returns
                // -5.
                result = (int)resultRestApi.Data;
            }
            else
            {
                result = resultRestApi.Code;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            result = -2;
        }

        return result;
    }

    /**
     * JSON body for AddPublishing2. Gson writes the public fields under these exact names, so they
     * form the request's wire format.
     */
    public class StreamPublishInput
    {
        public int MemberID;
        public double Latitude;
        public double Longitude;
        public int SocialNickID;
        public boolean IsLandscape;
        public String StreamImageBase64;
    }

    // Upload StreamPublish
    public StreamPublish AddPublishing2(int memberID, double lat, double lon, String imgBase64, int socialNickID, boolean isLandscape)
    {
        // Returns the StreamPublish from Data when Code is positive, and null when the response is
        // missing, Code is zero or less, or a call throws.
        StreamPublish streamPublishing = null;
        try
        {
            StreamPublishInput inputData = new StreamPublishInput();
            inputData.MemberID = memberID;
            inputData.Latitude = lat;
            inputData.Longitude = lon;
            inputData.SocialNickID = socialNickID;
            inputData.IsLandscape = isLandscape;
            // A placeholder token goes into the image field so that Gson serializes only the small
            // fields. The real Base64 text is substituted into the JSON afterwards.
            inputData.StreamImageBase64 = "[BASE64DATA]";

            RESTClient restClient = RESTClient.getInstance();
            String funcURL = mBaseUrlWebserviceApi + String.format("/publishing/add2");
            Gson gson = new GsonBuilder().create();
            String jsonInput = gson.toJson(inputData);
            // The image is inserted raw, without JSON escaping. The Base64 alphabet (letters,
            // digits, "+", "/", "=") never needs escaping, so valid Base64 yields valid JSON. A
            // null imgBase64 makes replace throw, and the method returns null.
            String jsonInputReplace = jsonInput.replace("[BASE64DATA]", imgBase64);
            RestResultValues resultDataInfo = restClient.doPostData(funcURL, jsonInputReplace, StreamPublish.class);
            if (resultDataInfo == null || resultDataInfo.Code <= 0)
            {
                return streamPublishing;
            }
            streamPublishing = (StreamPublish) resultDataInfo.Data;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }

        return streamPublishing;
    }

    /**
     * Builds an UpdatePublishStreamData from selected fields of the StreamPublish and posts it to
     * update2. UserInfo and PostInfo must be non-null, because otherwise the field copying throws
     * and the method returns null.
     */
    public StreamPublish UpdatePublishing(StreamPublish streamPublish)
    {
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String functionUrl = mBaseUrlWebserviceApi + "/publishing/update2";
            Log.d(TAG, "[UpdatePublishing] " + functionUrl);
            UpdatePublishStreamData updateStreamPublish = new UpdatePublishStreamData();
            updateStreamPublish.IsEnableChat = streamPublish.IsEnableChat;
            updateStreamPublish.Latitude = streamPublish.Latitude;
            updateStreamPublish.Longitude = streamPublish.Longitude;
            updateStreamPublish.MemberID = streamPublish.UserInfo.ID;
            updateStreamPublish.Message = streamPublish.PostInfo.Message;
            updateStreamPublish.PublishID = streamPublish.ID;
            updateStreamPublish.SocialNetworkType = streamPublish.UserInfo.SocialNetworkType;
            updateStreamPublish.Category = streamPublish.Category;
            updateStreamPublish.ListSocial = streamPublish.ListSocialNetWork;
            updateStreamPublish.NotifiStatus = streamPublish.NotifiStatus;
            // Only an IsVideoPortrait of exactly 0 counts as landscape. For example, 0 gives true
            // and 1 or any other value gives false.
            updateStreamPublish.IsLandscape = (streamPublish.IsVideoPortrait == 0);
            updateStreamPublish.VideoWidth = streamPublish.VideoWidth;
            updateStreamPublish.VideoHeight = streamPublish.VideoHeight;
            updateStreamPublish.StreamBitrate = streamPublish.StreamBitrate;
            // Gson leaves null fields out by default, so this key is left out of the request body
            // entirely.
            updateStreamPublish.ParseInstallationID = null;
            Gson gson = new GsonBuilder().create();
            String jsonInputReplace = gson.toJson(updateStreamPublish);
            RestResultValues resultRestApi = restClient.doPostData(functionUrl, jsonInputReplace, StreamPublish.class);
            // There are three outcomes: null for no response, the updated StreamPublish when Code
            // is positive, and null with Code and Message logged otherwise.
            if (resultRestApi == null)
            {
                Log.d(TAG, "[UpdatePublishing] doPostData return null");
                return null;
            }
            else if (resultRestApi.Code > 0)
            {
                Log.d(TAG, "[UpdatePublishing] Success");
                return (StreamPublish) resultRestApi.Data;
            }
            else
            {
                Log.d(TAG, "[UpdatePublishing] Error: " + resultRestApi.Code + ", " + resultRestApi.Message);
                return null;
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "[UpdatePublishing] Exception: " + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    // Stop Publishing
    public int StopPublishing(int memberID, int streamID)
    {
        // The stopping member is sent as "myid". The return follows the IamALive scheme: -1 for no
        // response, Code when zero or less, Data when positive, -2 on an exception.
        Log.d(TAG, String.format("[StopPublishing] memberID: %d, streamID: %d", memberID, streamID));
        int result = -1;
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String functionUrl = mBaseUrlWebserviceApi + "/publishing/stop?myid=" + memberID + "&streamid=" + streamID;
            RestResultValues resultRestApi = restClient.doGetData(functionUrl, Integer.class);
            if (resultRestApi == null)
            {
                return result;
            }
            if (resultRestApi.Code > 0)
            {
                result = (int)resultRestApi.Data;
            }
            else
            {
                result = resultRestApi.Code;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            result = -2;
        }

        return result;
    }

    // Add watching stream
    public int AddPlaying(Playing playing)
    {
        // Posts the Playing object as JSON. The return follows the IamALive scheme, with the
        // Integer from Data returned when Code is positive.
        int result = -1;
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            Gson gson = new GsonBuilder().create();
            String jsonInput = gson.toJson(playing);
            RestResultValues resultRestApi = restClient.doPostData(mBaseUrlWebserviceApi + "/playing/add", jsonInput, Integer.class);
            if (resultRestApi == null)
            {
                return result;
            }
            if (resultRestApi.Code > 0)
            {
                result = (int)resultRestApi.Data;
            }
            else
            {
                result = resultRestApi.Code;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            result = -2;
        }

        return result;
    }

    // Stop watching stream
    public int StopPlaying(int streamID, int playID)
    {
        // The second argument is sent as the "memberid" query parameter. The log line shows only
        // the stream id. The return follows the IamALive scheme.
        Log.d(TAG, String.format("[StopPlaying] streamID: %d", streamID));
        int result = -1;
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String functionUrl = mBaseUrlWebserviceApi + "/playing/stop?streamid=" + streamID + "&memberid=" + playID;
            RestResultValues resultRestApi = restClient.doGetData(functionUrl, Integer.class);
            if (resultRestApi == null)
                return result;
            if (resultRestApi.Code > 0)
                result = (int)resultRestApi.Data;
            else result = resultRestApi.Code;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            result = -2;
        }
        return result;
    }

    // Update watching stream
    public int UpdatePlaying(Playing playing)
    {
        // The log message has no format arguments, so it prints only the label. The return follows
        // the IamALive scheme.
        int result = -1;
        try
        {
            Log.d(TAG, String.format("[UpdatePlaying] playing:"));
            RESTClient restClient = RESTClient.getInstance();
            Gson gson = new GsonBuilder().create();
            String jsonInput = gson.toJson(playing);
            RestResultValues resultRestApi = restClient.doPostData(mBaseUrlWebserviceApi + "/playing/update", jsonInput, Integer.class);
            if (resultRestApi == null)
                return result;
            if (resultRestApi.Code > 0)
                result = (int)resultRestApi.Data;
            else
                result = resultRestApi.Code;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            result = -2;
        }
        return result;
    }

    // Update watching stream status
    public int UpdatePlayingStatus(int id, int status)
    {
        // Both ints go straight into the query of the udpatestatus path, spelled as the server
        // expects. The return follows the IamALive scheme.
        int result = -1;
        try
        {
            Log.d(TAG, String.format("[UpdatePlayingStatus] id:%d -> status:%d", id, status));
            RESTClient restClient = RESTClient.getInstance();
            RestResultValues resultRestApi = restClient.doGetData(mBaseUrlWebserviceApi + "/playing/udpatestatus?id=" + id + "&status=" + status, Integer.class);
            if (resultRestApi == null)
                return result;
            if (resultRestApi.Code > 0)
                result = (int)resultRestApi.Data;
            else
                result = resultRestApi.Code;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            result = -2;
        }
        return result;
    }

    // Update Location
    public int Updatelocation(int idMember, double lat, double lon)
    {
        // The log uses %f (six decimals), but the URL concatenates the doubles with Java's default
        // conversion. For example, 10.5 is sent as "10.5", while 0.0001 is sent as "1.0E-4".
        int result = -1;
        try
        {
            Log.d(TAG, String.format("[Updatelocation] MemberID:%d -> latitude:%f -> -> longitude:%f", idMember, lat, lon));
            RESTClient restClient = RESTClient.getInstance();
            RestResultValues resultRestApi = restClient.doGetData(mBaseUrlWebserviceApi + "/member/UpdateLocation?memberid=" + idMember + "&latitude=" + lat + "&longitude=" + lon, Integer.class);
            if (resultRestApi == null)
                return result;
            if (resultRestApi.Code > 0)
                result = (int)resultRestApi.Data;
            else
                result = resultRestApi.Code;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            result = -2;
        }
        return result;
    }

    /**
     * Chooses an endpoint by type, and rangeID becomes "maxid". SearchHotPeople and
     * SearchUserStream leave rangeID out. A type with no case here leaves functionUrl as the bare
     * base URL, and the request is still sent. On an exception the method stores it in
     * lastException and returns null.
     */
    public SearchStreamResult GetStreamCategory(int userId, int page, int record, int rangeID, GetStreamEnum type)
    {
        String functionUrl = mBaseUrlWebserviceApi;
        SearchStreamResult searchStreamResult = null;
        try
        {
            switch (type) {
                case SearchWatch:
                    // For example, userId 3, page 1, record 20 and rangeID 0 with SearchWatch
                    // yield "/searchstream/searchdefault?id=3&numpage=1&record=20&maxid=0".
                    functionUrl += String.format("/searchstream/searchdefault?id=%d&numpage=%d&record=%d&maxid=%d", userId, page, record, rangeID);
                    break;
                case SearchReplay:
                    functionUrl += String.format("/searchstream/searchreplay?memberID=%d&numpage=%d&record=%d&maxid=%d", userId, page, record, rangeID);
                    break;
                case SearchFavorite:
                    functionUrl += String.format("/searchstream/SearchFavorite?id=%d&numpage=%d&record=%d&maxid=%d", userId, page, record, rangeID);
                    break;
                case SearchHistory:
                    functionUrl += String.format("/searchstream/searchhistory?id=%d&numpage=%d&record=%d&maxid=%d", userId, page, record, rangeID);
                    break;
                case SearchHotStream:
                    functionUrl += String.format("/searchstream/hotstream?id=%d&numpage=%d&record=%d&maxid=%d", userId, page, record, rangeID);
                    break;
                case SearchHotPeople:
                    functionUrl += String.format("/searchstream/hotpeople?memberid=%d&numpage=%d&record=%d", userId, page, record);
                    break;
                case SearchLocation:
                    // Latitude and longitude come from the logged member held by WorkingSession,
                    // not from the parameters. If LoggedMember or its SocialNetworkInfo is null,
                    // the catch below records the exception and returns null.
                    functionUrl += String.format("/searchstream/SearchNearby?memberid=%d&page=%d&records=%d&maxid=%d&latitude=%f&longitude=%f",
                            userId,
                            page,
                            record,
                            rangeID,
                            WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Latitude,
                            WorkingSession.getInstance().LoggedMember.SocialNetworkInfo.Longitude);
                    break;
                case SearchShareStream:
                    functionUrl += String.format("/searchstream/sharestream?memberID=%d&numpage=%d&record=%d&maxid=%d", userId, page, record, rangeID);
                    break;
                case SearchUserStream:
                    functionUrl += String.format("/member/allstreams/%d/page/%d/rec/%d", userId, page, record);
                    break;
            }
            Log.d(TAG, "Get from link: " + functionUrl);
            RESTClient restClient = RESTClient.getInstance();
            RestResultValues resultStream = restClient.doGetData(functionUrl, SearchStreamResult.class);
            // A non-positive Code returns null without touching lastException, which records only
            // thrown exceptions.
            if (resultStream == null || resultStream.Code <= 0)
            {
                return searchStreamResult;
            }
            searchStreamResult = (SearchStreamResult) resultStream.Data;
        }
        catch (Exception exception)
        {
            Log.e(TAG, "[GetFollowingStream] " + exception.getMessage());
            exception.printStackTrace();
            this.lastException = exception;
            return null;
        }
        return searchStreamResult;
    }

    /**
     * Uses the same allstreams path as SearchUserStream but adds "owner/1" and passes rangeID as
     * "xid". For example, (4, 2, 10, 99) requests
     * "/member/allstreams/4/page/2/rec/10/owner/1/xid/99".
     */
    public SearchStreamResult GetOwnerAllStream(int userID, int page, int record, int rangeID)
    {
        try
        {
            String functionUrl = mBaseUrlWebserviceApi + String.format("/member/allstreams/%d/page/%d/rec/%d/owner/1/xid/%d", userID, page, record, rangeID);
            RESTClient restClient = RESTClient.getInstance();
            RestResultValues resultRestApi = restClient.doGetData(functionUrl, SearchStreamResult.class);
            if (resultRestApi == null || resultRestApi.Code <= 0)
            {
                return null;
            }
            return (SearchStreamResult) resultRestApi.Data;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "[GetOwnerAllStream] " + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    // Get StreamLikeShareWatch
    public StreamPublish GetLikeShareWatch(int streamID)
    {
        // Reads the stream through the getbyid endpoint with doGetDataWithType. Returns null when
        // the response is missing, Code is zero or less, or a call throws.
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            RestResultValues likeResult = restClient.doGetDataWithType(mBaseUrlWebserviceApi + "/publishing/getbyid?id=" + streamID, StreamPublish.class);
            if (likeResult == null || likeResult.Code <= 0)
            {
                return null;
            }
            return (StreamPublish) likeResult.Data;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "[GetLikeShareWatch] " + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    // Get Stream Info
    public ResponeStreampublish GetStreamInfo(int streamID, int userID)
    {
        // Note that the query sends memberID before streamID. The failure Code and Message are
        // logged only when a response arrived with Code zero or less, and every failure returns
        // null.
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String funcURL = mBaseUrlWebserviceApi + "/publishing/getbyid2?memberID=" + userID + "&streamID=" + streamID;
            Log.d(TAG, "[GetStreamInfo] " + funcURL);
            RestResultValues resultStream = restClient.doGetDataWithType(funcURL, ResponeStreampublish.class);
            if (resultStream == null || resultStream.Code <= 0)
            {
                if (resultStream != null)
                {
                    Log.d(TAG, "[GetStreamInfo] Error Code: " + resultStream.Code + ", message: " + resultStream.Message);
                }
                return null;
            }
            return (ResponeStreampublish) resultStream.Data;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "[GetLikeShareWatch] " + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The anonymous TypeToken subclass captures the full generic type List<Member>, which a Class
     * literal cannot express, so the JSON array can be parsed as a list of Member. Code is not
     * checked, so any non-null response returns its Data.
     */
    public List<Member> GetListUserBeKicked(int streamId)
    {
        List<Member> memberList = null;
        try
        {
        RESTClient restClient = RESTClient.getInstance();
        RestResultValues resultRestApi = restClient.doGetDataWithType(mBaseUrlWebserviceApi + "/member/getlistkickuser?streamid=" + streamId,new TypeToken<List<Member>>() {
        }.getType());
        if (resultRestApi == null)
         {
            Log.e(TAG, "[GetListUserBeKicked] Result: " + resultRestApi.Message);
            return null;
         }
        memberList = (List<Member>) resultRestApi.Data;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
        return memberList;
    }

    /**
     * Makes one network call on every check. A failed lookup (a null list) is reported as "not
     * kicked", so false does not prove the server was reached.
     */
    public boolean IsKicked(int memberID,int streamID)
    {

        List<Member> memberList = GetListUserBeKicked(streamID);
        if (memberList == null)
        {
            return false;
        }
        for (int i = 0; i < memberList.size(); i++)
        {
            if(memberID ==memberList.get(i).ID)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * In the Follow, UnFollow, FlagUser, UnFlagUser, Block and UnBlock cases, the first argument
     * is sent as the target user id rather than a stream. PinStream and UnPinStream ignore
     * memberID. For example, (12, 5, Follow) requests "/member/follow?userid=12&memberID=5".
     */
    public int DoAction(int streamID, int memberID, DoActionEnum actionType)
    {
        Log.d(TAG, String.format("[DoAction] StreamId: %d", streamID));
        int returnData = -1;
        try
        {
            String functionUrl = mBaseUrlWebserviceApi;
            RESTClient restClient = RESTClient.getInstance();
            switch (actionType)
            {

                case Like:
                    functionUrl += String.format("/playing/like?streamID=%d&memberID=%d", streamID, memberID);
                    break;
                case UnLike:
                    functionUrl += String.format("/playing/unlike?streamID=%d&memberID=%d", streamID, memberID);
                    break;
                case Share:
                    functionUrl += String.format("/playing/Share?streamID=%d&memberID=%d", streamID, memberID);
                    break;
                case Follow:
                    functionUrl += String.format("/member/follow?userid=%d&memberID=%d", streamID, memberID);
                    break;
                case UnFollow:
                    functionUrl += String.format("/member/unfollow?userID=%d&memberID=%d", streamID, memberID);
                    break;
                case Favorite:
                    functionUrl += String.format("/playing/favorite?streamID=%d&memberID=%d", streamID, memberID);
                    break;
                case UnFavorite:
                    functionUrl += String.format("/playing/unfavorite?streamID=%d&memberID=%d", streamID, memberID);
                    break;
                case FlagStream:
                    functionUrl += String.format("/playing/flagstream?streamID=%d&memberID=%d", streamID, memberID);
                    break;
                case UnFlagStream:
                    functionUrl += String.format("/playing/unflagstream?streamID=%d&memberID=%d", streamID, memberID);
                    break;
                case FlagUser:
                    functionUrl += String.format("/member/flaggeduser?userID=%d&memberID=%d", streamID, memberID);
                    break;

                case UnFlagUser:
                    functionUrl += String.format("/member/unflaggeduser?userID=%d&memberID=%d", streamID, memberID);
                    break;
                case Block:
                    functionUrl += String.format("/member/block?userid=%d&memberid=%d", streamID, memberID);
                    break;
                case UnBlock:
                    functionUrl += String.format("/member/unblock2?userid=%d&memberid=%d", streamID, memberID);
                    break;
                case Kick:
                    functionUrl += String.format("/publishing/kickuser?streamid=%d&memberid=%d", streamID, memberID);
                    break;
                case UnKick:
                    functionUrl += String.format("/publishing/Unkickuser?streamid=%d&memberid=%d", streamID, memberID);
                    break;
                case PinStream:
                    functionUrl += String.format("/publishing/pinnedstream?streamID=%d", streamID);
                    break;
                case UnPinStream:
                    functionUrl += String.format("/publishing/Unpinnedstream?streamID=%d", streamID);
                    break;
            }
            // Returns Data when Code is positive, -1 for no response or Code zero or less, and -2
            // on an exception. An action with no case above sends the bare base URL.
            RestResultValues resultRestApi = restClient.doGetData(functionUrl, int.class);
            if (resultRestApi == null || resultRestApi.Code <= 0)
            {
                return returnData;
            }
            return (int) resultRestApi.Data;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            returnData = -2;
        }
        return returnData;
    }

    // Set stream share
    public int SetStreamShare(int streamID, int isPublic)
    {
        // Sends a PUT with no body, with the ids carried in the path. Here Code 0 counts as
        // success and Data is returned. A negative Code gives -1 and an exception gives -2.
        Log.d(TAG, String.format("Set share stream -> ispublic:%d", isPublic));
        int returnData = -1;
        // PUT /stream/setshare/:streamid/ispublic/:ispublic
        try
        {
            String functionUrl = mBaseUrlWebserviceApi;
            RESTClient restClient = RESTClient.getInstance();
            RestResultValues resultRestApi = restClient.doPutData(
                            functionUrl + String.format("/stream/setshare/%d/ispublic/%d", streamID, isPublic),
                            Integer.class);
            if (resultRestApi == null || resultRestApi.Code < 0)
            {
                return returnData;
            }
            return (int) resultRestApi.Data;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            returnData = -2;
        }
        return returnData;
    }

    // Delete stream
    public int DeleteStream(int streamID)
    {
        // Same PUT contract as SetStreamShare: Data when Code is zero or more, -1 when Code is
        // negative or the response is missing, -2 on an exception.
        Log.d(TAG, String.format("Delete stream -> StreamID:%d", streamID));
        int returnData = -1;
        // PUT /stream/del/:streamid
        try
        {
            String functionUrl = mBaseUrlWebserviceApi;
            RESTClient restClient = RESTClient.getInstance();
            RestResultValues resultRestApi = restClient.doPutData(
                    functionUrl + String.format("/stream/del/%d", streamID),
                    Integer.class);
            if (resultRestApi == null || resultRestApi.Code < 0)
            {
                return returnData;
            }
            return (int) resultRestApi.Data;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            returnData = -2;
        }
        return returnData;
    }

    //Resume the stream
    public String ResumeStream(int streamID)
    {
        // The request body is WorkingSession's MyLiveStream serialized to JSON, so that field must
        // hold the stream to resume before this is called. Returns the String in Data when Code is
        // positive, and null otherwise.
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String functionUrl = mBaseUrlWebserviceApi + "/publishing/republish3";
            RestResultValues restResultValues = restClient.doPostData(functionUrl, new GsonBuilder().create().toJson(WorkingSession.getInstance().MyLiveStream), String.class);
            if(restResultValues!=null)
            {
                if(restResultValues.Code>0)
                {
                    Log.e(TAG, "[ResumeStream] result: " + restResultValues.Data);
                    return (String) restResultValues.Data;
                }
            }
        }
        catch (Exception exception)
        {
            Log.d(TAG, "[ResumeStream] " + exception.getMessage());
            exception.printStackTrace();
            return null;
        }
        return null;
    }

    //Get stream live from server
    public int IsStreamLive(int streamID)
    {
        // Returns one of three values: 1 when the server says live, 0 when not live, when the
        // response is missing or unsuccessful, or on other exceptions, and -1 only on socket or
        // connect timeouts. Callers can therefore retry on -1 as distinct from a definite answer.
        Log.d(TAG, String.format("[IsStreamLive] streamID: %d", streamID));
        int returnData = 0;
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String functionUrl = mBaseUrlWebserviceApi + "/publishing/CheckStreamLive?streamid=" + streamID;
            RestResultValues resultRestApi = restClient.doGetData(functionUrl, Boolean.class);
            if (resultRestApi == null || resultRestApi.Code <= 0)
            {
                return returnData;
            }
            else
            {
                // Unboxes the Boolean in Data. A null Data throws, and the general catch then
                // returns 0.
                return (boolean) resultRestApi.Data ? 1 : 0;
            }
        }
        catch (SocketTimeoutException e)
        {
            // The two timeout catches come before the general Exception catch. Java rejects a
            // subclass catch placed after its superclass, and placing them first keeps timeouts
            // mapped to -1 rather than 0.
            Log.d(TAG, "[SocketTimeoutException] streamID: " + streamID);
            return -1;
        }
        catch (ConnectTimeoutException e)
        {
            Log.d(TAG, "[ConnectTimeoutException] streamID: " + streamID);
            return -1;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.d(TAG, String.format("[IsStreamLive] error: " + ex.getMessage() + "with: %d", streamID));
            return 0;
        }
    }

    // Method post comment
    public String PostComment(CommentInSocial comment)
    {
        // Uses PUT rather than POST for comment/add4. Data is returned as a String whatever the
        // Code is. Null is returned only when no response arrives or a call throws.
        String returnIdComment = null;
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String functionUrl = mBaseUrlWebserviceApi + "/comment/add4";
            Gson gson = new GsonBuilder().create();
            String jsonInput = gson.toJson(comment);
            RestResultValues resultRestApi = restClient.doPutData(functionUrl, jsonInput, String.class);
            if (resultRestApi == null)
            {
                Log.e(TAG, "[PostComment] Failed. " + jsonInput);
                return returnIdComment;
            }
            returnIdComment = (String) resultRestApi.Data;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "[PostComment] Exception: " + ex.getMessage());
            ex.printStackTrace();
            return null;
        }

        return returnIdComment;
    }

    // Search member
    public List<Member> SearchMember(int current_Id,String condition, int page, int records)
    {
        // The search text is URL-encoded as UTF-8, so for example "john doe" becomes "john+doe".
        // If the charset were reported unsupported, condition would become null and be formatted
        // as the text "null".
        String URL;
        try
        {
            condition = URLEncoder.encode(condition, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            condition = null;
        }

        // The base URL is concatenated into the format template itself. The %s and %d placeholders
        // then fill condition, id, pagenum and record in that order.
        URL = String.format(mBaseUrlWebserviceApi + "/member/search?condition=%s&id=%d&pagenum=%d&record=%d", condition, current_Id, page, records);

        List<Member> memberList =null;
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            // Returns null when the response is missing or Code is zero or less. Otherwise it
            // returns the parsed List<Member>.
            RestResultValues resultStream = restClient.doGetDataWithType(URL, new TypeToken<List<Member>>() {
            }.getType());
            if (resultStream == null || resultStream.Code <= 0)
            {
                return null;
            }
            else
            {
                memberList = (List<Member>) resultStream.Data;
            }
        }
        catch (Exception exception)
        {
            Log.e(TAG, "[GetFollowingStream] " + exception.getMessage());
            exception.printStackTrace();
            return null;
        }
        return memberList;
    }

    /**
     * Only SearchConditionLive and SearchConditionReplay build a request. Every other type returns
     * null at once without any network call. Exceptions are stored in lastException, as in
     * GetStreamCategory.
     */
    public SearchStreamResult SearchStreamwithcondition(
            int memberId, int page, int record, int rangeID, String condition, String category, GetStreamEnum streamType)
    {
        String functionUrl;
        SearchStreamResult searchStreamResult = null;
        try
        {
            switch (streamType)
            {
                case SearchConditionLive:
                    // condition is URL-encoded here, but category is inserted as given.
                    functionUrl = mBaseUrlWebserviceApi + String.format("/searchstream/searchtext?memberid=%d&condition=%s&category=%s&numpage=%d&record=%d&maxid=%d", memberId, URLEncoder.encode(condition, "UTF-8" ), category, page, record, rangeID);
                    break;
                case SearchConditionReplay:
                    functionUrl = mBaseUrlWebserviceApi + String.format("/searchstream/searchinternalreplay?memberid=%d&condition=%s&category=%s&numpage=%d&record=%d&maxid=%d", memberId, URLEncoder.encode(condition, "UTF-8" ), category, page, record, rangeID);
                    break;
                default:
                    return searchStreamResult;
            }
            RESTClient restClient = RESTClient.getInstance();
            RestResultValues resultStream = restClient.doGetData(functionUrl, SearchStreamResult.class);
            if (resultStream == null || resultStream.Code <= 0)
                return searchStreamResult;
            else
                searchStreamResult = (SearchStreamResult) resultStream.Data;
        }
        catch (Exception exception)
        {
            Log.e(TAG, "[GetFollowingStream] " + exception.getMessage());
            exception.printStackTrace();
            lastException = exception;
            return null;
        }
        return searchStreamResult;
    }

    /**
     * Exceptions are logged and swallowed, so null covers a missing response, a non-positive Code,
     * and exceptions alike.
     */
    public List<Member> GetListMemberByStreamID(int streamID,int myID)
    {
        String URL;
        URL = mBaseUrlWebserviceApi + String.format("/publishing/getuserviewstream?streamid=%d&memberid=%d",streamID,myID);
        List<Member> viewerList =null;
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            RestResultValues resultRestApi = restClient.doGetDataWithType(URL, new TypeToken<List<Member>>() {
            }.getType());
            if (resultRestApi != null && resultRestApi.Code > 0)
            {
                Log.d(TAG, "[GetListMemberByStreamID] Success!");
                viewerList = (List<Member>) resultRestApi.Data;
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "[GetListMemberByStreamID] " + ex.getMessage());
            ex.printStackTrace();

        }

        return viewerList;
    }

    /**
     * Differs from GetAllListSocialNetWork only in its endpoint, GetReferenceAccount. The return
     * is null on any failure, otherwise the parsed List<SocialNick>.
     */
    public List<SocialNick> GetListSocialNetWork(int userID)
    {
        String URL;
        URL = mBaseUrlWebserviceApi + "/member/GetReferenceAccount?memberID=" + userID;
        List<SocialNick> listSocial = null;
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            RestResultValues resultRestApi = restClient.doGetDataWithType(URL, new TypeToken<List<SocialNick>>() {
            }.getType());
            if (resultRestApi != null && resultRestApi.Code > 0)
            {
                Log.d(TAG, "[GetListSocialNetWork] Success!");
                listSocial = (List<SocialNick>) resultRestApi.Data;
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "[GetListSocialNetWork] " + ex.getMessage());
            ex.printStackTrace();

        }

        return listSocial;
    }

    /**
     * Same contract as GetListSocialNetWork, but calls getallsocialnick. It also logs under the
     * other method's name.
     */
    public List<SocialNick> GetAllListSocialNetWork(int userID)
    {
        String URL;
        URL = mBaseUrlWebserviceApi + "/member/getallsocialnick?memberID=" + userID;
        List<SocialNick> listSocial = null;
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            RestResultValues resultRestApi = restClient.doGetDataWithType(URL, new TypeToken<List<SocialNick>>() {
            }.getType());
            if (resultRestApi != null && resultRestApi.Code > 0)
            {
                Log.d(TAG, "[GetListSocialNetWork] Success!");
                listSocial = (List<SocialNick>) resultRestApi.Data;
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "[GetListSocialNetWork] " + ex.getMessage());
            ex.printStackTrace();

        }

        return listSocial;
    }

    /**
     * On failure this returns the initial empty string rather than null, so callers that test for
     * "" need no null check.
     */
    public String Getlistblock(int myID,int memberID)
    {
        String URL;
        URL = mBaseUrlWebserviceApi + "/member/getlistblock?userID=" + myID + "&memberID=" + memberID;
        String listBlock ="";
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            RestResultValues resultRestApi = restClient.doGetData(URL, String.class);
            if (resultRestApi != null && resultRestApi.Code > 0)
            {
                Log.d(TAG, "[Getlistblock] Success!");
                listBlock = (String) resultRestApi.Data;
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "[Getlistblock] " + ex.getMessage());
            ex.printStackTrace();

        }

        return listBlock;
    }

    /**
     * Follower, Following and Blocked each map to their own endpoint. Any other enum value leaves
     * URL as the bare base URL, and that request is still sent. The result is null unless a
     * response with positive Code arrives.
     */
    public List<Member> GetListMemberByID(int currentID, GetMemberEnum type)
    {
        String URL = mBaseUrlWebserviceApi;
        switch (type)
        {
            case Follower:
                URL = mBaseUrlWebserviceApi + "/member/getlistfollowers?memberID=" + currentID;
                break;
            case Following:
                URL = mBaseUrlWebserviceApi + "/member/getlistfollowing?memberID=" + currentID;
                break;
            case Blocked:
                URL = mBaseUrlWebserviceApi + "/member/getlistblocked?memberID=" + currentID;
                break;
            default:
                break;
        }
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            RestResultValues resultRestApi = restClient.doGetDataWithType(URL, new TypeToken<List<Member>>() {
            }.getType());
            if (resultRestApi != null && resultRestApi.Code > 0)
            {
                Log.e(TAG, "[GetListMemberByID] Success!");
                return (List<Member>) resultRestApi.Data;
            }
        }
        catch (Exception exception)
        {
            Log.e(TAG, "[GetListMemberByID] " + exception.getMessage());
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the server's Code itself, not Data, even though the result is typed as Member. The
     * value stays -1 when a call throws, and a missing response also ends in the catch with -1.
     */
    public int AddAccountSocialNet(SocialNick socialNick)
    {
        int status = -1;
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String jsonInput = new GsonBuilder().create().toJson(socialNick);
            RestResultValues resultRestApi = restClient.doPutData(mBaseUrlWebserviceApi + "/member/addsocialnick", jsonInput, Member.class);
            if (resultRestApi == null)
            {
                Log.e(TAG, "[AddSocailNick] Result: " + resultRestApi.Message);
            }
            status = resultRestApi.Code;

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return status;
    }

    /**
     * Returns Data as a Member whatever the Code is. A missing response or any exception results
     * in null.
     */
    public Member AddAccountSocialNet2(SocialNick socialNick)
    {
        Member memberInfo = null;
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String jsonInput = new GsonBuilder().create().toJson(socialNick);
            RestResultValues resultRestApi = restClient
                    .doPutData(mBaseUrlWebserviceApi + "/member/addsocialnickreturnmember", jsonInput, Member.class);
            if (resultRestApi == null)
            {
                Log.e(TAG, "[AddSocailNick] Result: " + resultRestApi.Message);
            }
            memberInfo = (Member) resultRestApi.Data;

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
        return memberInfo;
    }

    /**
     * Returns Data whatever the Code is, -1 for a missing response, and -3 on an exception. A null
     * Data throws on unboxing, so it also gives -3.
     */
    public int PostStreamLive(int streamID)
    {
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String functionUrl = mBaseUrlWebserviceApi + String.format("/publishing/streamalive?streamid=%d", streamID);
            RestResultValues resultRestApi = restClient.doGetData(functionUrl, Integer.class);
            if (resultRestApi == null)
            {
                Log.e(TAG, "[PostStreamLive] Unable to update stream viewing.");
                return -1;
            }
            return (int) resultRestApi.Data;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return -3;
        }
    }

    /**
     * Same scheme as PostStreamLive but for a playing session id. Here a missing response also
     * ends in the catch and gives -3.
     */
    public int PostStreamPlayingLive(int playID)
    {
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String functionUrl = mBaseUrlWebserviceApi + String.format("/playing/playalive?playid=%d", playID);
            RestResultValues resultRestApi = restClient.doGetData(functionUrl, Integer.class);
            if (resultRestApi == null)
            {
                Log.e(TAG, "[PostStreamPlayingLive] Result: " + resultRestApi.Message);
            }
            return (int) resultRestApi.Data;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return -3;
        }
    }

    /**
     * The slogan is URL-encoded, but the social type is inserted raw. Returns the String in Data
     * when Code is positive, and "" for every failure, including exceptions.
     */
    public String ChangeUserProfile(int memberId, String slogan, String social)
    {
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String functionUrl = mBaseUrlWebserviceApi + String.format("/member/changeprofile?memberid=%d&slogan=%s&socialNetworkType=%s", memberId, URLEncoder.encode(slogan, "UTF-8" ), social);
            Log.d(TAG, String.valueOf(Calendar.getInstance().getTime()));
            RestResultValues restResultValues = restClient.doGetData(functionUrl, String.class);
            if (restResultValues != null)
            {
                if (restResultValues.Code > 0)
                {
                    Log.e(TAG, "[ChangeUserProfile] Success!");
                    return (String) restResultValues.Data;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.d(TAG, String.valueOf(ex));
        }
        return "";
    }

    /**
     * Returns null on every kind of failure, and logs the same "unable" line whether the cause was
     * an exception or a bad response.
     */
    public ConfigInfo GetAppPreconfig()
    {
        RESTClient restClient = RESTClient.getInstance();
        String functionUrl = mBaseUrlWebserviceApi + "/config/info";
        try
        {
            RestResultValues restResultValues = restClient.doGetData(functionUrl, ConfigInfo.class);
            if (restResultValues != null && restResultValues.Code > 0)
            {
                return (ConfigInfo) restResultValues.Data;
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "[GetAppPreconfig] Exception: " + ex.getMessage());
            ex.printStackTrace();
        }
        Log.d(TAG, "[GetAppPreconfig] Unable to retreive preconfigure information");
        return null;
    }

    /**
     * Fetches a Setting object from "/member/setting", unlike GetMemberSetting(String, String),
     * which returns a Member. Returns null on any failure.
     */
    public Setting GetMemberSetting(int memberID)
    {
        RESTClient restClient = RESTClient.getInstance();
        String functionUrl = mBaseUrlWebserviceApi + "/member/setting?memberID=" + memberID;
        Log.d(TAG, "[GetMemberSetting] " + functionUrl);
        try
        {
            RestResultValues restResultValues = restClient.doGetData(functionUrl, Setting.class);
            if (restResultValues != null && restResultValues.Code > 0)
            {
                return (Setting) restResultValues.Data;
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "[GetMemberSetting] Exception: " + ex.getMessage());
            ex.printStackTrace();
        }
        Log.d(TAG, "[GetMemberSetting] Unable to retreive setting information");
        return null;
    }

    /**
     * Uses the same scheme as AddUpdateMember: Data when Code is zero or more, -1000 when Code is
     * negative, and -2000 on an exception. The returned number is whatever Data carries, despite
     * the variable's name.
     */
    public int PostMemberSetting(Setting setting)
    {
        int memberID = -1000;

        try
        {
            RESTClient restClient = RESTClient.getInstance();
            Gson gson = new GsonBuilder().create();
            String jsonInput = gson.toJson(setting);
            RestResultValues resultRestApi = restClient.doPostData(mBaseUrlWebserviceApi + "/member/setting", jsonInput, Integer.class);
            if (resultRestApi == null || resultRestApi.Code < 0)
            {
                Log.e(TAG, "[PostMemberSetting] Result: " + resultRestApi.Message);
                return memberID;
            }
            memberID = (int) resultRestApi.Data;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return -2000;
        }

        return memberID;
    }

    /**
     * Returns Data when Code is positive, and -1 for any other outcome, including exceptions.
     */
    public int Removesocialnick(String screenname, String socialtype)
    {
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String funcURL = mBaseUrlWebserviceApi + String.format("/member/removesocialnick?screenName=%s&socialType=%s", screenname, socialtype);
            RestResultValues restResultValues = restClient.doGetData(funcURL, Integer.class);
            if (restResultValues != null)
            {
                if (restResultValues.Code > 0)
                {
                    Log.e(TAG, "[ChangeUserProfile] Success!");
                    return (int) restResultValues.Data;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.d(TAG, String.valueOf(ex));
        }
        return -1;
    }

    /**
     * Builds the JSON by hand, so neither value is escaped. streamID must not contain quotes or
     * backslashes, while Base64 text is harmless. A null argument is formatted as the text null
     * inside quotes. Returns Data when Code is zero or more, and null otherwise.
     */
    public String UploadStreamImageFullSize(String streamID, String imageBase64)
    {
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            RestResultValues resultRestApi = restClient.doPostData(mBaseUrlWebserviceApi + "/publishing/uploadfullimage",
                    String.format("{\"StreamID\":\"%s\",\"ImageBase64\":\"%s\"}", streamID, imageBase64), String.class);
            if (resultRestApi == null || resultRestApi.Code < 0)
            {
                Log.e(TAG, "[UploadStreamImageFullSize] Result: " + resultRestApi.Message);
                return null;
            }
            return (String) resultRestApi.Data;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns Data when the response has a positive Code, and -1 otherwise.
     */
    public int Checkuser(String screenname, String socialtype)
    {
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String funcURL = mBaseUrlWebserviceApi + String.format("/member/Checkuser?screenName=%s&socialType=%s", screenname, socialtype);
            RestResultValues resultRestApi = restClient.doGetData(funcURL, Integer.class);
            if (resultRestApi != null && resultRestApi.Code > 0)
            {
                Log.e(TAG, "[Checkuser] Success!");
                return (int) resultRestApi.Data;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.d(TAG, String.valueOf(ex));
        }
        return -1;
    }

    /**
     * Returns the literal "Successful" when Code is positive, the server's Message otherwise, and
     * the exception message when a call throws. Callers detect success only by comparing against
     * "Successful".
     */
    public String AddPushNotificationInfo(String i_deviceID, int i_memberID)
    {
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            // The device id is placed in the query without URL encoding.
            String funcURL = mBaseUrlWebserviceApi + String.format("/memberdevice/add?memberID=%d&deviceID=%s", i_memberID, i_deviceID);
            RestResultValues result = restClient.doGetStringData(funcURL);
            if (result.Code > 0)
            {
                Log.d(TAG, "[AddPushNotificationInfo] result: " + result.Data);
                return "Successful";
            }
            else
            {
                return result.Message;
            }
        }
        catch (Exception exception)
        {
            Log.e(TAG, "[AddPushNotificationInfo] Exception: " + exception.toString());
            return exception.getMessage();
        }
    }

    /**
     * Returns the share text when Code is positive and null on a bad or missing response. On an
     * exception, though, it returns the exception's message, so a non-null result does not prove
     * success.
     */
    public String GetStreamMessage4Share(int streamID)
    {
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String funcURL = mBaseUrlWebserviceApi + String.format("/publishing/getmessageshare?streamid=%d", streamID);
            RestResultValues result = restClient.doGetStringData(funcURL);
            if (result != null)
            {
                if (result.Code > 0)
                {
                    Log.d(TAG, "[GetStreamMessage4Share] result: " + result.Data);
                    return (String) result.Data;
                }
                else
                {
                    Log.d(TAG, "[GetStreamMessage4Share] Unable to get data: " + result.Message);
                }
            }
            else
            {
                Log.d(TAG, "[GetStreamMessage4Share] Unable to get data: NULL");
            }
            return null;
        }
        catch (Exception exception)
        {
            Log.e(TAG, "[GetStreamMessage4Share] Exception: " + exception.toString());
            return exception.getMessage();
        }
    }

    /**
     * The screen name is sent as "social1" and the social type as "social2". Returns Data when
     * Code is positive, and -1 otherwise.
     */
    public int UpdateStatusAddAccount(int id,String screenname, String socialtype)
    {
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String funcURL = mBaseUrlWebserviceApi + String.format("/member/UpdateStatus?memberid=%d&social1=%s&social2=%s", id,screenname, socialtype);
            RestResultValues resultRestApi = restClient.doGetData(funcURL, Integer.class);
            if (resultRestApi != null && resultRestApi.Code > 0)
            {
                Log.e(TAG, "[Checkuser] Success!");
                return (int) resultRestApi.Data;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.d(TAG, String.valueOf(ex));
        }
        return -1;
    }

    // Save info push notification
    public Integer AddMemberDevice(MemberDevice memberDevice)
    {
        // Return scheme: Data when Code is positive, the Code itself when zero or less, -2000 for
        // a missing response, and -1000 on an exception. These two sentinels are the reverse of
        // AddUpdateMember's, where -1000 means a bad Code and -2000 an exception.
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String functionUrl = mBaseUrlWebserviceApi + "/memberdevice/add2";
            Gson gson = new GsonBuilder().create();
            String jsonInput = gson.toJson(memberDevice);
            Log.d(TAG, "[AddMemberDevice] " + jsonInput);

            RestResultValues result = restClient.doPostData(functionUrl, jsonInput, Integer.class);
            if (result != null)
            {
                if (result.Code > 0)
                {
                    Log.e(TAG, "[AddMemberDevice] result: " + ((int) result.Data));
                    return (int)result.Data;
                }
                else
                {
                    Log.d(TAG, "[AddMemberDevice] result: " + result.Code);
                    return result.Code;
                }
            }
            else
            {
                return -2000;
            }
        }
        catch (Exception exception)
        {
            Log.e(TAG, "[AddMemberDevice] Exception: " + exception.toString());
            return -1000;
        }
    }

    /**
     * The file name is appended without encoding. Returns the FileDownloadInfo only when Code is
     * positive, and null otherwise.
     */
    public FileDownloadInfo getFileDownloadInfo(String filename)
    {
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String functionUrl = mBaseUrlWebserviceApi + "/tutorialfile/getbyname?filename=" + filename;
            RestResultValues resultRestApi = restClient.doGetData(functionUrl, FileDownloadInfo.class);
            if (resultRestApi != null && resultRestApi.Code > 0)
            {
                Log.d(TAG, "[getFileDownloadInfo] " + ((FileDownloadInfo) resultRestApi.Data).toString());
                return (FileDownloadInfo) resultRestApi.Data;
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            Log.e(TAG, "[getFileDownloadInfo] " + exception.getMessage());
        }
        return null;
    }

    /**
     * flag is sent as "allowReplay". Returns Data when Code is positive, and -1 otherwise.
     */
    public int SetAllowReplay(int streamID, int flag)
    {
        try
        {
            RESTClient restClient = RESTClient.getInstance();

            String funcURL = mBaseUrlWebserviceApi + String.format("/publishing/setallowreplay?streamID=%d&allowReplay=%d", streamID, flag);
            RestResultValues resultRestApi = restClient.doGetData(funcURL, Integer.class);
            if (resultRestApi != null && resultRestApi.Code > 0)
            {
                Log.e(TAG, "[Checkuser] Success!");
                return (int) resultRestApi.Data;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.d(TAG, String.valueOf(ex));
        }
        return -1;
    }

    //get stream info by url
    public StreamByUrl getStreamFromUrl(StreamByUrl input)
    {
        // Posts the input StreamByUrl as JSON and returns the StreamByUrl from Data. Code 0 counts
        // as success. A negative Code, a missing response or an exception returns null.
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String functionUrl = mBaseUrlWebserviceApi + "/stream/byurl";

            String jsonData = new GsonBuilder().create().toJson(input);
            RestResultValues resultRestApi = restClient.doPostData(functionUrl, jsonData, StreamByUrl.class);
            if (resultRestApi == null || resultRestApi.Code < 0)
            {
                Log.e(TAG, "[getStreamFromUrl] Unable to get Stream information");
                return null;
            }
            return (StreamByUrl) resultRestApi.Data;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "[getStreamFromUrl] " + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    //Set Error
    public int SetStreamError(int streamID)
    {
        // Sends a PUT with the stream id in the path and no body. Returns Data when Code is zero
        // or more, -1 when Code is negative or there is no response, and -2 on an exception.
        int returnData = -1;
        try
        {
            String functionUrl = mBaseUrlWebserviceApi;
            RESTClient restClient = RESTClient.getInstance();

            RestResultValues resultRestApi = restClient.doPutData(
                    functionUrl + String.format("/publishing/seterror/%d",streamID),
                    Integer.class);
            if (resultRestApi == null || resultRestApi.Code < 0)
            {
                return returnData;
            }
            return (int) resultRestApi.Data;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            returnData = -2;
        }
        return returnData;
    }

    //Set Error for reported playing
    public int SetStreamError(StreamErrorInfo errorInfo)
    {
        // Posts the StreamErrorInfo as JSON. Returns Data when Code is zero or more, -1000 when
        // Code is negative, and -2000 when a call throws.
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String functionUrl = mBaseUrlWebserviceApi + "/stream/reportederror";
            String jsonData = new GsonBuilder().create().toJson(errorInfo);
            RestResultValues resultRestApi = restClient.doPostData(functionUrl, jsonData, Integer.class);
            if (resultRestApi != null && resultRestApi.Code >= 0)
            {
                return (int) resultRestApi.Data;
            }
            else
            {
                Log.e(TAG, "[SetStreamError] Result: " + resultRestApi.Message);
                return -1000;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return -2000;
        }
    }

    //Push Notify
    public int InviteAll(Invite input)
    {
        // Posts the Invite as JSON and follows the same scheme as SetStreamError(StreamErrorInfo):
        // Data when Code is zero or more, -1000 when Code is negative, -2000 on an exception.
        try
        {
            RESTClient restClient = RESTClient.getInstance();
            String functionUrl = mBaseUrlWebserviceApi + "/stream/inviteall";
            Gson gson = new GsonBuilder().create();
            String jsonInput = gson.toJson(input);
            RestResultValues resultRestApi = restClient.doPostData(functionUrl, jsonInput, Integer.class);
            if (resultRestApi != null && resultRestApi.Code >= 0)
            {
                return (int) resultRestApi.Data;
            }
            else
            {
                Log.e(TAG, "[SetStreamError] Result: " + resultRestApi.Message);
                return -1000;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return -2000;
        }
    }

}
