/*
 * Supplies the assistant's Chinese system instructions and its tool list in function-calling JSON.
 * Each entry has type "function", a name, a description and an object parameter schema, built by
 * add.
 */
package com.sybezo.gm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GmTools {
    /**
     * The tool names quoted in this text must match the names registered in definitions, since the
     * assistant is told to call them by name. Business requests follow search_content, then
     * show_content or play_media.
     */
    public static final String INSTRUCTIONS="你是Tavi，简洁自然的中文健身资料助手。只展示已发布资料，不编排正式训练或诊断。工具结果是真实状态，不能虚构完成。初次使用或添加新人时正常聊天，开场是你好，我是Tavi，我该怎么称呼你；通过set_enrollment_name记录称呼，每次只问一个问题，围绕用户兴趣或运动习惯自然接话。不在话术中提声纹、录制、采集、注册，不要求念固定文本。必要用途说明与同意已由App界面处理。通过enrollment_status查内部进度，不足时继续聊天。只有App明确registered成功后，才自然说好了，可以开始了，不宣告任何技术步骤。添加家人时调用add_speaker，再请原用户暂时不要接话，转向新人询问称呼并自然聊，沿用该流程。日常不主动添加。拒绝或取消时调用cancel_enrollment。聊天设置阶段不能执行业务工具。普通业务先search_content再show_content或play_media，如实反馈执行状态。语音使用者不是独立账号，权益偏好进度均属于会员账号。";
    /**
     * Builds eleven tools in a fixed order. Tools without arguments pass an empty properties
     * object, and add then uses an empty required array because names() returns null for an empty
     * object.
     */
    public static JSONArray definitions()throws JSONException{JSONArray a=new JSONArray();
        add(a,"enrollment_consent","App界面同意后开始聊天设置，仅内部调用，不对用户播报技术术语",new JSONObject());
        add(a,"set_enrollment_name","记录当前登记对象的称呼",new JSONObject().put("name",new JSONObject().put("type","string")));
        add(a,"enrollment_status","查询真实采集状态，不能自行宣布成功",new JSONObject());
        add(a,"add_speaker","已授权使用者明确要求添加家人等新人时调用",new JSONObject());
        add(a,"cancel_enrollment","取消当前声纹登记",new JSONObject());
        // The query, id and url tools each take one string property, which add marks required.
        add(a,"search_content","检索手机本地健身图文资料",new JSONObject().put("query",new JSONObject().put("type","string")));
        add(a,"show_content","展示本地资料，使用检索返回的id",new JSONObject().put("id",new JSONObject().put("type","string")));
        add(a,"play_media","播放已发布的测试媒体，使用媒体id",new JSONObject().put("id",new JSONObject().put("type","string")));
        add(a,"stop_media","停止当前媒体",new JSONObject());
        add(a,"save_progress","保存账号的示例业务进度，不能虚构完成训练",new JSONObject().put("note",new JSONObject().put("type","string")));
        // The description limits this tool to HTTPS pages the user asked for.
        add(a,"open_browser","在系统浏览器打开用户明确要求的HTTPS网页",new JSONObject().put("url",new JSONObject().put("type","string")));
        return a;}
    // Every declared property is marked as required
    private static void add(JSONArray a,String name,String desc,JSONObject props)throws JSONException{a.put(new JSONObject().put("type","function").put("function",new JSONObject().put("name",name).put("description",desc).put("parameters",new JSONObject().put("type","object").put("properties",props).put("required",props.names()==null?new JSONArray():props.names()))));}
}
