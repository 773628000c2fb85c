/*
 * Target of the Gson parse in RegistrationActivity: each JSON key fills the field of the same
 * name, including the capitalized PubnubPublishKey, PubnubSubscribeKey and PresenceChn. The
 * activity parses errFlag with Integer.parseInt and, on 0, copies the tokens, channels, decoded
 * PubNub keys, name, phone and timer into SessionManager.
 */
package io.ralvobex.navcode.Models;

public class RegistrationResponse {
    private String sessiontoken;
    /**
     * Gson builds the object through the implicit no-argument constructor, so these initializers
     * run first, and a key missing from the reply leaves "" in refreshtoken and chatChannel.
     */
    private String refreshtoken="";
    private String serverChannel;
    private String chatChannel="";
    private String errNum;
    /**
     * Kept as Strings; errFlag must hold digits such as "0" for the activity's parseInt to
     * succeed, and a JSON number is also accepted because Gson reads numbers into String fields.
     */
    private String errFlag;
    private String errMsg;
    private String driverId;
    private String name;
    private String phone;
    private String profilePic;
    private String PubnubPublishKey;
    private String PubnubSubscribeKey;
    private String PresenceChn;
    /**
     * The default "5" survives when the reply has no timer key and is passed on as the location
     * update time.
     */
    private String timer="5";

    public String getRefreshtoken() {
        return refreshtoken;
    }

    public void setRefreshtoken(String refreshtoken) {
        this.refreshtoken = refreshtoken;
    }

    public String getErrNum() {
        return errNum;
    }

    public void setErrNum(String errNum) {
        this.errNum = errNum;
    }

    public String getErrFlag() {
        return errFlag;
    }

    public void setErrFlag(String errFlag) {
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
     * Reads the field called name, which Gson fills from the JSON key name, not driverName.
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
