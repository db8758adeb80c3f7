/*
 * Lets a doctor fill in or correct a certification form (avatar, real name, positional title, work
 * certificate and a list of hospitals) and submit it to the server. The AuthType passed in the
 * intent decides the flow: a new certification shows an empty form at once, while a change or a
 * failed certification first loads the saved details, parses them into an AuthDetail and renders
 * them on the UI thread through setData and initHospitals. Each field is edited in a separate
 * activity whose result comes back through onActivityResult into shared fields such as username,
 * positionaltitle, certificateCode, hospitals and avatarFilePath. The header submit button runs
 * checkSubmit, which confirms with the user, uploads a newly cropped avatar if there is one, then
 * posts the whole form with submitAuth. The id of the last started request is kept so that
 * onDestroy can cancel it.
 */
package com.jalmelin.anhaodoctor.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.Configuration;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.cache.BitmapCreator;
import com.jalmelin.anhaodoctor.domain.AuthDetail;
import com.jalmelin.anhaodoctor.domain.Hospital;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.utils.FileUtils;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.utils.ToastUtils;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.HeaderEventListener;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorMode;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorViewEventListener;
import com.jalmelin.anhaodoctor.widget.MListView;
import com.jalmelin.anhaodoctor.widget.ReboundScrollView;
import com.jalmelin.anhaodoctor.widget.SessionImageView;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter.LineCreator;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter.ViewHolder;
import com.jalmelin.anhaodoctor.widget.dialog.ListDailog;
import com.jalmelin.anhaodoctor.widget.dialog.MessageDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends BaseActivity {
    //变更、新注册、更新失败三种界面
    public enum AuthType {
        /**
         * Read from the "AUTHTYPE" intent extra; it selects which endpoint is used to load the
         * saved details and which one receives the submission.
         */
        Auth_Change, Auth_New, Auth_Fail
    }

    /**
     * Request codes for the field editors; the camera, gallery and crop steps use the literal
     * codes 3, 4 and 6 in onActivityResult, so these values stay clear of them.
     */
    private static final int REQUEST_NAME = 1;
    private static final int REQUEST_POSITIONALTITLE = 2;
    private static final int REQUEST_CERTIFICATE = 7;
    private static final int REQUEST_HOSPITAL = 8;

    private NetworkConnector connector;
    /**
     * Overwritten by each request that stores its id, so onDestroy can cancel only the most
     * recently started one.
     */
    private long sessionId; //会话id

    private AuthType type;
    private SessionImageView siv_header; //头像
    private AuthDetail authDetail;
    private TextView tv_header_tips; //验证错误提示
    private TextView tv_name_tips;
    private TextView tv_position_tips;
    private TextView tv_jobsheet_tips;//验证错误提示
    private TextView tv_error_tips;
    private TextView tv_realname;
    private TextView tv_position;
    private TextView tv_jobsheet;
    private MListView lv_hosiptal;
    private ImageView iv_divider;
    private ErrorView errorView;
    private ReboundScrollView scrollView_content;
    /**
     * Set to true by setData when any pass flag is 0; nothing shown here sets it back to false,
     * and it decides whether the error banner is shown.
     */
    private boolean isAuthError = false;
    /**
     * Holds Hospital objects and is the same list object the adapter displays, so changes to it
     * appear after notifyDataSetChanged; in the load paths index 0 is the main hospital built from
     * the top-level fields.
     */
    private List<Object> hospitals = null; // 医院列表
    private CommonListViewAdapter adapter = null;
    /**
     * Tells the REQUEST_HOSPITAL result whether to append a new hospital (true) or replace the one
     * at clickPosition (false).
     */
    private boolean isAddHosipatal = false;
    private int clickPosition = -1;
    /**
     * Stays null until a name is entered or loaded; checkSubmit requires it to be non-null.
     */
    private String username = null;
    /**
     * -1 means no title chosen; otherwise a 1-based index into the positional_title string array.
     */
    private int positionaltitle = -1;
    private String certificateCode = null;
    /**
     * Must be true for checkSubmit to allow submission; set by a certificate result or by setData.
     */
    private boolean isJobSheetFinish = false;

    private ListDailog imageChooser;
    /**
     * The last cropped avatar; it is recycled before a new crop replaces it.
     */
    private Bitmap bitMap;
    /**
     * Path of the cropped avatar saved by saveBitmap; non-null means a new avatar exists that has
     * to be uploaded before the form is sent.
     */
    private String avatarFilePath;
    private boolean headerChanged = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        connector = NetworkConnector.getInstance(getBaseContext());
        // The intent must carry an AuthType under "AUTHTYPE": initView switches on it, and a
        // switch on a null enum throws NullPointerException.
        type = (AuthType) getIntent().getSerializableExtra("AUTHTYPE");
        // Created before initView because the Auth_New branch calls initHospitals right away, and
        // that reads the list size.
        hospitals = new ArrayList<Object>();
        initView();
        // The loading dialog shown while submitting cannot be dismissed by the user; only the
        // request callbacks dismiss it.
        setLoadingDialogCancelable(false);
    }

    private void initView() {
        header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
        errorView = (ErrorView) findViewById(R.id.error_activity_auth);
        errorView.addErrorViewEventListener(new ErrorViewEventListener() {

            @Override
            public void onRetryRequest() {
                // Retrying repeats the whole load and puts the error view back into loading mode.
                requestAuthDetail();
            }
        });

        imageChooser = new ListDailog(this);
        // The order of these entries fixes the ids passed to the callback: 0 is the camera, 1 is
        // the gallery.
        final String data[] = {getString(R.string.from_camera),
                getString(R.string.from_gallery)};
        imageChooser.setData(data);
        imageChooser.setListDialogCallback(new ListDailog.ListDialogCallback() {

            @Override
            public void onListCallback(int id) {
                switch (id) {
                    case 0:
                        // The camera writes its photo to external storage, so that branch needs
                        // the storage; the gallery branch does not check for it.
                        if (SysUtils.isExternalStorageAvailable()) {
                            takePhotos();
                        } else {
                            ToastUtils.popUpToast(getString(R.string.no_sdcard));
                        }
                        break;
                    case 1:
                        chooseFromLocal();
                        break;
                }
            }
        });

        scrollView_content = (ReboundScrollView) findViewById(R.id.layout_activity_auth_content);
        siv_header = (SessionImageView) findViewById(R.id.iv_auth_activity_head);
        iv_divider = (ImageView) findViewById(R.id.iv_hospital_divider_line);
        tv_realname = (TextView) findViewById(R.id.tv_auth_activity_realname);
        tv_position = (TextView) findViewById(R.id.tv_auth_activity_position);
        tv_jobsheet = (TextView) findViewById(R.id.tv_auth_activity_jobsheet);
        lv_hosiptal = (MListView) findViewById(R.id.lv_auth_activity_hospitals);
        tv_header_tips = (TextView) findViewById(R.id.tv_auth_activity_head_tips);
        tv_name_tips = (TextView) findViewById(R.id.tv_auth_activity_realname_tips);
        tv_position_tips = (TextView) findViewById(R.id.tv_auth_activity_position_tips);
        tv_jobsheet_tips = (TextView) findViewById(R.id.tv_auth_activity_jobsheet_tips);
        tv_error_tips = (TextView) findViewById(R.id.layout_auth_errortips);

        //点击医院条目，则进入修改界面
        lv_hosiptal.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The position is stored so the edited hospital returned under REQUEST_HOSPITAL
                // can replace this entry.
                clickPosition = position;
                Hospital hospital = (Hospital) hospitals.get(position);
                Bundle b = new Bundle();
                b.putSerializable("hospital", hospital);
                goActivityForResult(AddHospitalActivity.class, REQUEST_HOSPITAL, b);
                // Setting the flag after launching is enough, because the result only arrives
                // later through onActivityResult.
                isAddHosipatal = false;
            }
        });

        //通过认证界面类型，初始化界面数据
        switch (type) {
            // Change and Fail show the form and the submit button only after the server response
            // is parsed; until then the error view stays in loading mode.
            case Auth_Change:
                requestAuthDetail();
                break;
            case Auth_New:
                initHeaderView();
                initHospitals();
                errorView.setMode(ErrorMode.MODE_NORMAL);
                scrollView_content.setVisibility(View.VISIBLE);
                break;
            case Auth_Fail:
                requestAuthDetail();
                break;
        }
    }

    /**
     * 设置header
     */
    private void initHeaderView() {
        // Called once for a new certification and again after each successful load, so the submit
        // button appears only once the form has data.
        header.setText(Component.RIGHT, R.string.submit);
        header.setVisibility(Component.RIGHT, View.VISIBLE);
        header.setImage(Component.RIGHT, R.drawable.header_button_bg);
        header.setOnHeaderClickedListener(new HeaderEventListener() {

            @Override
            public void onEvent(Component component, String... args) {
                switch (component) {
                    case RIGHT:
                        //检查是否可提交
                        checkSubmit();
                        break;
                }// end switch
            }
        });
    }

    /**
     * 检测是否可生成提交
     */
    protected void checkSubmit() {
        //是否已有头像
        boolean hasHeader = false;

        // A freshly cropped avatar counts as present and also marks that it must be uploaded
        // before the form is sent.
        if (avatarFilePath != null) {
            headerChanged = true;
            hasHeader = true;
        }

        // A saved avatar URL from the server also counts as present, but it does not need an
        // upload.
        if (authDetail != null && authDetail.avatar != null) {
            hasHeader = true;
        }

        // All five items are required; only then does a confirmation dialog appear, and confirming
        // either uploads the new avatar first (which then calls submitAuth) or submits directly.
        if (hasHeader && username != null && positionaltitle != -1 && isJobSheetFinish && hospitals.size() > 0) {
            final MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setMessage(R.string.auth_submit_warn);
            messageDialog.setConfirmButton(R.string.ok, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    messageDialog.dismiss();

                    // 如果更换了头像，则图片需要上传
                    if (headerChanged) {
                        submitAuthPicture();
                    } else {
                        submitAuth();
                    }
                }
            });
            messageDialog.setCancelButton(R.string.cancel, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();
        } else if (!hasHeader) {
            ToastUtils.popUpToast(String.format(
                    getString(R.string.input_warning_img),
                    getString(R.string.self_header)));
        } else if (TextUtils.isEmpty(username)) {
            ToastUtils.popUpToast(String.format(getString(R.string.input_warning_text), getString(R.string.self_realname)));
        } else if (positionaltitle == -1) {
            ToastUtils.popUpToast(String.format(getString(R.string.input_warning_text), getString(R.string.positional_title)));
        } else if (!isJobSheetFinish) {
            ToastUtils.popUpToast(R.string.input_warning_code);
        } else if (hospitals.size() <= 0) {
            ToastUtils.popUpToast(R.string.input_warning_hospital);
        } else {
            ToastUtils.popUpToast(R.string.input_warning_all);
        }
    }

    /**
     * 初始化医院列表显示信息
     */
    private void initHospitals() {
        // The divider line under the list is shown only when there is at least one hospital.
        if (hospitals.size() > 0) {
            iv_divider.setVisibility(View.VISIBLE);
        } else {
            iv_divider.setVisibility(View.GONE);
        }
        // After the first call the adapter already wraps the hospitals list, so later calls only
        // need to refresh it.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            // On the first call, hospitals returned by the server are appended after whatever is
            // already in the list; in the load paths setData has just put the main hospital at
            // index 0, so it stays first.
            if (authDetail != null && authDetail.doctor_office_hospital != null && authDetail.doctor_office_hospital.size() > 0) {
                hospitals.addAll(authDetail.doctor_office_hospital);
            }
            adapter = new CommonListViewAdapter(getBaseContext(), R.layout.layout_list_hopital_item, hospitals, new LineCreator() {

                private ColorStateList red;
                private ColorStateList normal;
                private HospitalViewHolder viewHolder = null;

                @Override
                public ViewHolder initView(View container) {
                    viewHolder = new HospitalViewHolder();
                    viewHolder.hospitalName = (TextView) container.findViewById(R.id.tv_list_hospital_item_name);
                    // Both colour lists are loaded when a row view is created and then reused by
                    // initData for that row.
                    red = getResources().getColorStateList(R.color.red);
                    normal = getResources().getColorStateList(R.color.listview_item_content_color);
                    return viewHolder;
                }

                @Override
                public void initData(int position, ViewHolder holder, Object data) {
                    viewHolder = (HospitalViewHolder) holder;
                    Hospital hospital = (Hospital) data;
                    viewHolder.hospitalName.setText(hospital.hospitalname);

                    //用服务器返回的pass字段判断是否存在错误，错误时设置为红色
                    boolean isError = hospital.hospitalname_pass == 0 | hospital.departmentname_pass == 0 | hospital.departmentphone_pass == 0;
                    if (isError) {
                        viewHolder.hospitalName.setTextColor(red);
                    } else {
                        viewHolder.hospitalName.setTextColor(normal);
                    }
                }
            });
            lv_hosiptal.setAdapter(adapter);
        }
    }

    /**
     * 向服务器请求医生认证信息
     */
    private void requestAuthDetail() {
        // The loading state is shown before the request is sent, so the retry button also shows
        // progress.
        errorView.setMode(ErrorMode.MODE_LOADING);
        try {
            String action = null;
            // For a failed certification, isAuthInited decides between the update view endpoint
            // and the register detail endpoint.
            switch (type) {
                case Auth_Change:
                    action = "/docuser/updatecertificationview/";
                    break;
                case Auth_Fail:
                    //根据认证状态是否已初始化选择请求地址
                    if (app.getCurrentUser().isAuthInited) {
                        action = "/docuser/updatecertificationview/";
                    } else {
                        action = "/docuser/registercertificationdetail/";
                    }
                    break;
            }
            // The returned session id is kept so onDestroy can cancel the request if the activity
            // closes first.
            sessionId = connector.sendJsonRequest("GET",
                    action, new SessionCallback() {

                        @Override
                        public void responseError(final AnhaoException e) {
                            // Views are only changed inside runOnUiThread, so each callback
                            // switches to the UI thread before showing the error.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    errorView.setMode(ErrorMode.MODE_ERROR, e.getMessage());
                                }
                            });
                        }

                        @Override
                        public void responseData(String action, RequestResult result) {
                            try {
                                // The status code chooses the next step per type: for Auth_Change
                                // 0 parses the rejected fields, 1 parses the approved data and any
                                // other value (such as 2) opens AuthKeepActivity; for Auth_Fail 1
                                // parses approved data, 2 opens AuthKeepActivity and anything else
                                // (such as 0) parses rejected fields.
                                int status = result.json.getInt("status");
                                switch (type) {
                                    case Auth_Change:
                                        if (status == 0) {
                                            parseUpdateAuthFail(result);
                                        } else if (status == 1) {
                                            parseUpdateSuccess(result);
                                        } else {
                                            goActivity(AuthKeepActivity.class);
                                            finish();
                                        }
                                        break;
                                    case Auth_Fail:
                                        if (status == 1) {
                                            parseUpdateSuccess(result);
                                        } else if (status == 2) {
                                            goActivity(AuthKeepActivity.class);
                                            finish();
                                        } else {
                                            parseUpdateAuthFail(result);
                                        }
                                        break;
                                }
                            } catch (final JSONException e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        errorView.setMode(ErrorMode.MODE_ERROR, e.getMessage());
                                    }
                                });
                            }
                        }

                        @Override
                        public void noNetworkError() {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    errorView.setMode(ErrorMode.MODE_NO_NETWORK);
                                }
                            });
                        }

                        @Override
                        public void validateError() {

                        }
                    });

        } catch (final AnhaoException e) {
            e.printStackTrace();
            errorView.setMode(ErrorMode.MODE_ERROR, e.getMessage());
        }
    }

    /**
     * Copies every field of the "data" object together with its _pass flag into a new AuthDetail;
     * any missing key throws JSONException, which responseData catches and shows as an error.
     */
    protected void parseUpdateAuthFail(RequestResult result) throws JSONException {
        JSONObject jt = result.json.getJSONObject("data");
        authDetail = new AuthDetail();
        authDetail.username = jt.getString("username");
        authDetail.username_pass = convertJsonInt(jt, "username_pass");
        authDetail.avatar = jt.getString("avatar");
        authDetail.avatar_pass = convertJsonInt(jt, "avatar_pass");
        authDetail.hospitalname = jt.getString("hospitalname");
        authDetail.hospitalname_pass = convertJsonInt(jt, "hospitalname_pass");
        authDetail.hospitalid = jt.getString("hospitalid");
        authDetail.mainhospital_pass = convertJsonInt(jt, "mainhospital_pass");
        authDetail.departmentname = jt.getString("departmentname");
        authDetail.departmentname_pass = convertJsonInt(jt, "departmentname_pass");
        authDetail.departmentid = jt.getString("departmentid");
        authDetail.departmentphone = jt.getString("departmentphone");
        authDetail.departmentphone_pass = convertJsonInt(jt, "departmentphone_pass");
        authDetail.workphoto = jt.getString("workphoto");
        authDetail.workphoto_pass = convertJsonInt(jt, "workphoto_pass");
        authDetail.number = jt.getString("number");
        authDetail.number_pass = convertJsonInt(jt, "number_pass");
        authDetail.doclevelid = convertJsonInt(jt, "doclevelid");
        // setData, which runs later on the UI thread, assigns positionaltitle again from
        // doclevelid.
        positionaltitle = authDetail.doclevelid + 1;
        authDetail.doclevel_pass = convertJsonInt(jt, "doclevel_pass");

        JSONArray ja = jt
                .getJSONArray("doctor_office_hospital");
        // An empty array leaves doctor_office_hospital null, and both setData and initHospitals
        // check for null before using it.
        if (ja.length() > 0) {
            authDetail.doctor_office_hospital = new ArrayList<Hospital>();
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                Hospital h = new Hospital();
                h.hospitalname = jo.getString("hospitalname");
                h.hospitalname_pass = convertJsonInt(jo, "hospitalname_pass");
                h.hospitalid = jo.getString("hospitalid");
                h.departmentname = jo.getString("departmentname");
                h.departmentname_pass = convertJsonInt(jo, "departmentname_pass");
                h.departmentid = convertJsonInt(jo, "departmentid");
                h.departmentphone = jo.getString("departmentphone");
                h.departmentphone_pass = convertJsonInt(jo, "departmentphone_pass");
                h.review = convertJsonInt(jo, "review");
                authDetail.doctor_office_hospital.add(h);
            }
        }
        // The order matters: setData inserts the main hospital at index 0 before initHospitals
        // appends the other hospitals and creates the adapter.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorView.setMode(ErrorMode.MODE_NORMAL);
                scrollView_content.setVisibility(View.VISIBLE);
                initHeaderView();
                setData();
                initHospitals();
            }
        });
    }

    /**
     * Clears the stored auth-changed flag, then reads the same values as parseUpdateAuthFail but
     * without any _pass flags.
     */
    protected void parseUpdateSuccess(RequestResult result) throws JSONException {
        app.getUserKeeper().setIsAuthChanged(false);
        JSONObject jo = result.json.getJSONObject("data");
        authDetail = new AuthDetail();
        authDetail.uid = convertJsonInt(jo, "uid");
        authDetail.departmentid = jo.getString("departmentid");
        authDetail.username = jo.getString("username");
        authDetail.hospitalid = jo.getString("hospitalid");
        authDetail.departmentphone = jo.getString("departmentphone");
        authDetail.doclevelid = convertJsonInt(jo, "doclevelid");
        authDetail.number = jo.getString("number");
        authDetail.departmentname = jo.getString("departmentname");
        authDetail.hospitalname = jo.getString("hospitalname");
        authDetail.avatar = jo.getString("avatar");
        authDetail.workphoto = jo.getString("workphoto");
        JSONArray ja = jo
                .getJSONArray("doctor_office_hospital");
        if (ja.length() > 0) {
            authDetail.doctor_office_hospital = new ArrayList<Hospital>();
            for (int i = 0; i < ja.length(); i++) {
                JSONObject v = ja.getJSONObject(i);
                Hospital h = new Hospital();
                h.hospitalname = v.getString("hospitalname");
                h.hospitalid = v.getString("hospitalid");
                h.departmentname = v.getString("departmentname");
                h.departmentid = convertJsonInt(v, "departmentid");
                h.departmentphone = v.getString("departmentphone");
                h.review = convertJsonInt(v, "review");
                authDetail.doctor_office_hospital.add(h);
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorView.setMode(ErrorMode.MODE_NORMAL);
                scrollView_content.setVisibility(View.VISIBLE);
                initHeaderView();
                setData();
                initHospitals();
            }
        });
    }

    /**
     * 将返回的认证数据填充至View
     */
    private void setData() {
        // Fills the views from authDetail and copies the loaded values into the editable fields,
        // so an unchanged loaded form already meets the name, title and certificate checks in
        // checkSubmit.
        ColorStateList red = getResources().getColorStateList(R.color.red);
        //设置个人头像
        siv_header.setImageURL(authDetail.avatar);
        if (authDetail.avatar_pass == 0) {
            tv_header_tips.setTextColor(red);
            isAuthError = true;
        }

        //设置姓名
        tv_realname.setText(authDetail.username);
        username = authDetail.username;
        if (authDetail.username_pass == 0) {
            tv_name_tips.setTextColor(red);
            isAuthError = true;
        }

        //设置职称
        String[] positionArray = getResources().getStringArray(R.array.positional_title);
        // Picks the title text for doclevelid: for example, with five titles a doclevelid of 3
        // shows entry index 2, and any value of 5 or more shows the last entry.
        if (authDetail.doclevelid < positionArray.length) {
            tv_position.setText(positionArray[authDetail.doclevelid - 1]);
        } else {
            tv_position.setText(positionArray[positionArray.length - 1]);
        }
        positionaltitle = authDetail.doclevelid;
        if (authDetail.doclevel_pass == 0) {
            tv_position_tips.setTextColor(red);
            isAuthError = true;
        }

        //设置工作证明
        if (!TextUtils.isEmpty(authDetail.number)) {
            tv_jobsheet.setText(R.string.added);
        }
        certificateCode = authDetail.number;
        // Marked finished for every loaded detail, even when the certificate number is empty.
        isJobSheetFinish = true;
        if (authDetail.number_pass == 0 || authDetail.workphoto_pass == 0) {
            tv_jobsheet_tips.setTextColor(red);
            isAuthError = true;
        }

        //设置首位医院
        Hospital hospital = new Hospital();
        hospital.hospitalname = authDetail.hospitalname;
        hospital.hospitalname_pass = authDetail.hospitalname_pass;
        hospital.hospitalid = authDetail.hospitalid;
        hospital.departmentname = authDetail.departmentname;
        hospital.departmentname_pass = authDetail.departmentname_pass;
        hospital.departmentid = Integer
                .valueOf(authDetail.departmentid);
        hospital.departmentphone = authDetail.departmentphone;
        hospital.departmentphone_pass = authDetail.departmentphone_pass;
        // Inserted at index 0 so the main hospital is listed first and is also first in the array
        // submitted by submitAuth.
        hospitals.add(0, hospital);
        // A zero pass flag on any hospital marks the whole form as having errors.
        for (int i = 0; i < hospitals.size(); i++) {
            Hospital item = (Hospital) hospitals.get(i);
            if (item.hospitalname_pass == 0 | item.departmentname_pass == 0 | item.departmentphone_pass == 0) {
                isAuthError = true;
            }
        }
        if (authDetail.doctor_office_hospital != null) {
            for (Hospital item : authDetail.doctor_office_hospital) {
                if (item.hospitalname_pass == 0 | item.departmentname_pass == 0 | item.departmentphone_pass == 0) {
                    isAuthError = true;
                }
            }
        }

        //设置错误提示
        if (isAuthError) {
            tv_error_tips.setVisibility(View.VISIBLE);
            tv_error_tips.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Animation a = AnimationUtils.loadAnimation(AuthActivity.this, R.anim.side_top_exit);
                    tv_error_tips.startAnimation(a);
                    a.setAnimationListener(new AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            tv_error_tips.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }
    }


    /**
     * 提交用户头像
     */
    private void submitAuthPicture() {
        // checkSubmit only calls this when headerChanged is true, which it sets only when
        // avatarFilePath is non-null.
        if (avatarFilePath != null) {
            showLoadingDialog(R.string.submiting);

            try {
                // The loading dialog stays open across the upload and the following submitAuth
                // call; each failure callback dismisses it and shows a toast.
                sessionId = connector.sendUploadImageRequest("/docuser/uploadtempavatar/", avatarFilePath, new SessionCallback() {
                    @Override
                    public void validateError() {
                    }

                    @Override
                    public void responseError(AnhaoException e) {
                        postDismissDialog(DIALOG_LOADING_CODE);
                        postToast(e.getMessage());
                    }

                    @Override
                    public void responseData(String action, RequestResult responseInfo) {
                        try {
                            Configuration cfg = AnhaoApplication.getApp().getConfiguration();

                            JSONObject data = responseInfo.json.getJSONObject("data");
                            // The server returns the avatar URL; the locally cached copy for that
                            // URL is deleted from external storage and from the bitmap cache, so
                            // the new image is loaded instead of the old one.
                            String url = data.getString("avatar");
                            String fileName = FileUtils.getCacheFileName(url);
                            String filePath = Environment.getExternalStorageDirectory() + File.separator + cfg.imgCache + fileName;

                            File file = new File(filePath);
                            if (file.exists()) {
                                file.delete();
                            }

                            if (!TextUtils.isEmpty(fileName)) {
                                BitmapCreator.getInstance(getBaseContext()).removeCache(fileName);
                            }

                            // The form is sent only after the upload succeeded, so the submission
                            // refers to the new avatar.
                            submitAuth();
                        } catch (JSONException e) {
                            e.printStackTrace();

                            postDismissDialog(DIALOG_LOADING_CODE);
                            postToast(e.getMessage());
                        }
                    }

                    @Override
                    public void noNetworkError() {
                        postDismissDialog(DIALOG_LOADING_CODE);
                        postToast(R.string.offline_warn);
                    }
                });
            } catch (AnhaoException e) {
                postDismissDialog(DIALOG_LOADING_CODE);
                postToast(e.getMessage());
            }
        }
    }

    /**
     * 向服务器提交认证信息
     */
    protected void submitAuth() {
        // Builds the form parameters from the shared fields; username and certificateCode have to
        // be non-null here, since trim is called on both.
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username.trim());
        params.put("number", certificateCode.trim());
        // The 1-based title index is sent as a decimal string, for example "3".
        params.put("doclevelid", positionaltitle + "");
        // 转换医院作为参数
        JSONArray ja = new JSONArray();
        for (int i = 0; i < hospitals.size(); i++) {
            JSONObject jo = new JSONObject();
            Hospital hospital = (Hospital) hospitals.get(i);
            try {
                jo.put("hospitalname", hospital.hospitalname);
                jo.put("departmentname", hospital.departmentname);
                jo.put("departmentphone", hospital.departmentphone);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ja.put(jo);
        }
        params.put("hospital", ja.toString());
        String action = null;
        // The endpoint follows the type: update for a change, register for a new certification,
        // and for a failed one whichever matches isAuthInited.
        switch (type) {
            case Auth_Change:
                action = "/docuser/updatecertificationdo/";
                break;
            case Auth_New:
                action = "/docuser/registercertification/";
                break;
            case Auth_Fail:
                //根据认证状态是否已初始化选择提交地址
                if (app.getCurrentUser().isAuthInited) {
                    action = "/docuser/updatecertificationdo/";
                } else {
                    action = "/docuser/registercertification/";
                }
                break;
        }
        try {
            connector.sendJsonRequest(action, params, new SessionCallback() {

                @Override
                public void responseError(final AnhaoException e) {
                    postDismissDialog(DIALOG_LOADING_CODE);
                    postToast(e.getMessage());
                }

                @Override
                public void responseData(String action, RequestResult result) {
                    //认证状态已初始化时，标记认证已变更
                    if (app.getCurrentUser().isAuthInited) {
                        app.getUserKeeper().setIsAuthChanged(true);
                    }
                    postDismissDialog(DIALOG_LOADING_CODE);
                    postToast(R.string.send_message_success);
                    goActivity(AuthKeepActivity.class);
                    finish();
                }

                @Override
                public void noNetworkError() {
                    postDismissDialog(DIALOG_LOADING_CODE);
                    postToast(R.string.offline_warn);
                }

                @Override
                public void validateError() {

                }
            });
        } catch (AnhaoException e) {
            postDismissDialog(DIALOG_LOADING_CODE);
            postToast(e.getMessage());
        }
    }

    public void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.layout_picture:
                imageChooser.show();
                break;
            case R.id.layout_realname:
                Bundle bundle_realname = new Bundle();
                if (authDetail == null) {
                    // The name editor gets the hint text when nothing was loaded, and otherwise
                    // the loaded name from authDetail rather than the name edited since.
                    bundle_realname.putString("key", getResources().getString(R.string.hint_real_name));
                } else {
                    bundle_realname.putString("key", authDetail.username);
                }
                bundle_realname.putString("title",
                        getResources().getString(R.string.self_realname));
                goActivityForResult(AuthInputActivity.class,
                        REQUEST_NAME, bundle_realname);
                break;
            case R.id.layout_position:
                Bundle extras_psition = new Bundle();
                //positionaltitle从1开始, 选择页的position从0开始; 未选择时(-1)选择页默认选中第一项
                extras_psition.putInt("position", positionaltitle == -1 ? -1 : positionaltitle - 1);

                goActivityForResult(ChoosePositionalTitleActivity.class,
                        REQUEST_POSITIONALTITLE, extras_psition);

                break;
            case R.id.layout_jobsheet:
                //有认证信息时传递认证信息对象,否则只将编号传过去
                Bundle extras_jobsheet = new Bundle();
                if (null != authDetail) {
                    extras_jobsheet.putSerializable("AuthDetail", authDetail);
                } else if (!TextUtils.isEmpty(certificateCode)) {
                    extras_jobsheet.putString("certificateCode", certificateCode);
                }
                // CertificateActivity returns the code under "certificateCode", which is handled
                // in onActivityResult.
                goActivityForResult(CertificateActivity.class, REQUEST_CERTIFICATE, extras_jobsheet);
                break;
            case R.id.layout_hospital:
                // Opening the editor without a hospital means adding one, so the result is
                // appended to the list.
                goActivityForResult(AddHospitalActivity.class, REQUEST_HOSPITAL);
                isAddHosipatal = true;
                break;
        }
    }

    /**
     * Row holder for the hospital list; it only keeps the name view that initData colours.
     */
    private class HospitalViewHolder extends ViewHolder {
        public TextView hospitalName;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels only the request whose id is in sessionId.
        connector.cancel(sessionId);
    }

    /**
     * The camera writes the full photo to a fixed file on external storage; result code 3 then
     * sends that same file to the cropper.
     */
    protected void takePhotos() {
        Intent intent = null;

        try {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "anhaodoctor_user_header_pic.jpg")));
            startActivityForResult(intent, 3);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();

            showErrorDialog(e.getMessage());
        }
    }

    /**
     * Result code 4 passes the Uri of the picked image to the cropper.
     */
    protected void chooseFromLocal() {
        Intent intent = null;

        intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 4);
    }

    /**
     * Asks for a square crop scaled to 150 by 150 pixels and returned as a bitmap in the "data"
     * extra of the result with request code 6.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 6);
    }

    /**
     * Writes the bitmap as JPEG at quality 90 to one fixed file in the app cache, replacing the
     * previous one, and returns its absolute path; on failure it shows an error dialog and returns
     * null, which checkSubmit treats as no new avatar.
     */
    private String saveBitmap(Bitmap bitmap) {
        File f = new File(getCacheDir(), "anhaodoctor_picture_header.gif");
        if (f.exists()) {
            f.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            return f.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            showErrorDialog(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            showErrorDialog(e.getMessage());
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the current field values stay as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_NAME:

                    username = data.getStringExtra("content");
                    tv_realname.setText(username);
                    break;
                case REQUEST_POSITIONALTITLE:
                    // The stored title is 1-based, so a returned value of 3 shows entry index 2 of
                    // the title array.
                    positionaltitle = data.getIntExtra("positionaltitle", 0);
                    System.out.println("===" + positionaltitle);
                    tv_position.setText(getResources().getStringArray(R.array.positional_title)[positionaltitle - 1]);
                    break;
                case 3:
                    // 拍照
                    File temp = new File(Environment.getExternalStorageDirectory() + "/anhaodoctor_user_header_pic.jpg");
                    // The cropper reads the file the camera wrote in takePhotos.
                    startPhotoZoom(Uri.fromFile(temp));
                    break;
                case 4:
                    // 本地相册
                    startPhotoZoom(data.getData());
                    break;
                case 6:
                    // The previous crop is recycled before it is replaced, so only one avatar
                    // bitmap is held at a time.
                    if (bitMap != null && !bitMap.isRecycled()) {
                        bitMap.recycle();
                    }

                    if (data != null) {
                        bitMap = (Bitmap) data.getExtras().getParcelable("data");
                        siv_header.setImageBitmap(bitMap);
                        // Saving sets avatarFilePath, which makes checkSubmit upload this image on
                        // the next submit.
                        avatarFilePath = saveBitmap(bitMap);
                    }

                    break;
                case REQUEST_CERTIFICATE:
                    certificateCode = data.getStringExtra("certificateCode");
                    // Any returned code marks the certificate step as done.
                    isJobSheetFinish = true;
                    tv_jobsheet.setText(R.string.added);
                    break;
                case REQUEST_HOSPITAL:
                    // The list is made visible because a hospital now exists.
                    lv_hosiptal.setVisibility(View.VISIBLE);
                    Hospital hospital = (Hospital) data.getExtras().getSerializable("hospital");

                    if (isAddHosipatal) {
                        hospitals.add(hospital);
                    } else { // 修改
                        // An edit removes the old entry and appends the new one, so the edited
                        // hospital moves to the end: editing index 0 of [A, B, C] gives [B, C,
                        // A'].
                        hospitals.remove(clickPosition);
                        hospitals.add(hospital);
                    }
                    // The adapter already exists at this point, so this refreshes the rows and the
                    // divider.
                    initHospitals();
                    break;
            }
        }
    }
}
