/*
 * Holds one advertisement banner entry parsed from JSON; its type decides whether url or id is
 * used.
 */
package com.peldavex.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Advs implements Serializable {

    private static final long serialVersionUID = 1L;
    public String image;
    public String url;
    public int id;//(为activity时读取)
    public int type;//广告类型(0为不跳转，1为跳入关于我们界面，2为加载网页（读取url），3为加载活动（读取mEventId）)

    public static Advs jsonToAdvs(JSONObject jsonObj) throws JSONException {
        Advs acti = new Advs();
        if (jsonObj.has("eventid"))
            acti.id = jsonObj.getInt("eventid");
        // type is read with getInt, so JSON without it throws JSONException; the other keys are
        // optional and stay null or 0 when absent.
        acti.type = jsonObj.getInt("type");
        if (jsonObj.has("url"))
            acti.url = jsonObj.getString("url");
        if (jsonObj.has("image"))
            acti.image = jsonObj.getString("image");
        return acti;
    }
}
