/*
 * Runs a network sign-in flow and writes every request address and reply into an optional TextView
 * as a running log. location() posts the Wi-Fi IP to the ifOnline endpoint, and the returned msg
 * code decides the next step. That step is either fetching the fixed probe page and re-checking
 * the http URL found in it, or asking for a phone number. The phone prompt leads to auth(), which
 * asks for a code, then alertKeyDialog() and bind(), which send everything collected so far. The
 * steps chain through asynchronous Volley callbacks and dialog callbacks rather than running in
 * sequence. They share state through CydycData: the check replies store market id, MAC, user url
 * and ip there, and auth(), bind() and cancels() read them back, so those calls depend on an
 * earlier successful check.
 */
package com.garravio.mallcoo.util.cydyc;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.garravio.mallcoo.R;
import com.garravio.mallcoo.data.CydycData;
import com.garravio.mallcoo.dialog.LoadingDialog;
import com.garravio.mallcoo.util.CheckParams;
import com.garravio.mallcoo.util.Common;
import com.garravio.mallcoo.util.SystemInfoUtil;
import com.garravio.mallcoo.util.http.WebAPI;
import com.garravio.mallcoo.widget.MyEditText;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no request state of its own apart from the current dialog; everything that must survive
 * between steps goes through CydycData keyed by the context.
 */
public class CheckIntent {
    /**
     * May be null, so every write is guarded; appends work by reading the current text back and
     * concatenating, so the view holds the whole session log.
     */
    TextView textView;
    /**
     * No method here assigns this field, so it stays false. As a result interceptionUrl always
     * extracts a URL, and a msg of 0 from ifOnline always goes through getCheckIsInternetUrl
     * first.
     */
    private boolean isTest = false;
    private Context context;
    /**
     * Replaced by each prompt; the dismiss calls inside the callbacks read this field, so they act
     * on whichever dialog was created last.
     */
    LoadingDialog dialog;

    public CheckIntent(Context context, TextView textView) {
        this.textView = textView;
        this.context = context;
    }


    //检测
    public void location() {
        // Only starts the chain; results arrive later on the Volley callbacks, so nothing is known
        // when this returns.
        userIfOnLine();
    }


    /**
     * Returns "" when isTest is set, which the caller treats as "no URL found" and stops there.
     */
    private String interceptionUrl(String content) {

        String url = "";

        if (!isTest) {//正常环境
            url = getUrl(content);
            Common.println(url);
        }


        return url;
    }

    //截取url
    public String getUrl(String content) {

        String url = "";
        Pattern p = Pattern.compile("http://[\\w\\.\\-/:?=&]+");
        Matcher m = p.matcher(content);
        if (m.find()) {
            url = m.group();
        }

        return url;
    }


