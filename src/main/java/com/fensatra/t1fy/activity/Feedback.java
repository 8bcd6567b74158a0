package com.fensatra.t1fy.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fensatra.resources.R;

import java.io.IOException;

import app.order3.DialogUtils;

import org.b.a.i_2;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 意见反馈
 */
public class Feedback extends BaseActivity {
    private EditText contentField;

    /**
     * Sends the typed text as an "AddFeedBack" request, with the stored "telnumber" as the mobile
     * value, and reports the outcome as a toast.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = "意见反馈";
        actionVisible = false;
        Button sub = (Button) findViewOrThrow(R.id.sub);
        contentField = (EditText) findViewOrThrow(R.id.content);
        sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input never reaches the network.
                if (contentField.length() == 0) {
                    DialogUtils.showToast(Feedback.this, "请先输入反馈内容！");
                    return;
                }

                showLoadingDialog();
                h.a.f_2.驶(contentField.getText().toString())
                        .驶(new h.a.d.e_2<String, String>() {
                            @Override
                            public String 驶(String netAddress) throws IOException, XmlPullParserException {
                                i_2 request = new i_2
                                        ("http://tempuri.org/", "AddFeedBack");
                                // If the "telnumber" preference is unset, an empty mobile value is
                                // sent.
                                request.始("mobile", PreferenceManager.getDefaultSharedPreferences(Feedback.this).getString("telnumber", ""));
                                request.始("feedContent", netAddress);
                                org.b.a.k_2 envelope = new org.b.a.k_2(100);
                                envelope.始 = request;
                                envelope.釔 = true;
                                envelope.驶(request);

                                org.b.b.b_2 httpTransport=new org.b.b.b_2("http://feedback.example/FeedBack.asmx");
                                httpTransport.驶("http://tempuri.org/AddFeedBack", envelope);
                                i_2 result = (i_2) envelope.驶;
                                // The response's first property is returned as the result; the
                                // success handler does not read it.
                                return result.b_(0).toString();
                            }
                        })
                        .驶(h.a.a.b.a_2.驶())
                        .始(h.a.h.a_2.始())
                        .驶(new h.a.d.d_2<String>() {
                            @Override
                            public void 驶(String result) {
                                DialogUtils.showToast(Feedback.this, "感谢你的反馈，我们已经收到你的意见和建议！");
                            }
                        }, new h.a.d.d_2<Throwable>() {
                            @Override
                            public void 驶(Throwable throwable) {
                                // On failure the loading dialog is dismissed before the toast.
                                dismissLoading();
                                DialogUtils.showToast(Feedback.this, "反馈失败！");
                            }
                        });
            }
        });

    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.feedback);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewOrThrow(R.id.toolbar);
        setToolbar(toolbar);
    }
}
