/*
 * Model of a login reply with the same fields and defaults as RegistrationResponse, except that
 * errNum and errFlag are ints here rather than Strings. It carries the session and refresh tokens,
 * server and chat channel names, two PubNub keys, the presence channel, the driver's id, name,
 * phone and picture, and a timer, alongside an error flag, number and message.
 */
package io.ralvobex.navcode.Models;

public class LoginResponse {
    private String sessiontoken;
    /**
     * refreshtoken and chatChannel start as empty strings, so their getters return "" rather than
     * null until a setter replaces them.
     */
    private String refreshtoken="";
    private String serverChannel;
    private String chatChannel="";
    private int errNum;
    /**
     * Primitive ints, so both read 0 until set and need no null check before comparison.
     */
    private int errFlag;
    private String errMsg;
    private String driverId;
    private String name;
    private String phone;
    private String profilePic;
    /**
     * Unlike the other fields, these three start with a capital letter; their accessors use
     * camel-case names.
     */
    private String PubnubPublishKey;
    private String PubnubSubscribeKey;
    private String PresenceChn;
    /**
     * The timer is kept as a String and defaults to "5".
     */
    private String timer="5";

    public String getRefreshtoken() {
        return refreshtoken;
    }

    public void setRefreshtoken(String refreshtoken) {
        this.refreshtoken = refreshtoken;
    }

    public int getErrNum() {
        return errNum;
    }

    public void setErrNum(int errNum) {
        this.errNum = errNum;
    }

    public int getErrFlag() {
        return errFlag;
    }

    public void setErrFlag(int errFlag) {
        this.errFlag = errFlag;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public String getServerChannel() {
        return serverChannel;
    }

    public void setServerChannel(String serverChannel) {
        this.serverChannel = serverChannel;
    }

    public String getSessiontoken() {
        return sessiontoken;
    }


    public void setSessiontoken(String sessiontoken) {
        this.sessiontoken = sessiontoken;
    }

    public String getPubnubPublishKey() {
        return PubnubPublishKey;
    }

    public void setPubnubPublishKey(String pubnubPublishKey) {
        PubnubPublishKey = pubnubPublishKey;
    }

    public String getPubnubSubscribeKey() {
        return PubnubSubscribeKey;
    }

    public void setPubnubSubscribeKey(String pubnubSubscribeKey) {
        PubnubSubscribeKey = pubnubSubscribeKey;
    }

    /**
     * The driver name getter and setter work on the field called name; no driverName field exists.
     */
    public String getDriverName() {
        return name;
    }

    public void setDriverName(String driverName) {
        this.name = driverName;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public String getPresenceChn() {
        return PresenceChn;
    }

    public void setPresenceChn(String presenceChn) {
        PresenceChn = presenceChn;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getChatChannel() {
        return chatChannel;
    }

    public void setChatChannel(String chatChannel) {
        this.chatChannel = chatChannel;
    }

    public String getTimer() {
        return timer;
    }

    public void setTimer(String timer) {
        this.timer = timer;
    }
}