    //0.判断联网状态
    private void userIfOnLine() {

        Map<String, String> map = new HashMap<String, String>();
        map.put("marketId", "539020d8b97dee0e6c48b6ff");
        // The reported IP is the device's Wi-Fi address; the server uses it together with the
        // fixed market id to identify the client.
        String ip = SystemInfoUtil.getLocalIpAddressByWifi(context);
        map.put("userip", ip);
        if (textView != null) {
            // The first write replaces the view's text rather than appending, so each call to
            // location() starts a fresh log.
            textView.setText(context.getResources().getString(R.string.check_intent_ip_address) + ip + "\n");
            textView.setText(textView.getText().toString() + context.getResources().getString(R.string.check_intent_response_interface) + "http://api.portal.example/portal86/iAuth/mvc/portal/ifOnline" + "\n");
        }
        WebAPI.getInstance(context).requestPost("http://api.portal.example/portal86/iAuth/mvc/portal/ifOnline", map, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (textView != null)
                    textView.setText(textView.getText().toString() + context.getResources().getString(R.string.check_intent_back_data) + response + "\n");

                Common.println(":返回数据:" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optInt yields 0 when "msg" is missing or not numeric, so a reply without it
                    // takes the "not online" branch below.
                    int msg = jsonObject.optInt("msg");
                    jsonObject = jsonObject.optJSONObject("result");
                    // Only codes 1 and 3 carry session values worth storing. These must be saved
                    // before alertPhoneDialog() runs, because auth() and bind() read them back
                    // from CydycData.
                    if ((msg==1||msg==3) && jsonObject != null) {
                        String marketId = jsonObject.optString("marketId");
                        String endUserMac = jsonObject.optString("endUserMac");
                        String userurl = jsonObject.optString("userurl");
                        String userip = jsonObject.optString("userip");
                        CydycData.setMarketId(context, marketId);
                        CydycData.setEndUserMac(context, endUserMac);
                        CydycData.setUserUrl(context, userurl);
                        CydycData.setUserip(context, userip);
                    }

                    // In this endpoint 0 means not yet online, 1 means online but still needs
                    // phone authentication, 2 is an error with details in result, and 3 means
                    // already bound. Any other value does nothing.
                    if (msg == 0) {//未联网,跳转
                        if (isTest) {
                            checkIsInternet("http://www.baidu.com?isAppClient=1");
                        } else {
                            getCheckIsInternetUrl();
                        }
                    } else if (msg == 1) {//已联网
                        alertPhoneDialog();
                    } else if (msg == 2) {//异常
                        // jsonObject now points at "result", which can be null when the reply
                        // omits it, hence the extra check.
                        if (textView != null && jsonObject != null)
                            textView.setText(textView.getText().toString() + jsonObject.optString("errorInfo") + "\n");
                    } else if (msg == 3) {
                        if (textView != null)
                            textView.setText(textView.getText().toString() + context.getResources().getString(R.string.check_intent_have_bind) + "\n");
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON, such as an HTML page, lands here, and the chain
                    // stops after logging the message.
                    e.printStackTrace();
                    if (textView != null)
                        textView.setText(textView.getText().toString() + context.getResources().getString(R.string.check_intent_exception) + e.getMessage() + "\n");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (textView != null)
                    textView.setText(textView.getText().toString() + context.getResources().getString(R.string.check_intent_exception) + volleyError.getMessage() + "\n");
            }
        });
    }


