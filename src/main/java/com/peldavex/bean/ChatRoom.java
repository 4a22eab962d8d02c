/*
 * Holds an event chat room and exposes it through IDObject, so code written against that interface
 * can show it like other items. getID returns the hxGroupId as a string, getObjHead the event
 * image, getObjNickname the event name, and getUserId a constant 0. jsonToModel uses strict
 * getters for every key except cityName, so any missing or wrongly typed key ends the parse with
 * JSONException. The fields are private and reached through getters and setters, unlike the public
 * fields of Activity.
 */
package com.peldavex.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoom implements Serializable, IDObject {

    private int id;
    private String name;
    private String beginTime;//开始时间
    private String endTime;//结束时间
    private String address;//活动地点
    private String img;//图片地址
    private int hot;//活动热度
    private int enroll;//活动报名（0为未报名，1为已报名）
    private int chatRoom;//活动聊天室
    private int dinner;//吃饭（0为没有吃饭，1为吃饭，0为不显示）
    private int dating;//约会（0为没有有约会，1为有约会，0为不显示）
    private int raffle;//抽奖（0为没有抽奖，1为有抽奖，0为不显示）
    private String hxGroupId;

    public String cityName = "";


    /**
     * Every key except cityName must be present; an object missing, for example, hxGroupId throws
     * instead of returning a partly filled room.
     */
    public static ChatRoom jsonToModel(JSONObject jsonObj) throws JSONException {
        ChatRoom activi = new ChatRoom();
        activi.id = jsonObj.getInt("eventid");
        activi.name = jsonObj.getString("eventname");
        activi.beginTime = jsonObj.getString("begintime");
        activi.endTime = jsonObj.getString("endtime");
        activi.address = jsonObj.getString("address");
        activi.img = jsonObj.getString("image");
        activi.hot = jsonObj.getInt("hot");
        activi.enroll = jsonObj.getInt("enroll");
        activi.chatRoom = jsonObj.getInt("chatroom");
        activi.dinner = jsonObj.getInt("dinner");
        activi.dating = jsonObj.getInt("dating");
        activi.raffle = jsonObj.getInt("raffle");
        activi.hxGroupId = jsonObj.getString("hxGroupId");

        // cityName is optional and stays an empty string when the key is absent.
        if (jsonObj.has("cityName"))
            activi.cityName = jsonObj.getString("cityName");
        return activi;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public int getHot() {
        return hot;
    }

    public void setHot(int hot) {
        this.hot = hot;
    }

    public int getEnroll() {
        return enroll;
    }

    public void setEnroll(int enroll) {
        this.enroll = enroll;
    }

    public int getChatRoom() {
        return chatRoom;
    }

    public void setChatRoom(int chatRoom) {
        this.chatRoom = chatRoom;
    }

    public int getDinner() {
        return dinner;
    }

    public void setDinner(int dinner) {
        this.dinner = dinner;
    }

    public int getDating() {
        return dating;
    }

    public void setDating(int dating) {
        this.dating = dating;
    }

    public int getRaffle() {
        return raffle;
    }

    public void setRaffle(int raffle) {
        this.raffle = raffle;
    }

    /**
     * Concatenating with "" means a null hxGroupId yields the four-letter string "null" rather
     * than null.
     */
    @Override
    public String getID() {
        return hxGroupId + "";
    }

    /**
     * @return the hxGroupId
     */
    public String getHxGroupId() {
        return hxGroupId;
    }

    /**
     * @param hxGroupId the hxGroupId to set
     */
    public void setHxGroupId(String hxGroupId) {
        this.hxGroupId = hxGroupId;
    }

    /**
     * A chat room has no owning user here, so this always returns 0.
     */
    @Override
    public long getUserId() {
        return 0;
    }

    /**
     * The event image serves as the room's head picture.
     */
    @Override
    public String getObjHead() {
        return img;
    }

    @Override
    public String getObjNickname() {
        return name;
    }
}
