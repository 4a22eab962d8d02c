/*
 * Holds one event as a Serializable bean, filled from a server JSON object by one of two
 * factories. jsonToModel reads the full event detail with opt getters, so a missing key becomes 0,
 * false or an empty string instead of throwing. jsonToMyActivity reads only a few fields for a
 * user's own event list. Several JSON keys map to differently named fields, such as eventid to id,
 * organizer to organization and image to img.
 */
package com.peldavex.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity implements Serializable {

    public int id;
    public String name;
    public String beginTime;//开始时间
    public String endTime;//结束时间
    public String address;//活动地点
    public String map;//活动地图
    public String img;//图片地址
    public int hot;//活动热度
    public int enroll;//活动报名（0为未报名，1为已报名）
    public int chatRoom;//活动聊天室
    public int dinner;//吃饭（0为没有吃饭，1为吃饭，0为不显示）
    public int dating;//约会（0为没有有约会，1为有约会，0为不显示）
    public int raffle;//抽奖（0为没有抽奖，1为有抽奖，0为不显示）

    public int errorcode;//错误码
    public String errormsg;//错误消息
    public int top;//置顶（0为不置顶，1为置顶）
    public String organization;//活动所属组织
    public String content;//活动内容
    public String bigImage;

    public int status;
    public boolean checkin;
    public int checkinNumber;

    /**
     * These defaults survive parsing when the JSON lacks the key, because jsonToModel overwrites
     * them only when the key is present.
     */
    public String hxGroupId = "0";

    public String cityName = "";

    public static Activity jsonToModel(JSONObject jsonObj)
            throws JSONException {
        Activity acti = new Activity();
        acti.id = jsonObj.optInt("eventid");
        acti.name = jsonObj.optString("eventname");
        acti.beginTime = jsonObj.optString("begintime");
        acti.endTime = jsonObj.optString("endtime");
        acti.address = jsonObj.optString("address");
        acti.map = jsonObj.optString("map");
        acti.img = jsonObj.optString("image");
        acti.hot = jsonObj.optInt("hot");
        acti.enroll = jsonObj.optInt("enroll");
        acti.chatRoom = jsonObj.optInt("chatroom");
        acti.dinner = jsonObj.optInt("dinner");
        acti.dating = jsonObj.optInt("dating");
        acti.raffle = jsonObj.optInt("raffle");

        acti.errorcode = jsonObj.optInt("errorcode");
        acti.errormsg = jsonObj.optString("errormsg");
        acti.top = jsonObj.optInt("top");
        acti.status = jsonObj.optInt("status");
        acti.organization = jsonObj.optString("organizer");
        acti.content = jsonObj.optString("content");
        acti.bigImage = jsonObj.optString("bigimage");

        // The has check keeps the "0" default; calling optString on a missing key would return an
        // empty string instead.
        if (jsonObj.has("hxGroupId"))
            acti.hxGroupId = jsonObj.optString("hxGroupId");

        if (jsonObj.has("cityName"))
            acti.cityName = jsonObj.optString("cityName");
        acti.checkin = jsonObj.optBoolean("checkin");

        return acti;
    }

    /**
     * Fields not read here keep their Java defaults, so endTime is null and hxGroupId stays "0"
     * for an object built this way.
     */
    public static Activity jsonToMyActivity(JSONObject jsonObj)
            throws JSONException {
        Activity acti = new Activity();
        acti.id = jsonObj.optInt("eventid");
        acti.name = jsonObj.optString("eventname");
        acti.beginTime = jsonObj.optString("begintime");
        acti.img = jsonObj.optString("image");
        acti.checkinNumber = jsonObj.optInt("checkinNumber");
        // Here status comes from the reviewStatus key, whereas jsonToModel reads it from status.
        acti.status = jsonObj.optInt("reviewStatus");
        return acti;
    }
}