    //1.未上网:获取框架URL
    private void getCheckIsInternetUrl() {//获取框架url
        Map<String, String> map = new HashMap<String, String>();
        if (textView != null)
            textView.setText(textView.getText().toString() + context.getResources().getString(R.string.check_intent_response_address) + "http://www.baidu.com?isAppClient=1" + "\n");
        // Posts with no parameters; the reply body is treated as plain text and searched for the
        // first http URL.
        WebAPI.getInstance(context).requestPost("http://www.baidu.com?isAppClient=1", map, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                String resultUrl = interceptionUrl(response);
                if (textView != null) {
                    textView.setText(textView.getText().toString() + context.getString(R.string.check_intent_back_data) + response + "\n");
                    textView.setText(textView.getText().toString() + context.getResources().getString(R.string.check_intent_intercept_address) + resultUrl + "\n");
                }

                Common.println("截取地址:" + resultUrl);

                // If no URL is found, the flow ends here with only the log entries above.
                if (!TextUtils.isEmpty(resultUrl)) {//判断是否联网&初始化参数;
                    checkIsInternet(resultUrl);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (textView != null)
                    textView.setText(textView.getText().toString() + context.getResources().getString(R.string.check_intent_exception) + volleyError.getMessage() + "\n");
            }
        });
    }


    //2.判断是否联网
    private void checkIsInternet(String url) {

        Map<String, String> map = new HashMap<String, String>();
        if (textView != null)
            textView.setText(textView.getText().toString() + context.getResources().getString(R.string.check_intent_response_address) + url + "\n");
        // The codes here mean something different from ifOnline. 0 means not yet bound and opens
        // the phone prompt, 1 means already bound, and 2 is an error.
        WebAPI.getInstance(context).requestPost(url, map, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (textView != null)
                    textView.setText(textView.getText().toString() + context.getResources().getString(R.string.check_intent_back_data_mark) + response + "\n");

                Common.println(":返回数据:" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int msg = jsonObject.optInt("msg");
                    jsonObject = jsonObject.optJSONObject("result");
                    // Codes 0 to 2 with a result object refresh the stored session values, so the
                    // later auth() and bind() calls use what this URL returned.
                    if ((msg == 0||msg==1||msg==2) && jsonObject != null) {
                        String marketId = jsonObject.optString("marketId");
                        String endUserMac = jsonObject.optString("endUserMac");
                        String userurl = jsonObject.optString("userurl");
                        String userip = jsonObject.optString("userip");
                        CydycData.setMarketId(context, marketId);
                        CydycData.setEndUserMac(context, endUserMac);
                        CydycData.setUserUrl(context, userurl);
                        CydycData.setUserip(context, userip);
                    }
                    // An unknown code, or a missing one read as 0 without a result, still opens
                    // the phone prompt; in that case the stored values come from earlier runs.
                    if (msg == 0) {//1.未绑定----检测入口
                        alertPhoneDialog();
                    } else if (msg == 1) {//2.绑定 即已联网！
                        if (textView != null)
                            textView.setText(textView.getText().toString() + context.getResources().getString(R.string.check_intent_have_bind) + "\n");
                    } else if (msg == 2) {//异常
                        if (textView != null && jsonObject != null)
                            textView.setText(textView.getText().toString() + jsonObject.optString("errorInfo") + "\n");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (textView != null)
                        textView.setText(textView.getText().toString() + context.getResources().getString(R.string.check_intent_exception) + e.getMessage() + "\n");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (textView != null)
                    textView.setText(textView.getText().toString() + context.getResources().getString(R.string.check_intent_exception) + volleyError.getMessage() + "\n");
            }
        });

    }


    //三部合一:弹出输入电话
    private void alertPhoneDialog() {
        Common.println("ssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssss");
        dialog = new LoadingDialog();
        // Prefills the field with the device's phone number when SystemInfoUtil can read it. Only
        // the button reported as num 1 is acted on.
        dialog.alertEditDialogCallback(context, context.getResources().getString(R.string.check_intent_free_internet), context.getResources().getString(R.string.check_intent_tel_number), SystemInfoUtil.getPhoneNumber(context), context.getResources().getString(R.string.check_intent_immediate_authentication), context.getResources().getString(R.string.check_intent_no_authentication),false, new LoadingDialog.EditCallbackListener() {
            @Override
            public void EditCallback(int num, MyEditText myEditText) {
                if (num == 1) {
                    // If validation fails, nothing is stored and the dialog stays open. The phone
                    // is saved before auth() because auth() reads it back from CydycData instead
                    // of taking a parameter.
                    if (new CheckParams(context).isPhone(myEditText.getText().toString(), myEditText)) {
                        CydycData.setCydycPhone(context, myEditText.getText().toString());
                        // auth() only queues the request, so the dialog closes at once, not after
                        // the server answers.
                        auth();
                        dialog.editDialogDismiss();
                        SystemInfoUtil.closeBoard(context);
                    }
                }
            }
        });
    }

    //三部合一：获取兑换码
    private void auth() {
        // Depends on marketId and endUserMac already stored by a check step; if none ran,
        // CydycData returns whatever it holds for them.
        Map<String, String> map = new HashMap<String, String>();
        map.put("marketId", CydycData.getMarketId(context));
        map.put("endUserMac", CydycData.getEndUserMac(context));
        map.put("phone", CydycData.getCydycPhone(context));
        if (textView != null)
            textView.setText(textView.getText().toString() + context.getResources().getString(R.string.check_intent_response_address) + "http://api.portal.example/portal86/iAuth/mvc/portal/code" + "\n");
        WebAPI.getInstance(context).requestPost("http://api.portal.example/portal86/iAuth/mvc/portal/code", map, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (textView != null)
                    textView.setText(textView.getText().toString() + "http://api.portal.example/portal86/iAuth/mvc/portal/code" + context.getResources().getString(R.string.check_intent_back_data_mark) + response + "\n");

                Common.println(":返回数据:" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int msg = jsonObject.optInt("msg");
                    // Only msg 1 opens the code prompt. Any other reply ends the flow with just
                    // the logged response, and the user sees no message.
                    if (msg == 1) {
                        alertKeyDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (textView != null)
                        textView.setText(textView.getText().toString() + context.getResources().getString(R.string.check_intent_exception) + e.getMessage() + "\n");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (textView != null)
                    textView.setText(textView.getText().toString() + context.getResources().getString(R.string.check_intent_exception) + volleyError.getMessage() + "\n");
            }
        });
    }


    //三部合一：输入验证码
    private void alertKeyDialog() {
        dialog = new LoadingDialog();
        dialog.alertEditDialogCallback(context, context.getResources().getString(R.string.check_intent_input_code), context.getResources().getString(R.string.check_intent_code), context.getResources().getString(R.string.check_intent_immediate_authentication), context.getResources().getString(R.string.check_intent_no_authentication), false, new LoadingDialog.EditCallbackListener() {
            @Override
            public void EditCallback(int num, MyEditText myEditText) {
                if (num == 1) {
                    // The code is stored without validation; bind() reads it from CydycData, so
                    // this must happen before bind() is called.
                    CydycData.setCydycKey(context, myEditText.getText().toString());
                    bind();
                    dialog.editDialogDismiss();
                    SystemInfoUtil.closeBoard(context);
                }
            }
        });
    }


    //三部合一：绑定
    private void bind() {
        // Sends every value gathered by the check step, the phone prompt and the code prompt; all
        // six must already be in CydycData.
        Map<String, String> map = new HashMap<String, String>();
        map.put("marketId", CydycData.getMarketId(context));
        map.put("endUserMac", CydycData.getEndUserMac(context));
        map.put("phone", CydycData.getCydycPhone(context));
        map.put("code", CydycData.getCydycKey(context));
        map.put("userurl", CydycData.getUserUrl(context));
        map.put("userip", CydycData.getUserip(context));
        if (textView != null)
            textView.setText(textView.getText().toString() + context.getResources().getString(R.string.check_intent_response_address) + "http://api.portal.example/portal86/iAuth/mvc/portal/bindOnline" + "\n");

        WebAPI.getInstance(context).requestPost("http://api.portal.example/portal86/iAuth/mvc/portal/bindOnline", map, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (textView != null)
                    textView.setText(textView.getText().toString() + "http://api.portal.example/portal86/iAuth/mvc/portal/bindOnline" + context.getResources().getString(R.string.check_intent_back_data_mark) + response + "\n");

                Common.println(":返回数据:" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int msg = jsonObject.optInt("msg");
                    // Any reply other than 1, including one without "msg", shows the server's
                    // errorInfo if present and reopens the code prompt. The user can retry until
                    // the bind succeeds or they decline. A success triggers nothing further.
                    if (msg != 1) {
                        jsonObject = jsonObject.optJSONObject("result");
                        if (jsonObject != null)
                            Toast.makeText(context, jsonObject.optString("errorInfo"), Toast.LENGTH_LONG).show();
                        // A new LoadingDialog replaces the field, so the next dismiss call acts on
                        // this new prompt.
                        alertKeyDialog();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (textView != null)
                        textView.setText(textView.getText().toString() + context.getResources().getString(R.string.check_intent_exception) + e.getMessage() + "\n");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (textView != null)
                    textView.setText(textView.getText().toString() + context.getResources().getString(R.string.check_intent_exception) + volleyError.getMessage() + "\n");
            }
        });

    }

    //注销
    public void cancels() {
        Map<String, String> map = new HashMap<String, String>();
        // The empty-string prefix turns a null stored value into the text "null" instead of
        // putting null in the map; for example, an unset MAC is sent as "null".
        map.put("marketId",  ""+CydycData.getMarketId(context));
        map.put("endUserMac",""+ CydycData.getEndUserMac(context));
        if (textView != null)
            textView.setText(textView.getText().toString() + context.getResources().getString(R.string.check_intent_response_address) + "http://api.portal.example/portal86/iAuth/mvc/portal/appOffLine" + "\n");

        WebAPI.getInstance(context).requestPost("http://api.portal.example/portal86/iAuth/mvc/portal/appOffLine", map, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (textView != null)
                    textView.setText(textView.getText().toString() + "http://api.portal.example/portal86/iAuth/mvc/portal/appOffLine" + context.getResources().getString(R.string.check_intent_back_data_mark) + response + "\n");

                // Only the raw reply is shown in the log. A parse failure here is printed to the
                // stack trace and not written to the view.
                JSONObject jsonObject ;
                try {
                    jsonObject = new JSONObject(response);
                    int msg = jsonObject.optInt("msg");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (textView != null)
                    textView.setText(textView.getText().toString() + context.getString(R.string.check_intent_exception) + volleyError.getMessage() + "\n");
            }
        });
    }
}
